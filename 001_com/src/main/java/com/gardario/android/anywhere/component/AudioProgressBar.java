/*
 * A ProgressBar whose animateProgressTo eases the bar from its current progress to 60 minus the
 * target over 300 ms on a decelerating curve; a target of 20 ends at 40. One ObjectAnimator on the
 * "progress" property is built in the constructor and reused for every call. The animation starts
 * through runOnUiThread, so callers may be on any thread, but only when the view's context is an
 * Activity; otherwise nothing happens.
 */
package com.gardario.android.anywhere.component;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

public class AudioProgressBar extends ProgressBar {

    private ObjectAnimator animator;
    private DecelerateInterpolator interpolator;

    public AudioProgressBar(Context context) {
        this(context, null);
    }

    public AudioProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAnimator();
    }

    private void initAnimator() {
        animator = new ObjectAnimator();
        animator.setTarget(this);
        animator.setPropertyName("progress");
        interpolator = new DecelerateInterpolator();
    }

    public void animateProgressTo(final int target) {
        if (getContext() instanceof Activity) {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animator.setIntValues(getProgress(), 60 - target);
                    animator.setDuration(300);
                    animator.setInterpolator(interpolator);
                    animator.start();
                }
            });
        }
    }
}
