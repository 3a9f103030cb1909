package com.gardario.android.anywhere;

import android.content.SharedPreferences;

import com.gardario.android.sdk.TVUAnywhereSDK;
import com.gardario.android.stubs.engine.ShadowTVUEngine;
import com.gardario.android.stubs.servers.StubServers;

import org.robolectric.TestLifecycleApplication;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The program's start under Robolectric: the stand-in servers on 127.0.0.1 with the SDK's CONFIGURATION settings pointed
 * at them, the engine stand-in with two receivers, then the real start ({@link AnywhereApplication}).
 */
public class StartedApp extends AnywhereApplication implements TestLifecycleApplication {
    public static final String APP_KEY = "0123456789abcdef0123456789abcdef";
    public static final String APP_SECRET = "fedcba9876543210fedcba9876543210";
    public static final String EMAIL = "host@example.invalid";
    public static final String PASSWORD = "host-password";
    public static StubServers servers;

    @Override
    public void onCreate() {
        try {
            if (servers == null) {
                servers = StubServers.start(APP_KEY, APP_SECRET, EMAIL, PASSWORD);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SharedPreferences.Editor config = getSharedPreferences("CONFIGURATION", MODE_PRIVATE).edit();
        for (Map.Entry<String, String> pref : servers.prefs().entrySet()) {
            config.putString(pref.getKey(), pref.getValue());
        }
        config.commit();
        ShadowTVUEngine.reset();
        ShadowTVUEngine.addReceiver("Studio A", "0x00000000000000A1");
        ShadowTVUEngine.addReceiver("Studio B", "0x00000000000000B2");
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /** The SDK is a process-wide singleton: release it so that the next test's application starts it again. */
    @Override
    public void afterTest(Method method) {
        TVUAnywhereSDK.getInstance().tvuReleaseWhenAppDestroyed(this);
    }
}
