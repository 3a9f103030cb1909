/*
 * A GLSurfaceView.Renderer that draws either the camera's external OES texture or CPU-side YUV
 * copies. updateFrame, which reaches the GL thread through queueEvent, splits a buffer into Y and
 * chroma ByteBuffers, records the frame's format and rotation, switches the static
 * useSurfaceTexture flag off, and requests a render. onDrawFrame counts frames per second, latches
 * the newest camera image, and then follows one of two paths. The texture path draws OES to 2D, or
 * hands the frame to the beauty filter. The YUV path picks a shader by pixelFormat. Drawers are
 * built lazily on the GL thread and dropped when a new surface is created.
 */
package render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import app.beauty.BeautyFilterController;
import app.camera.Camera2Preview;
import app.camera.CameraController2;
import app.util.GlUtil;
import app.util.LogUtil;
import app.util.RawFrame;

import com.gardario.android.anywhere.camera.CameraController;
import com.gardario.android.anywhere.render.BaseRenderer;
import com.gardario.android.anywhere.render.I420Renderer;
import com.gardario.android.anywhere.render.NV12Renderer;
import com.gardario.android.anywhere.render.OesTextureDraw;
import com.gardario.android.anywhere.render.Texture2DDraw;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameRenderer implements GLSurfaceView.Renderer {

    private GLSurfaceView surfaceView;

    public FrameRenderer(GLSurfaceView surfaceView){

        this.surfaceView = surfaceView;

    }

    private BaseRenderer planarDraw;

    private BaseRenderer semiPlanarDraw;

    private BaseRenderer uvSwappedDraw;

    private BaseRenderer oesDraw;

    private BaseRenderer textureDraw;

    private ByteBuffer yPlane;

    private ByteBuffer uPlane;

    private ByteBuffer vPlane;

    private ByteBuffer uvPlane;

    /**
     * Overwritten from each frame by updateFrame and by setVideoSize; the YUV path does not run
     * until yPlane is filled.
     */
    private int videoWidth = -1;

    private int videoHeight = 1;

    private  int viewWidth;

    private int viewHeight;

    /**
     * fps is the number of frames counted since the last one-second sample. The frame that
     * triggers a sample is not counted, so a steady 30 frames per second reads as 29.
     */
    private long lastFpsSampleTime = 0;

    private long frameCounter      = 0;

    public static  long fps              = 0;

    /**
     * Taken from the frame's cameraId field and passed to the active drawer's mode before each YUV
     * draw.
     */
    private  int rotation;

    private int colorRange = -1;

    private int pixelFormat = -1;

    /**
     * Public and static, starting true. In the code shown only updateFrame changes it, setting it
     * to false on its first call.
     */
    public static boolean useSurfaceTexture = true;

    /**
     * Drops references only; onSurfaceCreated calls this so each drawer is rebuilt and reloads its
     * shaders in the new context.
     */
    private void releaseDraws(){
        semiPlanarDraw = null;
        uvSwappedDraw = null;
        oesDraw = null;
        textureDraw = null;
        planarDraw = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtil.logInfo("FrameRenderManager", "onSurfaceCreated");
        releaseDraws();

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

        LogUtil.logInfo("FrameRenderManager", "[FrameRenderer]onSurfaceChanged width * height = " + width + " * " + height);
        // Dropping the Y plane pauses YUV drawing until the next updateFrame call reallocates it.
        if (yPlane != null) {
            yPlane.clear();
            yPlane = null;
        }


        viewWidth = width;
        viewHeight = height;

        GLES20.glViewport(0, 0, viewWidth, viewHeight);

    }

    /**
     * Called by FrameRenderManager.onSurfaceChanged on the caller's thread, not the GL thread, and
     * prepares the beauty filter for the new size.
     */
    public void setVideoSize(final int width, final int height){
        LogUtil.logInfo("FrameRenderManager", "setVideo Width * Height = " + width + "*" + height);
        videoWidth = width;
        videoHeight = height;
        BeautyFilterController.getInstance().setup(surfaceView.getContext(), width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        long now = System.nanoTime();
        long diff = now - lastFpsSampleTime;
        // Once a second has passed since the last sample, the count is published and reset;
        // otherwise this frame is added to the count.
        if(diff >= 1000_000_000L){
            lastFpsSampleTime = now;
            fps = frameCounter;
            frameCounter = 0;
        }else {
            ++ frameCounter;
        }
       // updateTexImage latches the newest camera image into its external texture and must run on
       // the GL thread. The Camera2 preview takes precedence whenever it has a SurfaceTexture.
       if(Camera2Preview.getInstance().getSurfaceTexture() !=null){
           Camera2Preview.getInstance().getSurfaceTexture().updateTexImage();
       }else if(CameraController.getInstance().getSurfaceTexture() != null){
           CameraController.getInstance().getSurfaceTexture().updateTexImage();
       }

        // While this flag is true the method returns after the texture path, so YUV planes are
        // never drawn.
        if(useSurfaceTexture){
            if(oesDraw == null) {
                oesDraw = new OesTextureDraw(surfaceView.getResources());
                oesDraw.loadShaders(GlUtil.oesVertPath, GlUtil.oesFragPath);
            }
            if(textureDraw == null){
                textureDraw = new Texture2DDraw(surfaceView.getResources());
                textureDraw.loadShaders(GlUtil.lazyVertPath,GlUtil.lazyFragPath);
            }
            BeautyFilterController.getInstance().onSizeChanged(viewWidth, viewHeight);
            if(BeautyFilterController.getInstance().isRunning()){
                // When beauty mode has just been switched on, this frame only clears the flag and
                // draws nothing; later frames pass through the filter.
                if(!BeautyFilterController.getInstance().isBeautyEnabled()){
                    if(CameraController2.getInstance().isCamera2()) {
                        BeautyFilterController.getInstance().drawFrame(Camera2Preview.textureId);
                    }else {
                        BeautyFilterController.getInstance().drawFrame(CameraController.textureId);
                    }
                }else {
                    LogUtil.logInfo("FrameRenderManager", "onDrawFrame: first frame in beauty mode.");
                    BeautyFilterController.getInstance().setBeautyEnabled(false);
                }
            }else {
                if(CameraController2.getInstance().isCamera2()) {
                    oesDraw.onFrameChanged(Camera2Preview.textureId, videoWidth, videoHeight, viewWidth, viewHeight);
                }else {
                    oesDraw.onFrameChanged(CameraController.textureId, videoWidth, videoHeight, viewWidth, viewHeight);
                }
                // Second pass: the 2D texture produced by the OES pass is drawn to the view.
                textureDraw.onFrameChanged(oesDraw.getTextureIds()[0],videoWidth,videoHeight,viewWidth,viewHeight);
            }
            return;
        }
        if(yPlane != null ){
            // Both sizes come from the same frame in updateFrame, so a mismatch means the planes
            // no longer match the recorded size. For example, at 1280×720 the capacity must be
            // 921,600.
            if(yPlane.capacity() != videoWidth * videoHeight){
                LogUtil.logDebugWithTag("FrameRenderManager","onDrawFrame: wrong data size, "
                +"buffer y capacity = "+yPlane.capacity()+", mVideoWidth = "+videoWidth+", mVideoHeight = "+videoHeight);
                return;
            }

            BaseRenderer driver;
            // formats 0 and 1 carry separate U and V planes, the others one interleaved UV plane
            if(pixelFormat != 1 && pixelFormat != 0){
                yPlane.position(0);
                uvPlane.position(0);
                // Format 2 uses the NV21 shader, other semi-planar formats the NV12 shader. The
                // drawers have no colour-range mode, so colorRange is not applied.
                if(pixelFormat == 2){
                    if(uvSwappedDraw == null){
                        uvSwappedDraw = new NV12Renderer(surfaceView.getResources());
                        uvSwappedDraw.loadShaders(GlUtil.yuv420spVertPath,
                                GlUtil.nv21ToRgbFrag);
                        uvSwappedDraw.initTextures();
                    }
                    uvSwappedDraw.setYPlane(yPlane);
                    uvSwappedDraw.setUVPlane(uvPlane);
                    uvSwappedDraw.mode = rotation;
                    driver = uvSwappedDraw;
                }else {
                    if(semiPlanarDraw == null){
                        semiPlanarDraw = new NV12Renderer(surfaceView.getResources());
                        semiPlanarDraw.loadShaders(GlUtil.yuv420spVertPath,
                                GlUtil.nv12ToRgbFrag);
                        semiPlanarDraw.initTextures();
                    }
                    semiPlanarDraw.setYPlane(yPlane);
                    semiPlanarDraw.setUVPlane(uvPlane);
                    semiPlanarDraw.mode = rotation;
                    driver = semiPlanarDraw;
                }
            }else {
                yPlane.position(0);
                uPlane.position(0);
                vPlane.position(0);
                if(planarDraw == null) {
                    planarDraw = new I420Renderer(surfaceView.getResources());
                    planarDraw.loadShaders(GlUtil.yuv420spVertPath, GlUtil.i420ToRgbFrag);
                    planarDraw.initTextures();
                }
                planarDraw.setYPlane(yPlane);
                planarDraw.setUPlane(uPlane);
                planarDraw.setVPlane(vPlane);
                planarDraw.mode = rotation;
                driver = planarDraw;
            }
            driver.drawFrame(videoWidth, videoHeight, viewWidth, viewHeight);

        }
    }

    /**
     * Runs on the GL thread, the same thread as onDrawFrame, so the planes are never rewritten in
     * the middle of a draw.
     */
    public void updateFrame(RawFrame rawFrame){

        try {
            videoWidth = rawFrame.frameWidth;
            videoHeight = rawFrame.frameHeight;
            useSurfaceTexture = false;
            // At 1280×720 this gives 921,600 luma bytes, and the whole buffer must hold 1,382,400.
            int dataSize = videoWidth * videoHeight;

            // the buffer must hold a full YUV 4:2:0 image
            if(rawFrame.inUseBuff.length < dataSize * 3 / 2) {
                // The planes, rotation and format are left as they were, and no render is
                // requested for this frame.
                return;
            }
            // Buffers are reallocated only when the size changes and are otherwise reused frame
            // after frame.
            if(yPlane == null || yPlane.capacity() != dataSize){
                yPlane = ByteBuffer.allocate(dataSize);
            }
            yPlane.clear();
            // Rotation, format and range are recorded only after the length check has passed.
            rotation = rawFrame.cameraId;
            pixelFormat = rawFrame.colorFormat;
            colorRange = rawFrame.type;
            yPlane.put(rawFrame.inUseBuff, 0, dataSize);

            // Planar formats store quarter-size chroma planes back to back after Y. At 1280×720
            // the first starts at 921,600 and the second at 1,152,000. Format 1 has U first and
            // format 0 has V first.
            if( rawFrame.colorFormat == 1 || rawFrame.colorFormat == 0){
                if(uPlane == null || uPlane.capacity() != dataSize/4){
                    uPlane = ByteBuffer.allocate(dataSize / 4);
                }

                if(vPlane == null || vPlane.capacity() != dataSize/4){
                    vPlane = ByteBuffer.allocate(dataSize / 4);
                }
                uPlane.clear();
                vPlane.clear();

                if(rawFrame.colorFormat == 1){
                    uPlane.put(rawFrame.inUseBuff, dataSize, dataSize / 4);
                    vPlane.put(rawFrame.inUseBuff,(dataSize * 5) / 4,dataSize / 4);
                }else {
                    vPlane.put(rawFrame.inUseBuff, dataSize, dataSize / 4);
                    uPlane.put(rawFrame.inUseBuff,(dataSize * 5) / 4,dataSize / 4);
                }
            }else {
                // Semi-planar formats keep one interleaved chroma plane of half the luma size,
                // copied from the end of the Y data.
                if(uvPlane == null || uvPlane.capacity() != dataSize/2){
                    uvPlane = ByteBuffer.allocate(dataSize / 2);
                }
                uvPlane.clear();
                uvPlane.put(rawFrame.inUseBuff, dataSize, dataSize >> 1);
            }

            // Schedules onDrawFrame, which would not otherwise run in render-when-dirty mode.
            surfaceView.requestRender();
        }catch (IndexOutOfBoundsException e){
            LogUtil.logWarnDefault(e.getMessage());
        }

    }

}
