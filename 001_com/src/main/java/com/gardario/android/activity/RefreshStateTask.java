/*
 * Wraps a flag so the activity's updatePartyLineState(value) can be run later as a Runnable.
 */
package com.gardario.android.activity;

class RefreshStateTask implements Runnable {
    final StatusTask task;
    final boolean value;

    RefreshStateTask(StatusTask statusTask, boolean value) {
        this.task = statusTask;
        this.value = value;
    }

    public void run() {
        this.task.activity.updatePartyLineState(this.value);
    }
}
