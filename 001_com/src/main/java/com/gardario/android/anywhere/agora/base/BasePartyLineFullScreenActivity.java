/*
 * Base for translucent, title-less full-screen activities built from a layout holding a
 * LinearLayout with id content, whose parent must be a FrameLayout, and a view with id
 * touch_outside. onCreate sets the window flags, then runs initData before initView so subclasses
 * can load data the view needs. The window setup is applied on attach and again each time focus
 * returns. Taps on touch_outside and orientation changes go to hooks that do nothing by default.
 */
package com.gardario.android.anywhere.agora.base;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.gardario.android.anywhere.R;

public abstract class BasePartyLineFullScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // This must come before setContentView, which initView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_TURN_SCREEN_ON turns the display on when this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        initData();
        initView();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        initWindow();
    }

    /**
     * This is called only for changes the activity declares it handles in the manifest; otherwise
     * Android recreates the activity.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        onOrientationChanged(isLandscape);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            initWindow();
        }
    }

    protected abstract int getLayoutId();

    protected void initData() {

    }

    protected void initView() {
        mView = LayoutInflater.from(this).inflate(getLayoutId(), null);
        setContentView(mView);

        mContentView = mView.findViewById(R.id.content);
        mTouchOutSideView = mView.findViewById(R.id.touch_outside);

        // The cast throws ClassCastException unless content's parent is a FrameLayout; TOP gravity
        // pins the panel to the top of that parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContentView.getLayoutParams();
        params.gravity = Gravity.TOP;
        mContentView.setLayoutParams(params);

        mContentView.setOnTouchListener((v, event) -> {
            // Consuming every touch keeps it on the panel.
            return true;
        });
        mTouchOutSideView.setOnClickListener(v -> {
            onTouchOutSideView();
        });
    }

    protected void onOrientationChanged(boolean landscape) {

    }

    /**
     * The default does nothing, so tapping outside leaves the activity open unless a subclass
     * overrides this.
     */
    protected void onTouchOutSideView() {

    }

    protected View mView;
    protected LinearLayout mContentView;
    protected View mTouchOutSideView;

    protected void initWindow() {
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
}
