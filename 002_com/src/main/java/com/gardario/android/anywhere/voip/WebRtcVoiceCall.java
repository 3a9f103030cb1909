/*
 * Runs peer-to-peer voice calls over WebRTC, using a Socket.IO connection for signalling. The
 * constructor loads the local peer id, opens the socket and starts DialThread. Each successful
 * connect triggers a login. Most socket handlers parse the payload and put it on MessageQueue, and
 * DialThread polls that queue to send call responses and drive offers, answers and ICE candidates
 * through PeerConnectionManager. refreshCallState maps each peer's ICE state to a status, starts
 * the audio thread once a peer connects, and drops failed peers. AudioSendThread copies captured
 * frames from AudioRecorder into WebRtcAudioRecord while peers remain. Socket, peer list, call
 * state and status strings are static, so every instance shares them.
 */
package com.gardario.android.anywhere.voip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.Nullable;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.audio.AudioRecorder;
import com.gardario.android.anywhere.util.FrameChunk;
import com.gardario.android.anywhere.util.LogUtils;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;

public class WebRtcVoiceCall {
    private final Context context;
    /**
     * Window in milliseconds for isTimedOut. A request stamped at t=0 counts as timed out from
     * t=30000 on.
     */
    private static final long CALL_DISCONNECT_TIME = 30 * 1000;
    private final SharedPreferences preferences;
    private PeerConnectionManager peerConnections;
    /**
     * Static, so all instances share one connection. connectSocket returns early while it is
     * non-null, and unregisterListeners sets it back to null.
     */
    private static Socket socket;
    /**
     * Last incoming call_request that passed the checks in callRequestListener. acceptCall replays
     * it into the queue, and getCurrentPeerName reads its "from".
     */
    private JSONObject pendingCallRequest;
    /**
     * Stamped when a request is stored or a timed-out repeat caller is refused. It starts at 0, so
     * the first isTimedOut check on it is true.
     */
    private long lastCallRequestTime;
    private DialThread dialThread;
    private CallListener callListener;
    private AudioSendThread audioThread;
    /**
     * Loop flag of AudioSendThread. It is volatile because stopSendAudio clears it on another
     * thread and then joins.
     */
    private volatile boolean sendingAudio = false;
    private WebRtcAudioRecord audioRecord;
    /**
     * Reset by startSendAudio and set once per audio thread, after a WebRtcAudioRecord instance is
     * found and this thread's id has been registered with it.
     */
    private boolean audioSwitchedToWebRtc = false;
    /**
     * Copy-on-write, so hangUpAll and updatePeerStates iterate a snapshot while socket threads and
     * DialThread add or remove peers. Removal by object uses ConnectedPeer.equals, which compares
     * only peerName.
     */
    private static List<ConnectedPeer> connectedPeers = new CopyOnWriteArrayList<>();


    /**
     * Only records the event name for status display; it does not log in again.
     */
    private Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            lastSocketEvent = "reconnect";
            LogUtils.debug("TVUWebRtcVoiceCall", "Socket.EVENT_RECONNECT  " + args);
        }
    };
    /**
     * Runs on the first connect and on every later one, so each fresh connection sends a new login
     * with localPeerId.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            lastSocketEvent = "connect";
            LogUtils.debug("TVUWebRtcVoiceCall", "Socket.EVENT_CONNECT  " + args);
            retryLogin();
        }
    };
    /**
     * Tears the whole call down: joins the audio thread, closes every peer, and marks the session
     * as logged out with SOCKET_ERROR until a later connect logs in again.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            lastSocketEvent = "connect_error";
            LogUtils.debug("TVUWebRtcVoiceCall", "Socket.EVENT_CONNECT_ERROR  " + Arrays.toString(args));
            stopSendAudio();
            hangUpAll();
            loggedIn = false;
            callState = CallState.SOCKET_ERROR;
        }
    };
    private Emitter.Listener connectTimeoutListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            lastSocketEvent = "connect_timeout";
            LogUtils.debug("TVUWebRtcVoiceCall", "Socket.EVENT_CONNECT_TIMEOUT  " + args);
        }
    };

    /**
     * Handles a server-pushed "login" event. args[0] must be JSON text with a boolean "success".
     * False sends a new login at once. A missing key throws a JSONException, which is logged, and
     * the state is left unchanged.
     */
    private Emitter.Listener loginListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = new JSONObject(args[0].toString());
                LogUtils.debug("TVUWebRtcVoiceCall", "onLogin:data=" + data.toString());

                boolean isSuccess = data.getBoolean("success");
                if (isSuccess) {
                    lastSocketEvent = "login";
                    loggedIn = true;
                    callState = CallState.CALL_PREPARE;
                } else {
                    retryLogin();
                }
            } catch (JSONException e) {
                LogUtils.error("TVUWebRtcVoiceCall", "JSONException:" + e.getMessage());
            }
        }
    };
    /**
     * Decides whether an incoming call_request becomes the pending call. Returns that exit early
     * send no reply. Only a blank name or a timed-out repeat caller gets an explicit false
     * response.
     */
    private Emitter.Listener callRequestListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {       
            try {
                // Requests are dropped without a response while this flag is set, or when the
                // device model name starts with the prefix below.
                if(TvuAnywhereUtils.flagV){
                    return;
                }
                
                if(Build.MODEL.startsWith("ZS")) {
                    return;
                }
                
                JSONObject data = new JSONObject(args[0].toString());
                LogUtils.debug("TVUWebRtcVoiceCall", "in onCallRequest, data = " + data.toString());

                String requestName;
                // "from" is required. If it is absent, getString throws and the catch at the
                // bottom logs it, with no response sent.
                String name = requestName = data.getString("from");
                LogUtils.debug("TVUWebRtcVoiceCall", "name=" + name);

                final JSONObject ja = new JSONObject();
                // A name that is empty after trimming is refused with response false.
                if (name.trim().equals("")) {
                    sendFalseResponse(ja, requestName);
                    return;
                }
                ConnectedPeer peer;
                // Refreshing first updates each peer's status from its ICE state, and may remove
                // failed peers, before the duplicate checks below read status and state.
                refreshCallState();
                if (sendingAudio) LogUtils.info("TVUWebRtcVoiceCall", "onCallRequest: incoming new call");
                // Example: peer "A" has the disconnect status and the last request was 40 s ago,
                // so it is closed and refused. If that request was only 10 s ago, execution falls
                // through and the request is stored. Any other non-null status means the call is
                // live, so the request is ignored. A peer with no status but state CALL_COMING
                // already has a request waiting.
                if (((peer = findConnectedPeer(requestName)) != null) && (peer.status != null)) {
                    if (peer.status.equals(context.getString(R.string.str_multi_call_disconnect))) {
                        // A disconnected peer calling again after the timeout is closed and refused
                        if (isTimedOut(lastCallRequestTime)) {
                            lastCallRequestTime = System.currentTimeMillis();
                            closePeerConnection(requestName);
                            sendFalseResponse(ja, requestName);
                            LogUtils.debug("TVUWebRtcVoiceCall", "onCallRequest:same peer call , if disconnect time surpass, return");
                            return;
                        }
                    } else {
                        LogUtils.debug("TVUWebRtcVoiceCall", "onCallRequest:same peer call, if previous connected, return");
                        return;
                    }
                }else if(peer != null && peer.state == CallState.CALL_COMING){
                    LogUtils.debug("TVUWebRtcVoiceCall", "onCallRequest:it has no connection, but there was a peer call request before :"+requestName);
                    return;
                }

                // Storing the request and restamping lastCallRequestTime starts a new 30 s window
                // for the repeat-caller check above.
                pendingCallRequest = data;
                callState = CallState.CALL_COMING;
                lastCallRequestTime = System.currentTimeMillis();

                LogUtils.debug("TVUWebRtcVoiceCall", "is phone login :" + loggedIn);

                // With a listener set, a placeholder peer with no status and state CALL_COMING is
                // added. The duplicate check above matches this placeholder. Without a listener,
                // nothing is added and the request waits for acceptCall.
                if (callListener != null) {
                    LogUtils.debug("TVUWebRtcVoiceCall", "sdk: use call back instead of accepting it automatically ");
                    ConnectedPeer e = new ConnectedPeer();
                    e.peerName = requestName;
                    e.state = CallState.CALL_COMING;
                    connectedPeers.add(e);
                    callListener.onCallStateChanged(requestName, CallState.CALL_COMING);
                }
            } catch (JSONException e1) {
                LogUtils.error("TVUWebRtcVoiceCall", "call: " + e1.getMessage());
            }
        }
    };
    /**
     * A positive response is queued so that DialThread creates an offer to that peer. A negative
     * one removes the peer named in "from", matched by peerName through ConnectedPeer.equals.
     */
    private Emitter.Listener callResponseListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = new JSONObject(args[0].toString());
                LogUtils.debug("TVUWebRtcVoiceCall", "onCallResponse, data = " + data.toString());
                boolean isOK = data.getBoolean("response");
                if (isOK) {
                    MessageQueue.getInstance().addMessage(MessageQueue.MessageType.ST_CallResponse, data.toString());
                } else {
                    ConnectedPeer callInfo = new ConnectedPeer();
                    callInfo.peerName = data.getString("from");
                    LogUtils.error("TVUWebRtcVoiceCall", "call: " + callInfo.peerName);
                    int idx;
                    if((idx = connectedPeers.indexOf(callInfo))>=0){
                        connectedPeers.remove(callInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Parsing before queueing means that only payloads that are valid JSON reach DialThread as
     * ST_Answer. Invalid ones are printed and dropped.
     */
    private Emitter.Listener answerListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = new JSONObject(args[0].toString());
                LogUtils.debug("TVUWebRtcVoiceCall", "onSendOffer, data = " + data.toString());
                MessageQueue.getInstance().addMessage(MessageQueue.MessageType.ST_Answer, data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Guards registerListeners and unregisterListeners so that each attaches or detaches the
     * handlers only once per cycle.
     */
    private boolean registered = false;

    /**
     * Attaches the signalling handlers to the shared static socket, so connectSocket must have
     * created it first. The connect, error, timeout and reconnect handlers are attached separately
     * in connectSocket.
     */
    public void registerListeners() {
        if (!registered) {
            registered = true;
            LogUtils.debug("TVUWebRtcVoiceCall", "register_login");
            socket = getSocket();
            socket.on("login", loginListener);
            socket.on("call_request", callRequestListener);
            socket.on("answer", answerListener);
            socket.on("call_response", callResponseListener);
            socket.on("offer", offerListener);
            socket.on("ice", iceListener);
            socket.on("disconnectpeer", disconnect_peerListener);
        }
    }
    /**
     * Loop flag of DialThread. It is set before the thread starts and cleared by stopDialThread,
     * which then joins.
     */
    private volatile boolean dialRunning = false;

    /**
     * Disconnects the socket, detaches the signalling and connection handlers, and clears the
     * static socket so connectSocket can build a new one. It also resets the login flag and the
     * call state.
     */
    public void unregisterListeners() {
        if (registered) {
            registered = false;
            LogUtils.debug("TVUWebRtcVoiceCall", "unregister_login");
            if (socket != null) {
                socket.disconnect();
                LogUtils.debug("TVUWebRtcVoiceCall", "mSocket disconnect");
                socket.off("login", loginListener);
                socket.off("call_request", callRequestListener);
                socket.off("answer", answerListener);
                socket.off("call_response", callResponseListener);
                socket.off("offer", offerListener);
                socket.off("ice", iceListener);
                socket.off("disconnectpeer", disconnect_peerListener);
                socket.off("connect", connectListener);
                socket.off("connect_error", connectErrorListener);
                socket.off("connect_timeout", connectTimeoutListener);
                socket = null;
                loggedIn = false;
                callState = CallState.CALL_END;
            }
        }
    }

    /**
     * Closes the peer's connection and then drops its client from the manager. connectedPeers is
     * not touched here, so callers remove the list entry themselves.
     */
    public void closePeer(String peerName) {
        closePeerConnection(peerName);
        removePeerConnection(peerName);
    }

    public void startDialing() {
        startDialThread();
    }

    public void stopDialing() {
        stopDialThread();
    }

    /**
     * Starts a thread only when none exists or the previous one has finished, so calling it
     * repeatedly never runs two DialThreads.
     */
    private void startDialThread() {
        LogUtils.debug("TVUWebRtcVoiceCall", "start dial msg process thread");
        if (dialThread == null || !dialThread.isAlive()) {
            dialRunning = true;
            dialThread = new DialThread();
            dialThread.start();

        }
    }

    /**
     * Join can wait up to the 500 ms idle sleep, plus any message being handled, before the loop
     * sees the cleared flag. If the join is interrupted, dialThread stays set.
     */
    private void stopDialThread() {
        LogUtils.debug("TVUWebRtcVoiceCall", "stop dial msg process thread");
        if (dialThread != null) {
            try {
                dialRunning = false;
                dialThread.join();
                dialThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Iterates the live static list, which is a snapshot iteration for a copy-on-write list, then
     * clears it. It also detaches the audio track callback and ends the call state.
     */
    public void hangUpAll() {
        List<ConnectedPeer> connectedPeers;
        for (ConnectedPeer n : connectedPeers = getConnectedPeers()) {
            closePeer(n.peerName);
        }
        connectedPeers.clear();
        WebRtcAudioTrack.setAudioCallBack(null);
        callState = CallState.CALL_END;
    }

    /**
     * No-op while an audio thread exists. The flags are set before start so the new thread's loop
     * runs and re-registers itself with WebRtcAudioRecord.
     */
    public void startSendAudio() {
        if (audioThread == null) {
            LogUtils.debug("TVUWebRtcVoiceCall", "start_sendAudio");
            sendingAudio = true;
            audioSwitchedToWebRtc = false;
            audioThread = new AudioSendThread();
            audioThread.start();
        }
    }

    /**
     * Static status strings for display. The socket listeners set lastSocketEvent,
     * updatePeerStates sets statusText, and the stats callback sets connectionInfo.
     */
    public static String lastSocketEvent = "N/A";
    public static String statusText = "N/A";
    public static String connectionInfo = "";

    /**
     * connectionInfo is cleared even when no audio thread runs. Join returns once the thread sees
     * sendingAudio false, because both of its loops check that flag. The registered thread id is
     * reset only if a record was ever found.
     */
    public void stopSendAudio() {
        connectionInfo = "";
        if (audioThread != null) {
            LogUtils.debug("TVUWebRtcVoiceCall", "stop_sendAudio");
            try {
                sendingAudio = false;
                audioThread.join();
                audioThread = null;
                if (audioRecord != null) {
                    LogUtils.debug("TVUWebRtcVoiceCall", "setSendAudioThreadId to 0");
                    WebRtcAudioRecord.setSendAudioThreadId(0);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read from preferences by loadPeerId and sent as both username and passwd on login. It is
     * null if no id is stored.
     */
    private static String localPeerId = null;
    /**
     * Shared across threads and peers. With several peers, updatePeerStates leaves the state of
     * the last peer it processed.
     */
    public static volatile CallState callState = CallState.CALL_END;

    public enum CallState {
        CALL_PREPARE,
        CALL_COMING,
        CALL_IN,
        CALL_END,
        ICE_CONNECTING,
        ICE_CALLING,
        ICE_DISCONNECT,
        SOCKET_ERROR
    }

    public static boolean loggedIn = false;
    public static boolean callConnected = false;

    /**
     * Exceptions from updatePeerStates are only printed, and callConnected is still recomputed. It
     * is true only when a peer remains and the last written state is ICE_CALLING.
     */
    public void refreshCallState() {
        try {
            updatePeerStates();
        } catch (Exception e) {
            e.printStackTrace();
        }
        callConnected=(!connectedPeers.isEmpty()) && (callState == CallState.ICE_CALLING);
    }

    public void endAllCalls() {
        hangUpAll();
        stopSendAudio();
    }

    /**
     * Requires a stored request. The audio thread starts before the request is queued, and
     * DialThread then answers the request's "from" with response true.
     */
    public void acceptCall() {
        if (pendingCallRequest == null) {
            LogUtils.error("TVUWebRtcVoiceCall", "acceptVoIPCall: callRequestJsonObject is null!");
            return;
        }
        startSendAudio();
        MessageQueue.getInstance().addMessage(MessageQueue.MessageType.ST_CallRequest, pendingCallRequest.toString());
    }

    /**
     * Sends response false to the pending caller, or to "" when there is none, and removes its
     * placeholder peer. pendingCallRequest is left as it was.
     */
    public void rejectCall() {
        String peerName = getCurrentPeerName();
        sendFalseResponse(new JSONObject(), peerName);
        ConnectedPeer peer;
        if ((peer = findConnectedPeer(peerName)) != null) {
            connectedPeers.remove(peer);
        }
        callState = CallState.CALL_END;
    }

    /**
     * Called with the caller name and CALL_COMING from the socket thread, and with a null name and
     * CALL_END from DialThread when a peer disconnects.
     */
    public interface CallListener {
        void onCallStateChanged(String peerName, CallState state);
    }

    public void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }


    /**
     * Sends the login with an ack that is handled like loginListener: each failed ack sends
     * another login at once. A JSONException in the reply is ignored. One while building the
     * request is rethrown unchecked.
     */
    private static void requestLogin() {
        LogUtils.debug("TVUWebRtcVoiceCall", "enter requestLogin()");

        socket = getSocket();
        JSONObject loginJo = new JSONObject();
        LogUtils.debug("TVUWebRtcVoiceCall", "peerID=" + localPeerId);

        try {
            loginJo.put("username", localPeerId);
            loginJo.put("passwd", localPeerId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        socket.emit("login", loginJo.toString(), new Ack() {
            @Override
            public void call(Object... args) {
                try {
                    JSONObject data = new JSONObject(args[0].toString());
                    LogUtils.debug("TVUWebRtcVoiceCall", "emit-->login return:" + data.toString());

                    boolean isSuccess = data.getBoolean("success");
                    if (isSuccess) {
                        loggedIn = true;
                        callState = CallState.CALL_PREPARE;
                    } else {
                        retryLogin();
                    }
                } catch (JSONException ignored) {

                }
            }
        });
        LogUtils.debug("TVUWebRtcVoiceCall", "msocket emit");
    }

    /**
     * Callers on the socket threads use this package-level entry point to send a new login.
     */
    static void retryLogin() {
        requestLogin();
    }


    /**
     * Writes "to" and response false into the given object, so the caller's JSONObject is
     * modified, and emits it as call_response on the shared socket.
     */
    private void sendFalseResponse(JSONObject ja, String requestSender) {
        LogUtils.debug("TVUWebRtcVoiceCall", "sendFalseResponse");
        try {
            ja.put("to", requestSender);
            ja.put("response", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.debug("TVUWebRtcVoiceCall", "ja =" + ja.toString());
        socket.emit("call_response", ja.toString());
    }

    /**
     * Example: time=0 returns true for any current clock. A time stamped 29999 ms ago returns
     * false.
     */
    private boolean isTimedOut(long time) {
        return System.currentTimeMillis() - time >= CALL_DISCONNECT_TIME;
    }

    public static Socket getSocket() {
        return socket;
    }

    public static List<ConnectedPeer> getConnectedPeers() {
        return connectedPeers;
    }

    /**
     * optString yields "" when "from" is absent, and the method returns "" when nothing is
     * pending.
     */
    public String getCurrentPeerName() {
        return pendingCallRequest != null ? pendingCallRequest.optString("from") : "";
    }

    /**
     * Returns the first peer whose name equals requestName, or null. requestName itself must not
     * be null.
     */
    private ConnectedPeer findConnectedPeer(String requestName) {
        for (ConnectedPeer n : connectedPeers) {
            if (requestName.equals(n.peerName))
                return n;
        }
        return null;
    }

    /**
     * Stores the id in the static field as well as returning it. The result is null when
     * "DEVICE_PEER_ID" is not set.
     */
    public static String loadPeerId(SharedPreferences preferences) {
        return localPeerId = preferences.getString("DEVICE_PEER_ID", null);
    }

    /**
     * The remote offer must be set before createAnswer, because the answer is generated against
     * the remote description.
     */
    private void handleOffer(JSONObject data, PeerConnectionClient peerConnectionClient) {
        try {

            String from = data.getString("from");
            String sdp = data.getString("sdp");
            String type = data.getString("type");
            LogUtils.debug("TVUWebRtcVoiceCall", "from:" + from + " sdp:" + sdp + " type:" + type);

            // "type" must be a canonical SDP type such as "offer". fromCanonicalForm converts it
            // to the enum.
            SessionDescription remoteDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
            peerConnectionClient.setRemoteDescription(remoteDescription);
            peerConnectionClient.createAnswer();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes the exchange begun by createOffer after an ST_CallResponse, by setting the peer's
     * answer as the remote description.
     */
    private void handleAnswer(JSONObject data, PeerConnectionClient peerConnectionClient) {
        try {
            String from = data.getString("from");
            String sdp = data.getString("sdp");
            String type = data.getString("type");
            LogUtils.debug("TVUWebRtcVoiceCall", "from:" + from + " sdp:" + sdp + " type:" + type);
            SessionDescription remoteDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
            peerConnectionClient.setRemoteDescription(remoteDescription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires "sdpMid", an integer "sdpMLineIndex" and "candidate". A missing one throws, and the
     * candidate is skipped.
     */
    private void handleIceCandidate(JSONObject data, PeerConnectionClient peerConnectionClient) {
        try {
            IceCandidate mIceCandidate = new IceCandidate(data.getString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate"));
            LogUtils.debug("TVUWebRtcVoiceCall", "mIceCandidate = " + mIceCandidate.toString());
            peerConnectionClient.addRemoteIceCandidate(mIceCandidate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the audio thread once the last peer is gone. It is called after each removal path in
     * DialThread and updatePeerStates.
     */
    private void stopAudioIfNoPeers() {
        if (connectedPeers.isEmpty()) {
            stopSendAudio();
        }
    }

    /**
     * Tracks one remote party. status holds a display string from resources that
     * callRequestListener compares against, and state holds the matching CallState. Equality
     * depends only on peerName.
     */
    public class ConnectedPeer {
        String peerName;
        String status;
        CallState state;

        public ConnectedPeer() {
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            return obj instanceof ConnectedPeer && (peerName.equals(((ConnectedPeer) obj).peerName));
        }

        @Override
        public String toString() {
            return "ConnectedPeer{" +
                    "peerName='" + peerName + '\'' +
                    ", status='" + status + '\'' +
                    ", state=" + state +
                    '}';
        }
    }

    /**
     * Handles queued signalling messages one at a time, so offers, answers and candidates for a
     * peer are applied in queue order. Every message needs a "from" field. It sleeps 500 ms
     * whenever the queue is empty.
     */
    private class DialThread extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("Dial-Thread");
            while (dialRunning) {
                try {
                    MessageQueue.QueuedMessage qm = MessageQueue.getInstance().pollMessage();
                    if (qm == null) {
                        sleep(500);
                        continue;
                    }

                    JSONObject data = new JSONObject(qm.payload);
                    String filterPeerName = data.getString("from");
                    LogUtils.debug("TVUWebRtcVoiceCall", "fetch msg, filter peerName:" + filterPeerName);
                    // Looks up or creates the peer's client, so the first message from a new peer
                    // already has one.
                    PeerConnectionClient peerConnectionClient = PeerConnectionManager.getOrCreateClient(filterPeerName);
                    // Wait until the peer connection for this client exists, unless the thread is stopping
                    while (PeerConnectionManager.connectionsByClient.get(peerConnectionClient) == null) {
                        LogUtils.debug("TVUWebRtcVoiceCall", "waiting for peerConnecton created");
                        if (!dialRunning) break;
                        try {
                            sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // ST_CallRequest is a call this side accepted, so a positive response goes
                    // out. ST_CallResponse means the remote side accepted, so this side creates
                    // the offer.
                    switch (qm.type) {
                        case ST_CallRequest:
                            LogUtils.debug("TVUWebRtcVoiceCall", "process callRequest msg");
                            sendAcceptResponse(filterPeerName);
                            break;
                        case ST_CallResponse:
                            LogUtils.debug("TVUWebRtcVoiceCall", "process callResponse msg, from peerName:" + filterPeerName);
                            peerConnectionClient.createOffer();
                            break;
                        case ST_Offer:
                            LogUtils.debug("TVUWebRtcVoiceCall", "process offer msg:" + data.toString());
                            handleOffer(data, peerConnectionClient);
                            break;
                        case ST_Answer:
                            LogUtils.debug("TVUWebRtcVoiceCall", "process answer msg:" + data.toString());
                            handleAnswer(data, peerConnectionClient);
                            break;
                        case ST_Ice:
                            LogUtils.debug("TVUWebRtcVoiceCall", "process Ice msg");
                            handleIceCandidate(data, peerConnectionClient);
                            break;
                        // Drops the client and list entry, stops audio if this was the last peer,
                        // and reports CALL_END with a null name.
                        case ST_DisconnectPeer:
                            LogUtils.debug("TVUWebRtcVoiceCall", "process disconnectPeer msg");
                            removePeerConnection(filterPeerName);
                            ConnectedPeer peerToRemove = findConnectedPeer(filterPeerName);
                            if (peerToRemove != null) connectedPeers.remove(peerToRemove);
                            stopAudioIfNoPeers();
                            callState = CallState.CALL_END;
                            if (callListener != null) {
                                LogUtils.debug("TVUWebRtcVoiceCall", "VoIP call disconnected!!!");
                                callListener.onCallStateChanged(null, CallState.CALL_END);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (JSONException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Emits response true to the caller. DialThread calls it for an ST_CallRequest that acceptCall
     * queued.
     */
    private void sendAcceptResponse(String filterPeerName) {
        JSONObject ja = new JSONObject();
        try {
            ja.put("to", filterPeerName);
            ja.put("response", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.debug("TVUWebRtcVoiceCall", "emit_callResponse, msg =" + ja.toString());
        socket.emit("call_response", ja.toString());
    }

    /**
     * Removes the client entry from the manager. closePeerConnection only disconnects it.
     */
    private void removePeerConnection(String filterPeerName) {
        peerConnections.removeClient(filterPeerName);
    }

    private void closePeerConnection(String filterPeerName) {
        peerConnections.disconnectPeer(filterPeerName);
    }

    /**
     * Polls each peer's ICE state string and maps it. NEW and CHECKING become connecting.
     * CONNECTED and COMPLETED become calling, which also starts audio and fetches stats. FAILED,
     * DISCONNECTED and CLOSED close and remove the peer. Any other state leaves the peer
     * unchanged.
     */
    private void updatePeerStates() {
        if (connectedPeers.isEmpty()) {
            return;
        }
        LogUtils.debug("TVUWebRtcVoiceCall", "find current peerConnClient");
        PeerConnectionClient peerConnClient = null;
        for (Iterator<ConnectedPeer> iterator = connectedPeers.iterator(); iterator.hasNext(); ) {
            ConnectedPeer callingUser = iterator.next();
            peerConnClient = PeerConnectionManager.findClient(callingUser.peerName);
            if (peerConnClient != null) {
                String ice_stage;
                ice_stage = peerConnClient.getIceConnectionState();
                if (ice_stage != null) {

                    if (ice_stage.equals("IceConnectionState:NEW") || ice_stage.equals("IceConnectionState:CHECKING")) {
                        callingUser.status = context.getString(R.string.str_multi_call_connecting);
                        callState = callingUser.state = CallState.ICE_CONNECTING;
                        statusText=callingUser.status;
                    }
                    if (ice_stage.equals("IceConnectionState:CONNECTED") || ice_stage.equals("IceConnectionState:COMPLETED")) {
                        callingUser.status = context.getString(R.string.str_multi_call_calling);
                        callState = callingUser.state = CallState.ICE_CALLING;
                        statusText=callingUser.status;
                        // The first peer to reach a connected state starts the audio thread. Later
                        // calls find sendingAudio already true.
                        if (!sendingAudio) {
                            startSendAudio();
                        }

                        PeerConnection peerConnection;
                        if ((peerConnection = peerConnClient.getPeerConnection()) != null) {
                            // The stats callback runs asynchronously. It finds the selected
                            // candidate pair id in the googComponent report, then formats the
                            // report with that id. Example: local address L of type host and
                            // remote R of type relay give "local[L:host],remote[R:relay]". Only a
                            // pair report that comes after the component report in the array is
                            // matched.
                            peerConnection.getStats(new StatsObserver() {
                                @Override
                                public void onComplete(StatsReport[] statsReports) {
                                    String candidatePairId = null;
                                    for (StatsReport report : statsReports) {
                                        if("googComponent".equals(report.type)){
                                            for (StatsReport.Value value : report.values) {
                                                if (value.name.equals("selectedCandidatePairId")) {
                                                    candidatePairId = value.value;
                                                    break;
                                                }
                                            }
                                        }else if(candidatePairId != null && candidatePairId.equals(report.id)){
                                            StringBuilder sb = new StringBuilder();
                                            for (StatsReport.Value value : report.values) {
                                                if(value.name.equals("googLocalAddress")){
                                                    sb.append("local[").append(value.value).append(":");
                                                }
                                                if(value.name.equals("googLocalCandidateType")){
                                                    sb.append(value.value).append("]").append(",");
                                                }
                                                if(value.name.equals("googRemoteAddress")){
                                                    sb.append("remote[").append(value.value).append(":");
                                                }
                                                if(value.name.equals("googRemoteCandidateType")){
                                                    sb.append(value.value).append("]");
                                                }
                                            }
                                            connectionInfo = sb.toString();
                                            LogUtils.debug("TVUWebRtcVoiceCall", "onComplete: "+connectionInfo);
                                            break;
                                        }


                                    }

                                }
                            }, null);
                        }
                    }
                    // A failed or closed peer is both closed and dropped. A later request from it
                    // is then treated as new, because findConnectedPeer no longer sees it.
                    if (ice_stage.equals("IceConnectionState:FAILED") || ice_stage.equals("IceConnectionState:DISCONNECTED") || ice_stage.equals("IceConnectionState:CLOSED")) {
                        callingUser.status = context.getString(R.string.str_multi_call_disconnect);
                        callState = callingUser.state = CallState.ICE_DISCONNECT;
                        statusText=callingUser.status;
                        closePeer(callingUser.peerName);
                        // The list iterator works on a snapshot, so the peer is removed from
                        // connectedPeers directly.
                        connectedPeers.remove(callingUser);
                    }
                }
                LogUtils.debug("TVUWebRtcVoiceCall", "peerConnClient is not null, ice_stage = " + ice_stage);
            } else {
                LogUtils.debug("TVUWebRtcVoiceCall", "peerConnClient is null");
            }
        }
        LogUtils.debug("TVUWebRtcVoiceCall", "IsPeerDisconnect: " + connectedPeers);
        // Runs after the loop so that removing the last failed peer also stops audio.
        stopAudioIfNoPeers();
    }

    /**
     * Moves captured audio into WebRTC. It waits 500 ms before starting, and each pass polls the
     * capture queue for up to 20 ms. Chunks polled while no peer is connected are discarded rather
     * than kept.
     */
    private class AudioSendThread extends Thread {
        @Override
        public void run() {
            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (sendingAudio) {
                FrameChunk frameChunk = null;
                try {
                    frameChunk = AudioRecorder.captureQueue.poll(20, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The instance is read again on every pass, so a record that changes between
                // passes is picked up.
                audioRecord = WebRtcAudioRecord.getWebRtcAudioRecord();
                // This waits until WebRtcAudioRecord returns an instance or sending stops. If
                // sending stops first, the thread ends without a record.
                while (audioRecord == null && sendingAudio) {
                    LogUtils.debug("TVUWebRtcVoiceCall", "in loop, mWebRtcAudioRecord.");
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    audioRecord = WebRtcAudioRecord.getWebRtcAudioRecord();
                    LogUtils.debug("TVUWebRtcVoiceCall", "mWebRtcAudioRecord = " + audioRecord);
                }
                if (audioRecord == null) break;
                // On the first pass with a record, it calls setAudioSwitchToWebRtc(false) and
                // registers this thread's id. audioThread already refers to this thread because it
                // is assigned before start.
                if (!audioSwitchedToWebRtc) {
                    audioSwitchedToWebRtc = true;
                    LogUtils.debug("TVUWebRtcVoiceCall", "set not switch to webrtc");
                    WebRtcAudioRecord.setAudioSwitchToWebRtc(false);
                    LogUtils.debug("TVUWebRtcVoiceCall", "mSendAudioThread id = " + audioThread.getId());
                    WebRtcAudioRecord.setSendAudioThreadId(audioThread.getId());
                }
                // Writes only real chunks, and only while sending continues and at least one peer
                // remains.
                if (frameChunk != null && audioSwitchedToWebRtc && sendingAudio && !connectedPeers.isEmpty()) {
                    audioRecord.writeByteBuffer(frameChunk.data);
                }
            } // while

        }
    }

    /**
     * The event is ignored without queueing when no peer is tracked. Otherwise DialThread tears
     * the named peer down.
     */
    private Emitter.Listener disconnect_peerListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (connectedPeers.isEmpty()) {
                LogUtils.error("TVUWebRtcVoiceCall", "onDisconnectpeer: no connected peer, do nothing!");
                return;
            }
            try {
                JSONObject data = new JSONObject(args[0].toString());
                LogUtils.debug("TVUWebRtcVoiceCall", "onDisconnectpeer:" + args[0].toString());
                MessageQueue.getInstance().addMessage(MessageQueue.MessageType.ST_DisconnectPeer, data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Queued as ST_Ice so that candidates are applied on DialThread after the peer's connection
     * exists.
     */
    private Emitter.Listener iceListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = new JSONObject(args[0].toString());
                MessageQueue.getInstance().addMessage(MessageQueue.MessageType.ST_Ice, data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Queued as ST_Offer. DialThread sets the remote offer and creates the answer.
     */
    private Emitter.Listener offerListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = new JSONObject(args[0].toString());
                MessageQueue.getInstance().addMessage(MessageQueue.MessageType.ST_Offer, data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Falls back to the release URL resource when "VOIP_URL" is unset.
     */
    public String getVoipUrl(SharedPreferences preferences) {
        return preferences.getString("VOIP_URL", context.getString(R.string.release_url_voip));
    }
    /**
     * Does nothing while a shared socket exists. forceNew gives a separate manager, reconnection
     * re-runs connectListener and so logs in again, and only the websocket transport is allowed.
     * Handlers are attached before connect so that the first connect is not missed.
     */
    private void connectSocket(String url){
        LogUtils.debug("TVUWebRtcVoiceCall", "enter createVoiceCallSocket(.) server url = " + url);
        if (socket != null) {
            return;
        }
        try {
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = true;
            opts.transports = new String[]{"websocket"};
            socket = IO.socket(url, opts);
            if (socket == null) {
                LogUtils.debug("TVUWebRtcVoiceCall", "mSocket  = null");
            }else {
                LogUtils.debug("TVUWebRtcVoiceCall", "mSocket create = " + socket);
                socket.on("connect", connectListener);
                socket.on("connect_error", connectErrorListener);
                socket.on("connect_timeout", connectTimeoutListener);
                socket.on("reconnect", reconnectListener);
                socket.connect();
            }
        } catch (URISyntaxException e) {
            LogUtils.error("TVUWebRtcVoiceCall", "uriSyntaxException:" + e.getMessage());
        }
    }

    /**
     * The peer id is loaded before the socket connects, because connectListener's login sends it.
     * The dial thread is running before the manager is assigned, and statusText starts at the
     * disconnect string.
     */
    public WebRtcVoiceCall(Context context) {
        lastCallRequestTime = 0;
        this.context = context;
        preferences = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        loadPeerId(preferences);
        String url = getVoipUrl(preferences);
        connectSocket(url);
        startDialing();
        peerConnections = new PeerConnectionManager(context);
        statusText = context.getString(R.string.str_multi_call_disconnect);
    }
}
