/*
 * Drives a vertical picker of six camera and audio modes and the side popups that adjust them.
 * Flings and item taps both end in scrollToPosition, which moves the list, updates the adapter's
 * highlighted index and then opens the popup for that mode. Selecting a mode first closes the
 * popup of the other kind. Per-mode gates read shared AppConfig values and feature flags, and when
 * a gate fails no popup opens. The preserve-settings preference decides whether exposure and light
 * values come from the av_config_pre store or from the popup's current progress, and show() seeds
 * that store when preservation is off.
 */
package controlpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.component.AdjustAudioPopupWindow;

import app.beauty.BeautyFilterController;
import app.camera.CameraController2;
import app.flags.NamedFeature;
import app.flags.SyncFeature;
import app.ui.CameraSettingPopup;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.DensityUtils;
import app.util.LogUtil;

import java.util.Arrays;

/**
 * Serves as both the RecyclerView's fling listener and the adapter's click listener, so both kinds
 * of input reach the same selection logic.
 */
public class MainViewControlPanel extends RecyclerView.OnFlingListener implements SliderAdapter.OnItemClickListener {

    /**
     * The order here is the list order, because the adapter builds its labels in this order. A
     * list position therefore indexes straight into this array.
     */
    private static final String[] modes = {"MIC", "EXPOSURE", "BEAUTY", "ZOOM", "LIGHT", "WB"};

    private final View rootView;
    private RecyclerView recyclerView;
    private SliderAdapter adapter;
    private final Context context;
    private int sliderWidth;
    private int offsetY;
    private int popupWidth;
    private int popupHeight;
    /**
     * Holds -1 until initViews sets it to the middle index.
     */
    private int currentPosition = -1;
    private int screenHeight;
    /**
     * Gap in dp between the root view's edge and a popup, added into every popup x offset.
     */
    private float gapDp = 4f;

    private CameraSettingPopup settingsPopup;
    private AdjustAudioPopupWindow micPopup;

    private final SharedPreferences defaultPrefs;
    /**
     * The av_config_pre store holds EXPOSURE and LIGHT progress keyed by mode name. It is read
     * only when the preserve-settings preference is on.
     */
    private final SharedPreferences configPrefs;

    /**
     * initViews runs first and does not touch the preference fields, and both stores are assigned
     * before any public method can read them.
     */
    public MainViewControlPanel(Context context, View rootView, int screenHeight) {
        this.context = context;
        this.rootView = rootView;
        this.screenHeight = screenHeight;

        initViews();

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        configPrefs = context.getSharedPreferences("av_config_pre", Context.MODE_PRIVATE);
    }

    private void showMode(String mode) {
        // With no popup there is nothing to show.
        if (settingsPopup == null) return;

        // Closing first means that a gate failing below leaves no old settings popup on screen.
        if (settingsPopup.isShowing()) {
            settingsPopup.dismiss();
        }

        // In limited mode, BEAUTY and LIGHT show a notice instead of a popup.
        if (("BEAUTY".equals(mode) || "LIGHT".equals(mode)) && AppConfig.limitedMode) {
            AppConfig.notifyLimitedMode(context);
            return;
        }

        int value = 0;
        // With preserve on, exposure and light values are read from configPrefs, falling back to
        // the popup's current progress when nothing is stored.
        boolean preserve = defaultPrefs.getBoolean(context.getString(R.string.str_key_preserve_settings), false);

        switch (mode) {
            case "EXPOSURE":
                // Exposure, zoom and white balance are offered only when sync is not required or
                // SyncFeature is enabled.
                if (AppConfig.syncRequired && !SyncFeature.getInstance().isEnabled()) {
                    return;
                }
                if (preserve) {
                    value = configPrefs.getInt(mode, settingsPopup.getExposureProgress());
                } else {
                    value = settingsPopup.getExposureProgress();
                }
                break;

            case "ZOOM":
                if (AppConfig.syncRequired && !SyncFeature.getInstance().isEnabled()) {
                    return;
                }
                value = settingsPopup.getZoomProgress();
                break;

            case "BEAUTY":
                if (AppConfig.limitedMode) {
                    return;
                }
                // Beauty is only available when none of the blocking conditions apply
                if (!(AppConfig.beautySupported && !ChatSettingView.beautyBlocked && !SyncFeature.getInstance().isEnabled()
                        && !AGApi.getInstance().isJoinSuccess() && !NamedFeature.getInstance().isEnabled()
                        && !CameraController2.getInstance().twoCameras)) {
                    return;
                }
                value = settingsPopup.getBeautyProgress();
                break;

            case "LIGHT":
                if (preserve) {
                    value = configPrefs.getInt(mode, settingsPopup.getBrightnessProgress());
                } else {
                    value = settingsPopup.getBrightnessProgress();
                }
                break;

            // White balance leaves value at 0, because no progress is read for it.
            case "WB":
                if (AppConfig.syncRequired && !SyncFeature.getInstance().isEnabled()) {
                    return;
                }
                break;
        }

        settingsPopup.selectType(mode);
        // The x offset is the root width plus gapDp, e.g. a 300px root and a 12px gap give 312.
        settingsPopup.showAtLocation(rootView, Gravity.END, rootView.getWidth() + DensityUtils.dpToPx(context, gapDp), 0);
        settingsPopup.setVerticalProgress(value);
        settingsPopup.updateVerticalSize();
    }

    private void showMicPopup() {
        // Returning while the popup is already showing keeps a repeated MIC selection from showing
        // it again.
        if (micPopup == null || micPopup.isShowing()) {
            return;
        }

        micPopup.resetPanel();
        // The second call below adds popupWidth and another gap to this offset and also passes
        // offsetY and popupHeight.
        int xOffset = rootView.getWidth() + DensityUtils.dpToPx(context, gapDp);
        micPopup.showAtLocation(rootView, Gravity.END, xOffset, 0);
        micPopup.show(rootView, Gravity.END, xOffset + popupWidth + DensityUtils.dpToPx(context, gapDp), 0, offsetY, popupHeight, "MIC");
        micPopup.cleanup();
    }

    private void dismissMicPopup() {
        if (micPopup != null) {
            micPopup.dismiss();
            micPopup.hide();
        }
    }

    private void onModeSelected(String mode) {
        // Only MIC uses the mic popup; every other mode goes through showMode.
        if ("MIC".equals(mode)) {
            dismissSettingsPopup();
            showMicPopup();
        } else {
            dismissMicPopup();
            showMode(mode);
        }
    }

    /**
     * Reads popupWidth and popupHeight, so this must run after initViews computes them, since both
     * are 0 before that.
     */
    private void createSettingsPopup(Context context) {
        CameraSettingPopup popup = new CameraSettingPopup(context);
        settingsPopup = popup;
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
    }

    private void createMicPopup(Context context) {
        AdjustAudioPopupWindow popupWindow = new AdjustAudioPopupWindow(context);
        micPopup = popupWindow;
        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
    }

    private void initViews() {
        // Starts in the middle: 6 / 2 = 3, which is ZOOM.
        currentPosition = modes.length / 2;
        // Top and bottom padding is half the screen height minus 80dp, e.g. screenHeight 1920 with
        // 80dp at 240px gives 720px on each side.
        int sidePadding = screenHeight / 2 - DensityUtils.dpToPx(context, 80f);
        offsetY = DensityUtils.dpToPx(context, 75.0f);
        popupWidth = DensityUtils.dpToPx(context, 100.0f);
        sliderWidth = DensityUtils.dpToPx(context, 116.0f);
        popupHeight = DensityUtils.dpToPx(context, 265.0f);

        recyclerView = rootView.findViewById(R.id.rv_vertical_picker);
        recyclerView.setPadding(0, sidePadding, 0, sidePadding);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Flings go to onFling, which steps one item at a time.
        recyclerView.setOnFlingListener(this);

        // Returning true consumes every touch on the root view, so none reach views beneath it.
        rootView.setOnTouchListener((view, event) -> true);

        // The popups are created only after the size fields above are set.
        createSettingsPopup(context);
        createMicPopup(context);
    }

    /**
     * A positive velocityY moves to the next index, zero or negative to the previous. E.g. at 5 a
     * positive fling gives 6, which is clamped to 5, and WB is selected again.
     */
    private void moveSelection(int velocityY, int curIndex) {
        int targetIndex = velocityY > 0 ? curIndex + 1 : curIndex - 1;
        if (targetIndex < 0) {
            targetIndex = 0;
        } else if (targetIndex > modes.length - 1) {
            targetIndex = modes.length - 1;
        }
        scrollToPosition(targetIndex);
    }

    /**
     * Every selection change passes through here: it stores currentPosition, animates the list,
     * rebinds all rows so the highlight moves, and then opens the mode's popup.
     */
    private void scrollToPosition(int position) {
        LogUtil.logInfo("MainViewControlPanel", "scrollToPosition =  " + position);

        currentPosition = position;
        recyclerView.smoothScrollToPosition(position);

        if (adapter != null) {
            // setSelectedIndex does not refresh any views, hence the full notify that follows.
            adapter.setSelectedIndex(position);
            adapter.notifyDataSetChanged();
        }

        onModeSelected(modes[position]);
    }

    /**
     * Attaches the adapter and restores currentPosition, then loads the zoom, exposure and light
     * values into the popup.
     */
    public void show() {
        setupAdapter();
        recyclerView.setVisibility(View.VISIBLE);

        settingsPopup.selectType("ZOOM");
        settingsPopup.applyZoomLevel(settingsPopup.getZoomInitialProgress());

        // preserve chooses stored values over the popup's current progress.
        boolean preserve = defaultPrefs.getBoolean(context.getString(R.string.str_key_preserve_settings), false);

        settingsPopup.selectType("EXPOSURE");
        int exposureValue = preserve 
                ? configPrefs.getInt("EXPOSURE", settingsPopup.getExposureProgress()) 
                : settingsPopup.getExposureProgress();
        settingsPopup.applyZoomLevel(exposureValue);

        settingsPopup.selectType("LIGHT");
        int lightValue = preserve 
                ? configPrefs.getInt("LIGHT", settingsPopup.getBrightnessProgress()) 
                : settingsPopup.getBrightnessProgress();
        settingsPopup.applyZoomLevel(lightValue);

        if (preserve) {
            settingsPopup.refreshWhiteBalance();
        }

        // When not preserving, the current exposure and brightness are written to the store, so a
        // later read with preserve on finds values there.
        if (!preserve) {
            configPrefs.edit()
                    .putInt("EXPOSURE", settingsPopup.getExposureProgress())
                    .putInt("LIGHT", settingsPopup.getBrightnessProgress())
                    .apply();
        }

        // Ends by stopping beauty if it is now blocked, and by rebinding the labels.
        refreshState();
    }

    public void hide() {
        // INVISIBLE rather than GONE keeps the picker's space in the layout.
        recyclerView.setVisibility(View.INVISIBLE);
        dismissSettingsPopup();
        dismissMicPopup();
        refreshState();
    }

    /**
     * Uses the same blocking condition the adapter uses to grey out Beauty. When any of them holds
     * while the filter runs, the filter stops and beauty progress resets to 0, and the rebind then
     * refreshes the label colours.
     */
    public void refreshState() {
        if ((!AppConfig.beautySupported || ChatSettingView.beautyBlocked || SyncFeature.getInstance().isEnabled() 
                || AGApi.getInstance().isJoinSuccess() || NamedFeature.getInstance().isEnabled()
                || CameraController2.getInstance().twoCameras) 
                && BeautyFilterController.getInstance().isRunning()) {
            BeautyFilterController.getInstance().stop();
            settingsPopup.setBeautyProgress(0);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The adapter is built once, with the labels and the current index. Later calls reattach it
     * and jump to currentPosition without animation.
     */
    public void setupAdapter() {
        if (adapter == null) {
            SliderAdapter newAdapter = new SliderAdapter();
            adapter = newAdapter;
            newAdapter.populate(context, Arrays.asList(modes), currentPosition);
            // Registers this panel for item clicks.
            adapter.setPanel(this);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(currentPosition);
    }

    /**
     * This method and setSetting both hand the PanelSetting to the settings popup, and both do
     * nothing when it is null.
     */
    public void loadSetting(PanelSetting setting) {
        if (settingsPopup != null) {
            settingsPopup.addWhiteBalanceListener(setting);
        }
    }

    public void setSetting(PanelSetting setting) {
        if (settingsPopup != null) {
            settingsPopup.addAdjustListener(setting);
        }
    }

    public void resetPopup() {
        if (settingsPopup != null) {
            settingsPopup.resetCamera();
        }
    }

    public void setMicEnabled(boolean enabled) {
        if (micPopup != null) {
            // Forwards the enabled state to the mic popup.
            micPopup.setPanelState(enabled);
        }
    }

    public void dismissSettingsPopup() {
        if (settingsPopup != null) {
            settingsPopup.dismiss();
        }
    }

    @Override
    public void onItemClicked(View item) {
        // getChildLayoutPosition returns RecyclerView.NO_POSITION (-1) when the view has no layout
        // position, and such clicks are dropped.
        int position = recyclerView.getChildLayoutPosition(item);
        if (position == -1) {
            LogUtil.logDebugWithTag("MainViewControlPanel", "onItemClicked: illegal position -1");
            return;
        }
        scrollToPosition(position);
    }

    @Override
    public boolean onFling(int velocityX, int velocityY) {
        moveSelection(velocityY, currentPosition);
        return true;
    }
}
