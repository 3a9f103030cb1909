/*
 * Tracks the device's thermal status through PowerManager on API level Q and later. The
 * constructor builds a listener that copies each status change into a field, which
 * getThermalStatus reads. That field is updated only between registerThermalListener and
 * unregisterThermalListener.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

public class PowerManagerUtil {
    private PowerManager powerManager;
    private Context      context;
    private int          lastThermalStatus;
    private int          thermalChangeCount;
    private boolean      firstCheck = true;
    private PowerManager.OnThermalStatusChangedListener thermalListener;
    private int                            thermalStatus;

    public PowerManagerUtil(Context context) {
        this.context = context;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thermalListener = new PowerManager.OnThermalStatusChangedListener() {
                public void onThermalStatusChanged(int status) {
                    LogUtil.logError("PowerManagerUtil", "onThermalStatusChanged: current status = " + status);
                    thermalStatus = status;
                }
            };
        }
    }

    public int getThermalStatus() {
        // Returns 0 until the first callback arrives, and always 0 below Q, where no listener
        // exists.
        return thermalStatus;
    }

    public void registerThermalListener() {
        // Below Q, thermalListener is null, so this guard also keeps a null listener from reaching
        // PowerManager.
        if (powerManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        powerManager.addThermalStatusListener(this.thermalListener);
    }

    public void unregisterThermalListener() {
        if (powerManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        powerManager.removeThermalStatusListener(this.thermalListener);
    }
}
