/*
 * Turns local WebRTC events into messages on the signaling socket. The single instance is the
 * events listener given to the connection factory. onLocalDescription stores the SDP in
 * localDescription and then sends it as an offer or an answer, and onIceCandidate forwards each
 * candidate. Both look up the remote peer name by following PeerConnectionManager's maps from
 * connection to client to name. The remaining callbacks only log.
 */
package com.gardario.android.anywhere.voip;

import com.gardario.android.anywhere.util.LogUtils;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class SignalingClient implements PeerConnectionClient.PeerConnectionEvents {

    private final static SignalingClient instance = new SignalingClient();

    public static SignalingClient getInstance() {
        return instance;
    }

    private SignalingClient() {
    }

    private long timestamp = 0;    //记录发送onLocalDescription() 时间

    /**
     * Latest local SDP; sendOffer and sendAnswer read it, so they depend on onLocalDescription
     * having stored it first.
     */
    private SessionDescription localDescription;

    /**
     * Read once when the singleton is built during class initialization, so a socket that
     * WebRtcVoiceCall creates later is not seen through this field.
     */
    private Socket socket = WebRtcVoiceCall.getSocket();


    /**
     * Emits an ice event whose JSON text carries the target name plus the candidate's SDP line,
     * media id and m-line index.
     */
    private void sendIce( String peerName, String canSDP,
                          String sdpMid, int sdpMLineIndex) {
        JSONObject json = new JSONObject();
        jsonPut(json, "to", peerName);
        jsonPut(json, "candidate", canSDP);
        jsonPut(json, "sdpMid", sdpMid);
        jsonPut(json, "sdpMLineIndex", sdpMLineIndex);
        LogUtils.debug("AcmeWebRtcCallInterface", "sendIce, json = " + json.toString());
        socket.emit("ice", json.toString());
    }

    /**
     * Turns JSONException into an unchecked exception, so callers can build payloads without try
     * blocks.
     */
    private static void jsonPut(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A connection missing from clientsByConnection gives a null client and therefore a null peer
     * name.
     */
    public void sendAnswer(PeerConnection connection) {
        JSONObject json = new JSONObject();
        PeerConnectionClient mClient = PeerConnectionManager.clientsByConnection.get(connection);
        String peerName = PeerConnectionManager.namesByClient.get(mClient);
        LogUtils.debug("AcmeWebRtcCallInterface", "answerSdpToPeer: " + peerName);
        jsonPut(json, "to", peerName);
        jsonPut(json, "type", "answer");
        jsonPut(json, "sdp", localDescription.description);
        LogUtils.debug("AcmeWebRtcCallInterface", "answerSdpToPeer, prepare json =" + json.toString());
        socket.emit("answer", json.toString()); //answer 创建成功后，发送给主动端

    }

    /**
     * Uses the same lookup and payload shape as sendAnswer, with type offer sent on the offer
     * event.
     */
    public void sendOffer(PeerConnection connection) {
        JSONObject json = new JSONObject();
        PeerConnectionClient mClient = PeerConnectionManager.clientsByConnection.get(connection);
        LogUtils.debug("AcmeWebRtcCallInterface", "mClient = "+mClient);
        String peerName = PeerConnectionManager.namesByClient.get(mClient);
        LogUtils.debug("AcmeWebRtcCallInterface", "offerSdpToPeer, peerName = " + peerName);
        jsonPut(json, "to", peerName);
        jsonPut(json, "type", "offer");
        jsonPut(json, "sdp", localDescription.description);
        LogUtils.debug("AcmeWebRtcCallInterface", "offerSdpToPeer, json = " + json.toString());
        socket.emit("offer", json.toString());
    }


    @Override
    public void onLocalDescription(SessionDescription sdp, PeerConnection connection) {
        timestamp = System.currentTimeMillis();
        LogUtils.debug("AcmeWebRtcCallInterface", "onLocalDescription, sdp.type:" + sdp.type + "  sdp: " + sdp.description);
        localDescription = sdp;

        // Dispatches by type: OFFER goes out as an offer event, ANSWER as an answer event, and any
        // other type is only stored.
        if (sdp.type == SessionDescription.Type.OFFER) {
            sendOffer(connection);
        } else if (sdp.type == SessionDescription.Type.ANSWER) {
            sendAnswer(connection);
        }

    }

    @Override
    public void onIceCandidate(IceCandidate candidate, PeerConnection connection) {
        LogUtils.debug("AcmeWebRtcCallInterface", "onIceCandidate");
        PeerConnectionClient mClient = PeerConnectionManager.clientsByConnection.get(connection);
        String peerName = PeerConnectionManager.namesByClient.get(mClient);
        LogUtils.debug("AcmeWebRtcCallInterface", "onIceCandidate: " + peerName);
        sendIce(peerName, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        LogUtils.debug("AcmeWebRtcCallInterface", "onIceCandidatesRemoved");
    }

    @Override
    public void onIceConnected() {
        LogUtils.debug("AcmeWebRtcCallInterface", "onIceConnected");
    }

    @Override
    public void onIceDisconnected() {
        LogUtils.debug("AcmeWebRtcCallInterface", "onIceDisconnected");
    }

    @Override
    public void onPeerConnectionClosed() {
        LogUtils.debug("AcmeWebRtcCallInterface", "onPeerConnectionClosed");
    }

    @Override
    public void onPeerConnectionError(String description) {
        LogUtils.debug("AcmeWebRtcCallInterface", "onPeerConnectionError");
    }
}
