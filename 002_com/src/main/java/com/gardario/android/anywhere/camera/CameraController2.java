/*
 * Picks one of two camera backends when a camera is opened, either the Camera2 path through
 * Camera2Controller or the legacy path through CameraController, and routes later calls to that
 * backend. The choice is stored in useCamera2 and cameraType, so openCamera must run before the
 * other methods give meaningful results; until then useCamera2 is false and calls go to the legacy
 * controller. Failures and menu visibility are reported by posting events to the shared event bus,
 * and only when that bus exists. One eager instance holds this state for the whole process.
 */
package com.gardario.android.anywhere.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Size;

import androidx.annotation.RequiresApi;

import com.gardario.android.anywhere.AppFlags.PermissionMessageType;
import com.gardario.android.anywhere.EventBusHelper;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.beauty.BeautyPipeline;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.control.MessageType;
import com.gardario.android.anywhere.control.RemoteControlHandler;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.PermissionUtils;

public final class CameraController2 {
    private static final String TAG = "d";

    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach the shared
     * state.
     */
    private static CameraController2 instance = new CameraController2();

    private int cameraId;

    /**
     * 0 until a camera is opened, then 1 for the legacy backend or 2 for Camera2; it is not reset
     * by closeCamera.
     */
    public int cameraType = 0;

    public int height = 0;

    /**
     * Decides which backend every delegating method calls, and keeps its value after closeCamera.
     */
    private boolean useCamera2 = false;

    /**
     * Hardware level from queryHardwareLevel; -1 selects the legacy backend.
     */
    private int cameraLevel = -1;

    /**
     * When true, setExposureCompensation truncates the raw level instead of scaling it; within
     * this class it is only ever assigned false.
     */
    private boolean exposureRounding = false;

    /**
     * Created lazily and reused, so each exposure post sends the same object with its fields
     * overwritten.
     */
    private RemoteControlHandler exposureMessage;

    public static CameraController2 getInstance() {
        return instance;
    }

    private CameraController2() {
    }

    /**
     * With no event bus the failure is only visible through openCamera's false return.
     */
    private void notifyOpenFailed() {
        if (EventBusHelper.getInstance().getEventBus() != null) {
            EventBusHelper.getInstance().getEventBus().post(CameraFailure.OPEN_CAMERA_FAILED);
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isCamera2Enabled() {
        return useCamera2;
    }

    /**
     * Returns false without touching any state if the CAMERA permission is missing; otherwise
     * stores id and height, chooses a backend, opens it, and enables the beauty pipeline only on
     * success.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean openCamera(Context context, Handler handler, int cameraId, int width, int height, int fps, int previewWhat, GLSurfaceView glSurfaceView) {
        //先检查有没有相机权限...
        if (!PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
            if (EventBusHelper.getInstance().getEventBus() != null) {
                EventBusHelper.getInstance().getEventBus().post(PermissionMessageType.MSG_TYPE_DENY_CAMERA_PERMISSION);
            }
            return false;
        }

        // Stored before opening, so they keep the new values even when the open fails.
        this.cameraId = cameraId;
        this.height = height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //除非用户手动开启，否则不默认使用 camera2 API.
            useCamera2 = ChatSettingView.enableDebugOverlay;

            cameraLevel = Camera2Controller.getInstance().queryHardwareLevel(context, String.valueOf(cameraId));
            // The debug flag is only the starting value: levels -1, 0 and above 0 all override it.
            // Level 2 gives Camera2, level 0 with width 3840 gives Camera2, and level 0 with width
            // 1920 gives legacy.
            if (cameraLevel == -1) {
                useCamera2 = false;
            } else if (cameraLevel > 0) {
                //对所有级别大于 0 的设备执行 camera2API
                useCamera2 = true;
            } else if (cameraLevel == 0 && width != 3840) {
                useCamera2 = false;
            } else if (cameraLevel == 0 && width == 3840) {
                //级别为 0 的设备使用 4K 分辨率时，使用 CAMERA2 API.
                useCamera2 = true;
            }
        }

        LogUtils.debug(TAG, "openDriver: isCamera2Supported " + useCamera2 + ",W=" + width + ",H=" + height + " Lv:" + cameraLevel + " 4k switch = "
           + ChatSettingView.enableDebugOverlay);

        // Preferences and configure run before openCamera so that the surface, handler, size, fps
        // and message code are in place when the device opens.
        if (useCamera2) {
            cameraType = 2;
            Camera2Controller.getInstance().loadPreferences(context);
            Camera2Controller.getInstance().configure(glSurfaceView, handler, new Size(width, height), previewWhat, fps);
            if (!Camera2Controller.getInstance().openCamera(context, String.valueOf(cameraId))) {
                notifyOpenFailed();
                return false;
            }
        } else {
            cameraType = 1;
            boolean myCameraOpen;
            // An already opened legacy camera is reused rather than opened a second time.
            if (!CameraController.getInstance().isOpened()) {
                myCameraOpen = CameraController.getInstance().open(context, cameraId, glSurfaceView) != null;
            } else {
                myCameraOpen = true;
            }

            if (!myCameraOpen) {
                notifyOpenFailed();
                return false;
            }

            if (!CameraController.getInstance().prepareCamera(context, width, height, fps, cameraId)) {
                if (EventBusHelper.getInstance().getEventBus() != null) {
                    // The score is read before closeCamera releases the camera, then logged with
                    // the failure and posted.
                    int score = CameraController.getInstance().getCameraScore(context, cameraId + "");
                    closeCamera();
                    CameraFailure.PREPARE_CAMERA_FAILED.log(String.valueOf(score));
                    EventBusHelper.getInstance().getEventBus().post(CameraFailure.PREPARE_CAMERA_FAILED);
                } else {
                    closeCamera();
                }
                return false;
            }

            // The context must be an Activity here or the cast throws. Orientation is set before
            // preview starts, and the frame callback to handler with previewWhat is attached last.
            CameraController.getInstance().setCameraDisplayOrientation((Activity) context, cameraId);
            CameraController.getInstance().startPreview();
            CameraController.getInstance().startPreviewCallback(handler, previewWhat);
            // The show-menu event is posted only on the legacy path; closeCamera posts the
            // matching hide event for both backends.
            if (EventBusHelper.getInstance().getEventBus() != null) {
                //显示菜单
                EventBusHelper.getInstance().getEventBus().post(MessageType.MESSAGE_TYPE_SHOW_MENU);
            }
        }
        BeautyPipeline.getInstance().setEnabled(true);
        return true;
    }


    /**
     * Used by callers and by openCamera when prepare fails; the backend is chosen by the last
     * openCamera decision.
     */
    public void closeCamera() {
        if (useCamera2) {
            Camera2Controller.getInstance().closeCamera();
        } else {
            CameraController.getInstance().stopPreview();
            CameraController.getInstance().release();
        }

        if (EventBusHelper.getInstance().getEventBus() != null) {
            EventBusHelper.getInstance().getEventBus().post(MessageType.MESSAGE_TYPE_HIDE_MENU);
        }
    }

    /**
     * Returns a frame buffer to the legacy camera for reuse; in Camera2 mode the bytes are
     * ignored.
     */
    public void pushPreviewData(byte[] bytes) {
        if (!useCamera2) {
            CameraController.getInstance().addCallbackBuffer(bytes);
        }
    }

    /**
     * With flagV set, the rect keeps its size but its center moves by a quarter screen in x and y,
     * in a direction set by getQuadrant. For a 1080x1920 screen, rect (100,200)-(300,400) in
     * quadrant 1 has center (200,300), which moves to (-70,-180), giving (-170,-280)-(30,-80).
     */
    public boolean setMeteringArea(Rect rect, TvuAnywhereUtils mUtils) {
        Rect meteringRect = null;
        if (TvuAnywhereUtils.flagV) {
            int xCenter = (rect.right - rect.left) / 2 + rect.left;
            int yCenter = (rect.bottom - rect.top) / 2 + rect.top;
            int halfWidth = (rect.right - rect.left) / 2;
            int halfHeight = (rect.bottom - rect.top) / 2;
            int quadrant = mUtils.getQuadrant(xCenter, yCenter);
            int n_xCenter;
            int n_yCenter;
            if (quadrant == 1) {
                n_xCenter = xCenter - mUtils.screenWidth / 4;
                n_yCenter = yCenter - mUtils.screenHeight / 4;
            } else if (quadrant == 2) {
                n_xCenter = xCenter + mUtils.screenWidth / 4;
                n_yCenter = yCenter - mUtils.screenHeight / 4;
            } else if (quadrant == 3) {
                n_xCenter = xCenter - mUtils.screenWidth / 4;
                n_yCenter = yCenter + mUtils.screenHeight / 4;
            } else {
                n_xCenter = xCenter + mUtils.screenWidth / 4;
                n_yCenter = yCenter + mUtils.screenHeight / 4;
            }

            meteringRect = new Rect();
            meteringRect.left = n_xCenter - halfWidth;
            meteringRect.right = n_xCenter + halfWidth;
            meteringRect.top = n_yCenter - halfHeight;
            meteringRect.bottom = n_yCenter + halfHeight;
        }

        // The shifted rect exists only when flagV is set; otherwise the caller's rect is submitted
        // unchanged.
        if (useCamera2) {
            return meteringRect != null && TvuAnywhereUtils.flagV ? Camera2Controller.getInstance().submitFocusArea(meteringRect) : Camera2Controller.getInstance().submitFocusArea(rect);
        } else {
            return meteringRect != null && TvuAnywhereUtils.flagV ? CameraController.getInstance().submitFocusArea(meteringRect) : CameraController.getInstance().submitFocusArea(rect);
        }
    }

    /**
     * Has no side effects; it only reports whether width x height is a size the active backend
     * supports.
     */
    public boolean setFocusAt(int width, int height) {
        return useCamera2 ? Camera2Controller.getInstance().isResolutionSupported(width, height) : CameraController.getInstance().hasPreviewSize(width, height);
    }

    /**
     * The level is passed to the active backend's flash setter.
     */
    public void setZoomLevel(int level) {
        if (useCamera2) {
            Camera2Controller.getInstance().setFlashMode(level);
        } else {
            CameraController.getInstance().setFlashlight(level);
        }
    }

    public int getMaxExposure() {
       return useCamera2 ?  Camera2Controller.getInstance().getExposureCompensationMax() :
               CameraController.getInstance().getMaxExposure();
    }

    public int getMinExposure() {
        return useCamera2 ?  Camera2Controller.getInstance().getExposureCompensationMin() :
                CameraController.getInstance().getMinExposure();
    }

    public float getExposureStep() {
        return useCamera2 ?  Camera2Controller.getInstance().getExposureCompensationStep() :
                CameraController.getInstance().getExposureStep();
    }

    /**
     * Reports whether the active backend finds a front camera.
     */
    public boolean isFlashOn() {
        return useCamera2 ?  Camera2Controller.getInstance().hasFrontCamera() :
                CameraController.getInstance().hasFrontCamera();
    }

    /**
     * Converts a UI level into an exposure index clamped to the backend range and posts it as an
     * adjust-exposure message instead of applying it directly.
     */
    public void setExposureCompensation(float zoomLevel) {
        if (!TvuAnywhereUtils.defaultTrue) {
            LogUtils.error(TAG, "Not native camera. ingore set exposure compensation");
            return;
        }

        int mIndex = getMinExposure();
        int mAIndex  = getMaxExposure();
        // factor is 0.01 divided by the step. With step 0.5 the factor is about 0.02, so level 130
        // gives 2.6, which floors to 2, and level -130 gives -2.6, which ceils to -2; both round
        // toward zero.
        float factor = (float) (0.1F / getExposureStep() * 0.1);
        int exposureIndex = 0;

        if (zoomLevel >= 0) {
            if (exposureRounding) {
                exposureIndex = (int)Math.floor(zoomLevel);
            } else {
                exposureIndex = (int)Math.floor(zoomLevel * factor);
            }
        } else {
            if (exposureRounding) {
                exposureIndex = (int) Math.ceil(zoomLevel);
            } else {
                exposureIndex = (int) Math.ceil(zoomLevel * factor);
            }
        }

        // With a range of -12 to 12, an index of 20 becomes 12 and -20 becomes -12.
        if (exposureIndex <= mIndex) {
            exposureIndex = mIndex;
        } else if (exposureIndex >= mAIndex) {
            exposureIndex = mAIndex;
        }

        if (exposureMessage == null) {
            exposureMessage = new RemoteControlHandler();
        }
        exposureMessage.handleMessage(MessageType.MESSAGE_TYPE_ADJUST_EXPOSURE);
        exposureMessage.setZoomLevel(exposureIndex);
        // Without a bus the message is updated but never sent.
        if (EventBusHelper.getInstance().getEventBus() != null) {
            EventBusHelper.getInstance().getEventBus().post(exposureMessage);
        }
    }

    public void resetExposureRounding() {
        exposureRounding = false;
    }

    /**
     * Returns the image format of the Camera2 output or the legacy preview, not an exposure value.
     */
    public int getExposureValue() {
        return useCamera2 ? Camera2Controller.getInstance().getOutputFormat()
                :CameraController.getInstance().getPreviewFormat();
    }

    /**
     * Camera2 gives 2 while the beauty pipeline runs and 3 otherwise; legacy gives 2 for NV21
     * preview and 0 for any other format.
     */
    public int getDisplayOrientation() {
        if (useCamera2) {
            return BeautyPipeline.getInstance().isRunning() ? 2 : 3;
        } else {
            return CameraController.getInstance().getPreviewFormat() == ImageFormat.NV21 ? 2 : 0;
        }
    }
}
