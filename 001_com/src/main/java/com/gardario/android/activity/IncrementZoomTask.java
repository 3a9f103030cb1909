package com.gardario.android.activity;

/**
 * Each run raises the stored zoom level by one before applying it, so repeated posts step the
 * zoom.
 */
class IncrementZoomTask implements Runnable {
    final StatusTask task;

    IncrementZoomTask(StatusTask statusTask) {
        this.task = statusTask;
    }

    public void run() {
        this.task.activity.zoomLevel = this.task.activity.zoomLevel + 1;
        this.task.activity.zoomVideo(this.task.activity.zoomLevel);
    }
}
