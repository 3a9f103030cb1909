/*
 * Wraps the camera2 API into a preview controller. openCamera takes a one-permit semaphore, starts
 * a handler thread and asks CameraManager to open the device. The device state callback then
 * releases the permit and builds a capture session, whose onConfigured sets frame rate, 3A modes
 * and a repeating preview request. The setters for flash, focus area, zoom, white balance and
 * exposure each edit the one shared request builder and resubmit it as the repeating request.
 * hasFrontCamera and openCamera read cameraManager, which getHardwareLevel assigns, and
 * loadPreferences supplies the torch choice that session creation reads.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import app.util.LogUtil;
import app.system.EventBusHolder;
import app.ui.OrientationHelper;
import controlpanel.MessageType;
import controlpanel.PanelSetting;
import com.gardario.android.anywhere.AppConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AE;
import static android.hardware.camera2.CameraCharacteristics.CONTROL_MAX_REGIONS_AF;
import static android.hardware.camera2.CameraMetadata.CONTROL_AE_MODE_ON;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
import static android.hardware.camera2.CameraMetadata.CONTROL_AF_TRIGGER_CANCEL;
import static android.hardware.camera2.CameraMetadata.CONTROL_AWB_MODE_AUTO;
import static android.hardware.camera2.CameraMetadata.CONTROL_MODE_AUTO;
import static android.hardware.camera2.CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION;
import static android.hardware.camera2.CaptureRequest.CONTROL_AE_REGIONS;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_REGIONS;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_TRIGGER;
import static android.hardware.camera2.CaptureRequest.CONTROL_AWB_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_ZOOM_RATIO;

public abstract class Camera2Controller {
    protected final static String TAG = Camera2Controller.class.getSimpleName();
    // flags of the supported preview sizes
    protected final static int SIZE_UNKNOWN_FLAG = 0;
    /**
     * Bit flags combined with OR by getSizeFlags, each marking one exact YUV output size: 0x4 for
     * 1280x720, 0x8 for 1920x1080, 0x10 for 640x480 and 0x100 for 3840x2160.
     */
    protected final static int SIZE_720P_FLAG = 0x4;
    protected final static int SIZE_1080P_FLAG = 0x8;
    protected final static int SIZE_VGA_FLAG = 0x10;
    protected final static int SIZE_2160P_FLAG = 0x100;
    // camera states
    protected final static int STATE_CLOSED = 0;
    /**
     * cameraState moves to STATE_OPENED in onOpened and to STATE_PREVIEW once the repeating
     * request is accepted. It goes back to STATE_CLOSED on close, disconnect or error.
     */
    protected final static int STATE_OPENED = 1;
    protected final static int STATE_PREVIEW = 2;
    protected CameraManager cameraManager;
    protected CameraDevice cameraDevice;
    protected CameraCaptureSession captureSession;
    protected CameraCharacteristics characteristics;
    protected CaptureRequest.Builder requestBuilder;
    /**
     * One permit serialises open and close. openCamera holds it across the asynchronous open until
     * the state callback releases it, and closeCamera blocks on it, so a close issued during an
     * open waits for the device callback.
     */
    protected final Semaphore cameraLock = new Semaphore(1);
    /**
     * Guards swaps of captureSession, cameraDevice, imageReader and cameraHandler between caller
     * threads and the camera callback thread.
     */
    protected final Object sessionLock = new Object();
    /**
     * Lenses considered for zoom switching. setCameraZoom opens index 0 for a zoom below 1 and
     * index 1 for a zoom of 1 or more.
     */
    protected final List<CameraLensInfo> cameraLensInfos = new ArrayList<>();
    protected boolean flashSupported;
    /**
     * Set by setup3AControls when the lens reports no minimum focus distance or a zero one; in
     * that case no AF mode is written.
     */
    protected boolean noAfRun = false;
    /**
     * Last AF state seen by the focus callback. -1 lies below every camera2 AF state value, so the
     * first reported state always counts as a change.
     */
    protected int afState = -1;
    protected SharedPreferences preferences;
    /**
     * Read from preferences by loadPreferences, with a default of 1. createCaptureSession turns
     * the torch on only when it equals 2 and otherwise writes flash off.
     */
    protected int flashMode;
    /**
     * Requested frame rate used by setFpsRange; a value of 50 or more forces a fixed 60 range.
     */
    protected int targetFps;
    protected ImageReader imageReader;
    protected Rect activeArraySize;
    protected float maxDigitalZoom;
    protected StreamConfigurationMap streamConfigMap;
    protected String cameraId;
    /**
     * Holds the last value read by getHardwareLevel, which may be null when the characteristic is
     * absent; it is -1 before any read.
     */
    protected Integer hardwareLevel = -1;

    /**
     * Returns SIZE_UNKNOWN_FLAG when no map is given. Otherwise it returns the flags for the
     * YUV_420_888 output sizes, so a caller can test for one size with a bitwise AND.
     */
    public static int getPreviewSizeFlags(StreamConfigurationMap streamConfigMap) {
        int sizeCheck = SIZE_UNKNOWN_FLAG;
        if (streamConfigMap == null) {
            LogUtil.logDebugWithTag(TAG, "checkPreviewSize: Camera2 object not init. ignore the checkPreviewSize quest");
            return sizeCheck;
        }
        Size[] sizes = streamConfigMap.getOutputSizes(ImageFormat.YUV_420_888);
        sizeCheck = getSizeFlags(sizes);
        return sizeCheck;
    }

    /**
     * ORs in one flag per exactly matching size; a duplicate size changes nothing, and any other
     * size is only logged. For 1920x1080, 640x480 and 800x600 the result is 0x8 | 0x10 = 0x18.
     */
    private static int getSizeFlags(Size[] sizes) {
        int sizeCheck = SIZE_UNKNOWN_FLAG;
        if (sizes == null || sizes.length == 0) {
            return sizeCheck;
        }
        for (Size s : sizes) {
            LogUtil.logInfo(TAG, "checkPreviewSize: " + s.getWidth() + " * " + s.getHeight());
            if (s.getWidth() == 1920 && s.getHeight() == 1080) {
                sizeCheck = sizeCheck | SIZE_1080P_FLAG;
            } else if (s.getWidth() == 1280 && s.getHeight() == 720) {
                sizeCheck = sizeCheck | SIZE_720P_FLAG;
            } else if (s.getWidth() == 640 && s.getHeight() == 480) {
                sizeCheck = sizeCheck | SIZE_VGA_FLAG;
            } else if (s.getWidth() == 3840 && s.getHeight() == 2160) {
                sizeCheck = sizeCheck | SIZE_2160P_FLAG;
            }
        }
        return sizeCheck;
    }

    /**
     * True when the device accepts at least one AF metering region. Precondition: characteristics
     * is non-null.
     */
    private boolean isAfRegionSupported() {
        return characteristics.get(CONTROL_MAX_REGIONS_AF) > 0;
    }

    private boolean isAeRegionSupported() {
        return characteristics.get(CONTROL_MAX_REGIONS_AE) > 0;
    }

    /**
     * Returns null when characteristics is not loaded, and both compensation getters turn that
     * into 0.
     */
    private Range<Integer> getExposureRange() {
        if (characteristics == null) {
            LogUtil.logDebugWithTag(TAG, "getCamera2ExpRange: mCharacteristics object not init");
            return null;
        }
        return characteristics.get(CONTROL_AE_COMPENSATION_RANGE);
    }

    /**
     * Only checks that a device object is held; a session may not exist yet, so the setters still
     * check captureSession.
     */
    public boolean isCameraOpened() {
        return cameraDevice != null;
    }

    /**
     * Returns false at once for ids the subclass rejects. Returning true only means the open was
     * requested: the device arrives later through cameraStateCallback on cameraHandler, which then
     * creates the session. The handler thread is created lazily here and reused across reopens
     * until stopCameraThread clears it.
     */
    public boolean openCamera(String cameraName) {

        if (!isCameraIdSupported(cameraName)) return false;
        cameraId = cameraName;
        LogUtil.logInfo(TAG, "openCamera2: camera id = " + cameraName);
        try {
            // The permit stays held after this returns. It is released by the state callback, by
            // closeCamera's finally block, or below if the open call fails.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // The thread and handler are recreated only after stopCameraThread, which closeCamera
            // calls, has set cameraThread to null.
            if (cameraThread == null) {
                cameraThread = new HandlerThread("camera callback");
                cameraThread.start();
                synchronized (sessionLock) {
                    // Handles MSG_AF_RESTART, which the focus callback posts once a tap-to-focus
                    // settles. It puts AF back into the best continuous mode on offer: continuous
                    // video, then continuous picture, then auto. It sets the trigger back to idle
                    // so the START left by submitFocusArea is not resent, then resubmits the
                    // repeating request. Returning false lets the Handler's own handleMessage run
                    // as well.
                    cameraHandler = new Handler(cameraThread.getLooper(), msg -> {
                        if (msg.what == MSG_AF_RESTART) {
                            LogUtil.logInfo(TAG, "handleMessage: reset AF mode to auto after set focus by hand!");
                            requestBuilder.set(CONTROL_MODE, CONTROL_MODE_AUTO);
                            if (containsMode(characteristics.get(CONTROL_AF_AVAILABLE_MODES), CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                                requestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                            } else if (containsMode(characteristics.get(CONTROL_AF_AVAILABLE_MODES), CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                                requestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            } else {
                                requestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_AUTO);
                            }
                            requestBuilder.set(CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            try {
                                synchronized (sessionLock) {
                                    // The session may have closed between the message being posted
                                    // and being handled.
                                    if (captureSession != null) {
                                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
                                    }
                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    });
                }
            }
            // The result arrives asynchronously, with cameraStateCallback running on
            // cameraHandler.
            cameraManager.openCamera(cameraName, cameraStateCallback, cameraHandler);
            return true;
        } catch (CameraAccessException | InterruptedException | SecurityException e) {
            // An InterruptedException can only come from tryAcquire, before the permit is held.
            // The other exceptions are raised by the open call after the permit was taken, so only
            // those release it.
            if (!(e instanceof InterruptedException)) {
                cameraLock.release();
            }
            LogUtil.logDebugWithTag(TAG, "openCamera2: " + e.getMessage());
        }
        return false;
    }

    /**
     * quitSafely lets already-due messages run, then join waits for the looper to end before the
     * handler is dropped. If the join is interrupted, both fields keep their old values.
     */
    public void stopCameraThread() {
        if (cameraThread == null) {
            return;
        }
        cameraThread.quitSafely();
        try {
            cameraThread.join();
            cameraThread = null;
            synchronized (sessionLock) {
                cameraHandler = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same permit as openCamera, so it waits for a pending open to reach its state
     * callback. It then closes session, device and reader in that order under sessionLock and
     * stops the callback thread. The permit is returned in finally, leaving it free for the next
     * openCamera.
     */
    public void closeCamera() {
        try {
            cameraLock.acquire();
            synchronized (sessionLock) {
                cameraState = STATE_CLOSED;
                if (null != captureSession) {
                    captureSession.close();
                    captureSession = null;
                    LogUtil.logInfo(TAG, "close capture session succeed!");
                }
                if (null != cameraDevice) {
                    cameraDevice.close();
                    cameraDevice = null;
                    LogUtil.logInfo(TAG, "close camera device succeed!");
                }
                if (null != imageReader) {
                    imageReader.close();
                    imageReader = null;
                    LogUtil.logInfo(TAG, "close image reader succeed!");
                }
            }
            stopCameraThread();
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.");
        } finally {
            cameraLock.release();
        }
    }

    /**
     * Reads flashMode from a private preferences file, using 1 when the key is absent.
     */
    public void loadPreferences(Context context) {
        preferences = context.getSharedPreferences(
                "flashlight_control",
                Context.MODE_PRIVATE);
        flashMode = preferences.getInt(
                "upload_info_switch",
                1);
    }

    /**
     * @param context  context
     * @param cameraId camera id
     * @return the supported hardware level of the camera, or -1 if it can not be read
     */
    public int getHardwareLevel(Context context, String cameraId) {
        // Stores cameraManager and hardwareLevel as side effects; hasFrontCamera and openCamera
        // read the manager set here.
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            LogUtil.logInfo(TAG, "isHardwareLevelSupported: This device doesn't support Camera2 API.");
            return -1;
        }
        CameraCharacteristics characteristics = null;
        try {
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return -1;
        }
        assert characteristics != null;
        Integer deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        // hardwareLevel is stored before the null check, so the field can become null while the
        // method returns -1.
        hardwareLevel = deviceLevel;
        if (deviceLevel == null) {
            LogUtil.logDebugWithTag(TAG, "can not get INFO_SUPPORTED_HARDWARE_LEVEL");
            return -1;
        }
        // The switch only logs; the method returns the raw level constant, such as the LEGACY
        // constant for a legacy device.
        switch (deviceLevel) {
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                LogUtil.logError(TAG, "hardware supported level:LEVEL_LEGACY");
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                LogUtil.logError(TAG, "hardware supported level:LEVEL_LIMITED");
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                LogUtil.logError(TAG, "hardware supported level:LEVEL_FULL");
                break;
            case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                LogUtil.logError(TAG, "hardware supported level:LEVEL_3");
                break;
            default:
                break;
        }
        return hardwareLevel;
    }


    /**
     * Scans the camera ids and returns true at the first front-facing one. An access failure
     * part-way through ends the scan with false.
     */
    public boolean hasFrontCamera() {
        if (cameraManager == null) {
            LogUtil.logInfo(TAG, "hasFrontCamera: This device doesn't support Camera2 API.");
            return false;
        }
        try {
            for (String cameraId : this.cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer isFront = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (isFront == CameraCharacteristics.LENS_FACING_FRONT) {
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * && binds tighter than ||. The result is true when wide-angle is forced, or when more than
     * one lens is listed and the first is not front-facing. setCameraZoom uses it to choose its
     * mapping of the returned value.
     */
    public boolean shouldSwitchLens() {
        return forceWideAngle || cameraLensInfos.size() > 1 && !cameraLensInfos.get(0).isFrontFacing();
    }

    protected abstract boolean isCameraIdSupported(String id);

    /**
     * Builds the preview request and the session; onOpened calls it with sessionLock held and
     * cameraDevice set. The builder is kept in requestBuilder, which every later setter edits and
     * resubmits. Flash mode is written only when flashSupported is set.
     */
    protected void createCaptureSession() {
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
            // The session is created with exactly the surfaces the subclass returns for this
            // builder.
            List<Surface> surfaces = getOutputSurfaces(requestBuilder);
            if (flashSupported) {
                if (flashMode == 2) {
                    requestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_TORCH);
                } else {
                    requestBuilder.set(CaptureRequest.FLASH_MODE,
                            CaptureRequest.FLASH_MODE_OFF);
                }
            }
            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // Runs on cameraHandler. If closeCamera ran while the session was configuring,
                    // cameraDevice is null and the new session is dropped.
                    synchronized (sessionLock) {
                        // The camera is already closed
                        if (null == cameraDevice) {
                            return;
                        }
                        try {
                            setFpsRange();
                            setup3AControls(requestBuilder);
                            // Finally, we start displaying the camera preview.
                            CaptureRequest previewRequest = requestBuilder.build();
                            session.setRepeatingRequest(previewRequest, captureCallback, cameraHandler);
                            cameraState = STATE_PREVIEW;
                        } catch (CameraAccessException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // captureSession is assigned even when starting the repeating request
                        // failed. It must be set before setWhiteBalanceMode, which returns early
                        // while it is null.
                        captureSession = session;
                        // Reapplies a white-balance mode kept in a static field of
                        // CameraController2, where -1 means none, so the mode survives reopening
                        // the camera.
                        if (CameraController2.savedWhiteBalanceMode != -1) {
                            setWhiteBalanceMode(CameraController2.savedWhiteBalanceMode);
                        }
                        EventBus bus = EventBusHolder.getInstance().getBus();
                        // After a lens switch from setCameraZoom, the stored zoom is posted back
                        // so the panel can reapply it; an ordinary open posts the menu message
                        // instead. The flag is cleared either way.
                        if (restartingForZoom) {
                            if (bus != null)
                                bus.post(new PanelSetting(MessageType.MESSAGE_TYPE_ADJUST_ZOOM, zoom));
                        } else {
                            if (bus != null)
                                bus.post(MessageType.MESSAGE_TYPE_SHOW_MENU);
                        }
                        restartingForZoom = false;
                    }
                }

                @Override
                public void onConfigureFailed(
                        @NonNull CameraCaptureSession session) {
                    LogUtil.logDebugWithTag(TAG, "onConfigureFailed: Failed to configure camera.");
                }
            }, cameraHandler);
        } catch (CameraAccessException | UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    protected abstract List<Surface> getOutputSurfaces(CaptureRequest.Builder requestBuilder);

    /**
     * Writes AUTO control mode and then the AF, AE and AWB modes, each only when the device lists
     * it. It is called once per session, before the first repeating request.
     */
    protected void setup3AControls(CaptureRequest.Builder requestBuilder) {
        // Enable auto-magical 3A run by camera device
        requestBuilder.set(CaptureRequest.CONTROL_MODE,
                CaptureRequest.CONTROL_MODE_AUTO);

        Float minFocusDist =
                characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // If MINIMUM_FOCUS_DISTANCE is 0, lens is fixed-focus and we need to skip the AF run.
        noAfRun = (minFocusDist == null || minFocusDist == 0);
        LogUtil.logInfo(TAG, "setup3AControlsLocked: mNoAFRun flag is  " + noAfRun);
        if (!noAfRun) {
            // If there is a "continuous video" mode available, use it, otherwise default to AUTO.
            if (containsMode(characteristics.get(CONTROL_AF_AVAILABLE_MODES), CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            } else {
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
            }
        }

        // Turn auto-exposure on if it is available.
        if (containsMode(characteristics.get(CONTROL_AE_AVAILABLE_MODES), CONTROL_AE_MODE_ON)) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
        }

        // If there is an auto-magical white balance control mode available, use it.
        if (containsMode(characteristics.get(CONTROL_AWB_AVAILABLE_MODES), CONTROL_AWB_MODE_AUTO)) {
            // Allow AWB to run auto-magically if this device supports this
            requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * Linear search in which a null mode list counts as unsupported, so a missing characteristic
     * falls through to the next choice.
     */
    protected boolean containsMode(int[] modes, int mode) {
        if (modes == null) {
            return false;
        }
        for (int m : modes) {
            if (m == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the AE target fps range in three passes: a fixed range equal to targetFps, then the
     * first range containing it, then the last listed range. With ranges [15,30] and [30,30], a
     * targetFps of 30 takes the fixed [30,30], while 24 fails the first pass and takes [15,30].
     * Nothing is written when the device lists no ranges.
     */
    protected void setFpsRange() {
        if (characteristics == null) {
            LogUtil.logDebugWithTag(TAG, "setCamera2Fps: mCharacteristics object not init");
            return;
        }
        Range<Integer>[] availableFpsRanges = null;
        Range<Integer> takeRange = null;
        // From 50 fps up, a fixed 60..60 range is set without checking the device's list.
        if (targetFps >= 50) {
            takeRange = new Range<>(60, 60);
            LogUtil.logInfo(TAG, "Set high frame rate 60");
            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, takeRange);
            return;
        }
        availableFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (availableFpsRanges != null) {
            for (Range<Integer> i : availableFpsRanges) {
                LogUtil.logInfo(TAG, "Get camera FPS [" + i.getLower() + "," + i.getUpper() + "]");
            }

            for (Range<Integer> i : availableFpsRanges) {
                if (targetFps == i.getLower() && targetFps == i.getUpper()) {
                    takeRange = i;
                    LogUtil.logInfo(TAG, "Found fixed fps range, use it");
                    break;
                }
            }

            if (takeRange == null) {
                for (Range<Integer> i : availableFpsRanges) {
                    if (targetFps >= i.getLower() && targetFps <= i.getUpper()) {
                        takeRange = i;
                        LogUtil.logInfo(TAG, "Found variable fps range, use it");
                        break;
                    }
                }
            }

            if (takeRange == null) {
                // Fallback copies the last listed range; for example, targetFps 10 with ranges
                // [15,30] and [30,30] ends here with [30,30].
                takeRange = new Range<>(availableFpsRanges[availableFpsRanges.length - 1].getLower(),
                        availableFpsRanges[availableFpsRanges.length - 1].getUpper());
            }

            LogUtil.logInfo(TAG, "Set camera FPS [" + takeRange.getLower() + "," + takeRange.getUpper() + "]");

            requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, takeRange);
        }
    }

    /**
     * Uses the same encoding as flashMode: 2 means torch and any other value means off. The call
     * is ignored until a session exists, or when flash is not supported.
     */
    public void setFlashlight(int switchStatus) {
        if (null == captureSession || !flashSupported) {
            LogUtil.logDebugWithTag(TAG, "set_flashlight: Camera2 object not init or not support flash");
            return;
        }
        if (switchStatus == 2) {
            requestBuilder.set(CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_TORCH);
        } else {
            requestBuilder.set(CaptureRequest.FLASH_MODE,
                    CaptureRequest.FLASH_MODE_OFF);
        }
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a cell rectangle of the focus grid to sensor coordinates and runs one AF scan there. A
     * repeating request carries the regions with an idle trigger, then a single capture carries
     * AF_TRIGGER_START. The local callback watches AF state and, once AF locks or settles
     * passively, queues MSG_AF_RESTART so the handler returns to continuous AF. The method returns
     * true whenever a session exists, even if submitting failed and was only logged.
     */
    public boolean submitFocusArea(Rect roi) {
        if (captureSession == null) {
            LogUtil.logDebugWithTag(TAG, "submitFocusAreaToCamera2: camera2 object not init");
            return false;
        }
        // Shadows the captureCallback field, so only the repeating request sent from here reports
        // AF progress to this callback.
        CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                super.onCaptureCompleted(session, request, result);
                Integer state = result.get(CaptureResult.CONTROL_AF_STATE);
                if (state == null) {
                    return;
                }
                // Only state changes act, so a state repeated on every frame does not resend the
                // restart message.
                if (afState != state) {
                    LogUtil.logInfo(TAG, "submitFocusAreaToCamera2: onCaptureCompleted state = " + state);
                    afState = state;
                    if (state == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || state == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                            || state == CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED
                            || state == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) {
                        // delete previous AF restart message
                        cameraHandler.removeMessages(MSG_AF_RESTART);
                        cameraHandler.sendEmptyMessage(MSG_AF_RESTART);
                    }
                }
            }
        };
        try {
            // Cell size in sensor pixels; integer division drops the remainder, so the mapped area
            // can stop short of the right and bottom edges. For a 4000x3000 array and a 4 by 3
            // grid each cell is 1000x1000. Then roi (1,1,2,2) maps to (1000,1000,2000,2000), and
            // with rotation 3 to (2000,1000,3000,2000).
            int width = activeArraySize.width() / AppConfig.FOCUS_GRID_COLUMNS;
            int height = activeArraySize.height() / AppConfig.FOCUS_GRID_ROWS;
            // flip the area when the display rotation is 3
            boolean rotate = OrientationHelper.displayRotation == 3;
            Rect mapped = rotate ?
                    new Rect((AppConfig.FOCUS_GRID_COLUMNS - roi.right) * width,
                            (AppConfig.FOCUS_GRID_ROWS - roi.bottom) * height,
                            (AppConfig.FOCUS_GRID_COLUMNS - roi.left) * width,
                            (AppConfig.FOCUS_GRID_ROWS - roi.top) * height) :
                    new Rect(roi.left * width,
                            roi.top * height,
                            roi.right * width,
                            roi.bottom * height);
            // AUTO AF mode makes the trigger below run a single scan; the continuous mode is put
            // back later by the MSG_AF_RESTART handler.
            requestBuilder.set(CONTROL_MODE, CONTROL_MODE_AUTO);
            requestBuilder.set(CONTROL_AF_MODE, CONTROL_AF_MODE_AUTO);
            // The same rectangle, at maximum weight, serves for both AF and AE metering, each only
            // when the device accepts at least one region of that kind.
            MeteringRectangle[] focusArea = new MeteringRectangle[]{new MeteringRectangle(mapped, MeteringRectangle.METERING_WEIGHT_MAX)};
            if (isAfRegionSupported()) {
                requestBuilder.set(CONTROL_AF_REGIONS, focusArea);
            }
            if (isAeRegionSupported()) {
                requestBuilder.set(CONTROL_AE_REGIONS, focusArea);
            }
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            try {
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            // START stays in requestBuilder after this call until the MSG_AF_RESTART handler sets
            // it back to idle.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            captureSession.capture(requestBuilder.build(), null, cameraHandler);
        } catch (CameraAccessException | IllegalArgumentException e) {
            LogUtil.logDebugWithTag(TAG, "submitFocusAreaToCamera2: " + e.getMessage());
        }
        return true;
    }

    /**
     * Caps the reported maximum at 10: a device value of 8 returns 8, and 15 returns 10.
     */
    public float getMaxDigitalZoom() {
        return Float.min(maxDigitalZoom, 10.0f);
    }

    /**
     * Returns a value computed from zoom alone, even when no session exists, and also applies the
     * zoom. With several lenses and a back-facing first lens, a zoom below 1 needs the wide-angle
     * lens and a zoom of 1 or more needs the other. When the open lens is the wrong one, the
     * camera is closed and reopened on the right id, and restartingForZoom makes onConfigured post
     * the stored zoom back.
     */
    public float setCameraZoom(float maxZoom, float minZoom, float zoom) {
        this.zoom = zoom;
        float tmp;
        // In the lens-switch mapping 0.5 gives 100, 0.75 gives 140, 1 gives 180 and 2 gives 260,
        // so the two branches meet at 180.
        if (shouldSwitchLens()) {
            if (zoom < 1) {
                tmp = (zoom - 0.5f) * 80 / 0.5f + 100;
            } else {
                tmp = zoom * 80 + 100;
            }
        } else {
            // Maps minZoom to 100 and maxZoom to 492. With 1 and 5, a zoom of 3 gives
            // 2 * 392 / 4 + 100 = 296.
            tmp = (zoom - minZoom) * 392 / (maxZoom - minZoom) + 100;
        }

        if (captureSession == null || characteristics == null) {
            LogUtil.logDebugWithTag(TAG, "setCameraZoom: camera2 object not init");
            return tmp;
        }
        int left, top, right, bottom;
        // A zoom outside (0, maxDigitalZoom] changes nothing in the request, but the repeating
        // request below is still resubmitted.
        if (zoom > 0 && zoom <= maxDigitalZoom) {
            // switch between the wide-angle and the non-wide-angle lens
            if (cameraLensInfos.size() > 1 && !cameraLensInfos.get(0).isFrontFacing()) {
                // Falls back to an empty lens entry when the open id is not listed. That entry
                // reports not wide-angle, so a zoom below 1 would then reopen index 0.
                CameraLensInfo cameraLensInfo = new CameraLensInfo();
                for (CameraLensInfo lens : cameraLensInfos) {
                    if (lens.getCameraId().equals(cameraId)) {
                        cameraLensInfo = lens;
                    }
                }
                LogUtil.logInfo(TAG, "setCameraZoom: before convert zoom = " + zoom + ", cameraLensInfo = " + cameraLensInfo);
                if (zoom < 1) {
                    // Rescales for the wide-angle lens: 0.5 becomes 1.0 and 0.75 becomes 1.5.
                    zoom /= 0.5;
                    if (!cameraLensInfo.isWideAngle()) {
                        restartingForZoom = true;
                        LogUtil.logInfo(TAG, "setCameraZoom: restart camera to open wide-angle camera!");
                        // The reopen goes through the normal open path, and the early return skips
                        // resubmitting to the session that was just closed.
                        closeCamera();
                        openCamera(cameraLensInfos.get(0).getCameraId());
                        return tmp;
                    }
                } else {
                    if (cameraLensInfo.isWideAngle()) {
                        restartingForZoom = true;
                        LogUtil.logInfo(TAG, "setCameraZoom: restart camera to open non-wide-angle camera!");
                        closeCamera();
                        openCamera(cameraLensInfos.get(1).getCameraId());
                        return tmp;
                    }
                }
            }

            // On API 30 and above, except on devices whose manufacturer matches the string
            // checked, zoom is sent as a ratio clamped to the device's zoom ratio range; 12 with a
            // range of [1,10] is sent as 10.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                Range<Float> zoomRange = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (Float.compare(zoom,zoomRange.getLower()) < 0) {
                    zoom = zoomRange.getLower();
                } else if (Float.compare(zoom,zoomRange.getUpper()) > 0) {
                    zoom = zoomRange.getUpper();
                }
                LogUtil.logInfo(TAG, "setCameraZoom: zoom range = " + zoomRange.toString() + ", after convert zoom = " + zoom
                        + ", maxDigitalZoom = " + maxDigitalZoom);
                requestBuilder.set(CONTROL_ZOOM_RATIO, zoom);
            } else {
                // The crop fallback keeps the centre. For a 4000x3000 array and zoom 2, newWidth
                // 2000 and newHeight 1500 give offsets 1000 and 750, so the crop is (1000, 750,
                // 3000, 2250).
                int nativeWidth = activeArraySize.width();
                int nativeHeight = activeArraySize.height();
                int newWidth = (int) Math.floor(nativeWidth / zoom);
                int offsetX = (nativeWidth - newWidth) / 2;
                int newHeight = (int) Math.floor(nativeHeight / zoom);
                int offsetY = (nativeHeight - newHeight) / 2;

                left = offsetX;
                right = offsetX + newWidth;
                top = offsetY;
                bottom = offsetY + newHeight;
                LogUtil.logInfo(TAG, String.format("crop region(left=%d, top=%d, right=%d, bottom=%d) zoom(%.2f)", left, top, right, bottom, zoom));
                requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, right, bottom));
            }
        }
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Reads the AWB mode from the current request builder, not from a capture result; returns null
     * when characteristics is unset.
     */
    public Integer getWhiteBalanceMode() {
        if (characteristics == null) {
            LogUtil.logDebugWithTag(TAG, "getSupportedWBModes: mCharacteristics object not init");
            return null;
        }
        return requestBuilder.get(CONTROL_AWB_MODE);
    }

    /**
     * Returns null, not an empty list, when the device lists no AWB modes or characteristics is
     * unset; a list holding only the off mode comes back empty.
     */
    public List<Integer> getSupportedWbModes() {
        if (characteristics == null) {
            LogUtil.logDebugWithTag(TAG, "getSupportedWBModes: mCharacteristics object not init");
            return null;
        }
        int[] wbModes = characteristics.get(CONTROL_AWB_AVAILABLE_MODES);
        List<Integer> result;
        if (wbModes == null || wbModes.length == 0) {
            return null;
        } else {
            result = new ArrayList<>();
            for (int mode : wbModes) {
                // skip the "off" mode
                if (mode == 0) {
                    continue;
                }
                result.add(mode);
            }
        }
        return result;
    }

    /**
     * A mode equal to the one already in the builder is not resubmitted.
     */
    public void setWhiteBalanceMode(int mode) {
        if (captureSession == null) {
            LogUtil.logDebugWithTag(TAG, "setCamera2WBMode: camera session is null!");
            return;
        }
        if (requestBuilder.get(CONTROL_AWB_MODE) == mode) {
            LogUtil.logDebugWithTag(TAG, "setCamera2WBMode: mode has been set!" + mode);
            return;
        }
        LogUtil.logInfo(TAG, "setCamera2WBMode: " + mode);
        requestBuilder.set(CONTROL_AWB_MODE, mode);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the EV size of one compensation unit as a float, so a step of 1/3 gives about 0.333;
     * returns 0 when the step is unknown.
     */
    public float getExposureCompensationStep() {
        if (characteristics == null) {
            LogUtil.logDebugWithTag(TAG, "getCamera2ExpRange: mCharacteristics object not init");
            return 0;
        }
        Rational step = characteristics.get(CONTROL_AE_COMPENSATION_STEP);
        if (step == null) {
            return 0;
        }
        return step.floatValue();
    }

    /**
     * Upper bound of the compensation index range, or 0 when characteristics is missing; the min
     * getter below falls back to 0 in the same way.
     */
    public int getMaxExposureCompensation() {
        Range<Integer> range = getExposureRange();
        if (range == null) {
            return 0;
        }
        return range.getUpper();
    }

    public int getMinExposureCompensation() {
        Range<Integer> range = getExposureRange();
        if (range == null) {
            return 0;
        }
        return range.getLower();
    }

    /**
     * exposureValue counts compensation steps, not EV, so with a step of 1/3 a value of 3 asks for
     * +1 EV. It is not clamped here to the range the two getters report.
     */
    public void setExposureCompensation(int exposureValue) {
        if (captureSession == null) {
            LogUtil.logDebugWithTag(TAG, "setCamera2Exp: camera session is null!");
            return;
        }
        requestBuilder.set(CONTROL_AE_EXPOSURE_COMPENSATION, exposureValue);
        try {
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Orders lenses by field-of-view area, larger first, because compareArea swaps its arguments;
     * a lens of 60x45 sorts before one of 40x30.
     */
    protected Comparator<CameraLensInfo> lensAreaComparator = new Comparator<CameraLensInfo>() {
        private int compareArea(CameraLensInfo lhs, CameraLensInfo rhs) {
            return Float.compare(rhs.getFovHorizontal() * rhs.getFovVertical(),
                    lhs.getFovHorizontal() * lhs.getFovVertical());
        }

        @Override
        public int compare(CameraLensInfo o1, CameraLensInfo o2) {
            return compareArea(o1, o2);
        }
    };
    /**
     * openCamera creates the callback thread and handler, and stopCameraThread clears them;
     * cameraHandler is written under sessionLock.
     */
    protected HandlerThread cameraThread;
    protected Handler cameraHandler;
    protected int cameraState = STATE_CLOSED;
    /**
     * When set, shouldSwitchLens returns true whatever the lens list holds, which selects the
     * lens-switch mapping in setCameraZoom.
     */
    protected boolean forceWideAngle;
    protected Surface previewSurface;
    // WHAT value to distinguish messages
    protected final static int MSG_AF_RESTART = 1;
    // for restart camera by zoom to wide-angle / non-wide-angle lens
    protected boolean restartingForZoom = false;
    // the last requested zoom
    protected float zoom = 1;

    /**
     * Passed with every repeating request in this class except the one from submitFocusArea; it
     * starts null, which camera2 accepts as no listener.
     */
    protected CameraCaptureSession.CaptureCallback captureCallback = null;

    // tracks the state of the camera device
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // Releases the permit taken by openCamera and builds the session while still holding
            // sessionLock. A closeCamera that gets the permit then still waits for sessionLock, so
            // it cannot clear cameraDevice before createCaptureSession reads it.
            synchronized (sessionLock) {
                cameraState = STATE_OPENED;
                cameraLock.release();
                Camera2Controller.this.cameraDevice = cameraDevice;
                createCaptureSession();
            }
            LogUtil.logInfo(TAG, "onOpened: ");
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            // A null device field means onOpened never ran, so the permit from openCamera is still
            // held and is released here; after an open it was already returned. The device is
            // closed and dropped either way.
            synchronized (sessionLock) {
                cameraState = STATE_CLOSED;
                if (Camera2Controller.this.cameraDevice == null) {
                    cameraLock.release();
                }
                cameraDevice.close();
                Camera2Controller.this.cameraDevice = null;
            }
            LogUtil.logInfo(TAG, "onDisconnected: ");
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            // Handles the failure the same way as onDisconnected; the error code is only received,
            // never inspected.
            synchronized (sessionLock) {
                cameraState = STATE_CLOSED;
                if (Camera2Controller.this.cameraDevice == null) {
                    cameraLock.release();
                }
                cameraDevice.close();
                Camera2Controller.this.cameraDevice = null;
            }
            LogUtil.logDebugWithTag(TAG, "onError: ");
        }
    };

    /**
     * Holder for one lens's id, facing, wide-angle mark and fields of view. As an inner class it
     * needs an outer instance, which setCameraZoom has when it builds its fallback entry. An unset
     * entry has a null id and reports neither front-facing nor wide-angle.
     */
    public class CameraLensInfo {
        String cameraId;
        boolean frontFacing;
        // whether this lens is the wide-angle one
        boolean wideAngle;
        float fovHorizontal;
        float fovVertical;

        public String getCameraId() {
            return cameraId;
        }

        public void setCameraId(String cameraId) {
            this.cameraId = cameraId;
        }

        public boolean isFrontFacing() {
            return frontFacing;
        }

        public void setFrontFacing(boolean frontFacing) {
            this.frontFacing = frontFacing;
        }

        public boolean isWideAngle() {
            return wideAngle;
        }

        public void setWideAngle(boolean wideAngle) {
            this.wideAngle = wideAngle;
        }

        public float getFovHorizontal() {
            return fovHorizontal;
        }

        public void setFovHorizontal(float fovHorizontal) {
            this.fovHorizontal = fovHorizontal;
        }

        public float getFovVertical() {
            return fovVertical;
        }

        public void setFovVertical(float fovVertical) {
            this.fovVertical = fovVertical;
        }

        @Override
        public String toString() {
            return "CameraLensInfo{" +
                    "cameraId='" + cameraId + '\'' +
                    ", isFrontFacing=" + frontFacing +
                    ", supportWideAngle=" + wideAngle +
                    ", fovHorizontal=" + fovHorizontal +
                    ", fovVertical=" + fovVertical +
                    '}';
        }
    }
}
