/*
 * Measures the soft keyboard height with an invisible, zero-width, full-height popup whose window
 * resizes when the keyboard opens. On each global layout pass, the visible frame's bottom is
 * subtracted from the display height. The listener is called only when that result differs from
 * the stored value. show attaches the popup once the content view has a window, and hide drops the
 * listener before dismissing.
 */
package ui.keyboard;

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

public class KeyboardPopupWindow extends PopupWindow {
    private Activity activity;
    private View popupView;
    private View anchorView;
    private KeyboardHeightListener listener;
    /**
     * Last reported height; it starts at 0, so a first reading of 0 is not reported.
     */
    private int keyboardHeight;

    public KeyboardPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popupwindow_keyboard, null, false);
        setContentView(popupView);
        // ADJUST_RESIZE shrinks the popup window above the keyboard, which moves the visible
        // bottom measured below.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        anchorView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering the content while it spans the full height.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    checkKeyboardHeight();
                }
            }
        });
    }

    private void checkKeyboardHeight() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        Rect visibleBounds = new Rect();
        popupView.getWindowVisibleDisplayFrame(visibleBounds);
        int orientation = getOrientation();
        int screenHeight = screenSize.y;
        // A display height of 1920 and a visible bottom of 1200 give 720; a bottom equal to the
        // display height gives 0.
        int currentHeight = screenHeight - visibleBounds.bottom;
        if (keyboardHeight != currentHeight) {
            notifyKeyboardHeight(currentHeight, orientation);
            this.keyboardHeight = currentHeight;
        }
    }

    private int getOrientation() {
        return ((Context) activity).getResources().getConfiguration().orientation;
    }

    private void notifyKeyboardHeight(int height, int orientation) {
        if (listener != null) {
            listener.onKeyboardHeightChanged(height, orientation);
        }
    }

    public void show() {
        // Does nothing when the popup is already showing or before the content view has a window
        // token, which showAtLocation needs.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void hide() {
        listener = null;
        dismiss();
    }

    public void setKeyboardHeightListener(KeyboardHeightListener l) {
        listener = l;
    }
}
