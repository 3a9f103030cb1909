package com.gardario.android.anywhere.agora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.StartedApp;
import com.gardario.android.anywhere.tvuscan.TVUCaptureActivity;
import com.gardario.android.sdk.TVUAnywhereSDK;
import com.gardario.android.stubs.engine.ShadowTVUEngine;
import com.gardario.android.stubs.servers.PartyLineStub;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.util.SpUtil;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.audio.AudioTrackConfig;

/** Party line / intercom (jobs 42-52) from the preview screen, against the party-line server and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PartyLineTest {
    static final String LINK = "https://partyline.company.example/partyline?join_id=";
    private final PartyLineStub server = StartedApp.servers.partyLine;
    private TvuPreviewActivity activity;
    private RtcEngine peer;
    /** What the peer's engine saw of the others, e.g. "joined 1001", "audio 1001 true". */
    private final List<String> peerSaw = new CopyOnWriteArrayList<>();

    @Before
    public void open() {
        activity = openScreen();
    }

    /** The preview screen, with the nickname the party shows for this camera. */
    public static TvuPreviewActivity openScreen() {
        TvuPreviewActivity activity = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        SpUtil.getInstance("PARTYLINE_PREF", 0).putString("PARTYLINE_NICKNAME", "Cam 1");
        return activity;
    }

    /** Leaves the party, if the screen is in one. */
    public static void leaveParty(TvuPreviewActivity activity) {
        if (!AGApi.getInstance().isInitialStatus()) {
            container(activity).onLeaveChannel();
        }
    }

    @After
    public void leave() {
        leaveParty(activity);
        if (peer != null) {
            peer.leaveChannel();
        }
        TVUAnywhereSDK.getInstance().tvuSetPartylineOnlyMode(false);
    }

    public static AGVideoViewContainer container(Activity activity) {
        return ReflectionHelpers.getField(activity, "partylineContainer");
    }

    /** Runs the main looper (advancing its clock) until done, for at most 20 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }

    /** Joins the party through the join sheet's listener (the link as typed) and waits for the channel. */
    public static PartyLineStub.Member join(TvuPreviewActivity activity, String code) throws InterruptedException {
        activity.onJoinClick(LINK + code);
        waitFor(() -> AGApi.getInstance().isJoinSuccess());
        return StartedApp.servers.partyLine.party(code).members.get(AGApi.getInstance().getLocalUid());
    }

    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Another member's app in the channel: an engine of its own that sends audio as broadcaster. */
    private void peerJoins(String channel, int uid) {
        peer = RtcEngine.create(activity, "peer", new IRtcEngineEventHandler() {
            @Override public void onUserJoined(int u, int elapsed) { peerSaw.add("joined " + u); }
            @Override public void onUserOffline(int u, int reason) { peerSaw.add("offline " + u); }
            @Override public void onUserMuteAudio(int u, boolean muted) { peerSaw.add("audio " + u + " " + muted); }
            @Override public void onUserMuteVideo(int u, boolean muted) { peerSaw.add("video " + u + " " + muted); }
        });
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        options.publishCustomAudioTrack = true;
        options.publishCustomAudioTrackId = peer.createCustomAudioTrack(Constants.AudioTrackType.AUDIO_TRACK_DIRECT, new AudioTrackConfig());
        peer.joinChannel("", channel, uid, options);
        peer.pushExternalAudioFrame(new byte[1920], 0, 48000, 2, Constants.BytesPerSample.TWO_BYTES_PER_SAMPLE,
                options.publishCustomAudioTrackId);
    }

    private AGVideoViewItemBean shown(int uid) {
        Map<Integer, AGVideoViewItemBean> beans = ReflectionHelpers.getField(container(activity), "mUidsList");
        return beans.get(uid);
    }

    private void click(int id) {
        container(activity).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commandCenterActions() throws Exception {
        String code = server.createParty("Show", null);
        peerJoins(code, 4207);
        int me = join(activity, code).rtilCode;
        try {
            ShadowTVUEngine.receiveMessage("{\"DataType\":157,\"Content\":{\"behavior\":"
                    + "{\"key\":\"mic\",\"value\":\"false\",\"mark\":\"" + me + "\"}}}", 1, 53);
            waitFor(() -> peerSaw.contains("audio " + me + " true"));
            assertTrue(shows(activity.getWindow().getDecorView(), "set behaviors"));
            ShadowTVUEngine.receiveMessage("{\"Data\":\"reset\",\"DataType\":125}", 1, 53);
            waitFor(() -> lastPipe(102) != null);
            ShadowTVUEngine.receiveMessage("{\"DataType\":128}", 1, 53);
            waitFor(() -> lastPipe(101) != null);
            assertTrue(lastPipe(101).contains("\"isAuto\":true"));
        } finally {
            AGApi.getInstance().setmAudioMuted(false);
        }
    }

    @Test
    public void partylineOnlyModeReturnsToScanningAfterTheCall() throws Exception {
        TVUAnywhereSDK.getInstance().tvuSetPartylineOnlyMode(true);
        join(activity, server.createParty("Show", null));
        click(R.id.agora_end_call);
        waitFor(() -> AGApi.getInstance().isInitialStatus());
        assertEquals(TVUCaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(container(activity).getParent() != null);
    }

    @Test
    public void joinByLink() throws Exception {
        String code = server.createParty("Show", null);
        peerJoins(code, 4201);
        PartyLineStub.Member me = join(activity, code);
        assertTrue(me.online);
        assertEquals(3, me.role);
        assertEquals(code, AGApi.getInstance().getChannelId());
        waitFor(() -> peerSaw.contains("joined " + me.rtilCode));
        assertEquals(code, activity.getSharedPreferences("CONFIGURATION", 0).getString("AGORA_PARTY_CODE", null));
    }

    @Test
    public void joinWithAnEngineMadeAgain() throws Exception { // the SDK released and started again
        AGApi.getInstance().destroyRtcEngine();
        AGApi.getInstance().createRtcEngine(activity, activity.getString(R.string.agora_app_id));
        join(activity, server.createParty("Show", null));
    }

    @Test
    public void joinRefusals() throws Exception { // unknown party, pass code
        activity.onJoinClick(LINK + "999999");
        waitFor(() -> shows(activity.getWindow().getDecorView(), "party does not exist"));
        dialog("PartyLinePassCodeDialog").dismiss(); // the check offers a pass code again

        String code = server.createParty("Private", "1234");
        activity.onJoinClick(LINK + code);
        AlertDialog passCode = (AlertDialog) dialog("PartyLinePassCodeDialog");
        assertTrue(AGApi.getInstance().isInitialStatus());
        findEdit(passCode.getWindow().getDecorView()).setText("1234");
        passCode.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> AGApi.getInstance().isJoinSuccess());
        assertEquals(code, AGApi.getInstance().getChannelId());
    }

    /** The dialog of the fragment shown under this tag, once it is up. */
    private Dialog dialog(String tag) throws InterruptedException {
        waitFor(() -> {
            DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) view).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void rejoinLastParty() throws Exception {
        String code = server.createParty("Show", null);
        join(activity, code);
        container(activity).onLeaveChannel(); // dropped without ending the call: the party stays saved
        AGJoinParty.joinMeeting(activity, "", "", "", activity.getSharedPreferences("CONFIGURATION", 0), activity);
        Dialog rejoin = ShadowDialog.getLatestDialog();
        rejoin.findViewById(R.id.btn_rejoin).performClick();
        waitFor(() -> AGApi.getInstance().isJoinSuccess());
        assertEquals(code, AGApi.getInstance().getChannelId());

        container(activity).onLeaveChannel();
        AGJoinParty.joinMeeting(activity, "", "", "", activity.getSharedPreferences("CONFIGURATION", 0), activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_rejoin).performClick();
        assertNull(activity.getSharedPreferences("CONFIGURATION", 0).getString("AGORA_PARTY_CODE", null));
    }

    @Test
    public void createAndShareOwnPartyLine() throws Exception {
        activity.onCreateClick();
        waitFor(() -> AGApi.getInstance().isJoinSuccess());
        String code = AGApi.getInstance().getChannelId();
        assertEquals("16", server.party(code).info.get("appType").getAsString());

        click(R.id.agora_mark);
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_create_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(LINK + code));

        container(activity).onLeaveChannel();
        activity.onCreateClick(); // the same party again, with this device as its host
        waitFor(() -> AGApi.getInstance().isJoinSuccess());
        assertEquals(code, AGApi.getInstance().getChannelId());
        assertEquals(View.VISIBLE, container(activity).findViewById(R.id.agora_push_steam_layout).getVisibility());
    }

    @Test
    public void endCallLeavesTheParty() throws Exception {
        String code = server.createParty("Show", null);
        peerJoins(code, 4202);
        int me = join(activity, code).rtilCode;
        waitFor(() -> peerSaw.contains("joined " + me));
        click(R.id.agora_end_call);
        waitFor(() -> peerSaw.contains("offline " + me));
        assertTrue(AGApi.getInstance().isInitialStatus());
        assertTrue(lastPipe(203).contains("\"meetingAction\":\"3\""));
        assertNull(activity.getSharedPreferences("CONFIGURATION", 0).getString("AGORA_PARTY_CODE", null));
        assertNull(container(activity).getParent());
    }

    private static String lastPipe(int dataType) {
        String last = null;
        for (ShadowTVUEngine.Message m : ShadowTVUEngine.msgPipeMessages()) {
            if (m.json.contains("\"DataType\":" + dataType)) last = m.json;
        }
        return last;
    }

    @Test
    public void muteMicCameraAndSpeaker() throws Exception {
        String code = server.createParty("Show", null);
        peerJoins(code, 4203);
        int me = join(activity, code).rtilCode;
        try {
            click(R.id.agora_control_local_audio);
            click(R.id.agora_control_local_video);
            click(R.id.agora_control_speaker);
            waitFor(() -> peerSaw.contains("audio " + me + " true") && peerSaw.contains("video " + me + " true"));
            assertTrue(lastPipe(203).contains("\"camera\":false,\"mic\":false"));
            assertEquals(0, AGApi.getInstance().getmPlaybackVolume());
        } finally {
            AGApi.getInstance().setmAudioMuted(false);
            AGApi.getInstance().setmVideoMuted(false);
            AGApi.getInstance().adjustPlaybackVolume(100);
        }
    }

    @Test
    public void pgmVolumeReachesTheOutput() throws Exception {
        String code = server.createParty("Show", null);
        server.party(code).status.addProperty("output", "4208");
        join(activity, code);
        peerJoins(code, 4208);
        waitFor(() -> Integer.valueOf(50).equals(volumeOf(4208))); // the PGM volume of the common mode
        View volumeControl = container(activity).findViewById(R.id.adjust_pgm_volume_layout);
        waitFor(() -> volumeControl.getVisibility() == View.VISIBLE);
        click(R.id.iv_mute_pgm_audio);
        waitFor(() -> Integer.valueOf(0).equals(volumeOf(4208)));
    }

    /** The playback volume that the screen's engine set for a user of its channel. */
    private static Integer volumeOf(int uid) {
        Map<String, Object> channels = ReflectionHelpers.getField(AGApi.getInstance().getmRtcEngine(), "conns");
        Map<Integer, Integer> volumes = ReflectionHelpers.getField(channels.get(AGApi.getInstance().getChannelId()), "volumeOf");
        return volumes.get(uid);
    }

    @Test
    public void ownTileShowsItsNameAndARename() throws Exception {
        join(activity, server.createParty("Show", null));
        waitFor(() -> ownTile() != null && shows(ownTile(), "Cam 1 (me)"));
        ownTile().findViewById(R.id.tv_partyline_nickname).performClick();
        View rename = dialog("RENAME_PARTYLINE_DIALOG").getWindow().getDecorView();
        ((EditText) rename.findViewById(R.id.et_rename)).setText("Anchor");
        rename.findViewById(R.id.btn_submit_name).performClick();
        waitFor(() -> shows(ownTile(), "Anchor (me)"));
    }

    @Test
    public void renameKeepsTheSavedCompany() throws Exception {
        SpUtil.getInstance("PARTYLINE_PREF", 0).putString("PARTYLINE_COMPANY", "Acme News");
        join(activity, server.createParty("Show", null));
        waitFor(() -> ownTile() != null);
        ownTile().findViewById(R.id.tv_partyline_nickname).performClick();
        View rename = dialog("RENAME_PARTYLINE_DIALOG").getWindow().getDecorView();
        ((EditText) rename.findViewById(R.id.et_rename)).setText("Anchor");
        rename.findViewById(R.id.btn_submit_name).performClick();
        assertEquals("Acme News", SpUtil.getInstance("PARTYLINE_PREF", 0).getString("PARTYLINE_COMPANY", null));
    }

    private View ownTile() {
        Map<Integer, View> tiles = ReflectionHelpers.getField(container(activity), "mShowUidsMap");
        return tiles.get(AGApi.getInstance().getLocalUid());
    }

    @Test
    public void nicknameBeforeJoiningAndOthersNames() throws Exception {
        SpUtil.getInstance("PARTYLINE_PREF", 0).putString("PARTYLINE_NICKNAME", null);
        String code = server.createParty("Show", null);
        server.party(code).behaviors.computeIfAbsent("4204", k -> new JsonObject()).addProperty("nickName", "Studio Cam");
        activity.onJoinClick(LINK + code);
        View rename = dialog("RENAME_PARTYLINE_DIALOG").getWindow().getDecorView();
        ((EditText) rename.findViewById(R.id.et_rename)).setText("Reporter");
        rename.findViewById(R.id.btn_submit_name).performClick();
        waitFor(() -> AGApi.getInstance().isJoinSuccess());
        assertEquals("\"Reporter\"", server.party(code).behaviors.get(String.valueOf(AGApi.getInstance().getLocalUid())).get("nickName").toString());

        peerJoins(code, 4204);
        waitFor(() -> shown(4204) != null && "Studio Cam".equals(shown(4204).getNickName()));
    }

    @Test
    public void commentatorTalkBack() throws Exception {
        String code = server.createParty("Commentary", null);
        server.party(code).info.addProperty("channelMode", "12");
        int me = join(activity, code).rtilCode;
        View talk = container(activity).findViewById(R.id.agora_mix_audio);
        long down = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> server.party(code).mixMuted.contains(me));
        waitFor(() -> "\"true\"".equals(String.valueOf(server.party(code).behaviors.get(String.valueOf(me)).get("callAll"))));
        talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> !server.party(code).mixMuted.contains(me));
        waitFor(() -> "\"false\"".equals(String.valueOf(server.party(code).behaviors.get(String.valueOf(me)).get("callAll"))));
    }

    @Test
    public void othersFlippedVideoIsRotated() throws Exception {
        String code = server.createParty("Show", null);
        server.party(code).behaviors.computeIfAbsent("4205", k -> new JsonObject()).addProperty("flipVideo", 90);
        join(activity, code);
        peerJoins(code, 4205);
        waitFor(() -> shown(4205) != null && shown(4205).getDegree() == 90);
    }

    @Test
    public void ownRotationReachesTheParty() throws Exception {
        String code = server.createParty("Show", null);
        int me = join(activity, code).rtilCode;
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90); // landscape
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder() // held upright
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 9.8f, 0}).build());
        waitFor(() -> server.party(code).behaviors.get(String.valueOf(me)).has("flipVideo"));
        assertEquals(90, server.party(code).behaviors.get(String.valueOf(me)).get("flipVideo").getAsInt());
    }

    @Test
    public void globalControlJoinsItsSubChannel() throws Exception {
        String global = server.createParty("Global", null), code = server.createParty("Show", null);
        JsonObject control = new JsonObject();
        control.addProperty("partyCode", Long.parseLong(global));
        control.addProperty("output", 1);
        control.addProperty("outputId", "1");
        control.addProperty("outputTimestamp", 5);
        server.party(code).info.add("globalControl", control);
        server.party(code).info.add("mainWindowJoinVO", new JsonObject());
        peerJoins(global, 4206);
        int me = join(activity, code).rtilCode;
        waitFor(() -> server.party(global).subTokens.containsKey(String.valueOf(me)));
        waitFor(() -> shown(4206) != null); // a member of the global party only
    }
}
