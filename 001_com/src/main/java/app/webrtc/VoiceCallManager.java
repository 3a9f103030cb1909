package app.webrtc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.Nullable;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;

import app.media.AudioRecorder;
import app.util.TimedBuffer;
import app.util.LogUtil;
import app.webrtc.WebRtcMessageQueue.MessageType;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;

/*
    VoiceCallManager handles VoIP calls: the socket signalling (login, call request/response, offer, answer,
    ice candidates, peer disconnect), a thread that processes the queued signalling messages and a thread
    that feeds captured audio into WebRTC.
* */
public class VoiceCallManager {

    private static Socket socket;
    private static List<ConnectedPeer> connectedPeers = new CopyOnWriteArrayList<>();
    private static String devicePeerId = null;
    public static volatile CallState callState = CallState.CALL_END;
    public static boolean loggedIn = false;
    public static boolean callActive = false;
    public static String socketStatus = "N/A";
    public static String callStatusText = "N/A";

    private static TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "checkClientTrusted:" + authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "checkServerTrusted:" + authType);
        }
    }};
    public static String connectionInfo = "";
    private final Context context;
    private final SharedPreferences preferences;
    private  DialThread dialThread;
    private  WebRtcPeerManager peerConnections;

    public VoiceCallManager(Context context) {

        this.context = context;

        preferences = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        loadDevicePeerId(preferences);

        createVoiceCallSocket(getVoipUrl(preferences));
        startDialProcess();

        peerConnections = new WebRtcPeerManager(context);

        callStatusText = context.getString(R.string.str_multi_call_disconnect);
    }

    private  Emitter.Listener onReconnect = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            socketStatus = "reconnect";
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "Socket.EVENT_RECONNECT  "+args);
        }
    };
    private  Emitter.Listener onConnect = new Emitter.Listener(){
        @Override
        //login again
        public void call(Object... args) {
            socketStatus = "connect";
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "Socket.EVENT_CONNECT  "+args);
            loginAgain();
        }
    };

    private  Emitter.Listener onConnectError = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            socketStatus = "connect_error";
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "Socket.EVENT_CONNECT_ERROR  "+ Arrays.toString(args));
            stopSendAudio();
            disconnectAll();
            loggedIn = false;
            callState = CallState.SOCKET_ERROR;
        }

    };
    private  Emitter.Listener onConnectTimeout = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            socketStatus = "connect_timeout";
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "Socket.EVENT_CONNECT_TIMEOUT  "+args);
        }
    };
    private  Emitter.Listener onLogin = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            try {
                JSONObject loginReturnJson;
                JSONObject data = new JSONObject(args [0].toString());
                loginReturnJson = data;
                LogUtil.logInfo("AcmeWebRtcVoiceCall", "onLogin:" + "data=" + loginReturnJson.toString());

                if(loginReturnJson.getBoolean("success") == true){
                    socketStatus = "login";
                    loggedIn = true;
                    callState = CallState.CALL_PREPARE;
                }
                else{//if login was not successful, login again
                    loginAgain();
                }
            } catch (JSONException e) {
                LogUtil.logDebugWithTag("AcmeWebRtcVoiceCall", "JSONException:" + e.getMessage());
            }
        }
    };

    private JSONObject callRequestJson;
    private long lastCallRequestTime = 0;

    // Minimum gap before a repeated call request from a disconnected peer is handled again
    private final int connectTimeoutMs = 30000;
    private  Emitter.Listener onCallRequest = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            try {
                if (AppConfig.voipDisabled) {
                    return;
                }
                if (Build.MODEL.startsWith("ZS")) {
                    return;
                }

                JSONObject data = new JSONObject(args [0].toString());
                LogUtil.logInfo("AcmeWebRtcVoiceCall", "in onCallRequest, data = " + data.toString());
                String uid = data.getString("from");
                LogUtil.logInfo("AcmeWebRtcVoiceCall","name=" + uid);

                JSONObject response = new JSONObject();

                if (uid.trim().equals(""))
                {//send back a rejection if the caller name is empty
                    sendFalseResponse(response, uid);
                    return;
                }

                // check and update call state
                updateCallState();
                if ((sendingAudio)) {
                    LogUtil.logWarn("AcmeWebRtcVoiceCall","onCallRequest: incoming new call");
                }
                // a request from an already known peer is only taken again once that peer is disconnected
                ConnectedPeer connectedPeer = findPeer(uid);
                if (connectedPeer != null) {
                    String peerStatus = connectedPeer.status;
                    if (peerStatus != null) {
                        if (!peerStatus.equals(context.getString(R.string.str_multi_call_disconnect))) {
                            LogUtil.logInfo("AcmeWebRtcVoiceCall", "onCallRequest:same peer call, if previous connected, return");
                            return;
                        }
                        if (isCallRequestExpired(lastCallRequestTime)) {
                            lastCallRequestTime = System.currentTimeMillis();
                            removePeer(uid);
                            sendFalseResponse(response, uid);
                            LogUtil.logInfo("AcmeWebRtcVoiceCall","onCallRequest:same peer call , if disconnect time surpass, return");
                            return;
                        }
                    } else if (connectedPeer.state == CallState.CALL_COMING){
                        LogUtil.logInfo("AcmeWebRtcVoiceCall", "onCallRequest:it has no connection, but there was a peer call request before :" + uid);
                        return;
                    }
                }
                callRequestJson = data;
                callState = CallState.CALL_COMING;
                lastCallRequestTime = System.currentTimeMillis();

                LogUtil.logInfo("AcmeWebRtcVoiceCall", "is phone login :" + loggedIn);

                if (callStateListener != null){
                    LogUtil.logInfo("AcmeWebRtcVoiceCall", "sdk: use call back instead of accepting it automatically ");
                    ConnectedPeer connectedPeer2 = new ConnectedPeer();
                    connectedPeer2.peerName = uid;
                    connectedPeer2.state = CallState.CALL_COMING;
                    connectedPeers.add(connectedPeer2);
                    callStateListener.onCallState(uid, CallState.CALL_COMING);
                }
            } catch (JSONException e) {
                LogUtil.logDebugWithTag("AcmeWebRtcVoiceCall","call: "+e.getMessage());
            }
        }
    };

    private  Emitter.Listener onCallResponse = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            try {
                JSONObject sendResponJs;
                JSONObject data = new JSONObject(args [0].toString());
                sendResponJs = data;
                LogUtil.logInfo("AcmeWebRtcVoiceCall", "onCallResponse, data = " + data.toString());

                if(data.getBoolean("response") == true){

                    // put response message to message queue to process
                    WebRtcMessageQueue.getInstance().addMessage(MessageType.ST_CallResponse, sendResponJs.toString());
                }else{
                    ConnectedPeer connectedPeer = new ConnectedPeer();
                    connectedPeer.peerName = sendResponJs.getString("from");
                    LogUtil.logDebugWithTag("AcmeWebRtcVoiceCall","call: "+ connectedPeer.peerName);
                    int p;
                    if ((p = connectedPeers.indexOf(connectedPeer)) >= 0)
                        connectedPeers.remove(connectedPeer);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private  Emitter.Listener onAnswer = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            try {
                JSONObject sendAnswer;
                JSONObject data = new JSONObject(args [0].toString());
                sendAnswer = data;
                LogUtil.logInfo("AcmeWebRtcVoiceCall","onSendOffer, data = " + data.toString());
                // put answer to message queue to process
                WebRtcMessageQueue.getInstance().addMessage(MessageType.ST_Answer, sendAnswer.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private boolean listenersRegistered = false;

    public void registerListeners() {

        if (!listenersRegistered) {
            listenersRegistered = true;
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "register_login");
            socket = VoiceCallManager.getSocket();
            socket.on("login", onLogin);
            socket.on("call_request", onCallRequest);
            socket.on("answer", onAnswer);
            socket.on("call_response", onCallResponse);
            socket.on("offer",onOffer);
            socket.on("ice",onIce);
            socket.on("disconnectpeer", onDisconnectPeer);
        }
    }

    public void unregisterListeners() {
        if (listenersRegistered) {
            listenersRegistered = false;
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "unregister_login");
            if (socket != null){
                socket.disconnect();
                LogUtil.logInfo("AcmeWebRtcVoiceCall", "mSocket disconnect");
                socket.off("login",onLogin);
                socket.off("call_request",onCallRequest);
                socket.off("answer",onAnswer);
                socket.off("call_response",onCallResponse);
                socket.off("offer",onOffer);
                socket.off("ice",onIce);
                socket.off("disconnectpeer", onDisconnectPeer);
                socket.off("connect",onConnect);
                socket.off("connect_error",onConnectError);
                socket.off("connect_timeout",onConnectTimeout);
                socket = null;
                loggedIn = false;
                callState = CallState.CALL_END;
            }
        }
    }

    private  Emitter.Listener onOffer = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            try {
                JSONObject offerJS;
                JSONObject data = new JSONObject(args [0].toString());
                offerJS = data;
                WebRtcMessageQueue.getInstance().addMessage(MessageType.ST_Offer, offerJS.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private  Emitter.Listener onIce = new Emitter.Listener(){
        @Override
        public void call(Object... args) {
            try {
                JSONObject iceJS;
                JSONObject data = new JSONObject(args [0].toString());
                iceJS = data;
                WebRtcMessageQueue.getInstance().addMessage(MessageType.ST_Ice, iceJS.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private  Emitter.Listener onDisconnectPeer = new Emitter.Listener(){
        @Override
        public void call(Object... args) {

            if (connectedPeers.isEmpty()) {
                LogUtil.logDebugWithTag("AcmeWebRtcVoiceCall", "onDisconnectpeer: no connected peer, do nothing!");
                return;
            }
            try {
                JSONObject data = new JSONObject(args [0].toString());
                LogUtil.logInfo("AcmeWebRtcVoiceCall", "onDisconnectpeer:" + args[0].toString());
                WebRtcMessageQueue.getInstance().addMessage(MessageType.ST_DisconnectPeer, data.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // keys read from the WebRTC stats reports
    private final String statsComponentKey = "googComponent";
    private final String statsSelectedPairKey = "selectedCandidatePairId";
    private final String statsActiveConnectionKey = "googActiveConnection";
    private final String statsLocalAddressKey = "googLocalAddress";
    private final String statsLocalCandidateTypeKey = "googLocalCandidateType";
    private final String statsRemoteAddressKey = "googRemoteAddress";
    private final String statsRemoteCandidateTypeKey = "googRemoteCandidateType";


    /*Enumeration of call status */
    public enum CallState {
        CALL_PREPARE, CALL_COMING, CALL_IN, CALL_END, ICE_CONNECTING, ICE_CALLING, ICE_DISCONNECT, SOCKET_ERROR
    }

    public class ConnectedPeer {
        String peerName;
        String status;
        CallState state;

        public ConnectedPeer() {
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj instanceof ConnectedPeer)
                return peerName.equals(((ConnectedPeer) obj).peerName);
            return false;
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

    public interface CallStateListener {
        /**
         * callback when call state changed
         */
        void onCallState(String peer, CallState state);

    }

    public static Socket getSocket() {
        return socket;
    }
    public static List<ConnectedPeer> getConnectedPeers() {
        return connectedPeers;
    }

    public static String loadDevicePeerId(SharedPreferences preferences) {
        devicePeerId = preferences.getString("DEVICE_PEER_ID", null);
        return devicePeerId;
    }
    private static  void requestLogin() {
        LogUtil.logInfo("AcmeWebRtcVoiceCall", "enter requestLogin()");
        VoiceCallManager.socket = VoiceCallManager.getSocket();
        //prepare login
        JSONObject loginJo = new JSONObject();
        String username = devicePeerId;
        String passwd = devicePeerId;
        LogUtil.logInfo("AcmeWebRtcVoiceCall","peerID=" + devicePeerId);

        try {
            loginJo.put("username", username);
            loginJo.put("passwd", passwd);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        //send login request
        socket.emit("login", loginJo.toString(), new Ack() {
            @Override//socket io callback
            public void call(Object... args) {
                try {
                    JSONObject loginReturnJson = new JSONObject(args[0].toString());
                    LogUtil.logInfo("AcmeWebRtcVoiceCall","emit-->login return:" + loginReturnJson.toString());
                    //login again immediately if it failed
                    if(loginReturnJson.getBoolean("success") == true){
                        loggedIn = true;
                        callState = CallState.CALL_PREPARE;
                    }
                    else{
                        loginAgain();
                    }
                } catch (JSONException e) {
                    // an unreadable login reply is ignored
                }
            }
        });
        LogUtil.logInfo("AcmeWebRtcVoiceCall","msocket emit");
    }

    // send false response
    private  void sendFalseResponse(JSONObject response, String uid) {
        LogUtil.logInfo("AcmeWebRtcVoiceCall","sendFalseResponse");
        try
        {
            response.put("to", uid);
            response.put("response",false);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        LogUtil.logInfo("AcmeWebRtcVoiceCall","ja =" + response.toString());
        socket.emit("call_response", response.toString());
    }

    // call request time out
    private boolean isCallRequestExpired(long lastCallRequestTime) {
        return System.currentTimeMillis() - lastCallRequestTime >= connectTimeoutMs;
    }

    private ConnectedPeer findPeer(String peerName) {
        for (ConnectedPeer connectedPeer : connectedPeers) {
            if (peerName.equals(connectedPeer.peerName)) return connectedPeer;
        }
        return null;
    }

    private  void handleOffer(JSONObject message, PeerConnectionClient peerConnectionClient){
        try {
            String from = message.getString("from");
            String sdp = message.getString("sdp");
            String type = message.getString("type");
            LogUtil.logInfo("AcmeWebRtcVoiceCall","from:" + from + " sdp:" + sdp + " type:" + type);
            SessionDescription sd = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
            peerConnectionClient.setRemoteDescription(sd);
            peerConnectionClient.createAnswer();
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private  void handleAnswer(JSONObject message, PeerConnectionClient peerConnectionClient){
        try {
            String from = message.getString("from");
            String sdp = message.getString("sdp");
            String type = message.getString("type");
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "from:" + from + " sdp:" + sdp + " type:" + type);
            SessionDescription sd = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
            peerConnectionClient.setRemoteDescription(sd);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private  void handleIceCandidate(JSONObject message, PeerConnectionClient peerConnectionClient) {
        try {
            IceCandidate mIceCandidate = new IceCandidate(
                    message.getString("sdpMid"),
                    message.getInt("sdpMLineIndex"),
                    message.getString("candidate"));
            LogUtil.logInfo("AcmeWebRtcVoiceCall","mIceCandidate = "+mIceCandidate.toString());
            peerConnectionClient.addIceCandidate(mIceCandidate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getVoipUrl(SharedPreferences preferences) {
        return preferences.getString("VOIP_URL", context.getString(R.string.release_url_voip));
    }


    private  void createVoiceCallSocket(String url) {
        LogUtil.logInfo("AcmeWebRtcVoiceCall","enter createVoiceCallSocket(.) server url = " + url);
        if (socket != null) return;
        try {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            options.reconnection = true;
            options.transports = new String[]{"websocket"};

            VoiceCallManager.socket = IO.socket(url, options);
            if (VoiceCallManager.socket == null) {
                LogUtil.logInfo("AcmeWebRtcVoiceCall","mSocket  = null");
            }
            else {
                LogUtil.logInfo("AcmeWebRtcVoiceCall","mSocket create = " + VoiceCallManager.socket);
                VoiceCallManager.socket.on("connect", onConnect);
                VoiceCallManager.socket.on("connect_error", onConnectError);
                VoiceCallManager.socket.on("connect_timeout", onConnectTimeout);
                VoiceCallManager.socket.on("reconnect", onReconnect);
                VoiceCallManager.socket.connect();
            }
        }
        catch (URISyntaxException e) {
            LogUtil.logDebugWithTag("AcmeWebRtcVoiceCall","uriSyntaxException:" + e.getMessage());
        }
    }
    public void disconnectPeer(String peerId) {
        removePeer(peerId);
        releasePeer(peerId);
    }

    public void startDialProcess() {
        startDialThread();
    }

    public void stopDialProcess() {
        stopDialThread();
    }
    public void disconnectAll() {
        List<ConnectedPeer> connectedPeers = VoiceCallManager.getConnectedPeers();
        for (ConnectedPeer connectedPeer : connectedPeers) {
            disconnectPeer(connectedPeer.peerName);
        }
        connectedPeers.clear();
        WebRtcAudioTrack.setAudioCallBack(null);
        callState = CallState.CALL_END;
    }

    private class DialThread extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("Dial-Thread");
            while (VoiceCallManager.this.dialing) {
                try {
                    WebRtcMessageQueue.QueuedMessage message = WebRtcMessageQueue.getInstance().pollMessage();
                    if (message == null) {
                        Thread.sleep(500);
                        continue;
                    }
                    JSONObject msgJson = new JSONObject(message.peerName);
                    String peerName = msgJson.getString("from");

                    LogUtil.logInfo("AcmeWebRtcVoiceCall", "fetch msg, filter peerName:" + peerName);

                    PeerConnectionClient peerConnectionClient = WebRtcPeerManager.getOrCreatePeerConnection(peerName);

                    // waiting for the createPeerConnection, unless dialing has stopped
                    while (WebRtcPeerManager.peerByClient.get(peerConnectionClient) == null) {
                        LogUtil.logInfo("AcmeWebRtcVoiceCall", "waiting for peerConnecton created");
                        if (!VoiceCallManager.this.dialing) {
                            break;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    switch (message.msgType) {
                        case ST_CallRequest: {
                            LogUtil.logInfo("AcmeWebRtcVoiceCall", "process callRequest msg");
                            sendCallResponse(peerName);
                        }
                        break;
                        case ST_CallResponse: {
                            LogUtil.logInfo("AcmeWebRtcVoiceCall", "process callResponse msg, from peerName:" + peerName);
                            peerConnectionClient.handleCallResponse();
                        }
                        break;
                        case ST_Offer: {
                            LogUtil.logInfo("AcmeWebRtcVoiceCall", "process offer msg:" + msgJson.toString());
                            handleOffer(msgJson, peerConnectionClient);
                        }
                        break;
                        case ST_Answer: {
                            LogUtil.logInfo("AcmeWebRtcVoiceCall", "process answer msg:" + msgJson.toString());
                            handleAnswer(msgJson, peerConnectionClient);
                        }
                        break;
                        case ST_Ice: {
                            LogUtil.logInfo("AcmeWebRtcVoiceCall", "process Ice msg");
                            handleIceCandidate(msgJson, peerConnectionClient);
                        }
                        break;
                        case ST_DisconnectPeer: {
                            LogUtil.logInfo("AcmeWebRtcVoiceCall", "process disconnectPeer msg");
                            releasePeer(peerName);
                            ConnectedPeer connectedPeer = findPeer(peerName);
                            if (connectedPeer != null)
                                connectedPeers.remove(connectedPeer);
                            stopAudioIfNoPeers();
                            callState = CallState.CALL_END;
                            if (callStateListener != null) {
                                LogUtil.logInfo("AcmeWebRtcVoiceCall", "VoIP call disconnected!!!");
                                callStateListener.onCallState(null, CallState.CALL_END);
                            }

                        }
                        break;
                    }

                } catch (InterruptedException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void stopAudioIfNoPeers() {
        if (connectedPeers.isEmpty()) {
            stopSendAudio();
        }
    }

    private void sendCallResponse(String uid) {
        JSONObject response = new JSONObject();
        try {
            response.put("to", uid);
            response.put("response", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.logInfo("AcmeWebRtcVoiceCall", "emit_callResponse, msg =" + response.toString());
        socket.emit("call_response", response.toString());
    }

    private volatile boolean dialing = false;

    private void startDialThread() {
        LogUtil.logInfo("AcmeWebRtcVoiceCall", "start dial msg process thread");
        if (dialThread == null || !dialThread.isAlive()) {
            dialing = true;
            dialThread = new DialThread();
            dialThread.start();
        }
    }

    private void stopDialThread() {
        LogUtil.logInfo("AcmeWebRtcVoiceCall", "stop dial msg process thread");
        if (dialThread != null) try {
            dialing = false;
            dialThread.join();
            dialThread = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void releasePeer(String peerName) {
        peerConnections.removePeerConnection(peerName);
    }

    private void removePeer(String peerId) {
        peerConnections.disconnectPeer(peerId);
    }

    private CallStateListener callStateListener;

    public void setCallStateListener(CallStateListener callStateListener) {
        this.callStateListener = callStateListener;
    }

    static void loginAgain() {
        requestLogin();
    }

    private void updatePeerStates() {
        if (connectedPeers.isEmpty()) return;
        LogUtil.logInfo("AcmeWebRtcVoiceCall", "find current peerConnClient");
        for (Iterator<ConnectedPeer> iterator = connectedPeers.iterator(); iterator.hasNext(); ) {
            ConnectedPeer connectedPeer = iterator.next();
            PeerConnectionClient peerConnectionClient = WebRtcPeerManager.getPeerConnectionClient(connectedPeer.peerName);
            if (peerConnectionClient != null) {
                String ice_stage = peerConnectionClient.getIceConnectionState();
                if (ice_stage != null) {
                    if (ice_stage.equals("IceConnectionState:NEW") || ice_stage.equals("IceConnectionState:CHECKING")) {
                        connectedPeer.status = context.getString(R.string.str_multi_call_connecting);
                        connectedPeer.state = CallState.ICE_CONNECTING;
                        callState = CallState.ICE_CONNECTING;

                        callStatusText = connectedPeer.status;
                    }
                    if (ice_stage.equals("IceConnectionState:CONNECTED") || ice_stage.equals("IceConnectionState:COMPLETED")) {
                        connectedPeer.status = context.getString(R.string.str_multi_call_calling);
                        connectedPeer.state = CallState.ICE_CALLING;
                        callState = CallState.ICE_CALLING;
                        callStatusText = connectedPeer.status;

                        if (!sendingAudio)
                            startSendAudio();

                        PeerConnection peerConnection = peerConnectionClient.getPeerConnection();
                        if (peerConnection != null) {
                            // describe the selected candidate pair in connectionInfo
                            peerConnection.getStats(new StatsObserver() {
                                @Override
                                public void onComplete(StatsReport[] reports) {
                                    String localCandidatePair = null;
                                    for (StatsReport report : reports) {
                                        if (statsComponentKey.equals(report.type)) {
                                            for (StatsReport.Value value : report.values) {
                                                if (value.name.equals(statsSelectedPairKey)) {
                                                    localCandidatePair = value.value;
                                                    break;
                                                }
                                            }
                                        } else if (localCandidatePair != null && localCandidatePair.equals(report.id)) {
                                            StringBuilder sb = new StringBuilder();

                                            for (StatsReport.Value value : report.values) {
                                                if (value.name.equals(statsLocalAddressKey)) {
                                                    sb.append("local[").append(value.value).append(":");
                                                }

                                                if (value.name.equals(statsLocalCandidateTypeKey)) {
                                                    sb.append(value.value).append("]").append(",");
                                                }

                                                if (value.name.equals(statsRemoteAddressKey)) {
                                                    sb.append("remote[").append(value.value).append(":");
                                                }

                                                if (value.name.equals(statsRemoteCandidateTypeKey)) {
                                                    sb.append(value.value).append("]");
                                                }
                                            }
                                            connectionInfo = sb.toString();
                                            LogUtil.logInfo("AcmeWebRtcVoiceCall", "onComplete: " + connectionInfo);
                                            break;
                                        }
                                    }
                                }
                            }, null);
                        }
                    }
                    if (ice_stage.equals("IceConnectionState:FAILED") || ice_stage.equals("IceConnectionState:DISCONNECTED") || ice_stage.equals("IceConnectionState:CLOSED")) {
                        connectedPeer.status = context.getString(R.string.str_multi_call_disconnect);
                        connectedPeer.state = CallState.ICE_DISCONNECT;

                        callState = CallState.ICE_DISCONNECT;
                        callStatusText = connectedPeer.status;
                        // remove the disconnected peer without notifying the listener
                        disconnectPeer(connectedPeer.peerName);
                        connectedPeers.remove(connectedPeer);
                    }

                }
                LogUtil.logInfo("AcmeWebRtcVoiceCall", "peerConnClient is not null, ice_stage = " + ice_stage);
            } else {
                LogUtil.logInfo("AcmeWebRtcVoiceCall", "peerConnClient is null");
            }
        }
        LogUtil.logInfo("AcmeWebRtcVoiceCall", "IsPeerDisconnect: " + connectedPeers);

        stopAudioIfNoPeers();
    }

    public void startSendAudio() {
        if (sendAudioThread == null) {
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "start_sendAudio");
            sendingAudio = true;
            audioSwitchedToWebRtc = false;
            sendAudioThread = new SendAudioThread();
            sendAudioThread.start();
        }
    }

    public void stopSendAudio() {
        connectionInfo = "";
        if (sendAudioThread != null) {
            LogUtil.logInfo("AcmeWebRtcVoiceCall", "stop_sendAudio");
            try {
                sendingAudio = false;
                sendAudioThread.join();
                sendAudioThread = null;
                if (audioRecord != null) {
                    LogUtil.logInfo("AcmeWebRtcVoiceCall", "setSendAudioThreadId to 0");
                    WebRtcAudioRecord.setSendAudioThreadId(0);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private volatile boolean sendingAudio = false;
    private org.webrtc.voiceengine.WebRtcAudioRecord audioRecord;
    private SendAudioThread sendAudioThread;

    private boolean audioSwitchedToWebRtc = false;

    private class SendAudioThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (sendingAudio) {
                TimedBuffer frame = null;
                try {
                    frame = AudioRecorder.pcmFrameQueue.poll(20,TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                audioRecord = org.webrtc.voiceengine.WebRtcAudioRecord.getWebRtcAudioRecord();

                while (audioRecord == null && sendingAudio) {
                    LogUtil.logInfo("AcmeWebRtcVoiceCall", "in loop, mWebRtcAudioRecord.");
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    audioRecord = org.webrtc.voiceengine.WebRtcAudioRecord.getWebRtcAudioRecord();
                    LogUtil.logInfo("AcmeWebRtcVoiceCall","mWebRtcAudioRecord = " + audioRecord);
                }
                if (audioRecord == null) break;
                if (!audioSwitchedToWebRtc) {
                    audioSwitchedToWebRtc = true;
                    LogUtil.logInfo("AcmeWebRtcVoiceCall", "set not switch to webrtc");
                    WebRtcAudioRecord.setAudioSwitchToWebRtc(false);
                    LogUtil.logInfo("AcmeWebRtcVoiceCall", "mSendAudioThread id = " + sendAudioThread.getId());
                    WebRtcAudioRecord.setSendAudioThreadId(sendAudioThread.getId());
                }
                if (frame != null && audioSwitchedToWebRtc && sendingAudio && !connectedPeers.isEmpty()) {
                    audioRecord.writeByteBuffer(frame.data);
                }
            }
        }
    }


    public void updateCallState() {
        try {
            updatePeerStates();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        callActive = !connectedPeers.isEmpty() && callState == CallState.ICE_CALLING;
    }

    public void resetCall() {
        disconnectAll();
        stopSendAudio();
    }

    public void acceptCall() {
        if (callRequestJson!=null){
            startSendAudio();
            WebRtcMessageQueue.getInstance().addMessage(MessageType.ST_CallRequest, callRequestJson.toString());
        }else{
            LogUtil.logDebugWithTag("AcmeWebRtcVoiceCall", "acceptVoIPCall: callRequestJsonObject is null!");
        }
    }

    public void declineCall() {
        String callerName = getCallerName();
        sendFalseResponse(new JSONObject(), callerName);
        ConnectedPeer connectedPeer = findPeer(callerName);
        if (connectedPeer != null) connectedPeers.remove(connectedPeer);
        callState = CallState.CALL_END;
    }

    public String getCallerName() {
        return callRequestJson != null?callRequestJson.optString("from"):"";
    }
}
