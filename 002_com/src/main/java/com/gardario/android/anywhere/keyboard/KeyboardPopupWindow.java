package com.gardario.android.anywhere.keyboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.gardario.android.anywhere.R;

/**
 * The keyboard height provider, this class uses a PopupWindow
 * to calculate the window height when the floating keyboard is opened and closed.
 */
public class KeyboardPopupWindow extends PopupWindow {

    /**
     * The parent activity
     */
    private Activity activity;

    /**
     * The height of the keyboard
     */
    private int keyboardHeight;

    /**
     * The view that is used to calculate the keyboard height
     */
    private View popupView;

    /**
     * The content view of the parent activity
     */
    private View anchorView;

    /**
     * The keyboard height listener
     */
    private KeyboardHeightListener listener;

    /**
     * The popup is invisible, zero width and full height, and resizes with the soft keyboard. Its
     * visible frame then shows how much screen the keyboard covers.
     */
    public KeyboardPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflater.inflate(R.layout.popupwindow_keyboard, null, false);
        setContentView(popupView);

        //resize with the keyboard and keep it visible
        this.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        //always work with the input method
        this.setInputMethodMode(INPUT_METHOD_NEEDED);

        //host activity
        this.anchorView = activity.findViewById(android.R.id.content);

        //0-width, full-height size
        this.setWidth(0);
        // Zero width keeps it from covering content, and MATCH_PARENT height lets it shrink when
        // the keyboard opens.
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // Runs on every layout pass; updateKeyboardHeight notifies only on a change.
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (popupView != null) {
                            updateKeyboardHeight();
                        }
                    }
                }
        );
    }

    private void updateKeyboardHeight() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);

        int orientation = getOrientation();
        // With a screen height of 1920 and a visible bottom of 1200, this gives 720. A closed
        // keyboard gives 0.
        int keyboardHeight = screenSize.y - rect.bottom;

        // Repeated heights are dropped. Because the field starts at 0, an initially closed
        // keyboard is not reported.
        if (this.keyboardHeight != keyboardHeight) {
            notifyKeyboardHeight(keyboardHeight, orientation);
            this.keyboardHeight = keyboardHeight;
        }
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void notifyKeyboardHeight(int keyboardHeight, int orientation) {
        if (this.listener != null) {
            this.listener.onKeyboardHeightChanged(keyboardHeight, orientation);
        }
    }

    /**
     * Does nothing if the popup is already showing or the content view has no window token yet.
     */
    public void showPopup() {
        if (!this.isShowing() && anchorView.getWindowToken() != null) {
            // the anchor must be attached to a window before showing
            this.setBackgroundDrawable(new ColorDrawable(0));
            this.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * The listener is cleared before dismiss, so no height callback arrives during teardown.
     */
    public void hidePopup() {
        this.listener = null;
        this.dismiss();
    }

    public void setListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }
}
