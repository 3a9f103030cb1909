/*
 * Base for bottom-anchored full-screen dialogs whose layout, from getLayoutId, must contain a
 * LinearLayout with id content and a view with id touch_outside. The constructor inflates the
 * layout and applies the window setup, which is re-applied whenever focus returns. A tap on
 * touch_outside dismisses the dialog, while content consumes its own touches. rotateViews turns,
 * resizes and shifts content for a given rotation angle.
 */
package com.gardario.android.anywhere.agora.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.AppConfig;

public abstract class BasePartyLineDialog extends AppCompatDialog {

    public BasePartyLineDialog(Context context) {
        this(context, R.style.CustomAppCompatDialog);
    }

    public BasePartyLineDialog(Context context, int theme) {
        super(context, theme);

        // Both calls run from the super constructor, before subclass field initializers, so
        // getLayoutId must not rely on subclass instance fields, which are still unset.
        initView();
        initWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            initWindow();
        }
    }

    protected void initView() {
        // This must come before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        mView = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        setContentView(mView);

        mContentView = mView.findViewById(R.id.content);
        mTouchOutSideView = mView.findViewById(R.id.touch_outside);
        mTouchOutSideView.setOnClickListener(v -> {
            dismiss();
        });
        mContentView.setOnTouchListener((v, event) -> {
            // Returning true marks each touch on the panel as handled.
            return true;
        });
    }

    protected void initWindow() {
        assert getWindow() != null;
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    protected abstract int getLayoutId();

    protected abstract int getDesiredDialogHeight();

    protected View mView;
    protected LinearLayout mContentView;
    protected View mTouchOutSideView;
    protected int mRotation;

    public void rotateViews(int rotation) {
        mRotation = rotation;

        // mRotation is stored first, so the angle is kept even when no view exists yet.
        if (mView == null || getContext() == null) {
            return;
        }

        // 布局的处理讲解： 横竖屏切换后，是要做对调处理的。
        // 判断宽高的根本，是看旋转角度是否是 0 或 180 度。
        int dialogWidth = AppConfig.screenHeight;
        // A rotation of -90 gives 270 % 180 = 90, the swapped case; 180 gives 540 % 180 = 0.
        int dialogHeight;

        float translationX = 0, translationY = 0;

        // 重新定义宽高，在 360 的基础上，加 360，可以解决是负数的问题。
        if (((rotation + 360) % 180) == 0) {
            // 水平/垂直方向
            dialogWidth = -1;
            // A dialogWidth of -1 equals MATCH_PARENT.
            dialogHeight = getDesiredDialogHeight();
        } else {
            // 其他角度，宽高互换
            dialogHeight = getDesiredDialogHeight();

            // Example: with a 1080x1920 screen, desired height 600 and rotation 270, translationX
            // = (1080-600)/2 = 240 and translationY = (600-1920)/2 = -660; with rotation 90,
            // translationX becomes -240, and the width stays screenHeight, 1920.
            translationX = (AppConfig.screenWidth - dialogHeight) / 2f;
            translationY = (dialogHeight - AppConfig.screenHeight) / 2f;

            if (rotation == 90) {
                translationX = -translationX;
            }
        }

        ViewGroup.LayoutParams params = mContentView.getLayoutParams();
        params.width = dialogWidth;
        params.height = dialogHeight;
        mContentView.setLayoutParams(params);

        // Rotation and translation act about the panel's pivot, by default its centre, which is
        // why the offsets are half the size differences.
        mContentView.setRotation(rotation);
        mContentView.setTranslationX(translationX);
        mContentView.setTranslationY(translationY);
    }
}
