package app.system;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.gardario.android.engine.TVUEngine;

import app.common.PermissionUtil;
import app.util.LogUtil;

/**
 * Looper thread that listens to GPS and network locations and passes each fix to the engine.
 */
public class LocationThread extends Thread implements LocationListener {
    private static final String TAG = "LocationThread";
    private static final long MIN_INTERVAL_MS = 5000;

    private final LocationManager locationManager;
    private final Context context;
    private volatile Looper looper;
    private volatile boolean stopped;
    private final Object lock = new Object();

    public LocationThread(Activity activity) {
        super("Thread-Location");
        this.context = activity.getApplicationContext();
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void run() {
        if (locationManager == null || !PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LogUtil.logInfo(TAG, "no location permission or service");
            return;
        }
        Looper.prepare();
        looper = Looper.myLooper();
        synchronized (lock) {
            if (stopped) {
                return;
            }
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_INTERVAL_MS, 0, this, looper);
                }
            }
        }
        Looper.loop();
    }

    public void stopLocationThread() {
        synchronized (lock) {
            stopped = true;
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }
        if (looper != null) {
            looper.quitSafely();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        TVUEngine.getInstance().native_setGpsInfo(location.getLongitude(), location.getLatitude(), location.getAccuracy());
    }
}
