/*
 * A LinearLayout that inflates a toast-style layout into itself and shows a timed message that
 * animates in and out. showMessage sets the text and makes the view visible, then schedules a
 * HideRunnable with postDelayed. When that runnable fires it calls hide, which plays the exit
 * animation and clears any pending hide. When an animation ends while the view is hidden, the
 * registered listener's onHidden is called.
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

	private static final String TAG = PopMessageView.class.getSimpleName();
	private Animation inAnimation;
	private Animation outAnimation;
	private TextView messageText;
	private Runnable hideRunnable;
	Activity activity;

	public PopMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the view to be inflated with an Activity context; any other context
		// throws ClassCastException.
		activity = (Activity) context;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = layoutInflater.inflate(
				R.layout.custom_toast_layout, this, true);
		inAnimation = AnimationUtils.loadAnimation(context,R.anim.dock_top_enter);
		outAnimation = AnimationUtils.loadAnimation(context,R.anim.dock_top_exit);
		messageText = inflatedView.findViewById(android.R.id.message);
		// Starts hidden, so isMessageShowing is false until the first showMessage.
		setVisibility(GONE);
		hideRunnable = new HideRunnable(this);
	}

	private void cancelHide() {
		removeCallbacks(hideRunnable);
	}

	public boolean isMessageShowing() {
		return getVisibility() == VISIBLE;
	}

	public void hide() {
		if (isMessageShowing()) {
			startAnimation(outAnimation);
			setVisibility(GONE);
		}
		// Runs even when already hidden, so a pending hide never fires after an explicit hide.
		cancelHide();
	}

	public void showMessage(int resId) {
		showMessage(activity.getResources().getString(resId));
	}

	public void showMessage(String message) {
		showMessage(message, 5000);
	}

	public void showMessage(String message, int time) {
		startAnimation(inAnimation);
		// Colour depends only on the duration: the default 5000 ms gives white text, while any
		// other duration, such as 3000, gives red.
		if (time == 5000) {
			messageText.setTextColor(getResources().getColor(R.color.white));
		} else {
			messageText.setTextColor(getResources().getColor(R.color.red));
		}
		messageText.setText(message);
		setVisibility(VISIBLE);
		// Cancelling first means a new message restarts the timer instead of being cut short by an
		// earlier message's pending hide.
		cancelHide();
		postDelayed(hideRunnable, time);
	}

	private AnimationEndListener animationEndListener;

	public void setOnAnimationEndListener(AnimationEndListener animationEndListener) {
		this.animationEndListener = animationEndListener;
	}

	@Override
	protected void onAnimationEnd() {
		// This runs after both animations; the visibility check limits the callback to the exit
		// case, since hide sets GONE right after starting outAnimation.
		if (!isMessageShowing() && animationEndListener != null) {
			animationEndListener.onHidden();
		}
		super.onAnimationEnd();
	}

	public Animation getInAnimation() {
		return inAnimation;
	}

	public Animation getOutAnimation() {
		return outAnimation;
	}

	public interface AnimationEndListener {
		void onHidden();
	}

	// Hides the message once its display time has passed.
	static class HideRunnable implements Runnable {
		private final PopMessageView view;

		HideRunnable(PopMessageView view) {
			this.view = view;
		}

		@Override
		public void run() {
			view.hide();
		}
	}
}
