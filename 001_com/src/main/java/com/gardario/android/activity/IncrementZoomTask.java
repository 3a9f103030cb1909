package com.gardario.android.activity;

/**
 * Posted once a second while live: each run raises the live second count by one before showing
 * it, and StatusTask sets the count back to 0 when live ends.
 */
class IncrementZoomTask implements Runnable {
    final StatusTask task;

    IncrementZoomTask(StatusTask statusTask) {
        this.task = statusTask;
    }

    public void run() {
        this.task.activity.liveTicks = this.task.activity.liveTicks + 1;
        this.task.activity.showLiveTime(this.task.activity.liveTicks);
    }
}
