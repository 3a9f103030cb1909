/*
 * Runs one status pass over TvuPreviewActivity: it reads and updates counters and flags kept as
 * fields on the activity and hands UI work to runOnUiThread or uiHandler. Its own retryCount
 * counts consecutive passes spent in liveStarting; the activity's connectFailCount counts passes
 * without a connection. Every threshold is a number of passes, so the real timeouts depend on how
 * often the caller schedules this task.
 */
package com.gardario.android.activity;

import android.app.Activity;
import android.os.Build;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.AGJoinParty;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.sdk.TVUAnywhereSDK;

import app.camera.CameraController2;
import app.media.AudioRecorder;
import app.media.VideoEncoder;
import render.FrameRenderer;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.FrameProcessor;
import app.util.LogUtil;
import util.SessionInfo;
import app.webrtc.VoiceCallManager;

class StatusTask implements Runnable {
	
	/** 外部 Activity 的引用 */
	final TvuPreviewActivity activity;
	
	/** 处于 liveStarting 状态的连续轮次 */
	private int retryCount;
	
	/** 连续轮次的上限 */
	private final int maxRetries;
	
	StatusTask(TvuPreviewActivity activity) {
		this.activity = activity;
		retryCount = 0;
		// The same limit of 10 serves both the live-start timeout and the connection-failure
		// dialog.
		maxRetries = 10;
	}

	@Override
	public void run() {
		LogUtil.logInfo("TvuPreviewActivity", "run: " + activity.liveTicks + ", " + activity.liveActive);
		if(activity.liveActive) {
			activity.runOnUiThread(new IncrementZoomTask(this));
		} else {
			// When not live, the tick count restarts from zero so the next live session counts
			// from its start.
			activity.liveTicks = 0;
		}
		
		if(activity.liveStarting) {
			retryCount++;
			// With liveStarting held true, passes 1 to 10 only count; pass 11 exceeds the limit,
			// resets to 0 and reports a timeout, so a start that stays stuck times out again 11
			// passes later.
			if(retryCount > maxRetries) {
				retryCount = 0;
				activity.onLiveRequestTimeout();
			}
		} else {
			retryCount = 0;
		}
		
		activity.refreshReceiverNames();
		
		boolean isVoicing = TVUAnywhereSDK.getInstance().tvuIsTVUVoicing();
		if(activity.voicing != isVoicing) {
			// The task is posted only on a change; voicing is updated here, right away, so the
			// next pass compares against the new value.
			activity.runOnUiThread(new RefreshStateTask(this, isVoicing));
			activity.voicing = isVoicing;
		}
		
		if(activity.cpuTemperatureMonitor != null) {
			activity.cpuTemperatureMonitor.updateTemperature();
		}
		
		if(activity.connected) {
			activity.connectFailCount = 0;
		} else {
			if(AppConfig.isConnected()) {
				// 已连上，清零失败计数
				activity.connectFailCount = 0;
				activity.connected = true;
				// The connected flag is only ever set true in this method, so this task is posted
				// once, on the pass that first sees a connection.
				activity.uiHandler.post(new NtpSyncTipTask(this));
			} else {
				// 没连上
				activity.connectFailCount++;

				// 连续失败达到上限、模式为 4 且提示框尚未显示时才弹出提示框
				if(activity.connectFailCount >= maxRetries && AppConfig.streamMode == 4 && !activity.ntpDialogShown) {
					activity.uiHandler.post(new ShowDialogTask(this));
				}
			}
		}

		activity.debugInfoTicks++;
		// The counter runs 1 to 5, so debug info is sent on passes 5, 10, 15 and so on.
		if(activity.debugInfoTicks >= 5) {
			activity.debugInfoTicks = 0;
			
			String debugInfoFormat = activity.getString(R.string.str_debug_info_tpds);
			// The order must match the placeholders in str_debug_info_tpds; inserting or removing
			// an entry shifts every later one. The temperature entries are null when there is no
			// monitor.
			Object[] args = new Object[] { FrameProcessor.lastFrameCount, VideoEncoder.lastFps, VideoEncoder.errorCount,
											FrameRenderer.fps, ChatSettingView.currentCameraIndex, AudioRecorder.lastAudioFrames,
											AudioRecorder.captureFps, "mic", 1.0f, (activity.cpuTemperatureMonitor != null ? (Object) activity.cpuTemperatureMonitor.getTemperature() : null),
											(activity.cpuTemperatureMonitor != null ? (Object) activity.cpuTemperatureMonitor.getTemperatureLevel() : null), activity.batteryLevel, Build.MODEL, String.valueOf(Build.VERSION.SDK_INT),
											TVUEngine.getInstance().native_post_ntp_offset() / 1000.0, TVUEngine.getInstance().native_post_ntp_offset_now() / 1000.0,
											VoiceCallManager.socketStatus, AudioRecorder.echoCancelerEnabled, VoiceCallManager.callStatusText, (TVUEngine.getInstance().IsMsgPipeConnectSuccess()?1:0),
											VideoEncoder.bitrateKbps, TVUEngine.getInstance().getMuxRate(), "1.0.106", AGJoinParty.getPartylineDebugInfo(),
											AppConfig.debugStatusPrimary, AppConfig.debugStatusSecondary, CameraController2.getInstance().previewHeight, CameraController2.getInstance().apiType,
											SessionInfo.currentState, CameraController2.getInstance().getExposureIndex(), CameraController2.getInstance().getPreviewFormat(), AGApi.getInstance().getEndPartyTs(), AGApi.getInstance().getEndPartyType(),
											"", TVUEngine.getInstance().getWsErrorCode(), TVUEngine.getInstance().getWsCallbackErrorCode(), TVUEngine.getInstance().getWsIpSize(),
											"", activity.partylineContainer.getParticipantsCount(), AGApi.getInstance().getMetadataInfo(), (!VideoEncoder.encoding?1:0) };
			
			// A specifier whose type does not fit its argument makes String.format throw, which
			// ends this pass before the UVC check below.
			String debugInfo = String.format(debugInfoFormat, args);
			TVUEngine.getInstance().setDebugInfoToTpds(debugInfo);
		}
		
		/* 启用了 UVC 摄像头但未检测到已连接的设备时，通知 UI 线程处理 */
		if(AppConfig.uvcCameraEnabled && !TVUUVCCameraManager.getInstance().checkoutUVCStatus()) {
			// This message is sent on every pass for as long as the UVC check keeps failing.
			activity.uiHandler.sendEmptyMessage(11);
		}
	}
}
