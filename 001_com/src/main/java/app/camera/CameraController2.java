/*
 * Opens the chosen camera and then routes zoom, focus, flash, exposure and white-balance calls to
 * it. openDriver checks the camera permission, records the camera id and preview height, and picks
 * a backend; open failures are reported as events on the shared EventBus. Later calls use the same
 * routing flags, so openDriver must run before them for the choice to match the current device.
 * closeDriver shuts the dual-camera manager first if it is active, then the chosen backend.
 * Exposure compensation is turned into a clamped integer index and posted as a PanelSetting, not
 * applied to the camera directly.
 */
package app.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Size;

import androidx.annotation.RequiresApi;

import app.util.LogUtil;
import app.common.PermissionUtil;
import app.system.EventBusHolder;
import app.system.HdmiManager;
import app.system.PermissionState;
import app.beauty.BeautyFilterController;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.camera.CameraController;
import com.gardario.android.anywhere.camera.CameraFailure;
import controlpanel.MessageType;
import controlpanel.PanelSetting;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import com.gardario.android.anywhere.AppConfig;

/**
 * Singleton that sends each camera call to one of three backends. When
 * PermissionState.permissionRequested is set, the Camera2Preview singleton takes priority over
 * both APIs. Otherwise useCamera2 picks Camera2Preview or the Camera1 CameraController.
 */
public final class CameraController2 {

    public boolean switchPending = false;
    private static final String TAG = "e";
    private boolean useCamera2 = false;
    public static boolean debugMode = false;
    /**
     * When set, closeDriver also closes DualCamera2Manager and clears this flag, canSwitchLens
     * reports false, and zoom and white balance go to DualCamera2Manager.
     */
    public boolean twoCameras = false;

    private SharedPreferences preferences;
    /**
     * Only camera2Id starts at -1; cameraId starts at 0. camera2Id holds the hardware level from
     * Camera2Preview, and -1 means Camera1 is used; on API levels below LOLLIPOP it keeps whatever
     * value it already had.
     */
    private int cameraId, camera2Id = -1;
    /**
     * Eager singleton, created once when the class loads, so getInstance never returns null.
     */
    private static CameraController2 instance = new CameraController2();
    public boolean running = false;

    public static CameraController2 getInstance() {
        return instance;
    }

    private CameraController2() {
    }

    /**
     * Shared by both open paths; when no bus exists the failure is dropped silently and only the
     * false return reports it.
     */
    private void postOpenFailed() {
        if (EventBusHolder.getInstance().getBus() != null)
            EventBusHolder.getInstance().getBus().post(CameraFailure.OPEN_CAMERA_FAILED);
    }


    /**
     * Set from frameHeight on each openDriver call that passes the permission check.
     */
    public int previewHeight = 0;

    public int getCameraId() {
        return cameraId;
    }

    public boolean isCamera2() {
        return useCamera2;
    }

    /**
     * exposureOffset is set only when setExposureCompensation clamps, to the limit divided by the
     * scale factor; exposureRounded makes floor or ceil act on the raw value instead of the scaled
     * one. resetExposure restores all four.
     */
    private float exposureOffset = 0.0f, exposureStep = 0.1f;
    private boolean exposureAdjusted = false, exposureRounded = false;

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean openDriver(Context context, Handler previewCallback, int cameraId, int frameWidth,
                              int frameHeight, int frameRate, int previewWhat, GLSurfaceView previewReceiver) {

        // Without the permission this returns before any field changes, so the earlier backend
        // choice and camera id stay in force.
        if (!PermissionUtil.hasPermission(context, Manifest.permission.CAMERA)) {
            EventBus bus = EventBusHolder.getInstance().getBus();
            if (bus != null) {
                bus.post(PermissionState.PermissionMsgType.MSG_TYPE_DENY_CAMERA_PERMISSION);
            }
            return false;
        }

        preferences = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        this.cameraId = cameraId;
        this.previewHeight = frameHeight;
        // Camera2Preview reports the hardware level of the camera whose id is this number in
        // string form, or -1 when it will not drive that camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String find = String.valueOf(cameraId);
            camera2Id = Camera2Preview.getInstance().getHardwareLevel(context, find);
        }
        // Any level other than -1 selects Camera2, including level 0.
        useCamera2 = (camera2Id != -1);
        // An HDMI-capable device always falls back to Camera1, whatever level was reported.
        if (HdmiManager.getInstance().isSupported())
            useCamera2 = false;

        LogUtil.logInfo(TAG, "openDriver: isOpenCamera2 " + useCamera2 + ",W=" + frameWidth + ",H=" + frameHeight + " Lv:" + camera2Id + " 4k switch = " + ChatSettingView.enableDebugOverlay);
        if (useCamera2) {
            // Camera2 API
            apiType = 2;
            Camera2Preview.getInstance().loadPreferences(context);
            Camera2Preview.getInstance().setup(previewReceiver, previewCallback, new Size(frameWidth, frameHeight), previewWhat, frameRate);
            if (!Camera2Preview.getInstance().openCamera(String.valueOf(cameraId))) {
                postOpenFailed();
                return false;
            }
        } else {
            // Camera1 API
            apiType = 1;
            // An already-open Camera1 device is reused; otherwise open must return a non-null
            // handle to count as success.
            boolean opened = CameraController.getInstance().isOpened();
            if (!opened) {
                opened = CameraController.getInstance().open(context, cameraId, previewReceiver) != null;
            }

            if (opened) {
                boolean prepared = CameraController.getInstance().prepareCamera(context, frameWidth, frameHeight, frameRate, cameraId);
                if (!prepared) {
                    // The error is only posted when a bus exists; the driver is closed either way.
                    boolean activate = EventBusHolder.getInstance().getBus() != null;
                    if (activate) {
                        // getCameraScore is read before closeDriver so it still sees the camera
                        // state.
                        int needReTry = CameraController.getInstance().getCameraScore(context, String.valueOf(cameraId));
                        closeDriver();
                        CameraFailure error = CameraFailure.PREPARE_CAMERA_FAILED;
                        // The retry hint from getCameraScore travels as the message string of the
                        // shared error constant, so every holder of that constant sees the latest
                        // value.
                        error.log(String.valueOf(needReTry));
                        EventBusHolder.getInstance().getBus().post(error);
                    } else {
                        closeDriver();
                    }
                    return false;
                }
                // context must be an Activity on this path, because the cast throws
                // ClassCastException otherwise.
                CameraController.getInstance().setCameraDisplayOrientation((Activity) context, cameraId);
                // The preview is started before the frame callback is registered, and frames are
                // delivered to previewCallback under the previewWhat message code.
                CameraController.getInstance().startPreview();
                CameraController.getInstance().startPreviewCallback(previewCallback, previewWhat);

                // The show-menu message is posted only on the Camera1 path; closeDriver posts the
                // matching hide-menu message whichever backend was used.
                EventBus bus = EventBusHolder.getInstance().getBus();
                if (bus != null)
                    bus.post(MessageType.MESSAGE_TYPE_SHOW_MENU);
            } else {
                postOpenFailed();
                return false;
            }

        }
        // Reached only after either backend opened successfully, so beauty filtering is switched
        // on just for a working camera.
        BeautyFilterController.getInstance().setBeautyEnabled(true);
        return true;
    }

    public void closeDriver() {

        // The dual-camera manager is closed before the single-camera backend so both are shut when
        // both were in use.
        if (twoCameras) {
            DualCamera2Manager.getInstance().closeCameras();
            LogUtil.logInfo(TAG, "Camera2ApiWithTwoCameras --> close");
            twoCameras = false;
        }
        if (PermissionState.permissionRequested) {
            Camera2Preview.getInstance().closeCamera();
        } else if (useCamera2) {
            Camera2Preview.getInstance().closeCamera();
        } else {
            // Camera1 stops its preview before release.
            CameraController.getInstance().stopPreview();
            CameraController.getInstance().release();
        }

        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null)
            bus.post(MessageType.MESSAGE_TYPE_HIDE_MENU);
    }

    /**
     * Callback buffers only matter to Camera1; with Camera2 the buffer is ignored.
     */
    public void addCallbackBuffer(byte[] buffer) {
        if (!useCamera2) {
            CameraController.getInstance().addCallbackBuffer(buffer);
        }
    }

    /**
     * With rotated focus on, the rect keeps its size and its center moves a quarter of the
     * configured focus area. Example: rect (100,100,300,300) with a 400x400 focus area in quadrant
     * 1 has center (200,200), which moves to (100,100), giving (0,0,200,200). Integer halving
     * makes an odd width or height one pixel smaller.
     */
    public boolean setFocusArea(Rect rect) {
        Rect rotatedRect = null;
        if (AppConfig.useRotatedFocus) {
            int rectWidth = rect.right - rect.left;
            int rectHeight = rect.bottom - rect.top;
            int centerX = rect.left + rectWidth / 2;
            int centerY = rect.top + rectHeight / 2;
            int quadrant = AppConfig.quadrantAt(centerX, centerY);
            // Shift the center by a quarter of the focus area, depending on the quadrant
            if (quadrant == 1) {
                centerX -= (AppConfig.focusAreaWidth / 4);
                centerY -= (AppConfig.focusAreaHeight / 4);
            } else if (quadrant == 2) {
                centerX += (AppConfig.focusAreaWidth / 4);
                centerY -= (AppConfig.focusAreaHeight / 4);
            } else if (quadrant == 3) {
                centerX -= (AppConfig.focusAreaWidth / 4);
                centerY += (AppConfig.focusAreaHeight / 4);
            } else {
                centerX += (AppConfig.focusAreaWidth / 4);
                centerY += (AppConfig.focusAreaHeight / 4);
            }
            rotatedRect = new Rect();
            rotatedRect.left = centerX - rectWidth / 2;
            rotatedRect.right = centerX + rectWidth / 2;
            rotatedRect.top = centerY - rectHeight / 2;
            rotatedRect.bottom = centerY + rectHeight / 2;
        }

        // rotatedRect is non-null only when useRotatedFocus was set at the top, so each branch
        // chooses the moved rect under the same condition.
        if (PermissionState.permissionRequested) {
            return (rotatedRect != null && AppConfig.useRotatedFocus) ? Camera2Preview.getInstance().submitFocusArea(rotatedRect) : Camera2Preview.getInstance().submitFocusArea(rect);
        }
        if (useCamera2) {
            return (rotatedRect != null && AppConfig.useRotatedFocus) ? Camera2Preview.getInstance().submitFocusArea(rotatedRect) : Camera2Preview.getInstance().submitFocusArea(rect);
        } else {
            return (rotatedRect != null && AppConfig.useRotatedFocus) ? CameraController.getInstance().submitFocusArea(rotatedRect) : CameraController.getInstance().submitFocusArea(rect);
        }
    }

    /**
     * Unlike most routes, this ignores permissionRequested and goes only by useCamera2.
     */
    public boolean isPreviewSizeSupported(int width, int height) {
        if (useCamera2) {
            return Camera2Preview.getInstance().isPreviewSizeSupported(width, height);
        }
        return CameraController.getInstance().hasPreviewSize(width, height);
    }

    /**
     * Camera1 and the dual-camera mode never report a lens switch.
     */
    public boolean canSwitchLens() {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().shouldSwitchLens();
        }
        if (useCamera2) {
            if (twoCameras)
                return false;
            return Camera2Preview.getInstance().shouldSwitchLens();
        }
        return false;
    }

    /**
     * Returns whatever value the selected backend reports for the requested zoom within the given
     * range.
     */
    public float computeZoom(float maxZoom, float minZoom, float zoom) {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().setCameraZoom(maxZoom, minZoom, zoom);
        }
        if (useCamera2) {
            if (twoCameras)
                return (DualCamera2Manager.getInstance().applyZoom(maxZoom, minZoom, zoom));
            return (Camera2Preview.getInstance().setCameraZoom(maxZoom, minZoom, zoom));
        }
        return CameraController.getInstance().setZoom(maxZoom, minZoom, zoom);
    }

    public void setFlashMode(int mode) {
        if (PermissionState.permissionRequested) {
            Camera2Preview.getInstance().setFlashlight(mode);
            return;
        }
        if (useCamera2) {
            Camera2Preview.getInstance().setFlashlight(mode);
        } else {
            CameraController.getInstance().setFlashlight(mode);
        }
    }

    public int getMaxExposure() {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().getMaxExposureCompensation();
        }
        return useCamera2 ? Camera2Preview.getInstance().getMaxExposureCompensation() : CameraController.getInstance().getMaxExposure();
    }

    public int getMinExposure() {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().getMinExposureCompensation();
        }
        return useCamera2 ? Camera2Preview.getInstance().getMinExposureCompensation() : CameraController.getInstance().getMinExposure();
    }

    public float getExposureStep() {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().getExposureCompensationStep();
        }
        return useCamera2 ? Camera2Preview.getInstance().getExposureCompensationStep() : CameraController.getInstance().getExposureStep();
    }

    public void setExposureIndex(int index) {
        if (PermissionState.permissionRequested) {
            Camera2Preview.getInstance().setExposureCompensation(index);
        } else if (useCamera2) {
            Camera2Preview.getInstance().setExposureCompensation(index);
        } else {
            CameraController.getInstance().setExposureCompensation(index);
        }
    }

    public boolean hasFrontCamera() {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().hasFrontCamera();
        }
        return useCamera2 ? Camera2Preview.getInstance().hasFrontCamera() : CameraController.getInstance().hasFrontCamera();
    }

    private PanelSetting exposureMessage;

    /**
     * Does nothing, and posts nothing, unless the app is using the native camera.
     */
    public void setExposureCompensation(float exposure) {
        if (!(AppConfig.nativeCamera)) {
            LogUtil.logDebugWithTag(TAG, "Not native camera. ingore set exposure compensation");
            return;
        }

        int min = getMinExposure();
        int max = getMaxExposure();
        // Scale factor from the backend step; with a step of 0.1 it is (0.1 / 0.1) * 0.1 = 0.1.
        float s = (float) ((0.1f / getExposureStep()) * 0.1);
        int index;
        // Positive values round down and negative ones round up, so both round toward zero: with
        // scale 0.1, 25 gives floor(2.5) = 2 and -25 gives ceil(-2.5) = -2.
        if (exposure >= 0.0f) {
            index = ((exposureRounded) ? (int) Math.floor(exposure) : (int) Math.floor(exposure * s));
        } else index = ((exposureRounded) ? (int) Math.ceil(exposure) : (int) Math.ceil(exposure * s));
        // The comparisons include equality, so an index that lands exactly on a limit also sets
        // exposureAdjusted. Example: min -2, index -2 gives exposureOffset = -2 / 0.1 = -20.
        if (index <= min) {
            exposureAdjusted = true;
            exposureOffset = min / s;
            index = min;
        } else if (index >= max) {
            exposureAdjusted = true;
            exposureOffset = max / s;
            index = max;
        }


        // One PanelSetting is reused, so each post carries the same object with its latest type
        // and value.
        if (exposureMessage == null) {
            exposureMessage = new PanelSetting();
        }
        exposureMessage.setType(MessageType.MESSAGE_TYPE_ADJUST_EXPOSURE);
        exposureMessage.setValue(index);
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null)
            bus.post(exposureMessage);
    }

    /**
     * Clears only the local bookkeeping; nothing is sent to the camera.
     */
    public void resetExposure() {
        this.exposureStep = 0.1f;
        this.exposureAdjusted = this.exposureRounded = false;
        this.exposureOffset = 0.0f;
    }

    public int getExposureIndex() {
        return useCamera2 ? Camera2Preview.getInstance().getPreviewFormat() : CameraController.getInstance().getPreviewFormat();
    }

    /**
     * The format follows the API choice and is not read from the device.
     */
    public int getPreviewFormat() {
        return useCamera2 ? ImageFormat.YUV_420_888 : ImageFormat.NV21;
    }

    /**
     * Camera1 always reports a fixed maximum of 5.0.
     */
    public float getMaxDigitalZoom() {
        return useCamera2 ? Camera2Preview.getInstance().getMaxDigitalZoom() : 5.0f;
    }

    public int getColorFormat() {
        // With Camera2 the code is 2 while beauty filtering is on and 3 otherwise; Camera1 reports
        // its own value.
        if (useCamera2) {
            return BeautyFilterController.getInstance().isBeautyEnabled() ? 2 : 3;
        }
        return CameraController.getInstance().getColorFormat();
    }

    /**
     * 0 until openDriver picks a backend, then 1 for Camera1 or 2 for Camera2; closeDriver does
     * not reset it.
     */
    public int apiType = 0;

    /**
     * Static and -1 until the first setWhiteBalanceMode call.
     */
    public static Integer savedWhiteBalanceMode = -1;

    public Integer getWhiteBalanceMode() {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().getWhiteBalanceMode();
        }
        return useCamera2 ? Camera2Preview.getInstance().getWhiteBalanceMode() : CameraController.getInstance().getWhiteBalanceMode();
    }

    public List<Integer> getSupportedWhiteBalanceModes() {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().getSupportedWbModes();
        }
        return useCamera2 ? Camera2Preview.getInstance().getSupportedWbModes() : CameraController.getInstance().getAvailableWhiteBalanceModes();
    }

    /**
     * permissionRequested is checked before twoCameras, and twoCameras is checked here even when
     * useCamera2 is false.
     */
    public void setWhiteBalanceMode(Integer mode) {
        if (PermissionState.permissionRequested) {
            Camera2Preview.getInstance().setWhiteBalanceMode(mode);
        } else if (twoCameras) {
            DualCamera2Manager.getInstance().setWhiteBalance(mode);
        } else if (useCamera2) {
            Camera2Preview.getInstance().setWhiteBalanceMode(mode);
        } else {
            CameraController.getInstance().setWhiteBalanceMode(mode);
        }
        // savedWhiteBalanceMode is updated whichever backend took the value.
        CameraController2.savedWhiteBalanceMode = mode;
    }

    public boolean isCameraOpened() {
        if (PermissionState.permissionRequested) {
            return Camera2Preview.getInstance().isCameraOpened();
        }
        return useCamera2 ? Camera2Preview.getInstance().isCameraOpened() : CameraController.getInstance().isOpened();
    }

}
