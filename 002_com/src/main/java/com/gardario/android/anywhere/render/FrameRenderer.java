/*
 * Draws either the camera preview or received YUV frames on a GLSurfaceView. In camera mode each
 * draw latches the camera SurfaceTexture. It then either gives the camera texture to
 * BeautyPipeline, or draws it with OesTextureDraw into a framebuffer whose texture Texture2DDraw
 * draws to the screen. updateFrame, posted to the GL thread by FrameRenderManager, switches to
 * playback mode, splits the frame into luma and chroma buffers and requests a render. onDrawFrame
 * then picks a YUV renderer from frameFormat. The plane buffers, video size and frameFormat link
 * the two methods.
 */
package com.gardario.android.anywhere.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.gardario.android.anywhere.beauty.BeautyHolder.BeautyPipeline;
import com.gardario.android.anywhere.camera.Camera2Controller;
import com.gardario.android.anywhere.camera.CameraController;
import com.gardario.android.anywhere.camera.CameraController2;
import com.gardario.android.anywhere.util.GlRenderUtils;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.RawFrame;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Render that Process frame data,such as: drawFrame;
 */
public class FrameRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "FrameRenderManager";

    /**
     * Draws counted over the last full second, published statically for readers outside the
     * renderer.
     */
    public static long fps;
    /**
     * Cleared by updateFrame; nothing in this class sets it back to true.
     */
    public static boolean cameraMode = true;

    // 通用 draw 负责绘制屏幕
    private BaseRenderer commonDraw;

    // 外部纹理draw
    private BaseRenderer externalDraw;

    // 负责I420/YV12数据的draw
    private BaseRenderer planarYuvDraw;

    private BaseRenderer nv12Draw;

    private BaseRenderer semiPlanarDraw;

    private ByteBuffer yPlane;
    private ByteBuffer uPlane;
    private ByteBuffer vPlane;
    private ByteBuffer uvPlane;

    /**
     * Stays -1 until setVideoSize or updateFrame supplies a real width.
     */
    private int videoWidth = -1;
    private int videoHeight = 1;

    private int viewWidth;
    private int viewHeight;

    private GLSurfaceView surfaceView;

    public FrameRenderer(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtils.debug(TAG, "onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        LogUtils.debug(TAG, "[FrameRenderer]onSurfaceChanged width * height = " + width + " * " + height);
        // Dropping the luma buffer makes onDrawFrame skip YUV drawing until updateFrame allocates
        // and fills a new one.
        if (yPlane != null) {
            yPlane.clear();
            yPlane = null;
        }
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    public void setVideoSize(int width, int height) {
        LogUtils.debug(TAG, "setVideo Width * Height = " + width + "*" + height);
        videoWidth = width;
        videoHeight = height;
        BeautyPipeline.getInstance().initialize(surfaceView.getContext(), width, height);
    }

    private long lastFpsTime = 0;
    private long frameCount = 0;

    @Override
    public void onDrawFrame(GL10 gl) {
        long current = System.nanoTime();

        // 计算播放的帧率
        if (current - lastFpsTime >= 1e9) {
            fps = frameCount;
            frameCount = 0;
            lastFpsTime = current;
        } else {
            frameCount++;
        }

        // 对Camera预览的处理
        if (Camera2Controller.getInstance().getSurfaceTexture() != null) {
            Camera2Controller.getInstance().getSurfaceTexture().updateTexImage();
        } else if (CameraController.getInstance().getSurfaceTexture() != null) {
            CameraController.getInstance().getSurfaceTexture().updateTexImage();
        }

        if (cameraMode) {
            // Drawers are built lazily here because compiling shaders needs the GL context that is
            // current only inside onDrawFrame.
            if (externalDraw == null) {
                externalDraw = new OesTextureDraw(surfaceView.getResources());
                externalDraw.loadShaders(GlRenderUtils.oesVertPath, GlRenderUtils.oesFragPath);
            }

            if (commonDraw == null) {
                commonDraw = new Texture2DDraw(surfaceView.getResources());
                commonDraw.loadShaders(GlRenderUtils.lazyVertPath, GlRenderUtils.lazyFragPath);
            }

            BeautyPipeline.getInstance().updateScreenSize(viewWidth, viewHeight);
            if (BeautyPipeline.getInstance().isRunning()) {
                // An enabled flag marks the first frame after beauty mode starts. That frame is
                // skipped and the flag is cleared, so beauty drawing begins on the next frame.
                if (BeautyPipeline.getInstance().isEnabled()) {
                    LogUtils.debug(TAG, "onDrawFrame: first frame in beauty mode.");
                    // 美颜初始化的第一帧，略过
                    BeautyPipeline.getInstance().setEnabled(false);
                } else {
                    // 每次画一帧
                    if (CameraController2.getInstance().isCamera2Enabled()) {
                        BeautyPipeline.getInstance().drawFrame(Camera2Controller.textureId);
                    } else {
                        BeautyPipeline.getInstance().drawFrame(CameraController.textureId);
                    }
                }
            } else {
                // 直接摄像头运行，先绘制到外部纹理的draw，再传给Common的draw绘制出来
                if (CameraController2.getInstance().isCamera2Enabled()) {
                    externalDraw.onFrameChanged(Camera2Controller.textureId, videoWidth, videoHeight, viewWidth, viewHeight);
                } else {
                    externalDraw.onFrameChanged(CameraController.textureId, videoWidth, videoHeight, viewWidth, viewHeight);
                }
                // externalDraw's first texture holds the camera image it just drew, which
                // commonDraw then draws to the view.
                commonDraw.onFrameChanged(externalDraw.getTextureIds()[0], videoWidth, videoHeight, viewWidth, viewHeight);
            }
        } else {
            // 播放模式：绘制YUV数据
            if (yPlane != null) {
                // The luma buffer must match the current video size; for example 1280x720 needs
                // 921600 bytes. A mismatch arises when setVideoSize changed the size after the
                // last updateFrame.
                if (yPlane.capacity() != videoWidth * videoHeight) {
                    LogUtils.error(TAG, "onDrawFrame: wrong data size, buffer y capacity = " + yPlane.capacity() + ", mVideoWidth = " + videoWidth + ", mVideoHeight = " + videoHeight);
                    return;
                }
                BaseRenderer usedDraw;
                // Formats 0 and 1 carry separate U and V buffers for I420Renderer. Format 2 uses
                // the nv21 shader, and any other value uses the nv12 shader. Positions are reset
                // because put in updateFrame left them at the end.
                if (frameFormat == 1 || frameFormat == 0) {
                    yPlane.position(0);
                    uPlane.position(0);
                    vPlane.position(0);
                    if (planarYuvDraw == null) {
                        planarYuvDraw = new I420Renderer(surfaceView.getResources());
                        planarYuvDraw.loadShaders(GlRenderUtils.yuv420spVertPath, GlRenderUtils.i420ToRgbFragPath);
                        planarYuvDraw.initTextures();
                    }
                    planarYuvDraw.setYPlane(yPlane);
                    planarYuvDraw.setUPlane(uPlane);
                    planarYuvDraw.setVPlane(vPlane);
                    usedDraw = planarYuvDraw;
                } else {
                    yPlane.position(0);
                    uvPlane.position(0);
                    if (frameFormat == 2) {
                        if (semiPlanarDraw == null) {
                            semiPlanarDraw = new NV12Renderer(surfaceView.getResources());
                            semiPlanarDraw.loadShaders(GlRenderUtils.yuv420spVertPath, GlRenderUtils.nv21ToRgbFragPath);
                            semiPlanarDraw.initTextures();
                        }
                        semiPlanarDraw.setYPlane(yPlane);
                        semiPlanarDraw.setUVPlane(uvPlane);
                        usedDraw = semiPlanarDraw;
                    } else {
                        if (nv12Draw == null) {
                            nv12Draw = new NV12Renderer(surfaceView.getResources());
                            nv12Draw.loadShaders(GlRenderUtils.yuv420spVertPath, GlRenderUtils.nv12ToRgbFragPath);
                            nv12Draw.initTextures();
                        }
                        nv12Draw.setYPlane(yPlane);
                        nv12Draw.setUVPlane(uvPlane);
                        usedDraw = nv12Draw;
                    }
                }
                usedDraw.drawFrame(videoWidth, videoHeight, viewWidth, viewHeight);
            }
        }
    }

    /**
     * -1 until the first frame passes the length check; copied from RawFrame.colorFormat.
     */
    private int frameFormat = -1;

    public void updateFrame(RawFrame frame) {
        try {
            // Size and mode are set before the length check, so even a rejected frame leaves
            // playback mode on and changes the size onDrawFrame expects.
            videoHeight = frame.frameHeight;
            videoWidth = frame.frameWidth;

            // 表示此时进入了直播播放模式
            cameraMode = false;

            // 先存Y数据，再存U/V数据
            int ySize = frame.frameWidth * frame.frameHeight;
            // Buffers shorter than 1.5 × ySize return without requesting a render. The planes and
            // frameFormat are left as they were.
            if (frame.inUseBuffer.length < ySize * 3 / 2) {
                return;
            }
            // Buffers are reallocated only when the size changes, so frames of steady size reuse
            // them.
            if (yPlane == null || yPlane.capacity() != ySize) {
                yPlane = ByteBuffer.allocate(ySize);
            }
            yPlane.clear();
            frameFormat = frame.colorFormat;

            yPlane.put(frame.inUseBuffer, 0, ySize);
            // For 640x480, ySize is 307200 and each quarter-size chroma plane is 76800 bytes, at
            // offsets 307200 and 384000. Format 1 has U first and format 0 has V first. Other
            // formats take one interleaved 153600-byte plane from offset 307200.
            if (frame.colorFormat == 1 || frame.colorFormat == 0) {
                if (uPlane == null || uPlane.capacity() != ySize / 4) {
                    uPlane = ByteBuffer.allocate(ySize / 4);
                }
                if (vPlane == null || vPlane.capacity() != ySize / 4) {
                    vPlane = ByteBuffer.allocate(ySize / 4);
                }
                uPlane.clear();
                vPlane.clear();
                if (frame.colorFormat == 1) {
                    uPlane.put(frame.inUseBuffer, ySize, ySize >> 2);
                    vPlane.put(frame.inUseBuffer, ySize * 5 >> 2, ySize >> 2);
                } else {
                    vPlane.put(frame.inUseBuffer, ySize, ySize >> 2);
                    uPlane.put(frame.inUseBuffer, ySize * 5 >> 2, ySize >> 2);
                }
            } else {
                if (uvPlane == null || uvPlane.capacity() != ySize / 2) {
                    uvPlane = ByteBuffer.allocate(ySize / 2);
                }
                uvPlane.clear();
                uvPlane.put(frame.inUseBuffer, ySize, ySize >> 1);
            }
            surfaceView.requestRender();
        } catch (IndexOutOfBoundsException e) {
            // The frame is dropped with no render request.
            LogUtils.errorDefault(e.getMessage());
        }
    }

}
