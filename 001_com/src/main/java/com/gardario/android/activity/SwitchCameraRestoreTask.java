/*
 * Runs 800 ms after the switch animation ends: re-enables the camera button at full opacity, then
 * refreshes the flash button.
 */
package com.gardario.android.activity;

class SwitchCameraRestoreTask implements Runnable {
    final SwitchCameraListener listener;

    SwitchCameraRestoreTask(SwitchCameraListener switchCameraListener) {
        this.listener = switchCameraListener;
    }

    public void run() {
        this.listener.activity.cameraButton.setEnabled(true);
        this.listener.activity.cameraButton.setAlpha(1.0f);
        this.listener.activity.updateFlashButton();
    }
}
