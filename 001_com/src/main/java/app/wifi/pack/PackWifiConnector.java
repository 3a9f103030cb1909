/*
 * Connects the phone to a pack's Wi-Fi hotspot after a QR code is scanned, then opens the pack
 * page. processPackConnect turns the scanned data into an SSID and password. It stops early when
 * location is off, when the hotspot is already joined, or when another network with a fixed prefix
 * is joined; otherwise it starts a background thread that rescans up to maxScanAttempts times.
 * Below Android Q it adds a WifiConfiguration, and above Q it requests a network through
 * WifiNetworkSpecifier. WifiStateReceiver and PackNetworkCallback decide when to launch the pack
 * page or re-show the password prompt, sharing flags such as packFound, scanPending and
 * dialogCanceled with the thread; initialize must run before prepareDialogs and
 * processPackConnect.
 */
package app.wifi.pack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.tvuscan.TVUCaptureActivity;

import app.util.LogUtil;

import java.util.List;
import java.util.Objects;

/**
 * Used as one process-wide object through getInstance; initialize binds it to each capture
 * activity and release unbinds it, so fields carry over between scans unless resetParams clears
 * them.
 */
public class PackWifiConnector {

    private final static String MY_TAG = "TVUPackWifiConn";
    /**
     * Action for the pack page; launchPackActivity also sets this app's package on the intent, so
     * the intent resolves only within this app.
     */
    private final static String TVU_MANAGER_SCAN_ALERT_ACTION = "android.intent.action.TVU_ALERT";
    /**
     * Private preferences file that maps a pack id, or an SSID, to the password saved once a
     * connection to the pack succeeded.
     */
    private final static String SHARE_PREF = "PACK_WIFI_FOR_QR";

    /**
     * Static and assigned in initialize from the application context, so it stays the same across
     * activity instances.
     */
    private static WifiManager wifiManager;
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static PackWifiConnector instance = new PackWifiConnector();
    /**
     * Set true when the receiver confirms the pack connection from a connectivity broadcast and
     * opens the pack page.
     */
    public static boolean packConnected = false;
    /**
     * True from the moment the pre-Q connect thread turns Wi-Fi on until the receiver sees
     * WIFI_STATE_ENABLED or WIFI_STATE_UNKNOWN; resetParams does not touch it.
     */
    public static boolean wifiEnabling = false;
    /**
     * SSID of the pack being joined; null means no flow is active, and the receiver's connectivity
     * branch ignores broadcasts while it is null.
     */
    String packSsid;
    ProgressDialog connectProgressDialog;
    AlertDialog forgetHotspotDialog;
    AlertDialog hotspotNotFoundDialog;
    String packKind;
    /**
     * Number of scans the connect thread may start; the pending flag that follows the third scan's
     * results pushes the count to four and ends the search.
     */
    private int maxScanAttempts = 3;
    /**
     * Holds the 15-second connect timeout posted by ConnectingProgressRunnable; resetParams
     * removes its callbacks, so a finished or cancelled flow gets no late password prompt.
     */
    Handler timeoutHandler;
    TVUCaptureActivity activity;
    boolean progressShowing = false;
    private List<ScanResult> scanResults;
    /**
     * True once a connection attempt has been issued; while true, new scan results do not make the
     * receiver call connectFromScanResults again.
     */
    private boolean isConnecting = false;
    private String packPassword;
    private BroadcastReceiver receiver;
    /**
     * Handshake between the receiver and the connect thread: the receiver sets it when scan
     * results arrive, and the thread clears it and starts the next scan. It is volatile because
     * the main thread writes it while the background thread polls it.
     */
    private volatile boolean scanPending = false;
    private Context context;
    /**
     * Records that the supplicant reached ASSOCIATED or FOUR_WAY_HANDSHAKE for the pack SSID, so a
     * later DISCONNECTED counts as a failed join rather than the idle state before joining.
     */
    private boolean associated = false;
    /**
     * Stop signal for the connect thread's loop; resetParams, onPause and the connect timeout set
     * it, and showConnectingProgress clears it.
     */
    volatile boolean dialogCanceled = false;
    /**
     * True when removeNetwork returned false for an existing saved pack config; a later disconnect
     * then leads to the forget-hotspot dialog instead of the wrong-password prompt.
     */
    private boolean removeFailed = false;
    /**
     * Wait in milliseconds (5 seconds) before the receiver shows the forget or password dialog
     * after a failed join.
     */
    private long retryDelay = 5000L;
    /**
     * Raw scanned text, kept so the receiver can rerun processPackConnect after Wi-Fi turns on and
     * can extract the PID field when saving the password.
     */
    private String packData;
    /**
     * Volatile because the receiver writes it on the main thread while the connect thread's loop
     * reads it as its exit condition.
     */
    private volatile boolean packFound = false;
    private SharedPreferences prefs;
    private AlertDialog passwordDialog;
    /**
     * Prevents queuing a second not-found dialog until resetParams clears it.
     */
    private boolean hotspotNotFoundShowing = false;
    private ProgressDialog wifiEnablingDialog;
    /**
     * Only ever set, so the hint for Android Q appears at most once while this single instance
     * lives.
     */
    private boolean tipShown = false;
    private WifiConfiguration selectedConfig;
    /**
     * verifyText, passwordInput and passwordView come from the password dialog layout; verifyText
     * shows red error text above the input.
     */
    private TextView verifyText = null;
    private EditText passwordInput = null;
    private View passwordView = null;
    /**
     * While true, the receiver ignores connectivity and supplicant events and
     * showDelayedMessageDialog does nothing, so prompts do not stack.
     */
    boolean passwordDialogShowing = false;

    public static PackWifiConnector getInstance() {
        return instance;
    }

    /**
     * Clears the field after unregistering so a later initialize registers a fresh receiver;
     * exceptions, such as unregistering a receiver that is no longer registered, are printed and
     * swallowed.
     */
    private void unregisterReceiver() {
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Legacy path: disconnects, then walks the saved configs. It enables the config whose quoted
     * SSID matches, passing true to disable the others, and explicitly disables every other
     * config. For packSsid PACK1 the comparison is against "PACK1" including the quotes.
     * isConnecting keeps the result of the last matching enableNetwork call and stays unchanged if
     * nothing matches.
     */
    private void enableSavedNetwork(String packSsid) {

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        wifiManager.disconnect();
        for (WifiConfiguration conf : configs) {
            if (conf.SSID != null && (conf.SSID.equals("\"" + packSsid + "\""))) {
                LogUtil.logInfo(MY_TAG, "WifiConfiguration SSID: " + conf.SSID + ", PWD:" + conf.wepKeys + ", networkId:" + conf.networkId);
                isConnecting = wifiManager.enableNetwork(conf.networkId, true);

            } else {
                LogUtil.logInfo(MY_TAG, "disableNetwork:" + conf.SSID);
                wifiManager.disableNetwork(conf.networkId);
            }
        }

    }

    /**
     * Branches on API level. On exactly Q (29) it shows a one-time hint to configure the pack by
     * hand and does not connect. Above Q it requests a network through WifiNetworkSpecifier. Below
     * Q it builds a WifiConfiguration from the scan result's capabilities and adds it. Only the
     * pre-Q branch reads the wifi argument, which is why the password dialog can pass null on Q
     * and later.
     */
    private void connectToScanResult(ScanResult wifi) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion == Build.VERSION_CODES.Q) {
            if (context != null && !tipShown) {
                // showToast also restarts the preview and resets parameters, ending this flow.
                showToast(context.getString(R.string.str_config_pack));
                tipShown = true;
            }
        } else if (sdkVersion > Build.VERSION_CODES.Q) {
            try {
                LogUtil.logInfo(MY_TAG, "start androidQ-connectWiFi -> " + packSsid);
                // Targets exactly packSsid with packPassword as a WPA2 passphrase; any exception
                // while building or requesting is caught below and becomes the reinput-password
                // prompt.
                WifiNetworkSpecifier specifierQ =
                        new WifiNetworkSpecifier.Builder()
                                .setSsid(packSsid)
                                .setWpa2Passphrase(packPassword)
                                .build();

                // Removing NET_CAPABILITY_INTERNET lets a hotspot without internet access satisfy
                // the request; requests include that capability by default.
                NetworkRequest requestQ =
                        new NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .setNetworkSpecifier(specifierQ)
                                .build();

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The callback binds the process to the granted network in onAvailable and
                // re-prompts for the password in onUnavailable.
                final ConnectivityManager.NetworkCallback networkCallback = new PackNetworkCallback(this, connectivityManager);

                connectivityManager.requestNetwork(requestQ, networkCallback);
                // Set immediately because the result arrives asynchronously; it keeps the receiver
                // from starting another connection on later scan results.
                isConnecting = true;

            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDelayedMessageDialog(R.string.str_reinput_password, 0);
                    }
                });
            }
        } else {
            try {
                LogUtil.logInfo(MY_TAG, "start connect wifi");
                String ssid = wifi.SSID;
                // Upper-cased so the checks ignore case. WEP is tested first, then any string
                // containing WPA (WPA2 included); everything else is set up as an open network.
                String security = wifi.capabilities.toUpperCase();
                String password = packPassword;
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = "\"" + ssid + "\"";
                conf.status = WifiConfiguration.Status.ENABLED;
                // High priority so the legacy supplicant prefers this config over other saved
                // networks.
                conf.priority = 100000;
                if (security.contains("WEP")) {
                    LogUtil.logInfo(MY_TAG, "Configuring WEP");
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    // A password of only hex digits is stored bare as a hex WEP key, and anything
                    // else is quoted so it is read as ASCII: 1A2B3C4D5E stays as it is, while
                    // pass1234 becomes "pass1234".
                    if (password.matches("^[0-9a-fA-F]+$")) {
                        conf.wepKeys[0] = password;
                    } else {
                        conf.wepKeys[0] = "\"".concat(password).concat("\"");
                    }
                    conf.wepTxKeyIndex = 0;
                } else if (security.contains("WPA")) {
                    LogUtil.logInfo(MY_TAG, "Configuring WPA  " + security + "->" + ssid);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                    // The passphrase is quoted because an unquoted value is read as a raw hex key.
                    conf.preSharedKey = "\"".concat(password).concat("\"");
                } else {
                    LogUtil.logInfo(MY_TAG, "Configuring OPEN network");
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedAuthAlgorithms.clear();
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                }

                // addNetwork returns the new network id, or -1 on failure; the id is only logged,
                // and enableSavedNetwork finds the config again by its SSID.
                int res = wifiManager.addNetwork(conf);
                LogUtil.logInfo(MY_TAG, "Add result " + res);
                enableSavedNetwork(packSsid);
            } catch (Exception e) {
                LogUtil.logDebugWithTag(MY_TAG, e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only the GPS provider, so network-based location alone counts as off;
     * processPackConnect stops with a dialog when this returns false.
     */
    private boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // GPS定位功能是否启用
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True only when Wi-Fi is on, an access point is joined, and its SSID without quotes starts
     * with the prefix in ssidHead; processPackConnect refuses to connect the pack in that case.
     */
    private boolean isConnectedToOsmo() {
        final String ssidHead = "OSMO";
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                LogUtil.logInfo(MY_TAG, "Not connected to an access point");
                return false;// Wi-Fi adapter is ON, but disconnected.
            } else {
                String ssid = wifiInfo.getSSID();
                // getSSID returns the name wrapped in double quotes, so dropping the first and
                // last characters turns "MYNET" (with quotes) into MYNET.
                String connectedSsid = ssid.substring(1, ssid.length() - 1);
                if (connectedSsid.startsWith(ssidHead)) {
                    LogUtil.logInfo(MY_TAG, "connected to OSMO");
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    //wifi扫描，连接PACK热点时的线程
    private void startConnectThread() {
        // Runs the scan-and-connect loop off the UI thread. If Wi-Fi is off it cannot go on: on Q
        // and above it shows a hint that ends the flow; below Q it turns Wi-Fi on and resets,
        // leaving packData and packKind for the receiver to rerun processPackConnect on
        // WIFI_STATE_ENABLED. Otherwise it shows progress, checks the cached scan results, and, if
        // the pack is absent, polls scanPending until the receiver reports the pack, the flow is
        // cancelled, or the scan budget is spent.
        new Thread(new Runnable() {

                @Override
                public void run() {
                    LogUtil.logInfo(MY_TAG, "thread start");

                    if (wifiManager == null) {
                        return;
                    }

                    //未打开Wifi
                    if (!wifiManager.isWifiEnabled()) {
                        if (Build.VERSION.SDK_INT > 29) {
                               if (context != null) {
                                showToast(context.getString(R.string.str_tips_turn_on_wifi));
                               }
                        } else if (Build.VERSION.SDK_INT == 29) {
                            if (context != null) {
                                showToast(context.getString(R.string.str_config_pack));
                               }
                        } else {
                            wifiManager.setWifiEnabled(true);
                            // Gives the capture preview a 200 ms delay before it restarts while
                            // Wi-Fi switches on.
                            activity.restartPreviewAfterDelay(200);
                            resetParams();
                            // Set after resetParams because that method leaves this flag alone;
                            // the receiver clears it once Wi-Fi reports enabled or unknown.
                            wifiEnabling = true;
                        }
                        return;
                    }

                    showConnectingProgress(R.string.str_prepareToConnectConfigT);

                    // Cleared so the receiver's scan handler may start a connection once the pack
                    // appears.
                    isConnecting = false;

                    int scanAttemptCount = 0;
                    // Primes the handshake so the first pass of the loop starts scan 1 without
                    // waiting for a broadcast.
                    scanPending = true;
                    // The cached results may already list the pack, in which case the loop and
                    // scans are skipped.
                    packFound = isPackHotspotFound();

                    if (packFound) {
                        connectFromScanResults();
                        return;
                    }

                    // Spins without sleeping. It exits when the receiver sets packFound (the
                    // receiver then starts the connection itself), or through the cancel and
                    // give-up returns below.
                    while (!packFound) {
                        if (dialogCanceled) {
                            LogUtil.logInfo(MY_TAG, " progress_dialog_canceled. thread end");
                            return;
                        }
                        if (scanPending) {
                            scanPending = false;
                            scanAttemptCount++;

                            // With maxScanAttempts at 3, the pending flags seen at counts 1, 2 and
                            // 3 start scans; the flag set by the third scan's results makes the
                            // count 4, which exceeds the limit and shows the not-found dialog.
                            if (scanAttemptCount <= maxScanAttempts) {
                                LogUtil.logInfo(MY_TAG, "wifi scan" + scanAttemptCount);
                                wifiManager.startScan();
                            } else {
                                LogUtil.logInfo(MY_TAG, "can not find pack hotspot:" + packSsid);

                                showPackNotFoundDialog(packSsid);

                                // Reset also clears hotspotNotFoundShowing, so the next flow can
                                // show the dialog again.
                                resetParams();
                                LogUtil.logInfo(MY_TAG, "thread end");
                                return;
                            }
                        }
                    }
                    LogUtil.logInfo(MY_TAG, "thread end");
                }
            }
        ).start();
    }

    /**
     * Connects to the first scan result whose SSID equals packSsid. Any saved config with that
     * SSID is removed first, so the legacy path adds a fresh one with the current password.
     * Nothing happens if packSsid is null or the pack is no longer listed.
     */
    private void connectFromScanResults() {
        scanResults = wifiManager.getScanResults();

        for (int i = 0; i < scanResults.size(); i++) {
            LogUtil.logInfo(MY_TAG, scanResults.get(i).toString());
            if (packSsid != null && scanResults.get(i).SSID.equals(packSsid)) {
                removeSavedNetwork(scanResults.get(i).SSID);
                LogUtil.logInfo(MY_TAG, "removeExitConfig, connect wifi");
                connectToScanResult(scanResults.get(i));
                break;
            }
        }
    }

    /**
     * Saved configs keep their SSIDs in quotes, so ssid is wrapped in quotes before comparing;
     * returns the first match, or null when none matches.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : configs) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    /**
     * removeFailed is updated only when a saved config exists, and keeps its previous value
     * otherwise. saveConfiguration then persists the saved-network list on the legacy API.
     */
    private void removeSavedNetwork(String ssid) {
        WifiConfiguration wifiConfig;
        if ((wifiConfig = findConfiguredNetwork(ssid)) != null) {
            removeFailed = !wifiManager.removeNetwork(wifiConfig.networkId);
            LogUtil.logInfo(MY_TAG, "removeNetwork:" + wifiConfig.networkId + ", return value=" + (!removeFailed));
        }
        wifiManager.saveConfiguration();
    }

    /**
     * Reads the per-type NetworkInfo for TYPE_WIFI, so it reports the Wi-Fi link whether or not
     * Wi-Fi is the default network.
     */
    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * whether has connected to target pack
     */
    private boolean isConnectedToPackHotspot(String hotspotNname) {
        // Needs Wi-Fi on, a network id other than -1, and an unquoted SSID equal to hotspotNname.
        // Even then it returns true only if ConnectivityManager reports Wi-Fi connected, so an
        // association that is still setting up counts as not connected.
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo.getNetworkId() == -1) {
                LogUtil.logInfo(MY_TAG, "Not connected to an access point");
                return false;// Wi-Fi adapter is ON, but disconnected.
            } else {
                LogUtil.logInfo(MY_TAG, "Connected to an access point");
                String ssid = wifiInfo.getSSID();
                String connectedSsid = ssid.substring(1, ssid.length() - 1);
                if (connectedSsid.equals(hotspotNname)) {
                    LogUtil.logInfo(MY_TAG, "connected to pack wifi hotspot");

                    if (isWifiConnected()) {
                        LogUtil.logInfo(MY_TAG, "pack wifi isConnected");
                        return true;
                    } else {
                        LogUtil.logInfo(MY_TAG, "pack wifi is not connected");
                        return false;
                    }
                } else {
                    LogUtil.logInfo(MY_TAG, "connected to other hotspot");
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * whether found the target pack wifi hotspot
     */
    private boolean isPackHotspotFound() {
        // Reads the latest cached scan results without starting a scan. Objects.equals avoids a
        // NullPointerException when packSsid is null. The connect thread calls it once, and the
        // receiver calls it on every scan or connectivity broadcast it handles.
        scanResults = wifiManager.getScanResults();

        for (final ScanResult wifi : scanResults) {
            if (Objects.equals(wifi.SSID, packSsid)) {
                LogUtil.logInfo(MY_TAG, "has pack wifi hotspot:" + packSsid);
                return true;
            }
        }
        LogUtil.logInfo(MY_TAG, "has no pack wifi hotspot:" + packSsid);
        return false;
    }

    /**
     * Stores the current packPassword under the given key: the PID for kind "10", which
     * loadPackInfo later reads back, or an SSID otherwise. apply writes in the background.
     */
    final void savePackData(String packSsid) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(packSsid, packPassword);
        editor.apply();
        LogUtil.logInfo(MY_TAG, "savePackData, packId=" + packSsid);
    }

    /**
     * Derives the SSID from the pack id through QrCodeParser. It uses a password stored for that
     * id, or else the id's last eight characters: for id ABCD12345678 the default is 12345678. An
     * id shorter than eight characters makes substring throw.
     */
    private void loadPackInfo(String packId) {
        packSsid = QrCodeParser.buildPackTag(packId);
        String defaultPassword = packId.substring(packId.length() - 8);
        packPassword = prefs.getString( packId, defaultPassword);

        LogUtil.logInfo(MY_TAG, "pack_ssid=" + packSsid);
    }

    /**
     * Hides both dialogs, opens the pack page with the kind as the PACK_WIFI_KIND extra, then
     * finishes the capture activity so the scan screen is closed.
     */
    final void launchPackActivity(String packKind) {
        hideProgressDialog();
        hidePasswordDialog();

        Intent intent = new Intent(PackWifiConnector.TVU_MANAGER_SCAN_ALERT_ACTION);
        intent.putExtra("PACK_WIFI_KIND", packKind);
        intent.setPackage(activity.getPackageName());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Builds the password prompt without showing it. Both buttons get null listeners here because
     * setupPasswordDialogButtons replaces them later. The inflated views are kept in fields for
     * showPasswordError and showDelayedMessageDialog.
     */
    private AlertDialog createPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        passwordView = inflater.inflate(R.layout.tvu_scan_dialog_wifi_password, null);
        passwordInput = passwordView.findViewById(R.id.packwifi_pwd);
        verifyText = passwordView.findViewById(R.id.verify_txt);

        builder.setView(passwordView)
                .setPositiveButton(R.string.str_link, null)
                .setNegativeButton(R.string.str_cancel, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Keeps the guard flag in step when the dialog is cancelled, for example
                        // by release.
                        passwordDialogShowing = false;
                    }
                });


        return builder.create();
    }

    //提示框:(连接的PACK热点)xx不存在 以及 wifi、GPS等重要提示
    private AlertDialog createMessageDialog(String message) {
        // Single-button information dialog that does not close on an outside tap; callers attach
        // dismiss listeners that restart the preview and reset state when the user confirms.
        AlertDialog dialog = new AlertDialog.Builder(activity).create();

        dialog.setTitle(activity.getResources().getString(R.string.str_scan_hotspot));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getResources().getString(R.string.str_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        TextView showText = new TextView(activity);
        showText.setTextSize(15);
        showText.setPadding(20, 90, 20, 20);
        showText.setText(message);
        showText.setGravity(Gravity.CENTER);
        dialog.setView(showText);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Writes the prompt into the dialog's verify text in red on the UI thread; the dialog stays
     * open.
     */
    private void showPasswordError(final int prompt) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                verifyText.setText(prompt);
                verifyText.setTextColor(activity.getResources().getColor(android.R.color.holo_red_light));
            }
        });

    }

    /**
     * 隐藏进度框
     */
    final void hideProgressDialog() {
        // Posts to the UI thread, so the connect thread and the receiver can both call it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (connectProgressDialog != null) {
                    LogUtil.logInfo(MY_TAG, "hide progressDialog");
                    connectProgressDialog.dismiss();
                    progressShowing = false;
                } else {
                    LogUtil.logInfo(MY_TAG, "progressDialog is null");
                }
            }
        });
    }

    /**
     * 延迟显示忘记热点提示框
     */
    private void scheduleForgetHotspotDialog(final long delayMillis) {
        // Hops to the UI thread first, so ForgetHotspotRunnable creates its Handler on the main
        // looper before waiting delayMillis.
        activity.runOnUiThread(new ForgetHotspotRunnable(this, delayMillis));
    }

    /**
     * Re-shows the password prompt with messageId in red after delayTime ms. Nothing is shown if
     * the prompt is already up at call time, or if the forget-hotspot dialog is visible when the
     * delay ends. new Handler() binds to the calling thread's looper, so callers must be on a
     * looper thread; every caller here runs on the main thread.
     */
    private void showDelayedMessageDialog(final int messageId, long delayTime) {
        if (passwordDialogShowing) {
            LogUtil.logInfo(MY_TAG, "dialog is already display");
        } else {
            LogUtil.logInfo(MY_TAG, "dialog is not showing");

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (forgetHotspotDialog != null && forgetHotspotDialog.isShowing()) {
                        return;
                    }

                    if (passwordDialog != null) {
                        // Set before showing, so receiver events that arrive during the prompt are
                        // ignored.
                        passwordDialogShowing = true;
                        hideProgressDialog();
                        verifyText.setText(messageId);
                        verifyText.setTextColor(activity.getResources().getColor(android.R.color.holo_red_light));
                        passwordDialog.show();
                    }

                }
            }, delayTime);
        }
    }

    /**
     * Called from the connect thread, so each UI change is posted. hotspotNotFoundShowing is
     * checked and set before posting, so repeated calls queue one dialog until resetParams clears
     * the flag.
     */
    private void showPackNotFoundDialog(String packSsid) {

        LogUtil.logInfo(MY_TAG, "showPackHotSpotNotFoundDialog");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (passwordDialog != null) {
                    passwordDialog.dismiss();
                }
            }
        });

        hideProgressDialog();

        if (!hotspotNotFoundShowing) {
            hotspotNotFoundShowing = true;

            activity.runOnUiThread(new HotspotNotFoundRunnable(this, packSsid));
        }
    }

    /**
     * 隐藏密码弹窗
     */
    private void hidePasswordDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (passwordDialog != null) {
                    LogUtil.logInfo(MY_TAG, "hide password dialog");
                    passwordDialogShowing = false;
                    passwordDialog.dismiss();
                } else {
                    LogUtil.logInfo(MY_TAG, "dialog is null");
                }
            }
        });
    }

    /**
     * 展示连接进度弹窗
     */
    private void showConnectingProgress(final int message) {
        // Clears dialogCanceled so a new connect thread can run, even on Q and later, where no
        // progress dialog or timeout is shown.
        dialogCanceled = false;
        hidePasswordDialog();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            activity.runOnUiThread(new ConnectingProgressRunnable(this, message));
        }
    }

    /**
     * 密码弹窗保持不消失
     */
    private void setupPasswordDialogButtons() {
        // Shown once because AlertDialog buttons exist only after show. Listeners set directly on
        // the buttons replace the default handling that would close the dialog, so a short
        // password keeps it open. The dialog is dismissed again at the end and cannot be cancelled
        // afterwards.
        passwordDialog.show();

        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInfo(MY_TAG, "password sign in");

                // Passwords under eight characters are rejected before any connection attempt:
                // 1234567 shows str_password_lenth and nothing is sent.
                if (passwordInput.getText().toString().length() < 8) {
                    hideProgressDialog();
                    LogUtil.logInfo(MY_TAG, "password length less than 8");

                    showPasswordError(R.string.str_password_lenth);

                } else {
                    packPassword = passwordInput.getText().toString();
                    LogUtil.logInfo(MY_TAG, "input pack_pwd");
                    showConnectingProgress(R.string.str_prepareToConnectConfigT);
                    // Dropping the saved config makes the next attempt use the newly typed
                    // password.
                    removeSavedNetwork(packSsid);
                    // Below Q the thread scans and connects; on Q and later connectToScanResult is
                    // called directly without scanning, since it ignores its argument there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        startConnectThread();
                    } else {
                        connectToScanResult(null);
                    }
                }
            }
        });

        passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset before hiding the dialog, so dialogCanceled stops any running connect
                // thread; the preview restarts at once.
                resetParams();
                if (activity != null) {
                    activity.restartPreviewAfterDelay(0);
                }
                hidePasswordDialog();
            }
        });

        passwordDialog.setCancelable(false);
        passwordDialog.dismiss();
    }

    /**
     * Dismisses the dialogs but keeps them, unlike release; hotspotNotFoundDialog's dismiss
     * listener then clears its field and restarts the preview.
     */
    private void dismissDialogs() {
        if (connectProgressDialog != null) {
            connectProgressDialog.dismiss();
            progressShowing = false;
        }

        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.dismiss();
        }

        if (hotspotNotFoundDialog != null) {
            hotspotNotFoundDialog.dismiss();
        }

        if (wifiEnablingDialog != null && wifiEnablingDialog.isShowing()) {
            wifiEnablingDialog.dismiss();
        }
    }

    /**
     * 重置参数
     */
    final void resetParams() {
        // Returns to idle. Clearing packSsid makes the receiver ignore connectivity events,
        // dialogCanceled ends any connect loop, and the timeout is cancelled. packData, packKind,
        // wifiEnabling and the dialogs are left as they are, which lets the receiver resume a flow
        // once Wi-Fi turns on.
        LogUtil.logInfo(MY_TAG, "initParams");
        packSsid = null;
        isConnecting = false;
        associated = false;
        // With this false, the receiver skips scan-result and supplicant handling.
        QrCodeParser.connected = false;
        packFound = false;
        hotspotNotFoundShowing = false;
        dialogCanceled = true;
        progressShowing = false;
        removeFailed = false;
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
    }

    /**
     * Also ends the current flow: after the toast it restarts the preview and resets parameters.
     */
    private void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                activity.restartPreviewAfterDelay(0);
                resetParams();
            }
        });
    }

    /**
     * The context must be the capture activity itself, since it is cast to it. WifiManager and
     * preferences come from the application context. A receiver is registered only when none
     * exists, so repeated calls do not stack registrations; release unregisters it.
     */
    public void initialize(Context context) {
        this.context = context;
        this.activity = (TVUCaptureActivity) context;

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        prefs = this.context.getApplicationContext().getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
        if (receiver == null) {
            receiver = new WifiStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            //wifi is enable
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            //网络连接状态改变
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Both sides of the comparison are quoted SSIDs, as returned by getSSID and stored in saved
     * configs. Returns and caches the first matching saved config, or null when Wi-Fi is not
     * connected or no saved config matches.
     */
    public WifiConfiguration getConnectedConfig() {
        if (isWifiConnected()) {
            LogUtil.logInfo(MY_TAG, "wifi is connected");
            String networkSSID = wifiManager.getConnectionInfo().getSSID();
            LogUtil.logInfo(MY_TAG, "networkSSID=" + networkSSID);

            for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
                if (conf.SSID != null && (conf.SSID.equals(networkSSID))) {
                    selectedConfig = conf;
                    LogUtil.logInfo(MY_TAG, "select ssid:" + conf.SSID);
                    return selectedConfig;
                }
            }

            return null;
        } else {
            return null;
        }
    }

    /**
     * 启动PACK_WIFI展示页面
     */
    void processPackConnect(String data, String packKind) {
        // Entry point after a scan, and the order matters. Location is checked first, then the
        // data is parsed into packSsid and packPassword. If the pack is already joined it goes
        // straight to the pack page; if a network with the fixed prefix is joined it refuses; only
        // then does the connect thread start. An unknown kind leaves packSsid and packPassword as
        // they were.
        LogUtil.logInfo(MY_TAG, "processPackWifiConnect, result = " + data);

        if (!isGpsEnabled()) {
            LogUtil.logDebugWithTag(MY_TAG, "processPackWifiConnect: gps is closed !");
            AlertDialog messageDialog = createMessageDialog(context.getResources().getString(R.string.str_need_location_service));
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (activity != null) {
                        activity.restartPreviewAfterDelay(0);
                    }
                    resetParams();
                }
            });
            // Cleared so the receiver ignores broadcasts while the dialog is up; the dismiss
            // listener resets the rest.
            packSsid = null;
            messageDialog.show();
            return;
        }

        packData = data;

        // Kind "20" data is split on semicolons: for "X;S:pack;P:12345678" the second and third
        // parts give SSID pack and password 12345678. With fewer than three parts, both fields
        // keep their earlier values.
        if ("20".equals(packKind)) {
            String[] infos = data.split(";");
            if (infos.length >= 3) {
                packSsid = infos[1].replace("S:", "");
                packPassword = infos[2].replace("P:", "");
            }
            LogUtil.logDebugWithTag(MY_TAG, packSsid);
        } else if ("10".equals(packKind)) {
            // Kind "10" data carries a PID field, from which loadPackInfo derives the SSID and
            // password.
            String PID = QrCodeParser.extractJsonField(data, "PID");
            loadPackInfo(PID);
        }

        this.packKind = packKind;

        //首先判断是否已经连接pack wifi，如果已经连接，则直接跳转到页面
        if (isConnectedToPackHotspot(packSsid)) {
            LogUtil.logInfo(MY_TAG, "pack wifi has connected, direct to load webview");
            launchPackActivity(this.packKind);
        } else {
            LogUtil.logInfo(MY_TAG, "start to connect pack wifi");
            if (isConnectedToOsmo()) {
                AlertDialog messageDialog = createMessageDialog(activity.getResources().getString(R.string.str_has_connected_osmo));
                messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (activity != null) {
                            activity.restartPreviewAfterDelay(0);
                        }
                        resetParams();
                    }
                });
                packSsid = null;
                messageDialog.show();
                return;
            }
            startConnectThread();
        }
    }

    /**
     * 初始化各种弹窗或提示框。设置好相关参数，等待调用。
     */
    public void prepareDialogs() {
        // Creates each dialog once per connector and then resets state; it must run after
        // initialize because the builders use activity.
        if (connectProgressDialog == null) {
            LogUtil.logInfo(MY_TAG, "create progressDialog for connect pack wifi");

            connectProgressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
            connectProgressDialog.setCanceledOnTouchOutside(false);
        }

        if (passwordDialog == null) {
            LogUtil.logInfo(MY_TAG, "create mPassWordDialog");
            passwordDialog = createPasswordDialog();
            passwordDialog.setCanceledOnTouchOutside(false);
            // Buttons are wired now, while the dialog is new, so later shows keep the stay-open
            // behaviour.
            setupPasswordDialogButtons();
        }

        resetParams();
    }

    /**
     * 释放资源
     */
    public void release() {
        // activity is cleared first, so the receiver's guard stops handling broadcasts at once.
        // Cancelling the dialogs fires their cancel listeners, which clears passwordDialogShowing.
        // Dropping packData and packKind keeps a later Wi-Fi enable from resuming a flow.
        activity = null;
        unregisterReceiver();
        LogUtil.logInfo(MY_TAG, "deInitResource");

        if (connectProgressDialog != null) {
            connectProgressDialog.cancel();
            connectProgressDialog = null;
        }

        if (passwordDialog != null) {
            passwordDialog.cancel();
            passwordDialog = null;
        }
        packData = null;
        packKind = null;
        resetParams();
    }

    /**
     * 暂停时关闭弹窗并取消连接流程
     */
    public void onPause() {
        // Setting dialogCanceled stops the connect thread's loop; other flow fields are kept.
        LogUtil.logInfo(MY_TAG, "onPause");
        dismissDialogs();
        dialogCanceled = true;
    }

    //网络回调
    class PackNetworkCallback extends ConnectivityManager.NetworkCallback {

        final ConnectivityManager connectivityManager;
        final PackWifiConnector owner;

        /**
         * Holds the connector and ConnectivityManager so the runnables below can reach them;
         * connectToScanResult creates one callback per request.
         */
        PackNetworkCallback(PackWifiConnector owner, ConnectivityManager connectivityManager) {
            super();
            this.owner = owner;
            this.connectivityManager = connectivityManager;
        }

        /**
         * The work is posted to the UI thread, because launching the page and touching dialogs
         * must happen there.
         */
        @Override
        public void onAvailable(Network network) {
            LogUtil.logInfo(MY_TAG, "Network onAvailable");

            activity.runOnUiThread(new BindNetworkRunnable(this, network));
        }

        /**
         * Reported when the requested network cannot be provided; the prompt lets the user try
         * another password.
         */
        public void onUnavailable() {
            LogUtil.logInfo(MY_TAG, "Network onUnavailable");
            activity.runOnUiThread(new ReinputPasswordRunnable(this));
        }

        class BindNetworkRunnable implements Runnable {

            final Network network;
            final PackNetworkCallback callback;

            BindNetworkRunnable(PackNetworkCallback callback, Network network) {
                this.callback = callback;
                this.network = network;
            }

            @Override
            public void run() {
                ConnectivityManager cm = callback.connectivityManager;
                if (cm != null) {
                    // Routes later network traffic of this process over the pack network, even
                    // though that network has no internet capability.
                    cm.bindProcessToNetwork(network);
                    callback.owner.launchPackActivity(callback.owner.packKind);
                    // The key is the PID for kind "10", matching what loadPackInfo reads, and the
                    // SSID otherwise.
                    callback.owner.savePackData("10".equals(callback.owner.packKind)
                            ? QrCodeParser.extractJsonField(callback.owner.packData, "PID")
                            : callback.owner.packSsid);
                }
            }
        }

        class ReinputPasswordRunnable implements Runnable {
            final PackNetworkCallback callback;

            ReinputPasswordRunnable(PackNetworkCallback callback) {
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.owner.showDelayedMessageDialog(R.string.str_reinput_password, 0);
            }
        }
    }

    //未找到目标热点提示框
    class HotspotNotFoundRunnable implements Runnable {

        final String packSsid1;
        final PackWifiConnector owner;

        /**
         * Builds the message by joining the hotspot label, the SSID and the not-exist label.
         * Skipped when the activity is already finishing, so no dialog attaches to a closing
         * window.
         */
        HotspotNotFoundRunnable(PackWifiConnector owner, String packSsid) {
            this.owner = owner;
            this.packSsid1 = packSsid;
        }

        @Override
        public void run() {

            if (!activity.isFinishing()) {
                hotspotNotFoundDialog = createMessageDialog(String.format("%s%s%s",
                        activity.getResources().getString(R.string.str_hotspot), packSsid1, activity.getResources().getString(R.string.str_not_exsit)));
                hotspotNotFoundDialog.setOnDismissListener(new HotspotNotFoundDismissListener(this));
                hotspotNotFoundDialog.show();
            }
        }

        class HotspotNotFoundDismissListener implements DialogInterface.OnDismissListener {

            final HotspotNotFoundRunnable runnable;

            HotspotNotFoundDismissListener(HotspotNotFoundRunnable runnable) {
                this.runnable = runnable;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Restarts the preview and drops the field, so dismissDialogs does not touch a
                // stale dialog.
                if (runnable.owner.activity != null) {
                    runnable.owner.activity.restartPreviewAfterDelay(0);
                }
                runnable.owner.hotspotNotFoundDialog = null;
            }
        }
    }

    // 正在连接pack的进度条弹窗，超时提示重输密码
    class ConnectingProgressRunnable implements Runnable {

        final int message;
        final PackWifiConnector owner;

        /**
         * On the UI thread, shows the progress dialog and arms a fresh 15000 ms timeout. Any
         * pending timeout is removed first, so only the latest attempt can time out. The Handler
         * is created here so it runs on the main looper.
         */
        ConnectingProgressRunnable(PackWifiConnector owner, int message) {
            this.owner = owner;
            this.message = message;
        }

        @Override
        public void run() {
            if (connectProgressDialog != null) {
                connectProgressDialog.setMessage(activity.getResources().getString(message));
                connectProgressDialog.setMax(100);
                connectProgressDialog.setProgress(0);
                connectProgressDialog.show();
                progressShowing = true;
            }

            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
            }
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(new ConnectingTimeoutRunnable(this), 15000L);
        }

        class ConnectingTimeoutRunnable implements Runnable {
            final ConnectingProgressRunnable progressRunnable;

            ConnectingTimeoutRunnable(ConnectingProgressRunnable progressRunnable) {
                this.progressRunnable = progressRunnable;
            }

            @Override
            public void run() {
                // If the progress dialog was already hidden by success, failure or reset, the
                // attempt ended another way and no prompt is shown.
                if (!progressRunnable.owner.progressShowing) {
                    return;
                }
                if (progressRunnable.owner.connectProgressDialog != null) {
                    progressRunnable.owner.connectProgressDialog.dismiss();
                    progressRunnable.owner.progressShowing = false;

                    // Also stops the connect thread if it is still scanning.
                    progressRunnable.owner.dialogCanceled = true;
                }
                progressRunnable.owner.showDelayedMessageDialog(R.string.str_reinput_password, 0);
            }
        }
    }

    //忘记热点提示框
    class ForgetHotspotRunnable implements Runnable {
        final long delayMillis;
        final PackWifiConnector owner;

        ForgetHotspotRunnable(PackWifiConnector owner, long delayMillis) {
            this.owner = owner;
            this.delayMillis = delayMillis;
        }

        @Override
        public void run() {
            // The Handler is created inside a runnable posted to the UI thread, so the delay runs
            // on the main looper.
            new Handler().postDelayed(new ForgetHotspotDialogRunnable(this), delayMillis);
        }

        class ForgetHotspotDialogRunnable implements Runnable {

            final ForgetHotspotRunnable forgetRunnable;

            ForgetHotspotDialogRunnable(ForgetHotspotRunnable forgetRunnable) {
                this.forgetRunnable = forgetRunnable;
            }

            @Override
            public void run() {
                // The password prompt wins: if it appeared during the delay, nothing is shown.
                if (forgetRunnable.owner.passwordDialogShowing) {
                    return;
                }

                // Reset before showing, so the receiver stops acting on this pack while the advice
                // is on screen.
                forgetRunnable.owner.resetParams();

                forgetRunnable.owner.forgetHotspotDialog = forgetRunnable.owner.createMessageDialog(activity.getResources().getString(R.string.str_forget_hotspot));
                forgetRunnable.owner.forgetHotspotDialog.setOnDismissListener(new ForgetHotspotDismissListener(this));

                forgetRunnable.owner.hideProgressDialog();

                forgetRunnable.owner.forgetHotspotDialog.show();
            }

            class ForgetHotspotDismissListener implements DialogInterface.OnDismissListener {

                final ForgetHotspotDialogRunnable dialogRunnable;

                ForgetHotspotDismissListener(ForgetHotspotDialogRunnable dialogRunnable) {
                    this.dialogRunnable = dialogRunnable;
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialogRunnable.forgetRunnable.owner.activity != null) {
                        dialogRunnable.forgetRunnable.owner.activity.restartPreviewAfterDelay(0);
                    }

                    dialogRunnable.forgetRunnable.owner.forgetHotspotDialog = null;
                }
            }

        }
    }


    /**
     * Central event handler for the flow; every branch returns early when activity is gone or not
     * resumed. A connectivity event that does not complete the flow falls through into the
     * scan-results handling.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        final PackWifiConnector owner;

        private WifiStateReceiver() {
            super();
            this.owner = PackWifiConnector.this;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // don't do anything when activity is paused.
            if (owner.activity == null || !owner.activity.isResumed) {
                return;
            }

            switch (action) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    NetworkInfo cni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (cni != null) {
                        LogUtil.logInfo(MY_TAG, " info = " + cni.getType() + intent.getAction() + cni.toString());

                        // No active flow, so connectivity changes are ignored.
                        if (owner.packSsid == null) {
                            return;
                        }

                        if (owner.passwordDialogShowing) {
                            return;
                        }

                        // Launches only after the QR data was processed and Wi-Fi is connected to
                        // exactly packSsid; the password is saved under the PID extracted from
                        // packData.
                        if (QrCodeParser.connected && cni.isConnected()) {

                            if (owner.isConnectedToPackHotspot(owner.packSsid)) {
                                LogUtil.logInfo(MY_TAG, "have connected to PACK");
                                owner.savePackData(QrCodeParser.extractJsonField(owner.packData, "PID"));
                                owner.launchPackActivity(owner.packKind);
                                packConnected = true;
                                return;
                            }
                        }
                    }
                    // 未跳转时继续按扫描结果处理
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // Sets scanPending for the connect thread's next scan, records whether the
                    // pack is listed, and starts a connection only when none is already in
                    // progress.
                    LogUtil.logInfo(MY_TAG, "SCAN_RESULTS_AVAILABLE_ACTION  isCalled=" + QrCodeParser.connected);
                    if (!QrCodeParser.connected) {
                        return;
                    }

                    owner.scanPending = true;
                    owner.packFound = owner.isPackHotspotFound();
                    LogUtil.logInfo(MY_TAG, "is_connecting_pack=" + owner.isConnecting + " isPackFound=" + owner.packFound);
                    if (!owner.isConnecting && owner.packFound) {
                        owner.connectFromScanResults();
                    }
                    break;

                case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                    LogUtil.logInfo(MY_TAG, "receive Supplicant_state_changed_action, isCalled=" + QrCodeParser.connected);
                    // Supplicant events are handled only after QR processing, with no prompt
                    // showing and the pack seen in a scan.
                    if (!QrCodeParser.connected) {
                        LogUtil.logInfo(MY_TAG, "have not parse Qrcode");
                        return;
                    }

                    if (owner.passwordDialogShowing) {
                        LogUtil.logInfo(MY_TAG, "password dialog is displaying");
                        return;
                    }

                    if (!owner.packFound) {
                        LogUtil.logInfo(MY_TAG, "target pack not found");
                        return;
                    }

                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String ssid = wifiInfo.getSSID();

                    // Strips the quotes from getSSID, as in isConnectedToOsmo.
                    String connectedSsid = ssid.substring(1, ssid.length() - 1);
                    SupplicantState mState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                    LogUtil.logInfo(MY_TAG, "connect to wifi:" + connectedSsid + " hotspot " + " mState " + mState);
                    if (connectedSsid.equals(owner.packSsid)) {
                        switch (mState) {
                            case ASSOCIATED:
                                LogUtil.logInfo(MY_TAG, "ASSOCIATED");
                                owner.associated = true;
                                break;

                            case FOUR_WAY_HANDSHAKE:
                                LogUtil.logInfo(MY_TAG, "FOUR_WAY_HANDSHAKE");
                                owner.associated = true;
                                break;

                            case COMPLETED:
                                LogUtil.logInfo(MY_TAG, "completed");
                                break;

                            // A disconnect counts as a failure only after the pack reached
                            // association; disconnects from earlier states are ignored. associated
                            // is cleared, so one failure gives one prompt.
                            case DISCONNECTED:
                                if (!owner.associated) {
                                    break;
                                }
                                owner.associated = false;

                                // When removing a saved pack config failed earlier, the
                                // forget-hotspot dialog is scheduled after retryDelay instead of a
                                // password prompt.
                                if (owner.removeFailed) {
                                    LogUtil.logInfo(MY_TAG, "The hotspot has been configured by other application");
                                    owner.scheduleForgetHotspotDialog(owner.retryDelay);
                                    return;
                                }

                                // Both outcomes show the wrong-password prompt after retryDelay;
                                // the error code changes only what is logged.
                                int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 123);
                                if (error == WifiManager.ERROR_AUTHENTICATING) {
                                    LogUtil.logDebugWithTag(MY_TAG, "error authenticating");
                                    owner.showDelayedMessageDialog(R.string.str_password_wrong, owner.retryDelay);
                                } else {
                                    LogUtil.logInfo(MY_TAG, "disconnect, resume to connect pack");
                                    owner.showDelayedMessageDialog(R.string.str_password_wrong, owner.retryDelay);
                                }
                                break;
                            case AUTHENTICATING:
                                LogUtil.logInfo(MY_TAG, "authenticating");
                                break;
                            case SCANNING:
                                LogUtil.logInfo(MY_TAG, "scanning");
                                break;

                            case UNINITIALIZED:
                                LogUtil.logInfo(MY_TAG, "UNINITIALIZED");
                                break;

                            default:
                                LogUtil.logInfo(MY_TAG, "other state=" + mState);
                                break;
                        }
                    } else {
                        // Another network completing its join means the phone is on a different
                        // network. That network is removed, the pack config re-enabled, and the
                        // password prompt shown after retryDelay.
                        if (mState != SupplicantState.COMPLETED) {
                            return;
                        }
                        LogUtil.logInfo(MY_TAG, "connect other ssid");
                        removeSavedNetwork(wifiInfo.getSSID());
                        enableSavedNetwork(owner.packSsid);
                        owner.showDelayedMessageDialog(R.string.str_reinput_password, owner.retryDelay);
                    }
                    break;

                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                    switch (wifiState) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            LogUtil.logInfo(MY_TAG, "wifi disabling");
                            break;

                        case WifiManager.WIFI_STATE_DISABLED:
                            LogUtil.logInfo(MY_TAG, "wifi disabled");
                            break;

                        case WifiManager.WIFI_STATE_ENABLING:
                            LogUtil.logInfo(MY_TAG, "wifi enabling");
                            // The dialog is built on the UI thread and cannot be cancelled; it
                            // stays until WIFI_STATE_ENABLED or WIFI_STATE_UNKNOWN dismisses it.
                            if (owner.activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        wifiEnablingDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
                                        wifiEnablingDialog.setMessage(activity.getResources().getString(R.string.str_enabling_wifi));
                                        wifiEnablingDialog.setMax(100);
                                        wifiEnablingDialog.setProgress(0);
                                        wifiEnablingDialog.setCancelable(false);
                                        wifiEnablingDialog.show();
                                    }
                                });
                            }
                            break;

                        case WifiManager.WIFI_STATE_ENABLED:
                            LogUtil.logInfo(MY_TAG, "wifi enabled");
                            wifiEnabling = false;
                            if (owner.wifiEnablingDialog != null && owner.wifiEnablingDialog.isShowing()) {
                                owner.wifiEnablingDialog.dismiss();
                                owner.wifiEnablingDialog = null;
                            }
                            // Resumes the flow paused when the connect thread turned Wi-Fi on:
                            // packData and packKind survive resetParams, so processPackConnect
                            // runs again with the same QR data.
                            if (owner.packData != null && owner.packKind != null) {
                                QrCodeParser.connected = true;
                                owner.processPackConnect(owner.packData, owner.packKind);
                            } else {
                                QrCodeParser.connected = false;
                            }
                            break;

                        case WifiManager.WIFI_STATE_UNKNOWN:
                            LogUtil.logDebugWithTag(MY_TAG, "unknown wifi state");
                            // An unknown state ends the wait for Wi-Fi and blocks scan-result and
                            // supplicant handling.
                            wifiEnabling = false;
                            QrCodeParser.connected = false;
                            if (owner.wifiEnablingDialog != null && owner.wifiEnablingDialog.isShowing()) {
                                owner.wifiEnablingDialog.dismiss();
                                owner.wifiEnablingDialog = null;
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

}
