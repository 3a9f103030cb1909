/*
 * Brings the pop-up message view to the front with the NTP sync tip, then dismisses the NTP
 * timeout dialog only if ShowDialogTask has marked it shown.
 */
package com.gardario.android.activity;

import com.gardario.android.anywhere.R;

class NtpSyncTipTask implements Runnable {
    final StatusTask task;

    NtpSyncTipTask(StatusTask statusTask) {
        this.task = statusTask;
    }

    public void run() {
        this.task.activity.popMessageView.bringToFront();
        this.task.activity.popMessageView.showMessageRes(R.string.tip_ntp_sync);
        if (this.task.activity.ntpDialogShown) {
            this.task.activity.ntpTimeoutDialog.dismiss();
        }
    }
}
