/*
 * Wraps one Camera2 device as a process-wide singleton that streams preview frames both into an
 * OpenGL texture and into an ImageReader for CPU access. A caller first runs queryHardwareLevel,
 * which creates the CameraManager, and configure and loadPreferences, which store the view,
 * handler, preview size, fps and torch switch. Then openCamera builds the ImageReader, takes a
 * one-permit semaphore, starts a callback thread and opens the device. The onOpened callback
 * creates the GL texture and session, and once the session is configured it applies the fps range,
 * 3A modes and repeating request. closeCamera tears everything down in reverse under the same
 * object lock and semaphore that opening uses.
 */
package com.gardario.android.anywhere.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gardario.android.anywhere.EventBusHelper;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.control.MessageType;
import com.gardario.android.anywhere.util.GlRenderUtils;
import com.gardario.android.anywhere.util.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class Camera2Controller {

    /**
     * Lazily created by getInstance and kept for the process lifetime; it holds the GLSurfaceView
     * and Handler passed to configure, hence the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
    private static Camera2Controller instance = null;
    static final String TAG = Camera2Controller.class.getSimpleName();

    /**
     * GL texture name behind surfaceTexture, created in onOpened and set to -1 by closeCamera once
     * the texture is released.
     */
    public static int textureId;

    /**
     * Guards cameraDevice, captureSession, imageReader, surfaceTexture, cameraHandler and state
     * across the caller thread, the camera callback thread and the handler thread.
     */
    private final Object lock = new Object();
    /**
     * Single permit that keeps opening and closing apart: openCamera takes it, and the device
     * callbacks hand it back; closeCamera takes it and gives it back in its finally block.
     */
    private final Semaphore cameraLock = new Semaphore(1);

    /**
     * Read from FLASH_INFO_AVAILABLE in setUpCameraOutputs, where a missing value counts as false;
     * it gates every FLASH_MODE write.
     */
    private boolean flashSupported;
    /**
     * Stays -1 until queryHardwareLevel stores the reported level; createPreviewSession compares
     * it with LIMITED to pick the texture buffer size.
     */
    private Integer hardwareLevel = -1;
    /**
     * True for a fixed-focus lens; recomputed by setup3AControls each time a session is
     * configured, and read by submitFocusArea.
     */
    private boolean noAfRun = false;

    /**
     * Set to 1 when the device opens, 2 once the repeating preview request is running, and 0 after
     * a disconnect or error.
     */
    private int state;
    /**
     * Loaded by loadPreferences with a default of 1; only the value 2 puts the torch on in the
     * initial preview request.
     */
    private int uploadInfoSwitch;
    /**
     * Copied into Message.what for every frame sent to handler.
     */
    int messageType;
    /**
     * Becomes YUV_420_888 when the camera lists that format; otherwise it keeps its previous
     * value, which starts as 0. It sets the ImageReader format and the size lookup in
     * isResolutionSupported.
     */
    private int outputFormat;
    /**
     * Target frame rate that setCamera2Fps matches against the camera's AE target ranges.
     */
    private int fps;

    // Frame counter, reset once per second in the image callback
    int frameCount;
    /**
     * Nanosecond Image timestamp at which frameCount was last reset.
     */
    long lastFpsTimestamp;

    /**
     * Pool of preview-sized YUV arrays: allocateBuffers fills it, and the listener polls one per
     * frame, sends a clone and offers it back. offer fails once five are held, so repeated
     * configure calls never leave more than five.
     */
    BlockingQueue<byte[]> previewBuffers = new LinkedBlockingQueue<>(5);
    /**
     * Scratch arrays for the V plane, reused by the listener between frames.
     */
    BlockingQueue<byte[]> spareBuffers = new LinkedBlockingQueue<>(5);

    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCharacteristics characteristics;
    private CameraCaptureSession captureSession;

    private HandlerThread cameraThread;
    private Handler cameraHandler;
    Handler handler;
    GLSurfaceView glSurfaceView;

    private Size previewSize;
    private StreamConfigurationMap streamConfigMap;

    private CaptureRequest.Builder requestBuilder;
    private SurfaceTexture surfaceTexture;
    private SharedPreferences preferences;
    /**
     * Attached to the ImageReader with handler, so frame copies run on that handler's looper.
     */
    private final android.media.ImageReader.OnImageAvailableListener imageListener =
            new ImageAvailableListener(this);

    private ImageReader imageReader;
    /**
     * Device callbacks run on cameraHandler, the thread created in openCamera.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // Releases the permit taken by openCamera, so a closeCamera blocked on the semaphore
            // can continue once this block leaves the lock.
            synchronized (lock) {
                state = 1;
                cameraLock.release();
                cameraDevice = camera;

                // The texture and SurfaceTexture must exist before createPreviewSession sets the
                // buffer size and wraps the texture in a Surface.
                textureId = GlRenderUtils.createTexture(true);
                surfaceTexture = new SurfaceTexture(textureId);
                createPreviewSession();
            }
        LogUtils.debug(TAG, "onOpened: ");
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            synchronized (lock) {
                state = 0;
                // Released before closing so a waiting closeCamera can proceed; onOpened has
                // already released it for an open device.
                if (cameraDevice == null) {
                    cameraLock.release();
                }
                camera.close();
                cameraDevice = null;
            }
        LogUtils.debug(TAG, "onDisconnected: ");
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // Same teardown as onDisconnected; the error code is not examined.
            synchronized (lock) {
                state = 0;
                if (cameraDevice == null) {
                    cameraLock.release();
                }
                camera.close();
                cameraDevice = null;
            }
            LogUtils.error(TAG, "onError: ");
        }
    };

    private Camera2Controller() {
        new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureProgressed(@NonNull CameraCaptureSession session,
                                            @NonNull CaptureRequest request,
                                            @NonNull CaptureResult partialResult) {
                LogUtils.debug(TAG, "onCaptureProgressed: ");
                handleResult(partialResult);
            }

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                           @NonNull CaptureRequest request,
                                           @NonNull TotalCaptureResult result) {
                LogUtils.debug(TAG, "onCaptureCompleted: ");
                handleResult(result);
            }

            private void handleResult(CaptureResult result) {
                // Capture results are not inspected.
            }
        };
        surfaceTexture = null;
    }

    /**
     * Not synchronized, so the first call is expected from a single thread.
     */
    public static Camera2Controller getInstance() {
        if (instance == null) {
            instance = new Camera2Controller();
        }
        return instance;
    }

    /**
     * Preallocates five frames of width × height × 3 / 2 bytes. For example, 1280×720 gives 921600
     * luma bytes plus 460800 chroma bytes, 1382400 in all, which matches the arraySize the
     * listener computes when the Y plane holds exactly width × height bytes.
     */
    private void allocateBuffers(Size previewSize) {
        // YUV 4:2:0 frame: full luma plane plus half-size chroma
        int bufferSize = previewSize.getWidth() * previewSize.getHeight() * 3 / 2;

        for (int i = 0; i < 5; ++i) {
            byte[] yuvFrame = new byte[bufferSize];
            LogUtils.debug(TAG, "initBuffer: " + bufferSize);
            previewBuffers.offer(yuvFrame);
        }
    }

    /**
     * Returns false if queryHardwareLevel has not created cameraManager, if the id is not in the
     * camera list, or on CameraAccessException. On a match it records the stream map and flash
     * flag, picks the output format, publishes the resolution mask and creates the ImageReader.
     * previewSize and handler must already be set by configure.
     */
    private boolean setUpCameraOutputs(Context context, String cameraId) {
        if (cameraManager == null) {
            LogUtils.debug(TAG, "setUpCameraOutputs: This device doesn't support Camera2 API.");
            return false;
        }

        try {
            final String[] cameraIds = cameraManager.getCameraIdList();
            for (String id : cameraIds) {
                if (!id.equals(cameraId)) {
                    continue;
                }
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                streamConfigMap = map;

                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                flashSupported = available == null ? false : available;
                LogUtils.debug(TAG, "flash support:" + flashSupported);

                // Use YUV_420_888 output when the camera offers it
                int[] formats = map.getOutputFormats();
                // The loop runs through every format so each one is logged, rather than stopping
                // at the first YUV_420_888 match.
                for (int format : formats) {
                    if (format == ImageFormat.YUV_420_888) {
                        outputFormat = format;
                    }
                    LogUtils.debug(TAG, "support format: " + Integer.toHexString(format));
                }

                // The YUV_420_888 size bitmask is passed to ChatSettingView so it can build its
                // resolution list from what this camera offers.
                int previewSizeMask = checkPreviewSizes(map);
                ChatSettingView.buildResolutionList(context, previewSizeMask);

                // Held because closeCamera closes and clears imageReader under the same lock. The
                // reader keeps up to 5 images at the configured preview size.
                synchronized (lock) {
                    imageReader = ImageReader.newInstance(previewSize.getWidth(),
                            previewSize.getHeight(),
                            outputFormat, 5);
                    imageReader.setOnImageAvailableListener(imageListener, handler);
                    this.characteristics = characteristics;
                }

                return true;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            LogUtils.error(TAG, "setUpCameraOutputs: CameraAccessException: " + e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Runs from onOpened inside the lock on the camera thread. It builds a preview request aimed
     * at both the texture and the ImageReader and then creates the session asynchronously; the
     * request is only submitted in onConfigured.
     */
    private void createPreviewSession() {
        try {
            // A LIMITED device with a 3840-wide preview gets a texture buffer twice as large on
            // each side, so 3840×2160 becomes 7680×4320. Every other case uses the preview size
            // itself.
            if (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED &&
                    previewSize.getWidth() == 3840) {
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth() * 2,
                        previewSize.getHeight() * 2);
            } else {
                surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }

            Surface previewSurface = new Surface(surfaceTexture);
            // Preview template with video stabilization on
            requestBuilder = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_PREVIEW);

            requestBuilder.set(
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);

            requestBuilder.addTarget(previewSurface);

            // Frame buffers are filled from the ImageReader callback
            requestBuilder.addTarget(imageReader.getSurface());

            // Flash lamp control
            if (flashSupported) {
                // Only applied when the camera reports a flash unit; otherwise FLASH_MODE is left
                // at the template default.
                if (uploadInfoSwitch == 2) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                }
            }

            // Here, we create a CameraCaptureSession for camera preview.
            List<Surface> surfaces = Arrays.asList(previewSurface, imageReader.getSurface());
            // Session callbacks are delivered on handler, not on cameraHandler.
            cameraDevice.createCaptureSession(surfaces,
                    new CameraCaptureSession.StateCallback() {

                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // Taken so that a closeCamera running at the same time either finishes
                            // first, in which case the null check below returns, or waits until
                            // the session is stored.
                            synchronized (lock) {
                                // The camera is already closed
                                if (null == cameraDevice) {
                                    return;
                                }

                                try {
                                    // Config sensor frame rate
                                    setCamera2Fps();

                                    // Auto focus, exposure and white balance
                                    setup3AControls(requestBuilder);

                                    // Finally, we start displaying the camera preview.
                                    cameraCaptureSession.setRepeatingRequest(requestBuilder.build(),
                                            null, handler);
                                    // state becomes 2 only if the repeating request was accepted.
                                    // The session is still stored below if that call threw, so
                                    // closeCamera can close it.
                                    state = 2;
                                } catch (CameraAccessException | IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                // Makes the session reachable by setFlashMode, submitFocusArea and
                                // closeCamera, which all treat a null session as not ready.
                                captureSession = cameraCaptureSession;

                                EventBus eventBus = EventBusHelper.getInstance().getEventBus();
                                if (eventBus != null) {
                                    // Tells subscribers the preview is live; nothing is posted
                                    // when no EventBus instance is available.
                                    eventBus.post(MessageType.MESSAGE_TYPE_SHOW_MENU);
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession) {
                            // captureSession stays null in this case, so setFlashMode and
                            // submitFocusArea return early and closeCamera only closes the device,
                            // reader and texture.
                            LogUtils.error(TAG, "onConfigureFailed: Failed to configure camera.");
                        }
                    }, handler);
        } catch (CameraAccessException | UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Configure auto focus, auto exposure and auto white balance
     * @param requestBuilder capture request builder
     */
    private void setup3AControls(CaptureRequest.Builder requestBuilder) {
        // Use the automatic 3A routines.
        requestBuilder.set(CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO);

        // A missing value is also treated as fixed focus, so no AF mode is set and later focus
        // taps skip the trigger sequence.
        Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // If MINIMUM_FOCUS_DISTANCE is 0, lens is fixed-focus and we need to skip the AF run.
        noAfRun = (minFocusDistance == null || minFocusDistance == 0);
        LogUtils.debug(TAG, "setup3AControlsLocked: mNoAFRun flag is  " + noAfRun);

        if (!noAfRun) {
            // If there is a "continuous video" mode available, use it, otherwise default to AUTO.
            int[] availableAfModes = characteristics.get(
                    CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (contains(availableAfModes, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
        }

        // Turn auto exposure on if the camera offers it.
        int[] availableAeModes = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (contains(availableAeModes, CameraCharacteristics.CONTROL_AE_MODE_ON)) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
        }

        // AWB is switched to AUTO only when the camera lists it; otherwise the template value
        // stays.
        int[] availableAwbModes = characteristics.get(
                CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (contains(availableAwbModes, CameraCharacteristics.CONTROL_AWB_MODE_AUTO)) {
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * Linear search; a null mode list, which characteristics.get can return, counts as not
     * containing the mode.
     */
    private static boolean contains(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a bitmask from the listed sizes: 1920×1080 sets 0x08, 1280×720 sets 0x04, 640×480
     * sets 0x10 and 3840×2160 sets 0x100, and other sizes are ignored. For example, sizes
     * 1920×1080, 1280×720 and 800×600 give 0x0C. A null or empty array gives 0.
     */
    private int getPreviewSizeMask(Size[] previewSizes) {
        int mask = 0;
        if (previewSizes == null) {
            return 0;
        }

        if (previewSizes.length == 0) {
            return 0;
        }


        for (Size previewSize : previewSizes) {
            LogUtils.debug(TAG,
                    "checkPreviewSize: " + previewSize.getWidth() + " * " + previewSize.getHeight());
            if (previewSize.getWidth() == 1920 && previewSize.getHeight() == 1080) {
                mask |= 0x00000008;
            } else if (previewSize.getWidth() == 1280 && previewSize.getHeight() == 720) {
                mask |= 0x00000004;
            } else if (previewSize.getWidth() == 640 && previewSize.getHeight() == 480) {
                mask |= 0x00000010;
            } else if (previewSize.getWidth() == 3840 && previewSize.getHeight() == 2160) {
                mask |= 0x00000100;
            }
        }

        return mask;
    }

    /**
     * Configure frame rate use the specified FPS
     */
    private void setCamera2Fps() {
        // characteristics is only set by setUpCameraOutputs, so before that no FPS range is
        // applied.
        if (characteristics == null) {
            LogUtils.error(TAG, "setCamera2Fps: mCharacteristics object not init");
            return;
        }

        Range<Integer>[] ranges = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        // Without a range list the template's AE target range is left in place.
        if (ranges == null) {
            return;
        }

        for (Range<Integer> range : ranges) {
            LogUtils.debug(TAG, "Get camera FPS [" + range.getLower() + "," + range.getUpper() + "]");
        }

        Range<Integer> fixedRange = null;
        Range<Integer> variableRange = null;

        // Search for the fixed fps range
        for (Range<Integer> range : ranges) {
            // A fixed range means lower and upper both equal fps. For example, fps 30 with ranges
            // [15,15], [15,30] and [30,30] picks [30,30].
            if (fps == range.getLower() && fps == range.getUpper()) {
                fixedRange = range;
                LogUtils.debug(TAG, "Found fixed fps range, use it");
                break;
            }
        }

        // If fixed fps not available, search for the variable fps range
        if (fixedRange == null) {
            for (Range<Integer> range : ranges) {
                // The first range that contains fps wins in list order. For example, fps 25 with
                // the ranges above picks [15,30].
                if (fps >= range.getLower() && fps <= range.getUpper()) {
                    variableRange = range;
                    LogUtils.debug(TAG, "Found variable fps range, use it");
                    break;
                }
            }
        }

        Range<Integer> foundRange;
        if (fixedRange != null) {
            foundRange = fixedRange;
        } else if (variableRange != null) {
            foundRange = variableRange;
        } else {
            // When no range contains fps, the last listed range is used. For example, fps 60 with
            // the ranges above falls back to [30,30].
            foundRange = new Range<>(ranges[ranges.length - 1].getLower(),
                    ranges[ranges.length - 1].getUpper());
        }
        LogUtils.debug(TAG, "Set camera FPS [" + foundRange.getLower() + "," + foundRange.getUpper() + "]");
        requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, foundRange);
    }

    private boolean supportsAfRegions() {
        // Unboxes CONTROL_MAX_REGIONS_AF; a positive count means the camera accepts AF metering
        // regions, so submitFocusArea attaches its rectangle.
        return characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;
    }

    /**
     * Get camera exposure compensation value range
     * @return range of exposure compensation integer index value
     */
    @Nullable
    private Range<Integer> getExposureCompensationRange() {
        // Returns null before setUpCameraOutputs has run or when the camera reports no
        // compensation range; the public getters turn that into 0.
        if (characteristics == null) {
            LogUtils.error(TAG, "getCamera2ExpRange: mCharacteristics object not init");
            return null;
        }

        return characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    }

    /**
     * Setup properties for Camera control
     * @param glSurfaceView GLSurfaceView for camera offscreen binding
     * @param handler Handler for message callback
     * @param previewSize Image size for camera preview output
     * @param messageType Message type for renderer
     * @param fps camera render fps
     */
    public void configure(GLSurfaceView glSurfaceView, Handler handler, Size previewSize,
                          int messageType, int fps) {
        glSurfaceView.getHolder();
        // Must run before openCamera: setUpCameraOutputs and createPreviewSession read previewSize
        // and handler, and the listener reads glSurfaceView and messageType.
        this.glSurfaceView = glSurfaceView;
        this.handler = handler;
        this.previewSize = previewSize;
        this.messageType = messageType;
        this.fps = fps;
        // Called on every configure, but the pool keeps at most five arrays because of its
        // capacity.
        allocateBuffers(previewSize);
    }

    /**
     * Get output surface texture
     * @return Offscreen SurfaceTexture fed by the camera
     */
    public SurfaceTexture getSurfaceTexture() {
        // Null until the device has opened and again after closeCamera.
        return surfaceTexture;
    }

    /**
     * Open camera by id
     * @param context Application context
     * @param cameraId Selected camera id
     * @return Camera status
     */
    public boolean openCamera(Context context, String cameraId) {
        // Runs before the semaphore is taken, so a failure here leaves the permit free.
        if (!setUpCameraOutputs(context, cameraId)) {
            return false;
        }

        try {
            // Waits up to 2.5 s for a pending open or close to finish. A timeout throws instead of
            // returning false.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // The callback thread is created once and reused by later opens until stopCameraThread
            // clears it.
            if (cameraThread == null) {
                cameraThread = new HandlerThread("camera callback");
                cameraThread.start();
                synchronized (lock) {
                    cameraHandler = new Handler(cameraThread.getLooper());
                }
            }
            // Opening is asynchronous: this returns true before the device is ready, and onOpened
            // or a failure callback later releases the permit.
            cameraManager.openCamera(cameraId, stateCallback, cameraHandler);
        } catch (CameraAccessException | SecurityException e) {
            // A synchronous failure means no callback will release the permit, so it is released
            // here.
            cameraLock.release();
            LogUtils.error(TAG, "openCamera2: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // The permit was not acquired on interrupt, so there is nothing to release.
            LogUtils.error(TAG, "openCamera2: " + e.getMessage());
            return false;
        }

        return true;
    }

    public void stopCameraThread() {
        if (null == cameraThread) {
            return;
        }

        // quitSafely lets messages that are already due run before the looper stops, and join
        // waits for the thread to exit. On interrupt, cameraThread is left set.
        cameraThread.quitSafely();

        try {
            cameraThread.join();
            cameraThread = null;
            synchronized (lock) {
                cameraHandler = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close capture session, camera device and image reader
     */
    public void closeCamera() {
        try {
            // Blocks until any pending open has reached onOpened or a failure callback. Resources
            // are then closed in order: session, device, reader and texture.
            cameraLock.acquire();
            synchronized (lock) {
                if (null != captureSession) {
                    captureSession.close();
                    captureSession = null;
                    LogUtils.debug(TAG, "close capture session succeed!");
                }
                if (null != cameraDevice) {
                    cameraDevice.close();
                    cameraDevice = null;
                    LogUtils.debug(TAG, "close camera device succeed!");
                }
                if (null != imageReader) {
                    imageReader.close();
                    imageReader = null;
                    LogUtils.debug(TAG, "close image reader successd!");
                }
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                    textureId = -1;
                    LogUtils.debug(TAG, "close surfaceTexture ");
                }
            }

            // Called outside the object lock; join waits for the callback thread to exit, which
            // may need to take the lock first.
            stopCameraThread();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            // Returns the permit so a later openCamera can acquire it.
            cameraLock.release();
        }
    }

    public void loadPreferences(Context context) {
        // The switch value must be loaded before openCamera, because createPreviewSession reads it
        // once when building the first request.
        preferences = context.getSharedPreferences("flashlight_control",
        Context.MODE_PRIVATE);
        uploadInfoSwitch = preferences.getInt("upload_info_switch", 1);
    }

    public int queryHardwareLevel(Context context, String cameraId) {
        // Also initializes cameraManager, which setUpCameraOutputs and hasFrontCamera need;
        // without this call both report failure.
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            LogUtils.debug(TAG, "isHardwareLevelSupported: This device doesn't support Camera2 API.");
            return -1;
        }

        CameraCharacteristics c = null;
        try {
            c = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            // Returns -1 when there is no camera service, on a CameraAccessException, or when the
            // level key is missing; otherwise it returns the reported level constant.
            return -1;
        }

        assert c != null;

        hardwareLevel = c.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

        if (hardwareLevel == null) {
            LogUtils.error(TAG, "can not get INFO_SUPPORTED_HARDWARE_LEVEL");
            return -1;
        }

        int i = hardwareLevel;
        // The switch only logs the level; the caller receives the raw value whatever it is.
        switch (i) {
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL: {
                LogUtils.warn(TAG, "hardware supported level:LEVEL_FULL");
                break;
            }
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY: {
                LogUtils.warn(TAG, "hardware supported level:LEVEL_LEGACY");
                break;
            }
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3: {
                LogUtils.warn(TAG, "hardware supported level:LEVEL_3");
                break;
            }
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED: {
                LogUtils.warn(TAG, "hardware supported level:LEVEL_LIMITED");
                break;
            }
            default:
                break;
        }

        return hardwareLevel;
    }

    public boolean hasFrontCamera() {
        // Returns true at the first camera that faces the front, and false when none does, when
        // cameraManager is unset, or on an access error.
        if (cameraManager == null) {
            LogUtils.debug(TAG, "hasFrontCamera: This device doesn't support Camera2 API.");
            return false;
        }

        try {
            String[] cameraIds = cameraManager.getCameraIdList();

            for (String id : cameraIds) {
                CameraCharacteristics info = cameraManager.getCameraCharacteristics(id);
                int cOrientation = info.get(CameraCharacteristics.LENS_FACING);
                if (cOrientation == CameraMetadata.LENS_FACING_FRONT) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public int checkPreviewSizes(StreamConfigurationMap map) {
        if (map == null) {
            LogUtils.error(TAG, "checkPreviewSize: Camera2 object not init. ingore the checkPreviewSize quest");
            return 0;
        }

        // Always queries YUV_420_888 sizes, independent of outputFormat; a null map yields a mask
        // of 0.
        Size[] previewSizes = map.getOutputSizes(ImageFormat.YUV_420_888);

        return getPreviewSizeMask(previewSizes);
    }

    public boolean isResolutionSupported(int resX, int resY) {
        if (streamConfigMap == null) {
            LogUtils.error(TAG, "findDefinedPreviewSize: Camera2 object not init");
            return false;
        }

        // Requires an exact width and height match among the sizes for outputFormat. It returns
        // false before setUpCameraOutputs has stored the stream map.
        Size[] sizes = streamConfigMap.getOutputSizes(outputFormat);
        if (null != sizes) {
            if (sizes.length == 0) {
                return false;
            }
            for (Size s : sizes) {
                if (s.getWidth() != resX || s.getHeight() != resY) {
                    continue;
                }
                LogUtils.debug(TAG, "find user specified resolution:" + resX + "*" + resY);
                return true;
            }
        }

        return false;
    }

    public void setFlashMode(int flashMode) {
        // Does nothing until a session is configured or when the camera has no flash unit.
        if (captureSession == null || !flashSupported) {
            LogUtils.error(TAG, "set_flashlight: Camera2 object not init or not support flash");
            return;
        }

        // Only FLASH_MODE_TORCH lights the torch; any other value turns it off. The mode stays in
        // requestBuilder, so later rebuilt requests keep it.
        if (flashMode == CaptureRequest.FLASH_MODE_TORCH) {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        } else {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }

        try {
            // Replaces the running repeating request so the change takes effect on the next
            // frames.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public boolean submitFocusArea(Rect focusAreaRect) {
        // Returns false only when no session exists; a capture error is logged and still returns
        // true.
        if (captureSession == null) {
            LogUtils.error(TAG, "submitFocusAreaToCamera2: camera2 object not init");
            return false;
        }

        CameraCaptureSession.CaptureCallback autoFocusCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                try {
                    // For a fixed-focus lens only the repeating request is resubmitted below.
                    if (!noAfRun) {
                        // After this, the camera will go back to the normal state of preview.

                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        // One-shot cancel. The trigger is then reset to IDLE so the repeating
                        // request built next does not keep cancelling focus.
                        captureSession.capture(requestBuilder.build(), null, handler);
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                        requestBuilder.set(CaptureRequest.CONTROL_MODE,
                                CameraMetadata.CONTROL_MODE_AUTO);
                        // If there is a "continuous video" mode available, use it, otherwise default to AUTO.
                        int[] availableAfModes = characteristics.get(
                                CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                        // Restores continuous-video AF when the camera lists it, so focus tracks
                        // again after the tap.
                        if (contains(availableAfModes, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        } else {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }

                        int[] availableAeModes = characteristics.get(
                                CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
                        if (contains(availableAeModes, CameraCharacteristics.CONTROL_AE_MODE_ON)) {
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON);
                        }
                    }

                    captureSession.setRepeatingRequest(requestBuilder.build(), null, handler);

                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            // If AF is being updated, perform a cancel autofocus operation.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    noAfRun ? CaptureRequest.CONTROL_AF_MODE_OFF : CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureSession.capture(requestBuilder.build(), null, handler);

            // 1000 is the highest metering weight Camera2 accepts; the rectangle is in sensor
            // active-array coordinates.
            MeteringRectangle meteringRectangle = new MeteringRectangle(focusAreaRect, 1000);
            if (supportsAfRegions()) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,
                        new MeteringRectangle[]{meteringRectangle});
            }
            // Initiate a new capture with direction to start a touch based focus metering
            // which will respond in the AF callback.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureSession.capture(requestBuilder.build(),
                    autoFocusCallback, handler);
        } catch (CameraAccessException | IllegalArgumentException e) {
            LogUtils.error(TAG, "submitFocusAreaToCamera2: " + e.getMessage());
            return true;
        }

        return true;
    }

    /**
     * Returns the exposure-compensation step in EV as a float, or 0 when characteristics or the
     * key is missing. For example, a step of 1/3 gives about 0.333.
     */
    public float getExposureCompensationStep() {
        if (characteristics == null) {
            LogUtils.error(TAG, "getCamera2ExpRange: mCharacteristics object not init");
            return 0;
        }

        Rational rational = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        if (rational == null) {
            return 0f;
        }
        return rational.floatValue();
    }

    /**
     * Upper compensation index; multiply it by the step to get EV. For example, range [-6,6] with
     * step 1/3 gives +2 EV; it returns 0 when no range is available.
     */
    public int getExposureCompensationMax() {
        Range<Integer> range = getExposureCompensationRange();
        if (range == null) {
            return 0;
        } else {
            return range.getUpper();
        }
    }

    /**
     * Lower compensation index; for example, range [-6,6] gives -6, or -2 EV with step 1/3, and 0
     * when no range is available.
     */
    public int getExposureCompensationMin() {
        Range<Integer> range = getExposureCompensationRange();
        if (range == null) {
            return 0;
        } else {
            return range.getLower();
        }
    }

    public int getOutputFormat() {
        return outputFormat;
    }

}
