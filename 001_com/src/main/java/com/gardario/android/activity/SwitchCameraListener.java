/*
 * Drives a camera switch from the camera button's animation. The start locks the button and asks
 * the SDK to change cameras. The end schedules SwitchCameraRestoreTask to unlock the button.
 */
package com.gardario.android.activity;

import android.view.animation.Animation;

import com.gardario.android.anywhere.R;
import com.gardario.android.sdk.TVUAnywhereSDK;

class SwitchCameraListener implements Animation.AnimationListener {
    final TvuPreviewActivity activity;

    SwitchCameraListener(TvuPreviewActivity tvuPreviewActivity) {
        this.activity = tvuPreviewActivity;
    }

    public void onAnimationStart(Animation animation) {
        this.activity.cameraButton.setEnabled(false);
        this.activity.cameraButton.setAlpha(0.3f);
        TvuPreviewActivity tvuPreviewActivity = this.activity;
        // Facing toggles: 0 becomes 1, and any other value becomes 0.
        int i = this.activity.cameraFacing == 0 ? 1 : 0;
        tvuPreviewActivity.cameraFacing = i;
        // When the SDK refuses, facing is reset to 0, a message is shown and the animation is
        // cancelled; the loading indicator still appears.
        if (!TVUAnywhereSDK.getInstance().tvuSwitchCamera(this.activity.cameraFacing)) {
            this.activity.cameraFacing = 0;
            this.activity.showPopMessage(this.activity.getString(R.string.str_non_support_switch_camera));
            animation.cancel();
        }
        this.activity.showLoadingBriefly();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        // Keeps the button disabled for 800 ms after the animation ends.
        this.activity.cameraButton.postDelayed(new SwitchCameraRestoreTask(this), 800);
    }
}
