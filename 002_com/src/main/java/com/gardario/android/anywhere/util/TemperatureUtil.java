/*
 * Tracks device temperature from two sources that the constructor registers. A battery-changed
 * receiver stores whole degrees in batteryTemperature, and, when the device has an ambient
 * temperature sensor, a listener stores its first value in sensorTemperature. refreshTemperature
 * overwrites sensorTemperature with the formatted battery value and returns it, so a sensor
 * reading lasts only until the next refresh or sensor event. release undoes both registrations.
 */
package com.gardario.android.anywhere.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;

public class TemperatureUtil {
    private Float sensorTemperature = 0.0f;
    private int batteryTemperature = 0;
    private final Context appContext;
    private BroadcastReceiver batteryReceiver;
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    private int temperatureReading;

    public TemperatureUtil(Context context) {
        appContext = context;
        registerSensors();
    }

    private void registerSensors() {
        registerBatteryReceiver();
        sensorManager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        // If there is no sensor service, the battery receiver is already registered, so battery
        // readings still arrive.
        if (sensorManager == null) {
            LogUtils.error("TemperatureUtil", "temperatureSensor: sensorManager = null!");
            return;
        }

        // A device without this sensor keeps only the battery source.
        Sensor temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (temperatureSensor == null) {
            LogUtils.error("TemperatureUtil", "temperatureSensor: temperatureSensor = null!");
        } else {
            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    sensorTemperature = event.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            sensorManager.registerListener(sensorListener, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }


    private void registerBatteryReceiver() {
        LogUtils.debug("TemperatureUtil", "batteryTemperature ");
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent batteryStatus) {
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius. Integer division truncates,
                // e.g. 372 becomes 37, and a missing extra yields 0.
                batteryTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
            }
        };
        // Battery changed is a sticky broadcast, so the receiver gets the current value right
        // after registration.
        appContext.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public Float refreshTemperature() {
        // The result comes from BatteryTempFormatter applied to the latest battery reading, not
        // from the sensor value.
        sensorTemperature = (float) BatteryTempFormatter.format(batteryTemperature);
        return sensorTemperature;
    }

    public int getTemperatureReading() {
        return temperatureReading;
    }

    /**
     * Unregisters the battery receiver and the sensor listener, then drops the sensor manager
     * reference.
     */
    public void release() {
        if (null != sensorManager) {
            if (null != sensorListener) {
                // The listener reference is cleared after unregistering so it is not unregistered
                // twice.
                sensorManager.unregisterListener(sensorListener);
                sensorListener = null;
            }
            sensorManager = null;
        }

        if (null != batteryReceiver) {
            // Unregisters through the same context the receiver was registered with.
            appContext.unregisterReceiver(batteryReceiver);
        }
    }
}
