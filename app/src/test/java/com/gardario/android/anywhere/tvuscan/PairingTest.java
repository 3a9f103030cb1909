package com.gardario.android.anywhere.tvuscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.gardario.android.sdk.SdkLifecycleTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.StartedApp;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.PartyLineTest;
import com.gardario.android.anywhere.model.SuperTokenInfo;
import com.gardario.android.anywhere.model.TVUPairCallback;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.sdk.SdkLifecycleTest;
import com.gardario.android.stubs.servers.UserServiceStub;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.SpUtil;

/** Pairing with a receiver, Pack Wi-Fi from a QR code and the PID scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PairingTest.RealGalleryBitmap.class)
public class PairingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserServiceStub userService = StartedApp.servers.userService;

    /** The preview screen's scan button opens the scanner; a typed pair code is paired at token_pair.action. */
    @Test
    public void pairsWithTypedCode() {
        TvuPreviewActivity preview = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        preview.findViewById(R.id.buttonScanBarcode).performClick();
        ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(291, started.requestCode);
        TVUCaptureActivity scanner = openScanner(started.intent);
        String code = userService.issuePairCode();

        type(scanner, code);
        scanner.findViewById(R.id.btn_apply_pair).performClick();

        String success = app.getString(R.string.str_info_success);
        await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        String peerId = TVUEngine.getInstance().native_get_peerID().substring(2);
        assertEquals(peerId, userService.pairedWith(code));
        assertEquals("Android_T", userService.pairedDevice(peerId).get("device.type").getAsString());

        // the same code again: the server's "already paired" answer is shown
        scanner.findViewById(R.id.btn_apply_pair).performClick();
        String already = app.getString(R.string.str_info_already_paired);
        await(() -> already.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The typed code's rules: only 8 letters or digits start pairing. */
    @Test
    public void typedCodeOfWrongLengthIsRefused() {
        TVUCaptureActivity scanner = openScanner(new Intent());
        EditText code = scanner.findViewById(R.id.et_enter_code);
        code.setText("1234-567");
        assertEquals("", code.getText().toString());
        type(scanner, "1234567");
        scanner.findViewById(R.id.btn_apply_pair).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.str_input_valid_text), ShadowToast.getTextOfLatestToast());
    }

    /** A pair code in a QR picture scanned from the preview screen is paired; an unknown one gets its result text. */
    @Test
    public void pairsWithScannedCode() {
        TvuPreviewActivity preview = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        String code = userService.issuePairCode();
        scan(preview, code);
        await(() -> userService.pairedWith(code) != null);
        assertEquals(TVUEngine.getInstance().native_get_peerID().substring(2), userService.pairedWith(code));

        scan(preview, "00000000");
        String invalid = app.getString(R.string.str_info_token_invalid);
        await(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A scanned pairing link stores its server's environment and asks for a restart; the next start pairs the
     * kept link's code and drops the link. A link with an unknown code gets its result text.
     */
    @Test
    public void pairsWithScannedServerConfiguration() {
        SharedPreferences prefs = app.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        String link = "http://" + Uri.parse(userService.alertUrl()).getEncodedAuthority()
                + "/tvucc/token_enviroment.action?pairCode=";
        String code = userService.issuePairCode();
        ActivityController<TvuPreviewActivity> screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup();
        scan(screen.get(), link + code);
        await(() -> shows(screen.get(), app.getString(R.string.str_restart)));
        assertEquals("Custom", prefs.getString("MODE", null));
        assertEquals("127.0.0.1", prefs.getString("PEER_SERVICE_IP", null));
        assertNull(userService.pairedWith(code));

        TvuPreviewActivity preview = restartApp(screen);
        await(() -> shows(preview, app.getString(R.string.str_info_success)));
        assertEquals(TVUEngine.getInstance().native_get_peerID().substring(2), userService.pairedWith(code));
        assertNull(prefs.getString("extra_restart_app", null));

        scan(preview, link + "00000000");
        await(() -> shows(preview, app.getString(R.string.str_info_token_invalid)));
    }

    /** A join by link over a restart: a scanned party link that needs the other region is kept, and the next start joins it. */
    @Test
    public void joinsPartyKeptOverRegionRestart() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        String code = StartedApp.servers.partyLine.createParty("Show", null);
        String link = "https://cn.vendor.example/partyline?join_id=" + code;
        ActivityController<TvuPreviewActivity> screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup();
        SpUtil.getInstance("PARTYLINE_PREF", 0).putString("PARTYLINE_NICKNAME", "Cam 1");
        scan(screen.get(), link);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> link.equals(prefs.getString("extra_restart_app", null)));

        TvuPreviewActivity preview = restartApp(screen);
        PartyLineTest.waitFor(() -> AGApi.getInstance().isJoinSuccess());
        assertEquals(code, AGApi.getInstance().getChannelId());
        assertNull(prefs.getString("extra_restart_app", null));
        PartyLineTest.leaveParty(preview);
    }

    /** 001's entry: a configuration handed over as JSON is stored once; bad JSON is a server error. */
    @Test
    public void storesServerConfigurationFromJson() {
        SharedPreferences prefs = app.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        List<String> events = new CopyOnWriteArrayList<>();
        TVUPairCallback callback = noting(events);
        String environment = userService.environment().toString();

        SuperTokenInfo.parseEnhancedTokenInfo(app, prefs, environment, callback);
        assertEquals("Custom", prefs.getString("MODE", null));
        assertEquals(443, prefs.getInt("BLOB_PORT", 0));
        assertEquals("http://127.0.0.1/tp/tr/TransferServlet", prefs.getString("TPC_URL", null));
        SuperTokenInfo.parseEnhancedTokenInfo(app, prefs, environment, callback);
        SuperTokenInfo.parseEnhancedTokenInfo(app, prefs, "[1,2]", callback);
        assertEquals(List.of("changed", app.getString(R.string.str_server_error)), events);
    }

    /** A Wi-Fi QR code makes the scanner join the Pack's hotspot and open the Pack page. */
    @Test
    public void joinsPackWifiFromQrCode() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = "TVUPACK_1234";
        hotspot.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(List.of(hotspot));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        TVUCaptureActivity scanner = openScanner(new Intent());

        pickPicture(scanner, qrCode("WIFI:T:WPA2;S:TVUPACK_1234;P:pack-pass-1234;;"));
        await(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertFalse(scanner.isFinishing());

        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(7));
        shadowOf(Looper.getMainLooper()).idle();
        Intent pack = shadowOf(scanner).getNextStartedActivity();
        assertEquals("android.intent.action.TVU_ALERT", pack.getAction());
        assertEquals("20", pack.getStringExtra("PACK_WIFI_KIND"));
        assertEquals(7, cm.getBoundNetworkForProcess().getNetId());
        assertTrue(scanner.isFinishing());
    }

    /** A Pack hotspot that the scans do not find is reported as not found. */
    @Test
    public void reportsPackHotspotNotFound() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ScanResult other = new ScanResult();
        other.SSID = "Office";
        shadowOf(wifi).setScanResults(List.of(other));
        TVUCaptureActivity scanner = openScanner(new Intent());

        pickPicture(scanner, qrCode("WIFI:T:WPA2;S:TVUPACK_1234;P:pack-pass-1234;;"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Hotspot TVUPACK_1234 was not found.",
                ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    /** In PID mode a typed 16-character PID is returned as SCAN_RESULT; a shorter one is refused. */
    @Test
    public void returnsTypedPid() {
        TVUCaptureActivity scanner = openScanner(new Intent().putExtra("SCAN_CODE_FORMAT", 1));
        type(scanner, "ABCDEF012345678");
        scanner.findViewById(R.id.btn_apply_pair).performClick();
        assertEquals(app.getString(R.string.str_enter_valid_pid_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());

        type(scanner, "ABCDEF0123456789");
        scanner.findViewById(R.id.btn_apply_pair).performClick();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("ABCDEF0123456789", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals(1, shadowOf(scanner).getResultIntent().getIntExtra("SCAN_RESULT_FORMAT", 0));
    }

    /** Notes each result and each configuration change ("changed"). */
    private static TVUPairCallback noting(List<String> events) {
        return new TVUPairCallback() {
            @Override public void onShowProgress(String info) { }
            @Override public void onHideProgress() { }
            @Override public void onShowDebugInfo(String info) { }
            @Override public void onPopResultInfo(String info) { events.add(info); }
            @Override public void onConfigureChanged(String info) { events.add("changed"); }
        };
    }

    /** The preview screen's scan button, the QR picture picked in the scanner, the scanner's result back to the screen. */
    private void scan(TvuPreviewActivity preview, String text) {
        preview.findViewById(R.id.buttonScanBarcode).performClick();
        ShadowActivity.IntentForResult started = shadowOf(preview).getNextStartedActivityForResult();
        TVUCaptureActivity scanner = openScanner(started.intent);
        pickPicture(scanner, qrCode(text));
        shadowOf(preview).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The screen is left, the process starts again with the stored settings and opens the screen anew. */
    private TvuPreviewActivity restartApp(ActivityController<TvuPreviewActivity> screen) {
        screen.pause().stop().destroy();
        SdkLifecycleTest.restart(app);
        return Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
    }

    private static boolean shows(TvuPreviewActivity preview, String message) {
        return PartyLineTest.shows(preview.findViewById(R.id.pop_message_view), message);
    }

    private TVUCaptureActivity openScanner(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // no beep player: closing its sound file's descriptor needs java.io opened to Robolectric
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        intent.setClass(app, TVUCaptureActivity.class);
        return Robolectric.buildActivity(TVUCaptureActivity.class, intent).setup().get();
    }

    private static void type(TVUCaptureActivity scanner, String text) {
        ((EditText) scanner.findViewById(R.id.et_enter_code)).setText(text);
    }

    /** Picks the picture in the gallery the scanner opens (a PNG served by the content resolver). */
    private void pickPicture(TVUCaptureActivity scanner, Bitmap picture) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        scanner.findViewById(R.id.image_pick_gallery).performClick();
        Intent chooser = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(scanner).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap qrCode(String text) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric answers MediaStore's getBitmap with a blank picture: this lets the real method read the picked one. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealGalleryBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver cr, Uri uri) {
            return Shadow.directlyOn(MediaStore.Images.Media.class, "getBitmap",
                    ClassParameter.from(ContentResolver.class, cr), ClassParameter.from(Uri.class, uri));
        }
    }

}
