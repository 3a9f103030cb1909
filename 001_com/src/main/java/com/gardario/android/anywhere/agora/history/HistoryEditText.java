package com.gardario.android.anywhere.agora.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Join-link field whose right-hand drawable is the history button: a touch on that drawable goes
 * to the history listener instead of the text field.
 */
public class HistoryEditText extends AppCompatEditText {

    public interface OnTouchHistoryListener {
        void onTouchHistory();
    }

    private OnTouchHistoryListener mOnTouchHistoryListener;

    public HistoryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchHistoryListener(OnTouchHistoryListener listener) {
        mOnTouchHistoryListener = listener;
    }

    /**
     * The whole gesture on the drawable is consumed; the listener fires once, when the finger lifts.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable history = getCompoundDrawables()[2];
        if (mOnTouchHistoryListener != null && history != null
                && event.getX() >= getWidth() - getPaddingRight() - history.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mOnTouchHistoryListener.onTouchHistory();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
