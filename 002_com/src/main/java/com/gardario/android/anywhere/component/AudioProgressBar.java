/*
 * A ProgressBar whose progress animates to 60 minus a given level, decelerating over 300 ms. One
 * ObjectAnimator is built at construction and reused for every call. Nothing happens when the
 * view's context is not an Activity.
 */
package com.gardario.android.anywhere.component;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

@SuppressWarnings("unused")
public class AudioProgressBar extends ProgressBar {
	private ObjectAnimator progressAnimator;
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
		progressAnimator = new ObjectAnimator();
		progressAnimator.setTarget(this);
		// The property name "progress" makes the animator drive this bar through setProgress.
		progressAnimator.setPropertyName("progress");
		interpolator = new DecelerateInterpolator();
	}

	public void animateProgress(int level) {
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Animates from wherever the bar is now, so a new call continues from the last
					// position; level 20 moves toward 40, and level 0 toward 60.
					progressAnimator.setIntValues(getProgress(), 60 - level);
					progressAnimator.setDuration(300);
					progressAnimator.setInterpolator(interpolator);
					progressAnimator.start();
				}
			});
		}
	}
}
