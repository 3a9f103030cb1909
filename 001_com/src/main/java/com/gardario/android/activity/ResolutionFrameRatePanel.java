/*
 * Fills two RadioGroups from the given root view with generated radio buttons, one per non-empty
 * option string, and reports the user's pick to a single Listener as the chosen button's text. The
 * constructor attaches both check-change handlers before any options exist, so populating also
 * fires them: checking the button that matches current calls the listener right away if one is
 * already set. Call setListener before a populate method if that first callback matters; otherwise
 * it is dropped by the null check.
 */
package com.gardario.android.activity;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardario.android.anywhere.R;

/**
 * 分辨率/帧率选择面板
 * <p>
 * 负责视频分辨率和帧率两个 RadioGroup 的动态填充和选择回调
 * </p>
 */
public class ResolutionFrameRatePanel {

	/**
	 * 分辨率/帧率选择回调接口
	 */
	public interface Listener {
		/**
		 * 分辨率被选中时回调
		 * @param resolution 选中的分辨率字符串
		 */
		void onResolutionSelected(String resolution);

		/**
		 * 帧率被选中时回调
		 * @param fps 选中的帧率字符串
		 */
		void onFrameRateSelected(String fps);
	}

	private Context context; // RadioButton 创建需要 Context
	private View view;
	private RadioGroup resolutionGroup;
	private RadioGroup frameRateGroup;
	private Listener listener;

	// 构造函数：查找两个 RadioGroup 并注册选择监听器
	public ResolutionFrameRatePanel(Context context, View view) {
		this.context = context;
		this.view = view;

		// 分辨率选择器
		resolutionGroup = view.findViewById(R.id.resolutionSelector);
		resolutionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// RadioGroup reports -1 when its selection is cleared, and there is then no button
				// to look up.
				if (checkedId == -1) return; // 无选中项时忽略
				// The buttons built below get no id here; RadioGroup gives each an id when it is
				// added, and checkedId is that id.
				RadioButton btn = group.findViewById(checkedId);
				String resolution = (String) btn.getText();
				if (listener != null) {
					listener.onResolutionSelected(resolution);
				}
			}
		});

		// 帧率选择器
		frameRateGroup = view.findViewById(R.id.frameRateSelector);
		frameRateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == -1) return; // 无选中项时忽略
				RadioButton btn = group.findViewById(checkedId);
				String fps = (String) btn.getText();
				if (listener != null) {
					listener.onFrameRateSelected(fps);
				}
			}
		});
	}

	// 填充分辨率选项：清空旧选项 → 动态创建 RadioButton → 选中当前值
	public void populateResolutions(String[] resolutions, String current) {
		// Clearing first lets repeated calls replace the option list instead of appending to it.
		resolutionGroup.removeAllViews(); // 清空避免重复添加
		for (String s : resolutions) {
			// Blank entries are dropped, so {"1080P", "", "720P"} yields two buttons.
			if ("".equals(s)) continue; // 跳过空字符串项
			final RadioButton rb = new RadioButton(context);
			// The standard radio circle is hidden; the right-side compound drawable below stands
			// in as the indicator.
			rb.setButtonDrawable(android.R.color.transparent);
			rb.setText(s);
			rb.setCompoundDrawablesWithIntrinsicBounds(null, null,
				context.getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
			rb.setTextColor(context.getResources().getColor(R.color.white));
			rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			rb.setPadding(60, 10, 15, 10);
			rb.setBackgroundResource(R.drawable.border2);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			resolutionGroup.addView(rb, params);
			// 与当前分辨率匹配的选项自动选中
			if (s.equals(current)) {
				// If no entry equals current, nothing is checked; with duplicate entries each
				// match is checked in turn and the last one stays checked, firing the listener
				// each time.
				rb.setChecked(true);
			}
		}
	}

	// 填充帧率选项：结构与分辨率一致
	public void populateFrameRates(String[] fps, String current) {
		frameRateGroup.removeAllViews(); // 清空旧帧率选项
		for (String s : fps) {
			if ("".equals(s)) continue; // 跳过空字符串
			final RadioButton rb = new RadioButton(context);
			rb.setButtonDrawable(android.R.color.transparent);
			rb.setText(s);
			rb.setCompoundDrawablesWithIntrinsicBounds(null, null,
				context.getResources().getDrawable(R.drawable.btn_radio_holo_dark), null);
			rb.setTextColor(context.getResources().getColor(R.color.white));
			rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			rb.setPadding(60, 10, 15, 10);
			rb.setBackgroundResource(R.drawable.border2);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			frameRateGroup.addView(rb, params);
			if (s.equals(current)) {
				rb.setChecked(true);
			}
		}
	}

	/**
	 * 设置选择监听器
	 */
	public void setListener(Listener listener) {
		// A single listener serves both groups; passing null silences both callbacks.
		this.listener = listener;
	}
}
