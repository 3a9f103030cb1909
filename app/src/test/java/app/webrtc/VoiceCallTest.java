package app.webrtc;

import static com.gardario.android.sdk.SdkLifecycleTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardario.android.anywhere.StartedApp;
import com.gardario.android.sdk.TVUAnywhereSDK;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The test is the receiver (a second peer of the signalling stand-in, logged in with its own socket.io client) that
 * calls the device under the peer id it logged in with.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private final BlockingQueue<String> toCaller = new LinkedBlockingQueue<>();
    private TVUAnywhereSDK sdk;
    private String device;
    private Socket caller;
    private String callerId;

    @Before
    public void loginCaller() throws Exception {
        sdk = TVUAnywhereSDK.getInstance();
        device = RuntimeEnvironment.getApplication().getSharedPreferences("CONFIGURATION", 0).getString("DEVICE_PEER_ID", null);
        await(() -> StartedApp.servers.voice.loggedIn().contains(device));
        callerId = "0x00000000000000A1" + System.nanoTime();
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        caller = IO.socket(StartedApp.servers.voice.url(), options);
        for (String event : new String[]{"call_response", "offer", "answer", "ice", "disconnectpeer"}) {
            caller.on(event, args -> toCaller.add(event + " " + args[0]));
        }
        caller.on(Socket.EVENT_CONNECT, args -> caller.emit("login", json("username", callerId, "passwd", callerId)));
        caller.connect();
        await(() -> StartedApp.servers.voice.loggedIn().contains(callerId));
    }

    @After
    public void closeCaller() {
        caller.close();
    }

    @Test
    public void receiverCallsAcceptedThenHungUp() throws Exception {
        BlockingQueue<String> coming = new LinkedBlockingQueue<>();
        sdk.setTVUVoiceComingCallback(coming::add);
        caller.emit("call_request", json("to", device));
        assertEquals(callerId, coming.poll(5, TimeUnit.SECONDS));

        sdk.tvuAcceptTVUVoice();
        JSONObject response = next("call_response");
        assertTrue(response.getBoolean("response"));
        assertEquals(device, response.getString("from"));

        caller.emit("offer", json("to", device, "type", "offer", "sdp", "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
        JSONObject answer = next("answer");
        assertEquals("answer", answer.getString("type"));
        next("ice");
        caller.emit("ice", json("to", device, "candidate", "candidate:1 1 udp 1 127.0.0.2 40000 typ host", "sdpMid", "audio", "sdpMLineIndex", 0));

        await(sdk::tvuIsTVUVoicing);
        assertTrue(sdk.tvuQueryVoiceCallStatus().endsWith("ICE_CALLING"));

        sdk.tvuHangupTVUVoice();
        assertEquals(device, next("disconnectpeer").getString("from"));
        assertFalse(sdk.tvuIsTVUVoicing());
        assertTrue(sdk.tvuQueryVoiceCallStatus().endsWith("CALL_END"));
    }

    @Test
    public void rejectedCallAnswersFalse() throws Exception {
        BlockingQueue<String> coming = new LinkedBlockingQueue<>();
        sdk.setTVUVoiceComingCallback(coming::add);
        caller.emit("call_request", json("to", device));
        assertEquals(callerId, coming.poll(5, TimeUnit.SECONDS));
        sdk.tvuRejectTVUVoice();
        assertFalse(next("call_response").getBoolean("response"));
        assertTrue(sdk.tvuQueryVoiceCallStatus().endsWith("CALL_END"));
    }

    /** The next event relayed to the caller, which must be of this name. */
    private JSONObject next(String event) throws Exception {
        String got = toCaller.poll(5, TimeUnit.SECONDS);
        assertNotNull("no " + event, got);
        assertEquals(event, got.substring(0, got.indexOf(' ')));
        return new JSONObject(got.substring(got.indexOf(' ') + 1));
    }

    private static String json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o.toString();
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
