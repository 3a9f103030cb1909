package app.system;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.util.LogUtil;

/**
 * Keeps the cellular link up next to Wi-Fi, so the engine can send over both
 * (TVUEngine.getNetworkHandle finds each link by its address).
 */
public class NetworkConnManager {
    private static final String TAG = "NetworkConnManager";

    /** True while the requested link is up; the engine also sets it when asked to reconnect. */
    public static boolean networkReady = false;

    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            LogUtil.logInfo(TAG, "cellular link available: " + network);
            networkReady = true;
        }

        @Override
        public void onLost(Network network) {
            LogUtil.logInfo(TAG, "cellular link lost: " + network);
            networkReady = false;
        }
    };
    private boolean monitoring = false;

    public NetworkConnManager(Activity activity, Activity context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void startMonitor() {
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        try {
            connectivityManager.requestNetwork(request, callback);
            monitoring = true;
        } catch (SecurityException e) {
            LogUtil.logError(TAG, "startMonitor: " + e.getMessage());
        }
    }

    /**
     * @param resetState also clears networkReady
     */
    public void stopMonitor(boolean resetState) {
        if (monitoring) {
            connectivityManager.unregisterNetworkCallback(callback);
            monitoring = false;
        }
        if (resetState) {
            networkReady = false;
        }
    }
}
