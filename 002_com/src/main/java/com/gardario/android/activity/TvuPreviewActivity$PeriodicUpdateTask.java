/*
 * A recurring status poll for the preview activity. Each run reads live, voice, NTP-sync and
 * UVC-camera state from the activity and static sources, and updates counters held on the
 * activity. UI work is handed to the UI thread through runOnUiThread or uiHandler. Thresholds are
 * counted in runs, not in time, so their real duration depends on how often the caller schedules
 * this task.
 */
package com.gardario.android.activity;

import android.os.Build;
import android.widget.LinearLayout;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGJoinParty;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.audio.AudioRecorder;
import com.gardario.android.anywhere.audio.VideoEncoder;
import com.gardario.android.anywhere.camera.CameraController2;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.render.FrameRenderer;
import com.gardario.android.anywhere.util.FrameProcessor;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.uvccamera.TVUUVCCameraManager;
import com.gardario.android.anywhere.voip.WebRtcVoiceCall;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.sdk.TVUAnywhereSDK;

class TvuPreviewActivity$PeriodicUpdateTask implements Runnable {
    /**
     * Consecutive runs seen while liveStarting is true; any run that is not starting resets it,
     * and it is kept apart from the activity's idleCounter.
     */
    private int idleCount;
    final TvuPreviewActivity activity;

    TvuPreviewActivity$PeriodicUpdateTask(TvuPreviewActivity activity) {
        this.activity = activity;
        idleCount = 0;
    }

    public void run() {
        LogUtils.debug("TvuPreviewActivity", "run: " + activity.liveCounter
                + ", " + activity.liveOn);
        // While live, the counter is advanced on the UI thread by UpdateCounterRunnable; otherwise
        // it is reset to 0 here.
        if (activity.liveOn) {
            // update bit rate static
            activity.runOnUiThread(new UpdateCounterRunnable(this));
        } else {
            activity.liveCounter = 0;
        }

        // check if live start timeout
        if (activity.liveStarting) {
            idleCount++;
            // The timeout fires on the 11th consecutive starting run, when the count goes from 10
            // to 11. Resetting to 0 means it fires again after another 11 runs if live still
            // hasn't started.
            if (idleCount > 10) {
                idleCount = 0;
                activity.onLiveTimeout();
            }
        } else {
            idleCount = 0;
        }

        activity.refreshReceiverList();

        boolean isVoicing = TVUAnywhereSDK.getInstance()
                .tvuIsTVUVoicing();
        // Only a change is forwarded. voipActive is updated at once, before the UI runnable
        // executes, so the next run doesn't post the same change again.
        if (activity.voipActive != isVoicing) {
            activity.runOnUiThread(new VoicingChangedRunnable(this,
                    isVoicing));
            activity.voipActive = isVoicing;
        }

        // show the NTP sync tip once synced, or the timeout dialog after 10 unsynced runs
        if (!activity.reservedFlag) {
            // reservedFlag latches on the first synced run, so the tip is posted once and later
            // runs just keep reservedCounter at 0.
            if (TvuAnywhereUtils.isNtpSynced()) {
                activity.reservedCounter = 0;
                activity.reservedFlag = true;
                activity.uiHandler.post(new NtpSyncTipRunnable(this));
            } else {
                activity.reservedCounter++;
                // reservedCounter keeps rising past 10 while unsynced, so the dialog condition is
                // rechecked every run until ShowDebugDialogRunnable sets reservedFlag2.
                if (activity.reservedCounter >= 10
                        && activity.pageState == 4 && !activity.reservedFlag2) {
                    activity.uiHandler.post(new ShowDebugDialogRunnable(this));
                }
            }
        } else {
            activity.reservedCounter = 0;
        }

        // update debugging info every 5 runs
        activity.idleCounter++;
        // With 5 runs per report, a counter reaching 5 is reset and the report is built on that
        // run.
        if (activity.idleCounter >= 5) {
            activity.idleCounter = 0;

            // Arguments are positional and must match the specifiers in str_debug_info_tpds in
            // order and type. The NTP offsets are divided by 1000.0, so 1500 becomes 1.5.
            String info = String
                    .format(activity.getString(R.string.str_debug_info_tpds),
                            FrameProcessor.lastFps,
                            VideoEncoder.lastFps,
                            VideoEncoder.encodeErrorCount,
                            FrameRenderer.fps,
                            ChatSettingView.currentCameraIndex,
                            AudioRecorder.lastFps,
                            AudioRecorder.encodedFramesPerSecond,
                            "mic",
                            1.0f,
                            activity.sessionHelper.getDebugState(),
                            activity.sessionHelper.getDebugDetail(),
                            activity.batteryLevel,
                            Build.MODEL,
                            String.valueOf(Build.VERSION.SDK_INT),
                            TVUEngine.getInstance().native_post_ntp_offset() / 1000.0,
                            TVUEngine.getInstance().native_post_ntp_offset_now() / 1000.0,
                            WebRtcVoiceCall.lastSocketEvent,
                            AudioRecorder.echoCancelEnabled,
                            WebRtcVoiceCall.statusText,
                            TVUEngine.getInstance().IsMsgPipeConnectSuccess() ? 1 : 0,
                            VideoEncoder.bitrateKbps,
                            TVUEngine.getInstance().getMuxRate(),
                            "1.0.65",
                            AGJoinParty.getPartylineDebugInfo(),
                            TvuAnywhereUtils.timeX,
                            TvuAnywhereUtils.timeY,
                            CameraController2.getInstance().height,
                            CameraController2.getInstance().cameraType);

            TVUEngine.getInstance().setDebugInfoToTpds(info);
        }

        //check uvc camera status
        if (TvuAnywhereUtils.uvcInputEnabled && !TVUUVCCameraManager.getInstance().checkoutUVCStatus()) {
            activity.uiHandler.sendEmptyMessage(11);
        }
    }

    /**
     * Increments the live counter on the UI thread and passes the new value on; after three live
     * runs, updateBitrateInfo receives 3.
     */
    private static class UpdateCounterRunnable implements Runnable {
        final TvuPreviewActivity$PeriodicUpdateTask task;

        private UpdateCounterRunnable(TvuPreviewActivity$PeriodicUpdateTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.activity.liveCounter++;
            task.activity.updateBitrateInfo(task.activity.liveCounter);
        }
    }

    private static class VoicingChangedRunnable implements Runnable {
        final TvuPreviewActivity$PeriodicUpdateTask task;
        final boolean voicing;

        private VoicingChangedRunnable(TvuPreviewActivity$PeriodicUpdateTask task, boolean voicing) {
            this.task = task;

            this.voicing = voicing;
        }

        @Override
        public void run() {
            task.activity.setVoipMode(voicing);
        }
    }

    /**
     * Brings the banner above sibling views before showing the sync tip. If the timeout dialog was
     * shown earlier (reservedFlag2), it is dismissed because sync has now succeeded.
     */
    private static class NtpSyncTipRunnable implements Runnable {

        final TvuPreviewActivity$PeriodicUpdateTask task;

        private NtpSyncTipRunnable(TvuPreviewActivity$PeriodicUpdateTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            ((LinearLayout) task.activity.popMessageView).bringToFront();
            task.activity.popMessageView.showMessageRes(R.string.tip_ntp_sync);
            if (task.activity.reservedFlag2) {
                task.activity.tokenDialog.dismiss();
            }
        }
    }

    /**
     * Stores the created dialog in tokenDialog so NtpSyncTipRunnable can dismiss it later. Setting
     * reservedFlag2 stops further dialogs from being posted.
     */
    private static class ShowDebugDialogRunnable implements Runnable {
        final TvuPreviewActivity$PeriodicUpdateTask task;

        private ShowDebugDialogRunnable(TvuPreviewActivity$PeriodicUpdateTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.activity.tokenDialog = task.activity
                    .createNtpTimeoutDialog();
            task.activity.tokenDialog.show();
            task.activity.reservedFlag2 = true;
        }
    }
}
