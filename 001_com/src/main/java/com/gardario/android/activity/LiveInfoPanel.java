package com.gardario.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.component.AudioProgressBar;
import com.gardario.android.anywhere.tvuscan.TVUCaptureActivity;
import com.gardario.android.engine.TVUEngine;

import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.RNameHelper;

/**
 * 直播信息面板 -- 顶部状态栏
 * <p>
 * 管理顶部状态栏的 View（rInfoView/liveTimeView/audioBars/bitrate 等）
 * 和两种状态：SCAN／LIVE_INFO
 * 注册 scanButton 点击监听器，作为扫码流程的入口
 * </p>
 */
public class LiveInfoPanel implements View.OnClickListener {

	private Context context; // 需要 Context 处理 getString
	private View view; // 持有根视图用于 findViewById
	private SharedPreferences prefs; // 扫码时读取请求地址

	private ImageButton scanButton;
	private TextView selectRView;
	private TextView rInfoView;
	private TextView liveTimeView;
	private TextView bitrateView;
	private TextView wifiBitrateView;
	private TextView cellularBitrateView;
	private TextView resolutionView;
	private TextView streamInfoView;
	private AudioProgressBar leftAudioBar;
	private AudioProgressBar rightAudioBar;

	// 记录当前信号图标避免重复设置
	private int lastIconRes = -1;

	// 构造函数：接收 Context 和根视图，初始化所有 View 引用并注册点击监听
	LiveInfoPanel(Context context, View view, SharedPreferences prefs) {
		this.context = context;
		this.view = view;
		this.prefs = prefs;

		bindViews();
	}

	/** 初始化所有顶部状态栏相关的 View 引用 */
	private void bindViews() {
		scanButton = view.findViewById(R.id.buttonScanBarcode);
		selectRView = view.findViewById(R.id.tv_select_r);
		rInfoView = view.findViewById(R.id.tv_r_info);
		liveTimeView = view.findViewById(R.id.tv_live_time);
		bitrateView = view.findViewById(R.id.tv_live_bitrate);
		wifiBitrateView = view.findViewById(R.id.tv_live_wifi_bitrate);
		cellularBitrateView = view.findViewById(R.id.tv_live_4g_bitrate);
		resolutionView = view.findViewById(R.id.tv_live_resolution);
		streamInfoView = view.findViewById(R.id.tv_stream_info);
		leftAudioBar = view.findViewById(R.id.top_audio_bar_left);
		rightAudioBar = view.findViewById(R.id.top_audio_bar_right);

		// 注册扫码按钮点击监听
		scanButton.setOnClickListener(this);
	}

	/**
	 * 启动二维码扫描器
	 *
	 * @param context    上下文（必须是 Activity）
	 * @param tvuccUrl   请求地址
	 * @param jsonParams 请求参数
	 */
	public static void startScanner(Context context, String tvuccUrl, String jsonParams) {
		// 启动扫码 Activity
		Intent intent = new Intent(context, TVUCaptureActivity.class);
		intent.putExtra("SCAN_WIDTH", 800);
		intent.putExtra("SCAN_HEIGHT", 800);
		// 传递二维码请求地址和参数
		intent.putExtra("REQUEST_URL", tvuccUrl);
		intent.putExtra("REQUEST_PARAMS", jsonParams);
		// context must be an Activity, or the cast throws ClassCastException. The result comes
		// back with TvuPreviewActivity.REQUEST_SCAN.
		intent.putExtra("ENABLE_GROUP_TOKEN", ChatSettingView.enableAutoSave);
		((Activity)context).startActivityForResult(intent, TvuPreviewActivity.REQUEST_SCAN);
	}

	/**
	 * 显示扫码按钮（待命状态）
	 * 扫码按钮可见，直播信息全部隐藏
	 */
	public void showScanButton() {
		// 扫码按钮和 "选择 R 组"文字 可见
		scanButton.setVisibility(View.VISIBLE);
		selectRView.setVisibility(View.VISIBLE);

		// 无已选 R 名称时显示默认提示文字
		String cachedR = RNameHelper.getRName();
		// "N/A" is treated as meaning no R is selected, so the default prompt is shown instead.
		if("N/A".equals(cachedR)) {
			cachedR = context.getString(R.string.str_top_panel_select_r);
		}
		setSelectRText(cachedR);

		// 隐藏所有直播信息
		rInfoView.setVisibility(View.GONE);
		liveTimeView.setVisibility(View.GONE);
		bitrateView.setVisibility(View.GONE);
		wifiBitrateView.setVisibility(View.GONE);
		cellularBitrateView.setVisibility(View.GONE);
		resolutionView.setVisibility(View.GONE);
		streamInfoView.setVisibility(View.GONE);
	}

	/**
	 * 显示直播信息（直播中状态）
	 * 隐藏扫码按钮和 "选择 R 组"文字，显示 streaminfo、rInfo 时间码码率分辨率等
	 */
	public void showLiveInfo() {
		// 隐藏扫码相关
		scanButton.setVisibility(View.GONE);
		selectRView.setVisibility(View.GONE);

		// 显示直播信息
		rInfoView.setVisibility(View.VISIBLE);
		liveTimeView.setVisibility(View.VISIBLE);
		bitrateView.setVisibility(View.VISIBLE);
		wifiBitrateView.setVisibility(View.VISIBLE);
		cellularBitrateView.setVisibility(View.VISIBLE);
		resolutionView.setVisibility(View.VISIBLE);
		streamInfoView.setVisibility(View.VISIBLE);
		// The stream info resets to "N/A" each time the live view is shown.
		streamInfoView.setText("N/A");
	}

	/**
	 * 更新直播状态信息
	 * 更新时间码、各路码率和分辨率等信息
	 *
	 * @param liveTimeText  时间码文本
	 * @param bitrate       当前码率
	 * @param wifiBitrate   WiFi 路码率
	 * @param mobileBitrate 4G 路码率
	 * @param width         分辨率第一项
	 * @param height        分辨率第二项（以 "P" 前缀显示）
	 * @param iconRes       4G 码率旁显示的图标资源 ID
	 */
	public void updateLiveInfo(String liveTimeText, int bitrate, int wifiBitrate,
							   int mobileBitrate, int width, int height,
							   int iconRes) {
		// 显示当前 R 名称
		rInfoView.setText(RNameHelper.getRName());

		// 更新时间码
		liveTimeView.setText(liveTimeText);

		// 更新码率（达到 10000 时换 MB 格式显示）
		if(bitrate >= 10000) {
			bitrateView.setText(String.format(
				context.getString(R.string.live_info_bitrate_mb), "", (float)bitrate / 1024.0));
		} else {
			bitrateView.setText(String.format(
				context.getString(R.string.live_info_bitrate), "", bitrate));
		}

		// 更新 WiFi 路码率
		if(wifiBitrate >= 10000) {
			wifiBitrateView.setText(String.format(
				context.getString(R.string.live_info_bitrate_mb), "", (float)wifiBitrate / 1024.0));
		} else {
			wifiBitrateView.setText(String.format(
				context.getString(R.string.live_info_bitrate), "", wifiBitrate));
		}

		// 更新 4G 路码率
		if(mobileBitrate >= 10000) {
			cellularBitrateView.setText(String.format(
				context.getString(R.string.live_info_bitrate_mb), "", (float)mobileBitrate / 1024.0));
		} else {
			cellularBitrateView.setText(String.format(
				context.getString(R.string.live_info_bitrate), "", mobileBitrate));
		}

		// 更新图标（图标不变时不调用 setCompoundDrawables）
		if(this.lastIconRes != iconRes) {
			this.lastIconRes = iconRes;
			cellularBitrateView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		}

		// 更新分辨率和延时
		resolutionView.setText(String.format(
			context.getString(R.string.live_info_resolution),
			"" + width, "P" + height,
			((float)TVUEngine.getInstance().getLivingDelayTime()) / 1000.0));
	}

	/**
	 * 设置 "选择 R 组"文字
	 *
	 * @param text R 组名称文本
	 */
	public void setSelectRText(String text) {
		// Three leading spaces are added before the text.
		selectRView.setText(String.format("   %1$s", text));
	}

	/**
	 * 获取 "选择 R 组"TextView
	 */
	public TextView getSelectRView() {
		return selectRView;
	}

	/** 获取左侧音频电平条 */
	public AudioProgressBar getLeftAudioBar() {
		return leftAudioBar;
	}

	/** 获取右侧音频电平条 */
	public AudioProgressBar getRightAudioBar() {
		return rightAudioBar;
	}

	/**
	 * 设置扫码按钮视觉状态（启用/禁用）
	 *
	 * @param enabled true 启用扫码按钮，false 半透明禁用
	 */
	public void setScanEnabled(boolean enabled) {
		// Alpha only changes the look. setEnabled is what stops clicks.
		scanButton.setAlpha(enabled ? 1.0f : 0.3f);
		scanButton.setEnabled(enabled);
	}

	// 扫码按钮点击处理
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the scan button is handled. The URL is read from prefs on every click, so the
		// current setting is always used.
		if(id == R.id.buttonScanBarcode) {
			// 通过 ChatSettingView 静态方法构建二维码相关参数
			String tvuccUrl = ChatSettingView.getCcBaseUrl(prefs);
			String jsonParams = ChatSettingView.buildDeviceInfoJson(context);
			startScanner(context, tvuccUrl, jsonParams);
		}
	}
}
