/*
 * Wraps an audio-adjust panel in a popup window, while the visible popup shown on request is a
 * separate CameraSettingPopup helper. The constructor sets the panel as this window's content and
 * registers this window as the panel's dismiss callback. show configures and places the helper,
 * and both a dismissal of this window and a panel dismiss request end in hide, which dismisses the
 * helper. resetPanel and setPanelState pass straight through to the panel.
 */
package com.gardario.android.anywhere.component;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.gardario.android.anywhere.R;

import app.ui.CameraSettingPopup;

public class AdjustAudioPopupWindow extends PopupWindow implements AdjustAudioPanelView.DismissCallback {

	private AdjustAudioPanelView panelView;
	private CameraSettingPopup helper;

	public AdjustAudioPopupWindow(Context context) {
		super(context);
		panelView = new AdjustAudioPanelView(context, null);
		panelView.setDismissPopupWindowCallback(this);
		setContentView(panelView);
		setOutsideTouchable(true);
		setFocusable(false);
		setBackgroundDrawable(context.getDrawable(R.drawable.vertical_window_background));

		helper = new CameraSettingPopup(context);
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				hide();
			}
		});
	}

	public void show(View anchoredView, int gravity, int x, int y, int width, int height, String type) {
		// When the helper is already showing, the whole block is skipped, so a repeated call
		// changes neither its type nor its position; the volume progress is read from the helper
		// itself just before it is shown.
		if (helper != null && !helper.isShowing()) {
			helper.selectType(type);
			helper.setVerticalProgress(helper.getAudioVolumeProgress());
			helper.setWidth(width);
			helper.setHeight(height);
			helper.setOutsideTouchable(false);
			helper.showAtLocation(anchoredView, gravity, x, y);
		}
	}

	public void hide() {
		if (helper != null) {
			helper.dismiss();
		}
	}

	public void resetPanel() {
		panelView.attachAudioRecorder();
	}

	public void setPanelState(boolean mute) {
		panelView.handleMicState(mute);
	}

	public void cleanup() {
		helper.updateVerticalSize();
	}

	/**
	 * The panel's dismiss request closes this window and hides the helper.
	 */
	@Override
	public void onPanelDismiss() {
		dismiss();
		hide();
	}
}
