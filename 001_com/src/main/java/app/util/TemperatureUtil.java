/*
 * Tracks a device temperature and shows it in an optional text view and icon.
 * startTemperatureSensor feeds two sources: battery-change broadcasts fill batteryTemperature, and
 * an ambient sensor, where one exists, writes temperature directly. updateTemperature then takes
 * either a fixed mock value or the converted battery reading and, if it differs from what is
 * shown, redraws on the UI thread with a level icon and color. release undoes the registrations
 * made by the constructor and by startTemperatureSensor.
 */
package app.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;

import com.gardario.android.anywhere.component.ChatSettingView;

public class TemperatureUtil {

    private int tempIndex = 0;
    /**
     * Last value drawn; updateTemperatureUi compares against it to skip redundant UI posts.
     */
    private float displayedTemperature = 0;
    /**
     * Hold the resources last applied, so the setters can show the current state and redraws only
     * touch views whose look changes.
     */
    private int iconRes = R.drawable.ic_temperature_1;
    private int colorRes = R.color.white;

    private Float temperature = 0f;
    private int batteryTemperature = 0;
    private Context context;
    private TextView temperatureView;
    private ImageView iconView;
    private PowerManagerUtil batteryHelper;
    private BroadcastReceiver batteryReceiver;
    /**
     * Registers the thermal listener at once; getTemperatureLevel reads its status, and release
     * unregisters it.
     */
    public TemperatureUtil(Context context) {
        this.context = context;
        batteryHelper = new PowerManagerUtil(context);
        batteryHelper.registerThermalListener();
    }

    private void registerBatteryReceiver() {
        LogUtil.logInfo("TemperatureUtil","batteryTemperature ");
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                    // The extra is in tenths of a degree, and integer division drops the fraction;
                    // for example 357 becomes 35.
                    batteryTemperature = intent.getIntExtra("temperature", 0) / 10;
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        context.registerReceiver(batteryReceiver, filter);

    }

    private void updateTemperatureUi() {
        // temperature is a Float and is unboxed here, so this compares values. The cast below
        // requires the context to be an Activity.
        if (temperature == displayedTemperature)
            return;
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayedTemperature = temperature;
                // icon updates
                int newIcon;
                int newColor;
                // Thresholds: 60 or more is level 3 in red, above 55 is level 2 in orange, and
                // anything else is level 1 in light grey. For example, 57.5 gives level 2.
                if (displayedTemperature >= 60) {
                    newIcon = R.drawable.ic_temperature_3;
                    newColor = R.color.red;
                } else if (displayedTemperature > 55) {
                    newIcon = R.drawable.ic_temperature_2;
                    newColor = R.color.orange;
                } else {
                    newIcon = R.drawable.ic_temperature_1;
                    newColor = R.color.light_grey_2;
                }

                if (iconRes != newIcon && iconView != null) {
                    iconRes = newIcon;
                    iconView.setImageResource(iconRes);
                }

                // text and color updates
                if (temperatureView != null) {
                    // Integer display truncates, so 57.9 shows as 57, while the other format shows
                    // 57.9.
                    if (TemperatureUnits.isIntegerDisplay()) {
                        temperatureView.setText(String.format("%d\u2103", temperature.intValue()));
                    } else {
                        temperatureView.setText(String.format("%.1f\u2103", temperature));
                    }

                    if (colorRes != newColor) {
                        colorRes = newColor;
                        temperatureView.setTextColor(context.getResources().getColor(colorRes));
                    }
                }
            }
        });
    }

    public void setTemperatureView(@NonNull TextView textView) {
        temperatureView = textView;
        // Float's string form is used here, so the initial 0 shows as 0.0 whatever the display
        // mode.
        temperatureView.setText(String.format("%s\u2103", temperature));
        temperatureView.setTextColor(context.getResources().getColor(colorRes));
    }

    public void setIconView(@NonNull ImageView imageView) {
        iconView = imageView;
        iconView.setImageResource(iconRes);
    }

    public Float getTemperature() {
        return temperature;
    }

    public int getTemperatureLevel() {
        return batteryHelper.getThermalStatus();
    }

    public void updateTemperature() {
        // mock for temperature
        if (ChatSettingView.mockTemperature) {
                temperature = 60f;
        }else {
            // This overwrites any value the ambient sensor stored, so with the mock off the shown
            // value follows the battery reading.
            temperature = TemperatureUnits.convert(batteryTemperature);
        }

        updateTemperatureUi();
        String rName = AppConfig.rName;
    }

    private SensorManager sensorManager;
    private Sensor temperatureSensor;
    private SensorEventListener sensorListener;

    public void startTemperatureSensor() {
        // The battery receiver is registered before the sensor checks, so it runs even without an
        // ambient temperature sensor.
        registerBatteryReceiver();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            LogUtil.logDebugWithTag("TemperatureUtil", "temperatureSensor: sensorManager = null!");
            return;
        }

        temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (temperatureSensor == null) {
            LogUtil.logDebugWithTag("TemperatureUtil", "temperatureSensor: temperatureSensor = null!");
            return;
        }
        sensorManager.registerListener(sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                temperature = event.values[0];
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        }, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Each registration is undone only if it was made, so calling this before
     * startTemperatureSensor still releases the thermal listener.
     */
    public void release() {
        if (sensorManager != null) {
            if (sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            sensorManager = null;
        }
        if (batteryReceiver != null) {
            context.unregisterReceiver(batteryReceiver);
        }
        if (batteryHelper != null) {
            batteryHelper.unregisterThermalListener();
        }
    }
}
