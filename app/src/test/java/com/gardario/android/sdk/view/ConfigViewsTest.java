package com.gardario.android.sdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.StartedApp;
import com.gardario.android.sdk.SdkLifecycleTest;
import com.gardario.android.sdk.TVUAnywhereSDK;
import com.gardario.android.stubs.engine.ShadowTVUEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The server settings panel and the hidden dialog, with the log level and the background switch. */
@RunWith(RobolectricTestRunner.class)
public class ConfigViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences config = app.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
    private CustomConfigView panel;

    @Before
    public void openPanel() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        panel = new CustomConfigView(host, null);
        host.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((EditText) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void presetSavedFromPanelReachesEngineAtNextStart() {
        assertEquals(StartedApp.servers.prefs().get("ALERT_URL"), text(R.id.et_alertIp));
        panel.findViewById(R.id.btn_rd).performClick();
        panel.saveConfiguration();
        assertEquals("peerservice.rd.example.invalid", config.getString("PEER_SERVICE_IP", null));
        assertEquals("rd-app-key", config.getString("STREAM_APP_KEY", null));
        SdkLifecycleTest.restart(app);
        assertArrayEquals(new Object[]{"peerservice.rd.example.invalid", 3970}, ShadowTVUEngine.config("SetPsUrl"));
        assertArrayEquals(new Object[]{"msgpipe.rd.example.invalid", 443}, ShadowTVUEngine.config("SetMsgPipeUrl"));
    }

    @Test
    public void portThatIsNoNumberSavesNothing() {
        ((EditText) panel.findViewById(R.id.et_psIp)).setText("ps.changed.invalid");
        ((EditText) panel.findViewById(R.id.et_msgpipePort)).setText("");
        assertThrows(NumberFormatException.class, panel::saveConfiguration);
        assertNull(config.getString("PEER_SERVICE_IP", null));
    }

    @Test
    public void logLevelSpinnerAndBackgroundSwitchDriveSdk() {
        ((Spinner) panel.findViewById(R.id.spinner_logLevel)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31, ShadowTVUEngine.config("SetLogLevel")[0]);
        assertEquals(4, config.getInt("LOG_LEVEL", -1));
        Switch background = panel.findViewById(R.id.switch_supportBgMode);
        background.setChecked(true);
        assertTrue(TVUAnywhereSDK.getInstance().getSupportBackgroundModel());
        background.setChecked(false);
        assertFalse(TVUAnywhereSDK.getInstance().getSupportBackgroundModel());
    }

    @Test
    public void hiddenDialogOfSettingsPanelAppliesEndpoints() {
        TvuPreviewActivity screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 9; i++) {
            screen.findViewById(R.id.button_blank).performClick();
        }
        assertSame("nine quick taps open nothing", before, ShadowAlertDialog.getLatestAlertDialog());
        screen.findViewById(R.id.button_blank).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        String[] values = {"ps.hidden.invalid", "4000", "msg.hidden.invalid", "4001", "token.hidden.invalid", "80",
                "blob.hidden.invalid", "443", "http://user.hidden.invalid", "http://me.hidden.invalid",
                "http://tpds.hidden.invalid", "http://tpc.hidden.invalid"};
        int[] ids = {R.id.text_peerservice_ip, R.id.text_peerservice_port, R.id.text_msgpipe_ip,
                R.id.text_msgpipe_port, R.id.text_token_ip, R.id.text_token_port, R.id.text_blob_ip,
                R.id.text_blob_port, R.id.text_userservice, R.id.text_tvume, R.id.text_tpds, R.id.text_tpc};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(i == 0 ? "" : values[i]);
        }
        // an empty field: only a hint, nothing is stored
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please fill in the blank item", ShadowToast.getTextOfLatestToast());
        assertNull(config.getString("PEER_SERVICE_IP", null));

        ((EditText) form.findViewById(ids[0])).setText(values[0]);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Release", config.getString("MODE", null));
        assertEquals(4000, config.getInt("PEER_SERVICE_PORT", -1));
        assertEquals("http://tpc.hidden.invalid", config.getString("TPC_URL", null));
        assertTrue("the restart hint", ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the blob port may stay empty
        ((EditText) form.findViewById(ids[1])).setText("4002");
        ((EditText) form.findViewById(ids[7])).setText("");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4002, config.getInt("PEER_SERVICE_PORT", -1));
    }
}
