package com.gardario.android.anywhere;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.gardario.android.sdk.TVUAnywhereSDK;
import com.gardario.android.stubs.engine.ShadowTVUEngine;
import com.gardario.android.stubs.servers.StubServers;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import app.system.EventBusHolder;
import app.util.SpUtil;

/**
 * The program's start under Robolectric: the stand-in servers on 127.0.0.1 with the SDK's CONFIGURATION settings pointed
 * at them, the engine stand-in with two receivers, a phone with a camera, then the real start ({@link AnywhereApplication}).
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
        phone();
        // per process: the settings cache (for this application's settings) and the event bus (Robolectric drops the
        // main-thread delivery that an earlier test's bus may still wait for)
        ((Map<?, ?>) ReflectionHelpers.getStaticField(SpUtil.class, "instances")).clear();
        ReflectionHelpers.setField(EventBusHolder.getInstance(), "bus", new EventBus());
        ShadowTVUEngine.reset();
        ShadowTVUEngine.addReceiver("Studio A", "0x00000000000000A1");
        ShadowTVUEngine.addReceiver("Studio B", "0x00000000000000B2");
        super.onCreate();
    }

    /** The phone the program runs on: camera and microphone granted, OpenGL ES 3, a camera "0", an AAC encoder, an accelerometer. */
    private void phone() {
        shadowOf(this).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        shadowOf((CameraManager) getSystemService(CAMERA_SERVICE))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        shadowOf((SensorManager) getSystemService(SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The SDK is a process-wide singleton: the screens that the test left open are closed as the user leaves them (a
     * host screen that bound the SDK itself is unbound), and the SDK is released, so that the next test's application
     * starts it again.
     */
    @Override
    public void afterTest(Method method) {
        TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();
        Handler local = ReflectionHelpers.getField(sdk, "MyLocalHandler");
        if (local != null) {
            shadowOf(local.getLooper()).idle(); // the capture restart that a screen's resume asked for is done
        }
        ActivityLifecycleMonitor screens = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation user = InstrumentationRegistry.getInstrumentation();
        for (Stage stage : new Stage[]{Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED}) {
            for (Activity screen : screens.getActivitiesInStage(stage)) {
                if (stage == Stage.RESUMED) user.callActivityOnPause(screen);
                if (stage != Stage.STOPPED && stage != Stage.CREATED) user.callActivityOnStop(screen);
                user.callActivityOnDestroy(screen);
            }
        }
        if (ReflectionHelpers.getField(sdk, "MyLocalHandler") != null) {
            sdk.tvuDestroy();
        }
        sdk.tvuReleaseWhenAppDestroyed(this);
    }
}
