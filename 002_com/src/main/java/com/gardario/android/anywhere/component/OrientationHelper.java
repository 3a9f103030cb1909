package com.gardario.android.anywhere.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.gardario.android.anywhere.util.LogUtils;

/**
 * Turns accelerometer readings into a device rotation and stores it, with the display rotation, in
 * static fields.
 */
public class OrientationHelper {

    // Last logged rotations, used to log only when something changes
    private int lastDisplayRotation = -1;
    private int lastDeviceRotation = -1;

    // Current display rotation and device rotation in degrees, updated on sensor changes
    public static int displayRotation = Surface.ROTATION_90;
    /**
     * Static, so every instance writes to and every reader sees the same values.
     */
    public static int deviceRotation = 0;

    private final SensorManager sensorManager;
    private final Sensor sensor; // accelerometer

    private SensorEventListener sensorListener; // is null when there is no accelerometer

    private boolean listening = false;

    private OrientationListener orientationListener; // can be null

    public interface OrientationListener {
    }

    public OrientationHelper(final Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (sensor != null) {
            sensorListener = new SensorEventListener() {
                @SuppressLint("WrongConstant")
                public void onSensorChanged(SensorEvent event) {
                    displayRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    // Get orientation details
                    int sensorOrientation = -1;
                    float x = -event.values[0];
                    float y = -event.values[1];
                    float z = -event.values[2];

                    // Squared length in the x-y plane. The angle is used only when that length is
                    // at least half of |z|. Lying flat, z is near 9.8 and sensorOrientation stays
                    // -1.
                    float magnitude = x * x + y * y;
                    // Don't trust the angle if the magnitude is small compared to the z value
                    if (magnitude * 4 >= z * z) {
                        // 180 / pi, to convert radians to degrees.
                        float oneEightyOverPi = 57.29577957855f;
                        float angle = (float) Math.atan2(-y, x) * oneEightyOverPi;
                        // Example: upright portrait has raw y = 9.8 and x = 0, so atan2 gives 90
                        // degrees and the orientation is 0.
                        sensorOrientation = 90 - Math.round(angle);
                        // normalize to 0 - 359 range
                        while (sensorOrientation >= 360) {
                            sensorOrientation -= 360;
                        }
                        while (sensorOrientation < 0) {
                            sensorOrientation += 360;
                        }
                    }

                    // Only do if we could determine the orientation
                    if (sensorOrientation != -1) {

                        // Snap the sensor angle to a device rotation; angles outside the ranges keep the last value
                        if (sensorOrientation >= 345 || sensorOrientation <= 15) {
                            deviceRotation = 0;
                        } else if (sensorOrientation >= 80 && sensorOrientation <= 100) {
                            deviceRotation = 90;
                        } else if (sensorOrientation >= 165 && sensorOrientation <= 195) {
                            deviceRotation = 180;
                        } else if (sensorOrientation >= 260 && sensorOrientation <= 280) {
                            deviceRotation = 270;
                        }

                    }

                    // Log changes while a listener is set
                    if (orientationListener != null) {
                        if (lastDeviceRotation != deviceRotation || lastDisplayRotation != displayRotation) {
                            LogUtils.debug("OrientationHelper", "onSensorChanged: deviceRotation=" + deviceRotation
                                    + ", displayRotation=" + displayRotation + ", sensor orientation=" + sensorOrientation);
                            lastDeviceRotation = deviceRotation;
                            lastDisplayRotation = displayRotation;
                        }
                    }

                }

                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }

    }

    // Start listening for orientation change events
    public void startListening() {
        if (sensor == null) {
            LogUtils.warn("OrientationHelper", "Cannot detect sensors. Not enabled");
        } else {
            // The listening flag keeps the listener from being registered twice.
            if (!listening) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                listening = true;
            }
        }
    }

    // Stop listening for orientation change events
    public void stopListening() {
        if (sensor == null) {
            LogUtils.warn("OrientationHelper", "Cannot detect sensors. Invalid disable");
        } else {
            if (listening) {
                sensorManager.unregisterListener(sensorListener);
                listening = false;
            }
        }
    }

    // Set the listener; rotation changes are only logged while one is set
    public void setOrientationListener(OrientationListener listener) {
        orientationListener = listener;
    }

}
