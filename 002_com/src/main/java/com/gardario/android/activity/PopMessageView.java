/*
 * A sliding message banner for an Activity: it inflates its own content, stays hidden until a
 * message is shown, and hides itself after a delay. showMessageFor plays the enter animation, sets
 * the text and posts hideTask on this view. When the delay passes, hideTask switches to the
 * Activity's UI thread and calls hide(), which plays the exit animation. onAnimationEnd then tells
 * the listener that the message is gone.
 */
package com.gardario.android.activity;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardario.android.anywhere.R;

public class PopMessageView extends LinearLayout {

    private Animation inAnimation, outAnimation;
    private TextView messageView;
    /**
     * Posted by showMessageFor and removed by cancelHide, so at most one pending auto-hide exists
     * at a time.
     */
    private Runnable hideTask;
    private OnMessageHiddenListener animationEndListener;
    Activity activity;

    public PopMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The constructing context must be an Activity, or this cast fails; the Activity supplies
        // resources and runOnUiThread later.
        activity = (Activity) context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView;
        // With attachToRoot true, inflate returns this view itself, so the lookup below searches
        // this banner's own children.
        rootView = inflater.inflate(R.layout.custom_toast_layout, this,
                true);
        inAnimation = AnimationUtils.loadAnimation(context,
                R.anim.dock_top_enter);
        outAnimation = AnimationUtils.loadAnimation(context,
                R.anim.dock_top_exit);
        messageView = (TextView) rootView
                .findViewById(android.R.id.message);
        // Starts hidden, so isShowing() is false until the first message arrives.
        setVisibility(GONE);

        hideTask = new HideMessageRunnable(this);
    }

    private void cancelHide() {
        this.removeCallbacks(hideTask);
    }

    public boolean isShowing() {
        return (this.getVisibility() == VISIBLE);
    }

    public void hide() {
        // The exit animation plays only when the banner is visible, but any pending auto-hide is
        // cancelled either way.
        if (isShowing()) {
            this.startAnimation(outAnimation);
            this.setVisibility(View.GONE);
        }
        cancelHide();
    }

    public void showMessageRes(int resId) {
        showMessage(activity.getResources().getString(resId));
    }

    /**
     * default duration 5 seconds
     */
    public void showMessage(String message) {
        showMessageFor(message, 5000);
    }

    /**
     * show the message for a moment
     *
     * @param message  description message
     * @param duration duration for display
     */
    public void showMessageFor(String message, int duration) {
        this.startAnimation(inAnimation);
        //red color font for error message
        if (duration == 5000) {
            messageView.setTextColor(getResources().getColor(R.color.white));
        } else {
            messageView.setTextColor(getResources().getColor(R.color.red));
        }
        messageView.setText(message);
        this.setVisibility(View.VISIBLE);
        // Cancelling before posting restarts the timer: a 5000 ms message shown at t=0 and
        // replaced at t=2000 hides at t=7000, not at t=5000.
        cancelHide();
        postDelayed(hideTask, duration);
    }

    /**
     * Safe to call from a background thread, because the display work is posted to the Activity's
     * UI thread.
     */
    public void showMessageOnUiThread(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message);
            }
        });
    }

    /**
     * Runs on this view's message queue after the delay, then hops to the Activity's UI thread to
     * call hide().
     */
    private static class HideMessageRunnable implements Runnable {
        final PopMessageView view;

        private HideMessageRunnable(PopMessageView view) {
            this.view = view;
        }

        @Override
        public void run() {
            view.activity.runOnUiThread(new HideMessageOnUiThread(this));
        }

        private static class HideMessageOnUiThread implements Runnable {
            final HideMessageRunnable runnable;

            private HideMessageOnUiThread(HideMessageRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void run() {
                runnable.view.hide();
            }
        }
    }

    public interface OnMessageHiddenListener {
        void onMessageHidden();
    }

    public void setOnAnimationEndListener(OnMessageHiddenListener listener) {
        animationEndListener = listener;
    }

    @Override
    protected void onAnimationEnd() {
        // Both animations end here, but the listener fires only when the view is no longer
        // visible, which is the case after hide() and not after the enter animation.
        if (!isShowing() && animationEndListener != null) {
            animationEndListener.onMessageHidden();
        }
        super.onAnimationEnd();
    }

    public Animation getInAnimation() {
        return inAnimation;
    }

    public Animation getOutAnimation() {
        return outAnimation;
    }
}
