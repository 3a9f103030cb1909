/*
 * Singleton preview source built on Camera2Controller that delivers camera frames in one of two
 * ways. When the beauty filter is running, getOutputSurfaces points the capture session at a
 * SurfaceTexture bound to a fresh GL texture, and a scheduled task asks the GLSurfaceView to
 * render every 33 ms. Otherwise frames go to an ImageReader, whose listener copies each image into
 * a pooled byte array, rearranges or converts the chroma, and posts a copy to the handler given to
 * setup. setup must run before isCameraIdSupported, which reads glView, handler and previewSize;
 * closeCamera releases the texture surfaces and stops the render task.
 */
package app.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;

import com.gardario.android.engine.TVUEngine;

import app.beauty.BeautyFilterController;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.GlUtil;
import app.util.LogUtil;
import render.FrameRenderer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Camera2Preview extends Camera2Controller {
    /**
     * GL texture backing surfaceTexture, reached through the class rather than an instance; set to
     * -1 by closeCamera.
     */
    public static int textureId;
    protected Handler handler;
    protected HandlerThread handlerThread;
    protected SurfaceTexture surfaceTexture;
    private Size previewSize;
    private int previewFormat;
    /**
     * Last finished frame. In the YUV_420_888 path it points at the same pooled array as the
     * working buffer. In the YV12 path it is a separate array, reused while its length matches.
     */
    private byte[] frameData;
    private int messageWhat;
    private ScheduledFuture<?> renderTask;
    private ScheduledExecutorService renderExecutor;
    private Surface outputSurface;
    private GLSurfaceView glView;
    /**
     * Pool of full-frame arrays with capacity 5; offer silently drops arrays once five are queued.
     */
    private BlockingQueue<byte[]> freeBuffers = new LinkedBlockingQueue<>(5);
    /**
     * Scratch arrays for the V plane in the YUV_420_888 path, pooled like freeBuffers.
     */
    private BlockingQueue<byte[]> cropBuffers = new LinkedBlockingQueue<>(5);
    /**
     * Image timestamp in nanoseconds that opens the current one-second window for frameCounter.
     */
    private long lastFrameTimestamp;
    private int frameCounter;

    /**
     * Eagerly created shared instance; the constructor is still public, so other instances can
     * exist.
     */
    private static final Camera2Preview instance = new Camera2Preview();

    /**
     * The Camera2 preview that CameraController2 and FrameRenderer share.
     */
    public static Camera2Preview getInstance() {
        return instance;
    }

    /**
     * handler, thread and texture stay null until setup and getOutputSurfaces. YUV_420_888 is the
     * default format, which isCameraIdSupported replaces with YV12 when the camera lists it.
     */
    public Camera2Preview() {
        handler = null;
        handlerThread = null;
        surfaceTexture = null;
        previewFormat = ImageFormat.YUV_420_888;
    }

    private void allocateBuffers(Size size) {
        // Size of a 4:2:0 frame: a full luma plane plus half as many chroma bytes, e.g. 640x480
        // gives 307200 * 3 / 2 = 460800.
        int frameSize = size.getWidth() * size.getHeight() * 3 / 2;
        // Each call adds five arrays, but the queue holds five, so repeated setup calls do not
        // grow the pool.
        for (int idx = 0; idx < 5; idx++) {
            byte[] buf = new byte[frameSize];
            LogUtil.logInfo(TAG, "initBuffer: " + frameSize);
            freeBuffers.offer(buf);
        }
    }

    private void startRenderService() {
        // A single thread means render requests never overlap; the handle is kept so
        // stopRenderService can shut it down.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        renderExecutor = executorService;
        renderTask = executorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Set before every request, so the renderer keeps taking the texture path for as
                // long as the task runs.
                FrameRenderer.useSurfaceTexture = true;
                glView.requestRender();
            }
        }, 0, 33L, TimeUnit.MILLISECONDS);
        LogUtil.logInfo(TAG, "startRenderService: ");
    }

    private void stopRenderService() {
        // A null renderTask means the service never started or was already stopped, so repeated
        // calls do nothing.
        if (renderTask != null) {
            // true interrupts a run in progress; shutdownNow then ends the executor thread.
            renderTask.cancel(true);
            renderTask = null;
            if (renderExecutor != null) {
                renderExecutor.shutdownNow();
                renderExecutor = null;
            }
            LogUtil.logInfo(TAG, "stopRenderService: ");
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * Must be called before the camera is opened. The zoom and wide-angle flags are reset so a new
     * session does not inherit the previous lens choice.
     */
    public void setup(GLSurfaceView glSurfaceView, Handler h, Size size, int messageWhat, int frameRate) {
        glView = glSurfaceView;
        handler = h;
        previewSize = size;
        this.messageWhat = messageWhat;
        targetFps = frameRate;
        forceWideAngle = false; // reset wide-angle camera
        restartingForZoom = false;
        zoom = 1;

        allocateBuffers(size);
    }

    @Override
    protected boolean isCameraIdSupported(String cameraId) {
        if (cameraManager == null) {
            LogUtil.logInfo(TAG, "setUpCameraOutputs: This device doesn't support Camera2 API.");
            return false;
        }

        try {
            for (String id : cameraManager.getCameraIdList()) {
                // try to find a logical multi-camera first for the requested id
                if (id.equals(cameraId)) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                    int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // Logical multi-camera capability is only queried on API 28 and later; older
                    // devices always take the manual lens path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        int[] availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                        for (int capability : availableCapabilities) {
                            if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) {
                                // The capability is honoured only for lenses that are not
                                // front-facing; a front logical camera leaves the flag false and
                                // falls through to manual selection.
                                forceWideAngle = facing != CameraCharacteristics.LENS_FACING_FRONT;
                                LogUtil.logInfo(TAG, "support logical camera: " + forceWideAngle + ", camera id = " + cameraId);
                                break;
                            }
                        }
                    }

                    // no logical multi-camera found for the requested id so manually pick a wide-angle camera
                    if (!forceWideAngle) {
                        // The list is rebuilt from scratch on each manual pass. When
                        // forceWideAngle ends up true, the previous contents are left untouched.
                        cameraLensInfos.clear();

                        // collect the info of each camera lens facing the same direction
                        for (String cameraIdInList : cameraManager.getCameraIdList()) {
                            CameraCharacteristics currentCaracteristics = cameraManager.getCameraCharacteristics(cameraIdInList);
                            if (facing != currentCaracteristics.get(CameraCharacteristics.LENS_FACING)) {
                                continue;
                            }
                            CameraLensInfo cameraLensInfo = new CameraLensInfo();
                            SizeF sensorSize = currentCaracteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                            float[] focalLengthList = currentCaracteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                            // Field of view in radians from sensor size and the first listed focal
                            // length: 2 * atan(w / 2f). A 5.6 mm wide sensor at 4.0 mm gives 2 *
                            // atan(0.7) ≈ 1.22 rad.
                            float fovHorizontal = (float) (2.0 * Math.atan(sensorSize.getWidth() / (2 * focalLengthList[0])));
                            float fovVertical = (float) (2.0 * Math.atan(sensorSize.getHeight() / (2 * focalLengthList[0])));
                            cameraLensInfo.setCameraId(cameraIdInList);
                            cameraLensInfo.setFrontFacing(facing == CameraCharacteristics.LENS_FACING_FRONT);
                            cameraLensInfo.setFovHorizontal(fovHorizontal);
                            cameraLensInfo.setFovVertical(fovVertical);

                            cameraLensInfos.add(cameraLensInfo);
                        }

                        // sort the lens infos and mark the first one as wide-angle
                        if (cameraLensInfos.size() > 1) {
                            Collections.sort(cameraLensInfos, lensAreaComparator);
                            for (int idx = 0; idx < cameraLensInfos.size(); idx++) {
                                CameraLensInfo lensInfo = cameraLensInfos.get(idx);
                                lensInfo.setWideAngle(idx == 0);
                            }
                        }
                        LogUtil.logInfo(TAG, "sorted camera lens info: " + Arrays.toString(cameraLensInfos.toArray()));
                    }

                    streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                    maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                    Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    flashSupported = available == null ? false : available;

                    // The last YV12 match wins, and the field is not reset here, so a format
                    // chosen for one camera persists into later calls.
                    for (int format : streamConfigMap.getOutputFormats()) {
                        if (format == ImageFormat.YV12) {
                            previewFormat = format;
                        }
                        LogUtil.logInfo(TAG, "support preview format: " + format);
                    }

                    LogUtil.logInfo(TAG, "flash support:" + flashSupported + ", found preview format: " + previewFormat);

                    // Uses glView, so setup must already have run.
                    ChatSettingView.buildResolutionList(glView.getContext(), getPreviewSizeFlags(streamConfigMap));

                    // The reader, its surface and characteristics are swapped together under
                    // sessionLock. Code holding the same lock therefore sees a consistent set.
                    synchronized (sessionLock) {
                        // Up to 5 images may be held at once; each is closed in the listener's
                        // finally block.
                        imageReader = ImageReader.newInstance(
                                previewSize.getWidth(),
                                previewSize.getHeight(),
                                previewFormat,
                                5);
                        // Callbacks run on the thread of the handler passed to setup.
                        imageReader.setOnImageAvailableListener(imageListener, this.handler);
                        previewSurface = imageReader.getSurface();
                        this.characteristics = characteristics;
                    }
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            LogUtil.logDebugWithTag(TAG, "setUpCameraOutputs: CameraAccessException: " + e.getMessage());
        }
        return false;
    }

    @Override
    protected List<Surface> getOutputSurfaces(CaptureRequest.Builder requestBuilder) {
        textureId = GlUtil.createTexture(true);
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        // create a surface on the new texture object
        Surface surface = new Surface(surfaceTexture);
        outputSurface = surface;

        List<Surface> outputSurfaces = new ArrayList<>();
        // Beauty mode sends frames to the GL texture and starts periodic rendering; otherwise the
        // ImageReader listener receives them.
        if (BeautyFilterController.getInstance().isRunning()) {
            requestBuilder.addTarget(surface);
            outputSurfaces.add(surface);

            // start thread for rendering
            startRenderService();
        } else {
            requestBuilder.addTarget(previewSurface);
            outputSurfaces.add(previewSurface);
        }
        return outputSurfaces;
    }

    @Override
    public void closeCamera() {
        // The session is closed in the superclass first, so the camera stops writing before its
        // target surfaces are released.
        super.closeCamera();
        if (surfaceTexture != null) {
            // The Surface is released before the SurfaceTexture it wraps.
            if (outputSurface != null) {
                outputSurface.release();
                outputSurface = null;
            }
            surfaceTexture.release();
            surfaceTexture = null;
            textureId = -1;
            LogUtil.logInfo(TAG, "close surfaceTexture ");
        }
        // Runs even when no texture existed.
        stopRenderService();
    }

    private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // Counts frames since the last one-second reset at the timestamp check below.
            ++frameCounter;

            Image image = null;
            try {
                image = reader.acquireNextImage();
                if (image == null) {
                    throw new NullPointerException("Image can not be null!");
                }

                ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
                ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
                ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
                int ySize = yBuffer.remaining();
                int uSize = uBuffer.remaining();
                int vSize = vBuffer.remaining();
                // Expected output length comes from the Y plane's byte count, not from width and
                // height. A pooled array whose length differs is dropped rather than reused.
                int totalSize = ySize + ySize / 2;
                int imageWidth = image.getCropRect().width();
                int imageHeight = image.getCropRect().height();

                // Waits up to 20 ms for a pooled array, then allocates a new one instead of
                // blocking the camera thread further.
                byte[] data = freeBuffers.poll(20L, TimeUnit.MILLISECONDS);
                if (data != null && data.length != totalSize) {
                    data = null;
                }

                if (data == null) {
                    data = new byte[totalSize];
                }
                yBuffer.get(data, 0, ySize);
                if (previewFormat != ImageFormat.YV12) {
                    byte[] cropBuf = cropBuffers.poll(20L, TimeUnit.MILLISECONDS);
                    if (cropBuf != null && cropBuf.length != vSize) {
                        cropBuf = null;
                    }

                    if (cropBuf == null) {
                        cropBuf = new byte[vSize];
                    }
                    // Caps the U copy at ySize/2 so Y plus chroma fits in totalSize. For 640x480
                    // data that means at most 153600 bytes after the 307200 luma bytes.
                    if (uSize > (ySize >> 1)) {
                        uSize = ySize >> 1;
                    }
                    uBuffer.get(data, ySize, uSize);
                    vBuffer.get(cropBuf);
                    // copy the last chroma byte of each row from the V plane
                    int firstRowEnd = ySize + imageWidth - 1;
                    int target = firstRowEnd;
                    int prevSrc = 0;
                    // The bound checks the previous source index, stopping once that index passes
                    // the V plane length.
                    for (int row = 1; row <= (imageHeight >> 1) && prevSrc < cropBuf.length; row++) {
                        int offset = imageWidth * row;
                        int src = offset - 2;
                        data[target] = cropBuf[src];
                        target = firstRowEnd + offset;
                        prevSrc = src;
                    }
                    cropBuffers.offer(cropBuf);
                    frameData = data;
                } else {
                    // Each YV12 chroma plane is capped at a quarter of the luma size, e.g. 76800
                    // bytes for 640x480. V is stored before U, then the engine converts the planar
                    // data into frameData.
                    if (vSize > (ySize >> 2)) {
                        vSize = ySize >> 2;
                    }
                    vBuffer.get(data, ySize, vSize);
                    if (uSize > (ySize >> 2)) {
                        uSize = ySize >> 2;
                    }
                    uBuffer.get(data, ySize + vSize, uSize);
                    if (frameData == null || frameData.length != totalSize) {
                        frameData = new byte[totalSize];
                    }
                    TVUEngine.getInstance().ConvertYV12ToNV12(data, frameData, imageWidth, imageHeight);
                }
                // calculate frame rate
                if (image.getTimestamp() - lastFrameTimestamp >= 1000_000_000L) {
                    lastFrameTimestamp = image.getTimestamp();
                    frameCounter = 0;
                }
                // With no handler the frame is converted but not delivered, and its array is not
                // returned to the pool.
                if (Camera2Preview.this.handler != null) {
                    Message message = Message.obtain();
                    // Cloned because in the YUV_420_888 path frameData is the pooled array, which
                    // is offered back below and overwritten by a later frame.
                    message.obj = frameData.clone();
                    message.what = messageWhat;
                    // cameraId is parsed as a decimal integer.
                    message.arg1 = Integer.parseInt(cameraId);
                    Bundle data1 = message.getData();
                    // Wall-clock milliseconds offset back by 33, not the image's own timestamp.
                    data1.putLong("CAMERA_DATA_TIMESTAMP", System.currentTimeMillis() - 33L);
                    data1.putInt("CAMERA_PREVIEW_SIZE_WIDTH", previewSize.getWidth());
                    data1.putInt("CAMERA_PREVIEW_SIZE_HEIGHT", previewSize.getHeight());
                    data1.putInt("CAMERA_DATA_COLOR_FORMAT", 3);
                    message.setData(data1);
                    Camera2Preview.this.handler.sendMessage(message);

                    // The working array goes back into the pool only after its contents have been
                    // copied into the message.
                    freeBuffers.offer(data);
                }
            } catch (IllegalStateException | NullPointerException | InterruptedException e) {
                LogUtil.logDebugWithTag(TAG, "onImageAvailable: " + e.getMessage());
            } finally {
                // Closing frees the reader slot even when the frame was dropped.
                if (image != null) {
                    image.close();
                }
            }
        }
    };

    /**
     * Exact width and height match against the sizes for the current previewFormat. Returns false
     * until isCameraIdSupported has loaded streamConfigMap.
     */
    public boolean isPreviewSizeSupported(int width, int height) {
        if (streamConfigMap == null) {
            LogUtil.logDebugWithTag(TAG, "findDefinedPreviewSize: Camera2 object not init");
            return false;
        }
        Size[] sizes = streamConfigMap.getOutputSizes(previewFormat);
        if (sizes != null && sizes.length != 0) {
            for (Size s : sizes) {
                if (s.getWidth() == width && s.getHeight() == height) {
                    LogUtil.logInfo(TAG, "find user specified resolution:" + width + "*" + height);
                    return true;
                }
            }
        }
        return false;
    }

    public int getPreviewFormat() {
        return previewFormat;
    }
}
