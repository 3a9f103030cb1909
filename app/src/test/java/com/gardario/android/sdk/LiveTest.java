package com.gardario.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.Activity;
import android.media.MediaCodec;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gardario.android.activity.TvuPreviewActivity;
import com.gardario.android.anywhere.R;
import com.gardario.android.engine.TVUEngine;
import com.gardario.android.sdk.model.TVULiveState;
import com.gardario.android.stubs.engine.ShadowTVUEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.util.RNameHelper;

/** Receivers, going live by name / peer id / the engine's loopback command, live statistics, bitrate and
 * I-frame requests, messages from the Command Center. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveTest.Codec.class)
public class LiveTest {
    /** Robolectric's codec, keeping the parameters the encoder was handed while running. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        static final Map<String, Object> parameters = new ConcurrentHashMap<>();

        @Implementation
        protected void setParameters(String[] keys, Object[] values) {
            for (int i = 0; i < keys.length; i++) parameters.put(keys[i], values[i]);
        }
    }

    private final TVUAnywhereSDK sdk = TVUAnywhereSDK.getInstance();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    private static TvuPreviewActivity preview() {
        TvuPreviewActivity screen = Robolectric.buildActivity(TvuPreviewActivity.class).setup().get();
        idle();
        return screen;
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The receiver list of the engine on the preview screen; the one picked is kept and shown; a tap closes it. */
    @Test
    public void receiverList() {
        RNameHelper.saveRName("Studio A");
        TvuPreviewActivity screen = preview();
        assertEquals("Studio A,Studio B", sdk.tvuGetReceiverNameList());
        screen.findViewById(R.id.tv_select_r).performClick();
        ViewGroup list = screen.findViewById(R.id.select_r_view);
        assertTrue(list.isShown());
        List<RadioButton> buttons = new ArrayList<>();
        collect(list, buttons);
        assertEquals(2, buttons.size());
        assertEquals("Studio B", buttons.get(1).getText().toString());
        buttons.get(1).performClick();
        assertEquals("Studio B", RNameHelper.getRName());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("   Studio B", text(screen, R.id.tv_select_r));
        screen.findViewById(R.id.tv_select_r).performClick();
        screen.findViewById(R.id.tv_select_r).performClick();
        assertEquals(View.GONE, list.getVisibility());
    }

    private static void collect(View view, List<RadioButton> buttons) {
        if (view instanceof RadioButton) buttons.add((RadioButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), buttons);
        }
    }

    /** The live button goes live to the chosen receiver and stops it; the engine's status reaches the screen. */
    @Test
    public void liveByName() {
        RNameHelper.saveRName("Studio B");
        TvuPreviewActivity screen = preview();
        screen.findViewById(R.id.button_live).performClick();
        idle();
        assertEquals("Studio B", ShadowTVUEngine.liveReceiver());
        assertEquals("Studio B", sdk.tvuGetLivingReceiverName());
        assertEquals(1, sdk.tvuGetLivingReceiverStatus());
        assertTrue(shown(screen, R.id.tv_live_time));
        assertFalse(shown(screen, R.id.buttonScanBarcode));
        assertEquals("side controls locked", 0.3f, screen.findViewById(R.id.side_panel).getAlpha(), 0f);
        screen.findViewById(R.id.button_live).performClick();
        idle();
        assertNull(ShadowTVUEngine.liveReceiver());
        assertEquals(0, sdk.tvuGetLivingReceiverStatus());
        assertTrue(shown(screen, R.id.buttonScanBarcode));
        assertEquals(1f, screen.findViewById(R.id.side_panel).getAlpha(), 0f);
    }

    /** Going live by the receiver's peer id, as the engine maps it to the name. */
    @Test
    public void liveByPeerId() {
        TvuPreviewActivity screen = preview();
        assertEquals(0, sdk.tvuStartLiveWithPeerId("0x00000000000000A1"));
        idle();
        assertEquals("Studio A", ShadowTVUEngine.liveReceiver());
        assertTrue(shown(screen, R.id.tv_live_time));
        assertEquals(0, sdk.tvuStopLiveWithPeerId("0x00000000000000A1"));
        idle();
        assertNull(ShadowTVUEngine.liveReceiver());
        assertTrue(shown(screen, R.id.buttonScanBarcode));
    }

    /** The live command on the engine's loopback HTTP port; its answer reaches the callback. */
    @Test
    public void liveByLoopbackCommand() throws Exception {
        TvuPreviewActivity screen = preview();
        RNameHelper.saveRName("Studio B");
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(4);
        RNameHelper.startOrStopLiveWithRName("Studio B", false, (code, info) -> answers.add(code + " " + info));
        assertEquals("0 Studio B", answers.poll(5, TimeUnit.SECONDS));
        assertEquals("Studio B", ShadowTVUEngine.liveReceiver());
        idle();
        assertTrue(shown(screen, R.id.tv_live_time));
        RNameHelper.startOrStopLiveWithRName("Studio B", true, (code, info) -> answers.add(code + " " + info));
        assertEquals("0 Studio B", answers.poll(5, TimeUnit.SECONDS));
        assertNull(ShadowTVUEngine.liveReceiver());
    }

    /** While live, the top panel shows the live time, the encoder's bitrate and the engine's rates each second;
     * every fifth second the debug report goes to the engine. */
    @Test
    public void liveStatistics() {
        RNameHelper.saveRName("Studio A");
        TvuPreviewActivity screen = preview();
        screen.findViewById(R.id.button_live).performClick();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("00:00:05", text(screen, R.id.tv_live_time));
        assertEquals("Studio A", text(screen, R.id.tv_r_info));
        assertEquals(sdk.tvuGetLiveBitrate() + " kbps", text(screen, R.id.tv_live_bitrate));
        String report = (String) ShadowTVUEngine.config("setDebugInfoToTpds")[0];
        assertTrue(report, report.contains("msgpipe=1 encBitrate=" + sdk.tvuGetLiveBitrate() + " ") && report.contains("version=1.0.106"));
        // the engine's send rate moves with each frame: the panel shows it as of its last tick
        boolean shown = false;
        for (int tick = 0; tick < 20 && !shown; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shown = (sdk.tvuGetTranslateBitrate()[0] + " kbps").equals(text(screen, R.id.tv_live_wifi_bitrate));
        }
        assertTrue("the panel shows the engine's send rate", shown);
        screen.findViewById(R.id.button_live).performClick();
        idle();
    }

    /** The engine's bitrate update and I-frame request reach the running encoder. */
    @Test
    public void bitrateAndIFrame() throws Exception {
        preview();
        Codec.parameters.clear();
        SdkLifecycleTest.await(() -> {
            ReflectionHelpers.callStaticMethod(TVUEngine.class, "postEventFromNative", ClassParameter.from(Object.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 2 << 20),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            idle();
            return Codec.parameters.containsKey(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE);
        });
        assertEquals(2 << 20, Codec.parameters.get(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));
        assertEquals(2048, sdk.tvuGetLiveBitrate());
        ReflectionHelpers.callStaticMethod(TVUEngine.class, "encoderRequestIframe");
        idle();
        assertEquals(0, Codec.parameters.get(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME));
    }

    /** A host screen bound to the SDK with its own callback, which notes each call. */
    private List<String> host() {
        List<String> events = new ArrayList<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.tvuCreated(host, new GLSurfaceView(host), true, new TVUSDKCallback() {
            @Override
            public void onMsgReceived(String json, int mode, int pipeID) {
                events.add(json + " " + mode + " " + pipeID);
            }

            @Override
            public void onStartLive(TVULiveState state) {
                events.add("start " + state);
            }

            @Override
            public void onStopLive(TVULiveState state) {
                events.add("stop " + state);
            }
        });
        return events;
    }

    /** A Command Center message reaches the host's callback (the preview screen's handling: PartyLineTest). */
    @Test
    public void commandCenterMessages() throws Exception {
        List<String> events = host();
        String json = "{\"Data\":\"reset\",\"DataType\":125,\"Content\":{\"isReset\":1,\"operateType\":\"3\"}}";
        ReflectionHelpers.callStaticMethod(TVUEngine.class, "OnMsgInCallBack", ClassParameter.from(String.class, json),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 53));
        idle();
        assertEquals(List.of(json + " 1 53"), events);
    }

    /** Refusals to go live: no name, an unknown peer id or receiver, a stored name the engine lacks, no clock sync. */
    @Test
    public void liveCommandRules() throws Exception {
        List<String> events = host();
        assertEquals(-1, sdk.tvuStartLiveWithPeerId(""));
        assertEquals(-1, sdk.tvuStartLiveWithPeerId("0x00000000000000C3"));
        assertEquals(0, sdk.tvuStartLive("Studio C"));
        assertEquals(0, sdk.tvuStopLive("Studio A"));
        // a warning that the engine sends without text refuses nothing
        ReflectionHelpers.callStaticMethod(TVUEngine.class, "postWarningInfo", ClassParameter.from(String.class, null));
        idle();
        assertEquals(List.of("start BUSY", "stop SUCCESS"), events);

        BlockingQueue<Long> codes = new ArrayBlockingQueue<>(4);
        RNameHelper.saveRName("Studio C");
        RNameHelper.startOrStopLiveWithRName("Studio A", false, (code, info) -> codes.add(code));
        ShadowTVUEngine.setClockSynced(false); // StartedApp's reset() synchronises it again for the next test
        assertEquals(1, sdk.tvuStartLive("Studio A"));
        RNameHelper.saveRName("Studio A");
        RNameHelper.startOrStopLiveWithRName("Studio A", false, (code, info) -> codes.add(code));
        assertEquals(List.of(-6L, -3L), new ArrayList<>(codes));
        assertNull(ShadowTVUEngine.liveReceiver());
    }

    /** Refusal to go live: a receiver the engine lacks is refused before any command, though the stored name is known. */
    @Test
    public void unknownReceiverIsRefused() throws Exception {
        RNameHelper.saveRName("Studio A");
        BlockingQueue<Long> codes = new ArrayBlockingQueue<>(4);
        RNameHelper.startOrStopLiveWithRName("Studio Z", false, (code, info) -> codes.add(code));
        assertEquals(Long.valueOf(-6), codes.poll(5, TimeUnit.SECONDS));
    }
}
