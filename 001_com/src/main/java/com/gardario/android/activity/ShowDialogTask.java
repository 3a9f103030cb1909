/*
 * Builds a fresh NTP timeout dialog, shows it and sets ntpDialogShown, which NtpSyncTipTask checks
 * before dismissing it.
 */
package com.gardario.android.activity;

class ShowDialogTask implements Runnable {
    final StatusTask task;

    ShowDialogTask(StatusTask statusTask) {
        this.task = statusTask;
    }

    public void run() {
        this.task.activity.ntpTimeoutDialog = this.task.activity.createNtpTimeoutDialog();
        this.task.activity.ntpTimeoutDialog.show();
        this.task.activity.ntpDialogShown = true;
    }
}
