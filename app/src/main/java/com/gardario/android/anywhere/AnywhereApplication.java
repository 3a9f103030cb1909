package com.gardario.android.anywhere;

import android.app.Application;

import com.gardario.android.sdk.TVUAnywhereSDK;

/**
 * The host application that starts the SDK: it initialises it once per process, with the settings kept in the
 * SDK's CONFIGURATION preferences. The launcher entry of the manifest then opens the SDK's preview screen.
 */
public class AnywhereApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TVUAnywhereSDK.getInstance().tvuInitWhenAppStarted(this);
    }
}
