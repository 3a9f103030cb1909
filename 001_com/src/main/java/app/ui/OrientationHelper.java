/*
 * Turns accelerometer readings into a device rotation snapped to 0, 90, 180 or 270. It publishes
 * that value, together with the display rotation read on every event, in two static fields shared
 * process-wide. The constructor builds the listener only when an accelerometer exists, and
 * startListening and stopListening register or remove it at most once. The callback fires only
 * when either value differs from the last pair it reported.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import app.util.LogUtil;

public class OrientationHelper {
    /** current display rotation */
    public static int displayRotation = 1;  // Surface.ROTATION_90

    /** current accelerator or orientation sensor's value */
    public static int deviceRotation = 0;

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private boolean listening = false;
    private SensorEventListener listener;
    /**
     * Starting both at -1 makes the first valid reading trigger the callback; they are updated
     * only while a callback is set.
     */
    private int lastDisplayRotation = -1;
    private int lastDeviceRotation = -1;
    private OnOrientationChangedListener callback;

    @SuppressWarnings("deprecation")
    public OrientationHelper(final Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            listener = new SensorEventListener() {
                @Override
                @SuppressLint("WrongConstant")
                public void onSensorChanged(SensorEvent event) {
                    displayRotation = ((WindowManager)context
                            .getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation();
                    float x = -event.values[0];
                    float y = -event.values[1];
                    float z = -event.values[2];
                    // Squared size of the reading in the screen plane; the square root is never
                    // needed because it is only compared with z squared.
                    float magnitude = x * x + y * y;
                    int orientation = -1;
                    // Don't trust the angle if the magnitude is small compared to the z value
                    if (magnitude * 4 >= z * z) {
                        // The angle is used only when 4·(x²+y²) ≥ z², meaning the in-plane part is
                        // at least half of z; flatter readings leave orientation at -1 and the
                        // event is ignored.
                        float oneEightyOverPi = 57.29577957855f;
                        float angle = (float)Math.atan2(-y, x) * oneEightyOverPi;
                        // The constant converts radians to degrees. Values (0, 9.8, 0) give x = 0,
                        // y = -9.8, an angle of 90 and an orientation of 0; values (9.8, 0, 0)
                        // give an angle of 180 and -90, normalized to 270.
                        orientation = 90 - Math.round(angle);
                        // normalize to 0 - 359 range
                        while (orientation >= 360) {
                            orientation -= 360;
                        }
                        while (orientation < 0) {
                            orientation += 360;
                        }
                    }

                    if (orientation == -1) return;

                    // The bands are ±15° around 0 and 180 and ±10° around 90 and 270; angles
                    // between bands leave deviceRotation at its previous value.
                    if (orientation >= 345 || (orientation >= 0 && orientation <= 15)) {
                        deviceRotation = 0;
                    } else if (orientation >= 80 && orientation <= 100) {
                        deviceRotation = 90;
                    } else if (orientation >= 165 && orientation <= 195) {
                        deviceRotation = 180;
                    } else if (orientation >= 260 && orientation <= 280) {
                        deviceRotation = 270;
                    }

                    if (callback != null) {
                        if (lastDeviceRotation != deviceRotation || lastDisplayRotation != displayRotation) {
                            LogUtil.logInfo("OrientationHelper", "onSensorChanged: deviceRotation="
                                    + deviceRotation + ", displayRotation=" + displayRotation
                                    + ", sensor orientation=" + orientation);

                            lastDeviceRotation = deviceRotation;
                            lastDisplayRotation = displayRotation;
                            callback.onOrientationChanged(deviceRotation, displayRotation);
                        }
                    }
                }
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
        }
    }

    public void startListening() {
        if (sensor == null) {
            LogUtil.logError("OrientationHelper", "Cannot detect sensors. Not enabled");
        } else {
            if (!listening) {
                // The listening flag makes repeated calls register only once.
                sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                listening = true;
            }
        }
    }

    public void stopListening() {
        if (sensor == null) {
            LogUtil.logError("OrientationHelper", "Cannot detect sensors. Invalid disable");
        } else {
            // Calling without a prior start does nothing; only a missing sensor is logged.
            if (listening) {
                sensorManager.unregisterListener(listener);
                listening = false;
            }
        }
    }

    /**
     * A null listener stops notifications but keeps the sensor registered.
     */
    public void setCallback(OnOrientationChangedListener listener) {
        callback = listener;
    }

    public interface OnOrientationChangedListener {
        void onOrientationChanged(final int deviceRotation, final int displayRotation);
    }
}
