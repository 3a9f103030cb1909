/*
 * Popup that shows one of two adjustment views and swaps between them. selectType with "WB" shows
 * the white-balance view and refreshes its supported modes. Any other type, including null, shows
 * the camera adjustment view and passes the type on to it. The last selected type is kept so the
 * vertical-slider calls can do nothing while the white-balance view is up. The remaining methods
 * forward straight to the camera view, whether or not it is the one on screen.
 */
package app.ui;

import android.content.Context;
import android.widget.PopupWindow;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.component.AdjustCameraView;
import com.gardario.android.anywhere.component.WhiteBalanceView;

import controlpanel.PanelSetting;

public class CameraSettingPopup extends PopupWindow {
    private AdjustCameraView cameraView;
    private WhiteBalanceView whiteBalanceView;
    /**
     * Last value given to selectType; null until the first call, which counts as camera-view mode.
     */
    private String selectType;

    public CameraSettingPopup(Context context) {
        cameraView = new AdjustCameraView(context, null);
        whiteBalanceView = new WhiteBalanceView(context, null);
        setContentView(cameraView);
        setOutsideTouchable(true);
        setFocusable(false);
        setBackgroundDrawable(context.getDrawable(R.drawable.vertical_window_background));
    }

    public void selectType(String selectType) {
        if ("WB".equals(selectType)) {
            // The content is replaced only when the other view is showing, so selecting the same
            // type twice does not reset it.
            if (getContentView() == cameraView) {
                setContentView(whiteBalanceView);
            }
            whiteBalanceView.refreshSupportedModes();
        } else {
            if (getContentView() == whiteBalanceView) {
                setContentView(cameraView);
            }
            cameraView.setSelectType(selectType);
        }
        this.selectType = selectType;
    }

    public int getBeautyProgress() {
        return cameraView.getLastBeautyProgress();
    }

    public int getZoomProgress() {
        return cameraView.getLastZoomProgress();
    }

    public int getZoomInitialProgress() {
        return cameraView.getZoomInitialProgress();
    }

    public int getExposureProgress() {
        return cameraView.getLastExposureProgress();
    }

    public int getBrightnessProgress() {
        return cameraView.getLastBrightnessProgress();
    }

    public int getAudioVolumeProgress() {
        return cameraView.getLastAudioVolumeProgress();
    }

    public void setVerticalProgress(int progress) {
        if ("WB".equals(this.selectType)) {
            return;
        }
        cameraView.setVerticalSeekBarProgress(progress);
    }

    public void applyZoomLevel(int progress) {
        cameraView.applyProgress(progress);
    }

    public void addWhiteBalanceListener(PanelSetting panelSetting) {
        cameraView.adjustZoom(panelSetting);
    }

    public void addAdjustListener(PanelSetting panelSetting) {
        cameraView.adjustExposure(panelSetting);
    }

    public void resetCamera() {
        cameraView.resetCameraState();
    }

    public void setBeautyProgress(int progress) {
        cameraView.setLastBeautyProgress(progress);
    }

    public void updateVerticalSize() {
        if ("WB".equals(this.selectType)) {
            return;
        }
        // Gives the slider four fifths of the popup height, dividing first: a height of 1000
        // yields 800, and a height of 7 yields 4.
        cameraView.resizeVerticalSeekBar(getHeight() / 5 * 4, getWidth());
    }

    public void refreshWhiteBalance() {
        whiteBalanceView.restoreMenuSettings();
    }
}
