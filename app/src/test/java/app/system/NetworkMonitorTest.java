package app.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.stubs.engine.ShadowTVUEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

/** Wi-Fi Direct and network / GPS monitoring, started by the preview screen through tvuCreated. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    @Test
    public void cellularLinkIsRequestedAndTracked() {
        TvuPreviewActivity activity = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback link = shadowOf(cm).getNetworkCallbacks().iterator().next();
        link.onAvailable(cm.getActiveNetwork());
        assertTrue(NetworkConnManager.networkReady);
        link.onLost(cm.getActiveNetwork());
        assertFalse(NetworkConnManager.networkReady);
    }

    /**
     * The thread tvuCreated starts, made here directly: the SDK keeps the first one it made, which an earlier test's
     * screen may have started without the permission. Without it the thread ends at once.
     */
    @Test
    public void gpsFixesReachTheEngineOnlyWithPermission() throws Exception {
        TvuPreviewActivity activity = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        LocationThread denied = new LocationThread(activity);
        denied.start();
        denied.join(5000);
        assertFalse(denied.isAlive());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationThread gps = new LocationThread(activity);
        gps.start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(2.2945);
        fix.setLatitude(48.8584);
        fix.setAccuracy(7.5f);
        Object[] expected = {2.2945, 48.8584, 7.5f};
        for (long end = System.currentTimeMillis() + 20000; !Arrays.equals(expected, ShadowTVUEngine.config("setGpsInfo"))
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(lm).simulateLocation(fix); // until the thread has registered and passed it on
        }
        assertArrayEquals(expected, ShadowTVUEngine.config("setGpsInfo"));
        gps.stopLocationThread();
        gps.join(5000);
        assertFalse(gps.isAlive());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    /** The network the engine asks for by address is the one holding that whole address. */
    @Test
    public void networkIsFoundByWholeAddress() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (int i = 0; i < networks.length; i++) {
            LinkProperties link = new LinkProperties();
            link.addLinkAddress(new LinkAddress("192.0.2.10" + (i == 0 ? "1" : "") + "/24"));
            shadowOf(cm).setLinkProperties(networks[i], link);
        }
        assertEquals(networks[1].getNetworkHandle(), TVUEngine.getNetworkHandle("192.0.2.10"));
    }

    /** A network without link properties is skipped, not a crash of the lookup. */
    @Test
    public void networkWithoutLinkPropertiesIsSkipped() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("192.0.2.10/24"));
        shadowOf(cm).setLinkProperties(networks[networks.length - 1], link);
        assertEquals(networks[networks.length - 1].getNetworkHandle(), TVUEngine.getNetworkHandle("192.0.2.10"));
    }

    /** P2P is off by default (P2pService.enabled): the P2P broadcasts the SDK routes to it start no engine P2P link. */
    @Test
    public void disabledWifiDirectStartsNoP2pLink() {
        TvuPreviewActivity activity = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0, true,
                NetworkInfo.State.CONNECTED);
        WifiP2pDevice self = new WifiP2pDevice();
        self.status = WifiP2pDevice.CONNECTED;
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        activity.sendBroadcast(new Intent("android.intent.action.TVU_DISCOV_PEERS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowTVUEngine.config("p2pServer"));
        assertNull(ShadowTVUEngine.config("startWiFiP2pClient"));
    }
}
