/*
 * A vertical slider panel that adjusts one setting at a time, chosen by selectType: zoom,
 * exposure, mic gain, beauty filter or screen brightness. Input comes from the seek bar's own
 * callbacks, from vertical scroll gestures on the view, from the reset button and from
 * adjustZoom/adjustExposure. Each of these paths ends in applyProgress, which maps the 0–100
 * progress to the setting's own scale and pushes it to the camera controller, mixer, filter
 * controller or window. The last progress for each type is kept in fields so it can be compared
 * and restored, and exposure and brightness are also stored in shared preferences. Zoom changes
 * are reported to zoomListener, and every applied change is reported to panelListener.
 */
package com.gardario.android.anywhere.component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;

import app.beauty.BeautyFilterController;
import app.camera.CameraController2;
import app.lazy.LazyFeature;
import app.system.EventBusHolder;
import app.ui.ScaleValues;
import app.util.FrameProcessor;
import app.util.LogUtil;
import app.util.SingletonHelper;
import audio.AudioMixer;
import controlpanel.MessageType;
import controlpanel.PanelEventListener;
import controlpanel.PanelListener;
import controlpanel.PanelSetting;

import org.greenrobot.eventbus.EventBus;

public class AdjustCameraView  extends ConstraintLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private Context context;
    private View resetButton;
    private  TextView progressText;

    private TextView wideAngleText;
    private SeekBar seekBar;
    /**
     * The setting the bar currently controls. The switches compare it to "ZOOM", "EXPOSURE",
     * "MIC", "BEAUTY" and "LIGHT", and any other value makes them do nothing.
     */
    private String selectType = "ZOOM";

    /**
     * Zoom factor from the last ZOOM applyProgress. It is handed to zoomListener and copied into
     * ScaleValues.scale when a drag or reset ends.
     */
    private float scaleFactor;

    /**
     * Refreshed from the camera controller on each EXPOSURE apply. The conversion methods below
     * read the controller themselves instead of these fields.
     */
    private int minExposure;
    private int maxExposure;
    /**
     * Last applied progress for each type. setVerticalSeekBarProgress compares against these, and
     * the reset button restores defaults through them. lastZoomProgress is 0 until it is set.
     */
    private int lastBeautyProgress = 0;
    private int lastZoomProgress ;
    private int lastExposureProgress = 50;
    private int lastBrightnessProgress = 50;
    private int lastAudioVolumeProgress = 50;

    /**
     * True while the user drags the seek bar thumb. The scroll gesture is ignored during that time
     * so the two inputs do not both move the bar.
     */
    private boolean tracking = false;
    private SharedPreferences prefs;
    private GestureDetector gestureDetector;
    /**
     * Mute state last sent in a mic adjust event; a new event goes out only when this flips.
     */
    private boolean micMuted = false;

    /**
     * One reusable event object for mic adjustments, created on first use.
     */
    private PanelSetting adjustEvent;


    /**
     * Lets a vertical drag anywhere on the view move the bar. distanceY is the previous Y minus
     * the current Y, so dragging up is positive. Each pixel adds 0.1, so an 80 px drag up from 30
     * gives 38, and the result is clamped to 0–100 before it is set.
     */
    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isTracking()) {
                return false;
            }
            float progress = (float) (getVerticalSeekBarProgress() + distanceY * 0.1);
            if (progress >= 100f) {
                progress = 100f;
            } else if (progress <= 0f) {
                progress = 0f;
            }
            setVerticalSeekBarProgress((int) progress);
            return true;
        }
    }

    /**
     * Set for 500 ms after the beauty filter is started or stopped. While it is set,
     * onProgressChanged drops BEAUTY and LIGHT changes.
     */
    private boolean reopenCamera = false;

    public AdjustCameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        // Inflates with this view as the root, so the views found below are children of this view.
        View view = LayoutInflater.from(context).inflate(R.layout.single_vertical_seekbar, this);
        resetButton = view.findViewById(R.id.btn_reset_single_progress);
        progressText = view.findViewById(R.id.tv_single_progress);
        wideAngleText = view.findViewById(R.id.tv_wide_angle);

        seekBar = view.findViewById(R.id.single_vertical_seekbar);
        setTvProgressVisible(false);
        setTvWideAngleVisible(false);
        resetButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // saveProgress stores exposure and brightness progress in this file, keyed by their type
        // names.
        prefs = context.getSharedPreferences("av_config_pre", Context.MODE_PRIVATE);

        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
    }

    /**
     * Only EXPOSURE and LIGHT are persisted; the other types are kept only in the fields.
     */
    private void saveProgress(int progress) {
        if ("EXPOSURE".equals(selectType) || "LIGHT".equals(selectType)) {
            prefs.edit().putInt(selectType, progress).apply();
        }
    }


    /**
     * Maps 0–100 to an exposure index. The ends return the camera's min and max, and in between
     * the value is (progress − 50)/50 × max, truncated toward zero and using only the max. With
     * max 12, progress 75 gives 6 and progress 25 gives −6.
     */
    public static int progressToExposure(int progress) {
        int minExp = CameraController2.getInstance().getMinExposure();
        int maxExp = CameraController2.getInstance().getMaxExposure();
        int exposure;
        if (progress == 0) {
            exposure = minExp;
        } else if (progress == 100) {
            exposure = maxExp;
        } else {
            exposure = (int)((progress - 50)/50.0f * maxExp);
        }
        return exposure;
    }

    /**
     * Reverses progressToExposure with integer division. Min and max map to 0 and 100, and
     * anything else maps to 50 + exposure × 50 / max. With max 12, exposure 6 gives 75 and −6
     * gives 25.
     */
    public static int exposureToProgress(int exposure) {
        int minExp = CameraController2.getInstance().getMinExposure();
        int maxExp = CameraController2.getInstance().getMaxExposure();
        int progress;
        if (exposure == minExp) {
            progress = 0;
        } else if (exposure == maxExp) {
            progress = 100;
        } else {
            progress = 50 + exposure * 50/maxExp;
        }
        return progress;
    }


    /**
     * The defaults are no-op listeners, so callers need no null checks; the setters replace them.
     */
    private PanelEventListener panelListener = new PanelEventListener() {
        @Override
        public void onPanelEvent() {

        }
    };

    public void setOnPanelEventListener(@NonNull PanelEventListener listener) {
        this.panelListener = listener;
    }

    private PanelListener zoomListener = new PanelListener() {
        @Override
        public void onOpen() {

        }

        @Override
        public void onProgress(float value) {

        }

        @Override
        public void onClose() {

        }
    };

    public void setOnCameraZoomEventListener(PanelListener listener) {
        this.zoomListener = listener;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }


    public int getLastBeautyProgress() {
        return lastBeautyProgress;
    }

    public void setLastBeautyProgress(int lastBeautyProgress) {
        this.lastBeautyProgress = lastBeautyProgress;
    }

    public int getLastZoomProgress() {
        return lastZoomProgress;
    }

    public void setLastZoomProgress(int lastZoomProgress) {
        this.lastZoomProgress = lastZoomProgress;
    }

    /**
     * Progress for 1.0x is 20 when the lens can switch, because 0–20 covers 0.5–1x; otherwise it
     * is 0.
     */
    public int getZoomInitialProgress() {
        float zoom = 1;
        return zoomToProgress(zoom);
    }

    public int getLastExposureProgress() {
        return lastExposureProgress;
    }

    public void setLastExposureProgress(int lastExposureProgress) {
        this.lastExposureProgress = lastExposureProgress;
    }

    public int getLastBrightnessProgress() {
        return lastBrightnessProgress;
    }

    public void setLastBrightnessProgress(int lastBrightnessProgress) {
        this.lastBrightnessProgress = lastBrightnessProgress;
    }

    /**
     * Read back from the mixer's gain rather than the field. It reverses applyProgress's gain =
     * progress × 2 / 100, so a gain of 1.0 reads as 50.
     */
    public int getLastAudioVolumeProgress() {
        return (int) (AudioMixer.getInstance().getGain()/2 * 100);
    }

    public void setLastAudioVolumeProgress(int lastAudioVolumeProgress) {
        this.lastAudioVolumeProgress = lastAudioVolumeProgress;
    }

    public boolean isTracking() {
        return tracking;
    }


    /**
     * setProgress triggers onProgressChanged, which applies the value, only when the bar's value
     * actually changes. When the requested progress equals the type's stored last value,
     * applyProgress is called directly so the setting is still pushed. The reset button relies on
     * this by storing the target value first.
     */
    public void setVerticalSeekBarProgress(int progress) {
        seekBar.setProgress(progress);
        // String.valueOf turns a null selectType into "null", which matches no case instead of
        // throwing.
        switch (String.valueOf(selectType)) {
            case "ZOOM":
                if (progress == lastZoomProgress) {
                    applyProgress(progress);
                }
                break;
            case "EXPOSURE":
                if (progress == lastExposureProgress) {
                    applyProgress(progress);
                }
                break;
            case "MIC":
                if (progress == lastAudioVolumeProgress) {
                    applyProgress(progress);
                }
                break;
            case "BEAUTY":
                if (progress == lastBeautyProgress) {
                    applyProgress(progress);
                }
                break;
            case "LIGHT":
                if (progress == lastBrightnessProgress) {
                    applyProgress(progress);
                }
                break;
        }
        // Persisted after applying, and only for EXPOSURE and LIGHT.
        saveProgress(progress);
    }

    /**
     * The parameter order is height then width, the reverse of setSeekBarSize.
     */
    public void resizeVerticalSeekBar(int height, int width) {
        ViewGroup.LayoutParams params = seekBar.getLayoutParams();
        params.height = height;
        params.width = width;
        seekBar.setLayoutParams(params);
    }

    public int getVerticalSeekBarProgress() {
        return seekBar.getProgress();
    }

    public void setTvProgressVisible(boolean visible) {
        progressText.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setTvWideAngleVisible(boolean visible) {
       wideAngleText.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Every input path reaches this step. It notifies panelListener, hides both labels and then
     * branches on selectType. Each branch records the progress as that type's last value and
     * converts it to the target's scale.
     */
    public void applyProgress(int progress) {
        panelListener.onPanelEvent();

        setTvProgressVisible(false);
        setTvWideAngleVisible(false);

        switch (String.valueOf(selectType)) {
            case "ZOOM":
                // zoom
                float lastFactor = CameraController2.getInstance().getMaxDigitalZoom();
                setTvProgressVisible(true);
                // The wide-angle label shows only when the camera can switch lenses, the same
                // condition under which progressToZoom adds the 0.5x range.
                setTvWideAngleVisible(CameraController2.getInstance().canSwitchLens());

                setLastZoomProgress(progress);
                scaleFactor = progressToZoom(progress);
                progressText.setText(String.format("%.1fx", scaleFactor));
                ScaleValues.offset = CameraController2.getInstance().computeZoom(lastFactor, 1.0f, scaleFactor);
                if (!LazyFeature.getInstance().isEnabled()) {
                    // Rounded to one decimal: 2.37 becomes round(23.7)/10 = 2.4.
                    FrameProcessor.setZoomScale(Math.round(scaleFactor * 10) / (float) 10);
                }
                LogUtil.logInfo("AdjustCameraView", "doProgressChanged: zoom before: level=" + progress + ", after mScaleFactor=" + scaleFactor + ", localFile factor: " + FrameProcessor.getZoomScale());
                break;
            case "EXPOSURE":
                // exposure
                minExposure = CameraController2.getInstance().getMinExposure();
                maxExposure = CameraController2.getInstance().getMaxExposure();
                setLastExposureProgress(progress);
                int curExposure = progressToExposure(progress);
                CameraController2.getInstance().setExposureIndex(curExposure);
                LogUtil.logInfo("AdjustCameraView", "doProgressChanged: current exposure = " + curExposure);
                break;
            case "MIC":
                // audio
                setLastAudioVolumeProgress(progress);
                // Progress 0–100 becomes a gain of 0–2, so 50 gives 1.0.
                float newGain = (lastAudioVolumeProgress * 2f) / 100f;
                AudioMixer.getInstance().setGain(newGain);
                // Progress 0 counts as muted. The event is posted only while joined and only when
                // the muted state differs from the last one sent; micMuted is updated only in that
                // case.
                boolean currMicMuted = (progress == 0);
                boolean send = AGApi.getInstance().isJoinSuccess();
                if (send && currMicMuted != micMuted) {
                    micMuted = currMicMuted;
                    if (adjustEvent == null) {
                        adjustEvent = new PanelSetting();
                    }
                    adjustEvent.setType(MessageType.MESSAGE_TYPE_ADJUST_MIC);
                    adjustEvent.setValue(progress);
                    EventBus bus = EventBusHolder.getInstance().getBus();
                    // The event is posted only if the holder currently has a bus.
                    if (bus != null) {
                        bus.post(adjustEvent);
                    }
                }
                break;
            case "BEAUTY":
                // beauty
                if (!AppConfig.beautySupported) {
                    return;
                }
                setLastBeautyProgress(progress);
                // Zero turns the filter off. Any other value turns it on if needed and then sets
                // the level. setReopenCamera runs only on an actual on/off toggle, and it blocks
                // further BEAUTY and LIGHT bar events for 500 ms.
                if (progress == 0) {
                    if (BeautyFilterController.getInstance().isBeautyEnabled()) {
                        setReopenCamera();
                        BeautyFilterController.getInstance().stop();
                    }
                } else {
                    if (!BeautyFilterController.getInstance().isBeautyEnabled()) {
                        setReopenCamera();
                        BeautyFilterController.getInstance().start();
                    }
                    BeautyFilterController.getInstance().setBeautyLevel(progress);
                }
                break;
            case "LIGHT":
                // brightness
                setLastBrightnessProgress(progress);
                // Maps 0–100 to 0–255, so 50 gives 127.5.
                float brightness = lastBrightnessProgress * 255f/100f;
                // When brightness is locked, the progress is still recorded but the window is left
                // alone. The cast requires the view's context to be an Activity.
                if (!AppConfig.brightnessLocked) {
                    AppConfig.setBrightness((Activity) context, brightness);
                }
                LogUtil.logInfo("AdjustCameraView", "doProgressChanged: current brightness = " + brightness);
                break;
        }
    }


    /**
     * Fires for user drags and for programmatic setProgress calls. BEAUTY and LIGHT changes are
     * ignored while brightness is locked or within 500 ms of a beauty toggle. zoomListener
     * receives scaleFactor after applyProgress has updated it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (("BEAUTY".equals(selectType) || "LIGHT".equals(selectType))
                && (AppConfig.brightnessLocked || reopenCamera)) {
            return;
        }
        LogUtil.logInfo("AdjustCameraView", "onProgressChanged: progress = " + progress + ", height=" +seekBar.getHeight() + ",width=" +seekBar.getWidth()
                    + ",max=" + seekBar.getMax());
        applyProgress(progress);
        if ("ZOOM".equals(getSelectType())) {
            zoomListener.onProgress(scaleFactor);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        LogUtil.logInfo("AdjustCameraView", "onStartTrackingTouch: ");
        // Turns off the scroll gesture path until the drag ends.
        tracking = true;
        if ("ZOOM".equals(getSelectType())) {
            zoomListener.onOpen();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        LogUtil.logInfo("AdjustCameraView", "onStopTrackingTouch: ");
        tracking = false;
        int progress = seekBar.getProgress();
        // Saved again when the drag ends; saveProgress persists only EXPOSURE and LIGHT.
        saveProgress(progress);

        SingletonHelper.getInstance().handle(selectType);
        if ("ZOOM".equals(selectType)) {
            // The zoom factor is committed to ScaleValues.scale only when the drag ends, not on
            // each change.
            ScaleValues.scale = scaleFactor;
        }

        if ("ZOOM".equals(getSelectType())) {
            zoomListener.onClose();
        }
    }

    @Override
    public void onClick(View v) {
        SingletonHelper.getInstance().handle(selectType);
        // Each reset stores the default in the last-value field before moving the bar. The
        // equality check in setVerticalSeekBarProgress then holds, so the default is applied even
        // if the bar is already there. The defaults are 1.0x zoom, exposure 50 (index 0), mic 50
        // (gain 1.0), beauty 0 (filter off) and brightness 50.
        if (v.getId() == R.id.btn_reset_single_progress) {
            switch (String.valueOf(selectType)) {
                case "ZOOM":
                    setLastZoomProgress(getZoomInitialProgress());
                    setVerticalSeekBarProgress(lastZoomProgress);
                    // applyProgress has already updated scaleFactor at this point.
                    ScaleValues.scale = scaleFactor;
                    break;
                case "EXPOSURE":
                    setLastExposureProgress(50);
                    setVerticalSeekBarProgress(lastExposureProgress);

                    break;
                case "MIC":
                    setLastAudioVolumeProgress(50);
                    setVerticalSeekBarProgress(lastAudioVolumeProgress);
                    break;
                case "BEAUTY":
                    setLastBeautyProgress(0);
                    setVerticalSeekBarProgress(lastBeautyProgress);
                    break;
                case "LIGHT":
                    setLastBrightnessProgress(50);
                    setVerticalSeekBarProgress(lastBrightnessProgress);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the gesture detector first so scrolls move the bar. Down, move and
        // up are consumed, and returning true keeps the rest of the event stream coming. Other
        // actions go to the default handler.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if ("ZOOM".equals(getSelectType())) {
                    zoomListener.onOpen();
                }
                LogUtil.logInfo("AdjustCameraView", "SingleVerticalSeekBarPopupWindow: MotionEvent.ACTION_DOWN");
                break;

            case MotionEvent.ACTION_MOVE:
                if ("ZOOM".equals(getSelectType())) {
                    zoomListener.onProgress(scaleFactor);
                }
                LogUtil.logInfo("AdjustCameraView", "SingleVerticalSeekBarPopupWindow: MotionEvent.ACTION_MOVE");
                break;

            case MotionEvent.ACTION_UP:
                if ("ZOOM".equals(getSelectType())) {
                    zoomListener.onClose();
                }
                LogUtil.logInfo("AdjustCameraView", "SingleVerticalSeekBarPopupWindow: MotionEvent.ACTION_UP");

                SingletonHelper.getInstance().handle(getSelectType());
                break;

            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Applies a zoom factor from a panel event without moving the bar, and switches selectType to
     * ZOOM. The factor is turned into integer progress and back, so it snaps to a progress step.
     * With no lens switch and max 10, 2.05 gives progress 11 and then 1.99x.
     */
    public void adjustZoom(PanelSetting event) {
        float zoom = event.getValue();
        int zoomProgress = zoomToProgress(zoom);
        setSelectType("ZOOM");
        applyProgress(zoomProgress);
        LogUtil.logInfo("AdjustCameraView", "adjustZoom: mScaleFactor=" + zoom + ",zoomProgress=" + zoomProgress);
    }

    /**
     * When the lens can switch, the mapping is piecewise: 0–20 gives 0.5–1x, 20–70 gives 1–3x, and
     * 70–100 runs from 3x up to the max digital zoom. For example, 45 gives 2.0x, and with max 10,
     * 85 gives 6.5x. Otherwise it is linear from 1x at 0 to the max at 100, so 50 with max 10
     * gives 5.5x.
     */
    public float progressToZoom(int progress) {
        float zoom;
        float lastFactor = CameraController2.getInstance().getMaxDigitalZoom();
        if (CameraController2.getInstance().canSwitchLens()) {
            if (progress <= 20) {
                // zoom 0.5-1
                zoom = 0.5f + progress * (0.5f/20);
            } else if (progress <= 70) {
                //[20 70] [1 3]
                zoom = 1 + (progress - 20) * (2f/50);
            } else {
                //[70 100] [3 max]
                zoom = 3 + (progress - 20 - 50) * ((lastFactor - 3.0f)/30);
            }
        } else {
            float minZoom = 1;
            float maxZoom = lastFactor;
            zoom = minZoom +  progress * (maxZoom - minZoom) / 100;
        }

        return zoom;
    }

    /**
     * Reverses progressToZoom, truncating to int. With a switchable lens, 2.0x gives 20 + 25 = 45,
     * and zoom above 3 uses the 70–100 segment. Zoom below the lowest factor or above the max
     * gives progress outside 0–100.
     */
    public int zoomToProgress(float zoom) {
        int progress;
        float lastFactor = CameraController2.getInstance().getMaxDigitalZoom();
        if (CameraController2.getInstance().canSwitchLens()) {
            if (zoom <= 1.0f) {
                // [0.5 1] [0 20]
                progress = (int) ((zoom - 0.5f) * 20 / 0.5f);
            } else if (zoom <= 3.0f) {
                // [1 3] [20 70]
                progress = 20 + (int) ((zoom - 1.0f) * 50 / 2);
            } else {
                // [3 max] [70 100]
                progress = 50 + 20 + (int) ((zoom - 3.0f) * 30 / (lastFactor - 3.0f));
            }
        } else {
            float minZoom = 1;
            float maxZoom = lastFactor;
            progress =  (int) ((zoom - minZoom) * 100 / (maxZoom - minZoom));
        }

        return progress;
    }

    /**
     * Unlike adjustZoom, this moves the bar, so the value is applied through
     * setVerticalSeekBarProgress and persisted.
     */
    public void adjustExposure(PanelSetting event) {
        int exposure = (int) event.getValue();
        int expProgress = exposureToProgress(exposure);
        setSelectType("EXPOSURE");
        setVerticalSeekBarProgress(expProgress);
        LogUtil.logInfo("AdjustCameraView", "adjustExposure: exposure=" + exposure + ",expProgress=" + expProgress);
    }

    /**
     * Resets only the shared zoom state and the stored progress values. The bar and the camera are
     * not touched here.
     */
    public void resetCameraState() {
        ScaleValues.offset = 0;
        ScaleValues.scale = 1f;

        setLastExposureProgress(50);
        setLastZoomProgress(getZoomInitialProgress());

        FrameProcessor.resetZoomScale();
    }

    public void setSeekBarSize(int width, int height) {
        ViewGroup.LayoutParams layoutParams = seekBar.getLayoutParams();
        layoutParams.width = (width);
        layoutParams.height = (height);
        seekBar.setLayoutParams(layoutParams);
    }

    /**
     * Removing the pending runnable first restarts the timer, so repeated toggles keep the flag
     * set until 500 ms after the last one.
     */
    public void setReopenCamera() {
        LogUtil.logInfo("AdjustCameraView", "setReopenCamera: ");
        reopenCamera = true;
        removeCallbacks(reopenCameraRunnable);
        postDelayed(reopenCameraRunnable, 500);
    }

    private final Runnable reopenCameraRunnable = new Runnable() {
        @Override
        public void run() {
            reopenCamera = false;
            LogUtil.logInfo("AdjustCameraView", "setReopenCamera: reset reopenCamera flag!");
        }
    };

}
