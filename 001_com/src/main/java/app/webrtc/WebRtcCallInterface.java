/*
 * Relays one side of WebRTC signalling over the voice-call socket. As the observer for
 * PeerConnectionClient, it receives local SDP and ICE events. It finds the remote peer's name
 * through WebRtcPeerManager's maps, going from connection to client and then from client to name,
 * and emits offer, answer and ice messages as JSON strings. There is a single shared instance, so
 * one field holds the last local description for every peer.
 */
package app.webrtc;

import app.util.LogUtil;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class WebRtcCallInterface implements PeerConnectionClient.PeerConnectionObserver {

    private Socket socket;
    private boolean ready=true;
    private long lastTime=0;
    private boolean offerSent=true;
    private static final String[] permissions = {
            "android.permission.MODIFY_AUDIO_SETTINGS",
            "android.permission.RECORD_AUDIO",
            "android.permission.INTERNET"
    };
    /**
     * Created eagerly. The constructor reads VoiceCallManager's socket once, so a socket must exist
     * before first use.
     */
    private static final WebRtcCallInterface instance = new WebRtcCallInterface();

    /**
     * Connection flags, updated by the ICE and peer-connection callbacks below.
     */
    private boolean peerConnected=false;
    private boolean iceConnected;
    /**
     * Last local description from onLocalDescription; sendOffer and sendAnswer send whichever one
     * was stored most recently.
     */
    private SessionDescription sessionDescription;


    public static WebRtcCallInterface getInstance()
    {
        return instance;
    }

    private WebRtcCallInterface() {
        socket= VoiceCallManager.getSocket();
    }

    /**
     * @param candidate               ice候选
     * */
    private void sendIce(String toName, String candidate, String sdpMid, int sdpMLineIndex)
    {
        // The payload carries the target name plus the three candidate fields the remote side
        // needs to rebuild an IceCandidate.
        JSONObject json = new JSONObject();
        putJson(json, "to", toName);
        putJson(json, "candidate", candidate);
        putJson(json, "sdpMid", sdpMid);
        putJson(json, "sdpMLineIndex", sdpMLineIndex);

        LogUtil.logInfo("TVUWebRtcCallInterface","sendIce, json = "+json.toString());
        socket.emit("ice", json.toString());
    }

    /**
     * Turns the checked JSONException into an unchecked one, so the send methods need no try
     * blocks.
     */
    private static void putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires onLocalDescription to have stored a description first. The target is resolved from
     * connection to client to name through WebRtcPeerManager.
     */
    public void sendAnswer(PeerConnection peerConnection)
    {
        JSONObject json = new JSONObject();
        PeerConnectionClient mClient = WebRtcPeerManager.connectionByPeer.get(peerConnection);
        String toName =WebRtcPeerManager. peerNames.get(mClient);
        LogUtil.logInfo("TVUWebRtcCallInterface","answerSdpToPeer: "+toName);

        putJson(json, "to", toName);
        putJson(json, "type", "answer");
        putJson(json, "sdp", sessionDescription.description);

        LogUtil.logInfo("TVUWebRtcCallInterface","answerSdpToPeer, prepare json ="+json.toString());

        socket.emit("answer", json.toString());
    }

    /**
     * Same shape as sendAnswer, but with type offer and sent on the offer event.
     */
    public void sendOffer(PeerConnection peerConnection)
    {
        JSONObject json = new JSONObject();
        PeerConnectionClient mClient = WebRtcPeerManager.connectionByPeer.get(peerConnection);
        LogUtil.logInfo("TVUWebRtcCallInterface","mClient = "+mClient);

        String toName =WebRtcPeerManager. peerNames.get(mClient);
        LogUtil.logInfo("TVUWebRtcCallInterface","offerSdpToPeer, peerName = "+toName);

        putJson(json, "to", toName);
        putJson(json, "type", "offer");
        putJson(json, "sdp", sessionDescription.description);


        LogUtil.logInfo("TVUWebRtcCallInterface","offerSdpToPeer, json = "+json.toString());
        socket.emit("offer", json.toString());
    }

    @Override
    public void onLocalDescription(SessionDescription sdp,PeerConnection peerConnection) {
        long time= System.currentTimeMillis();
        LogUtil.logInfo("TVUWebRtcCallInterface","onLocalDescription, sdp.type:"+sdp.type+ "  sdp: "+sdp.description);
        // Stored before sending because sendOffer and sendAnswer read this field rather than the
        // argument. Other SDP types are stored but not sent.
        this.sessionDescription=sdp;
        if(sdp.type== SessionDescription.Type.OFFER)
            sendOffer(peerConnection);
        else if (sdp.type== SessionDescription.Type.ANSWER)
            sendAnswer(peerConnection);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate,PeerConnection peerConnection) {
        LogUtil.logInfo("TVUWebRtcCallInterface","onIceCandidate");
        PeerConnectionClient mClient = WebRtcPeerManager.connectionByPeer.get(peerConnection);
        String toName =WebRtcPeerManager. peerNames.get(mClient);
        LogUtil.logInfo("TVUWebRtcCallInterface","onIceCandidate: "+toName);
        // Each local candidate is forwarded as soon as it is gathered, to the peer found through
        // the same maps.
        sendIce(toName,candidate.sdp,candidate.sdpMid,candidate.sdpMLineIndex);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Only logged; removed candidates are not signalled to the remote side.
        LogUtil.logInfo("TVUWebRtcCallInterface","onIceCandidatesRemoved");
    }

    @Override
    public void onIceConnected() {
        LogUtil.logInfo("TVUWebRtcCallInterface","onIceConnected");
        iceConnected=true;
    }

    @Override
    public void onIceDisconnected() {
        LogUtil.logInfo("TVUWebRtcCallInterface","onIceDisconnected");
        iceConnected=false;
    }

    @Override
    public void onPeerConnectionClosed()
    {
        LogUtil.logInfo("TVUWebRtcCallInterface","onPeerConnectionClosed");
        peerConnected=false;
    }

    @Override
    public void onPeerConnectionError(String message)
    {
        LogUtil.logInfo("TVUWebRtcCallInterface","onPeerConnectionError");
        peerConnected=false;
    }

}
