/*
 * Runs a camera flip alongside an animation and locks the camera button while it runs. At
 * animation start, the button is dimmed and disabled, cameraId toggles between 0 and 1, and the
 * SDK is asked to switch. If the switch fails, cameraId falls back to 0, a message is shown and
 * the animation is cancelled. When the animation ends, the button is re-enabled 800 ms later.
 */
package com.gardario.android.activity;

import android.view.animation.Animation;

import com.gardario.android.anywhere.R;
import com.gardario.android.sdk.TVUAnywhereSDK;

class TvuPreviewActivity$CameraSwitchAnimationListener implements Animation.AnimationListener {
    final TvuPreviewActivity activity;

    TvuPreviewActivity$CameraSwitchAnimationListener(TvuPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        activity.cameraButton.setEnabled(false);
        activity.cameraButton.setAlpha(0.3f);
        // toggle between camera 0 and 1, fall back to camera 0 if switching fails
        activity.cameraId = (activity.cameraId == 0) ? 1 : 0;
        if (!TVUAnywhereSDK.getInstance()
                .tvuSwitchCamera(activity.cameraId)) {
            activity.cameraId = 0;
            activity.showMessage(activity.getString(R.string.str_non_support_switch_camera));
            animation.cancel();
        }
        // The busy indicator is requested whether or not the switch succeeded.
        activity.showBusyProgress();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The 800 ms delay keeps the button locked a little past the animation; the runnable also
        // refreshes flash visibility for the new camera.
        activity.cameraButton.postDelayed(new CameraSwitchReenableRunnable(this), 800);
    }

    private static class CameraSwitchReenableRunnable implements Runnable {
        final TvuPreviewActivity$CameraSwitchAnimationListener listener;

        private CameraSwitchReenableRunnable(TvuPreviewActivity$CameraSwitchAnimationListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.activity.cameraButton.setEnabled(true);
            listener.activity.cameraButton.setAlpha(1.0f);
            listener.activity.updateFlashVisibility();
        }
    }
}
