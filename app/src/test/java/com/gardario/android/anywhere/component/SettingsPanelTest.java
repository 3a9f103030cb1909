package com.gardario.android.anywhere.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.R;
import com.gardario.android.stubs.engine.ShadowTVUEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ui.OrientationHelper;

/**
 * Settings panel buttons and switch status, on the preview screen's ChatSettingView; overlays, orientation and
 * temperature watch of the preview screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPanelTest {
    private TvuPreviewActivity activity;
    private ChatSettingView panel;

    @Before
    public void openPreview() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_settings).performClick();
        panel = (ChatSettingView) ((ViewGroup) activity.findViewById(R.id.settings_panel_container)).getChildAt(0);
        assertEquals(View.VISIBLE, ((View) panel.getParent()).getVisibility());
    }

    @Test
    public void buttonsStartHostScreensAndReportToListener() {
        String[][] started = {{"buttonSubSetting", "android.intent.action.TVU_SETTINGS", "own"},
                {"buttonTVUAlert", "android.intent.action.TVU_ALERT", "own"},
                {"buttonTVUCC", "android.intent.action.MultiCallWebViewActivity", "own"},
                {"buttonSetMetadata", "android.intent.action.METADATA", null}};
        for (String[] b : started) {
            panel.findViewById(activity.getResources().getIdentifier(b[0], "id", activity.getPackageName())).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(b[1], intent.getAction());
            assertEquals(b[2] == null ? null : activity.getPackageName(), intent.getPackage());
        }
        assertEquals(View.GONE, panel.findViewById(R.id.buttonTwitter).getVisibility());

        panel.findViewById(R.id.buttonStream).performClick(); // the screen's own listener takes it
        List<Integer> reported = new ArrayList<>();
        panel.setOnSettingButtonListener(v -> reported.add(v.getId()));
        panel.findViewById(R.id.buttonStream).performClick();
        panel.findViewById(R.id.buttonMediaMind).performClick();
        assertEquals(List.of(R.id.buttonStream, R.id.buttonMediaMind), reported);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void switchStatusChangesEnginePasswordOnlyOnChange() {
        Object[] before = ShadowTVUEngine.config("changePassword");
        RadioGroup options = openSwitchStatus();
        assertEquals(0, options.getCheckedRadioButtonId()); // "On", stored 100 by default; no change sent
        assertSame(before, ShadowTVUEngine.config("changePassword"));

        options.getChildAt(1).performClick(); // "Off"
        assertEquals("PASSWORD_PLACEHOLDER_B", ShadowTVUEngine.config("changePassword")[0]);
        assertEquals(101, activity.getSharedPreferences("av_config_pre", 0).getInt("switch_status", 0));
        assertEquals(activity.getString(R.string.second_switch_status),
                ((TextView) panel.findViewById(R.id.switch_status_value)).getText().toString());

        options = openSwitchStatus();
        assertEquals(1, options.getCheckedRadioButtonId());
        options.getChildAt(0).performClick();
        assertEquals("PASSWORD_PLACEHOLDER_A", ShadowTVUEngine.config("changePassword")[0]);
        assertEquals(100, activity.getSharedPreferences("av_config_pre", 0).getInt("switch_status", 0));
    }

    @Test
    public void orientationAndTemperatureAreWatched() {
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        int[] rotations = new int[4];
        float[][] gravity = {{-9.8f, 0, 0}, {-6.9f, 6.9f, 0}, {0, 0, -9.8f}, {0, 9.8f, 0}}; // side, 45 degrees, flat, upright
        for (int i = 0; i < gravity.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity[i]).build());
            rotations[i] = OrientationHelper.deviceRotation;
        }
        assertArrayEquals(new int[]{90, 90, 90, 0}, rotations);
        assertEquals(Surface.ROTATION_90, OrientationHelper.displayRotation);

        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 579));
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the status task's 5-second debug report
        String report = (String) ShadowTVUEngine.config("setDebugInfoToTpds")[0];
        assertTrue(report, report.contains(" cpuTemp=57.0 tempLevel=" + PowerManager.THERMAL_STATUS_SEVERE + " "));
    }

    /** The views as the party-line container builds them in showSafetyZone (nothing turns the safety area on yet). */
    @Test
    public void overlaysOutlineTheSafeZone() {
        Rect zone = new Rect(10, 20, 50, 80);
        SafetyZoneView safetyZone = new SafetyZoneView(activity);
        HorizontalSafetyGuideLine guideLine = new HorizontalSafetyGuideLine(activity);
        safetyZone.setPreviewRect(zone);
        guideLine.setPreviewRect(zone);
        Bitmap zoneDrawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Bitmap lineDrawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        safetyZone.draw(new Canvas(zoneDrawn));
        guideLine.draw(new Canvas(lineDrawn));
        int[][] edges = {{10, 50}, {50, 50}, {30, 20}, {30, 80}}; // left, right, top, bottom
        for (int i = 0; i < edges.length; i++) {
            int zonePixel = zoneDrawn.getPixel(edges[i][0], edges[i][1]);
            assertTrue(Color.alpha(zonePixel) > 0 && Color.red(zonePixel) > Color.green(zonePixel));
            assertEquals(i >= 2, Color.alpha(lineDrawn.getPixel(edges[i][0], edges[i][1])) > 0);
        }
        assertEquals(0, Color.alpha(zoneDrawn.getPixel(30, 50)));
        assertEquals(0, Color.alpha(lineDrawn.getPixel(30, 50)));
    }

    /** Taps the switch-status row and returns the radio list of the dialog it opens. */
    private RadioGroup openSwitchStatus() {
        View row = panel.findViewById(R.id.switch_status_LinearLayout);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return (RadioGroup) ((ViewGroup) dialog.findViewById(R.id.switch_status_id)).getChildAt(0);
    }
}
