package app.webrtc;

import android.content.Context;

import com.gardario.android.anywhere.voip.PeerConfig;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * One WebRTC peer connection per remote peer, all made by one shared PeerConnectionFactory. Local
 * descriptions, candidates and ICE state go to the observer given when the factory was made. forPeer
 * registers the client in WebRtcPeerManager's name maps, createPeerConnection in its connection maps.
 */
public class PeerConnectionClient {

    public interface PeerConnectionObserver {
        void onLocalDescription(SessionDescription sdp, PeerConnection peerConnection);

        void onIceCandidate(IceCandidate candidate, PeerConnection peerConnection);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionError(String description);
    }

    /**
     * Media settings of the factory, as the callers pass them (audio only, OPUS). The engine offers
     * no choice of them, so none is kept.
     */
    public static class PeerConnectionOptions {
        public PeerConnectionOptions(boolean video, boolean loopback, boolean tracing, boolean camera2,
                int width, int height, int fps, int videoBitrate, String videoCodec, boolean hwCodec,
                boolean flexfec, int audioBitrate, String audioCodec, boolean noAudioProcessing,
                boolean aecDump, boolean openSles, boolean noBuiltInAec, boolean noBuiltInAgc,
                boolean noBuiltInNs, boolean levelControl) {
        }
    }

    public static class FactoryBuilder {
        public void initialize(Context context, PeerConnectionOptions options, PeerConnectionObserver events) {
            observer = events;
            factory = new PeerConnectionFactory();
        }
    }

    private static final FactoryBuilder factoryBuilder = new FactoryBuilder();
    private static PeerConnectionFactory factory;
    private static PeerConnectionObserver observer;

    private PeerConnection peerConnection;

    /** Sets each description this client creates as local and reports it. */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            peerConnection.setLocalDescription(this, sdp);
            observer.onLocalDescription(sdp, peerConnection);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            observer.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            observer.onPeerConnectionError("setSDP error: " + error);
        }
    };

    public static PeerConnectionFactory getFactory() {
        return factory;
    }

    public static FactoryBuilder getFactoryBuilder() {
        return factoryBuilder;
    }

    public static PeerConnectionClient forPeer(String name) {
        PeerConnectionClient client = new PeerConnectionClient();
        WebRtcPeerManager.peerConnectionClients.put(name, client);
        WebRtcPeerManager.peerNames.put(client, name);
        return client;
    }

    /** The renderers and the capturer are for video; voice calls pass null. */
    public void createPeerConnection(Object localRender, Object remoteRender, Object capturer, PeerConfig parameters) {
        peerConnection = factory.createPeerConnection(parameters.iceServers, new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                observer.onIceCandidate(candidate, peerConnection);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    observer.onIceConnected();
                } else if (state == PeerConnection.IceConnectionState.DISCONNECTED
                        || state == PeerConnection.IceConnectionState.FAILED
                        || state == PeerConnection.IceConnectionState.CLOSED) {
                    observer.onIceDisconnected();
                }
            }
        });
        WebRtcPeerManager.connectionByPeer.put(peerConnection, this);
        WebRtcPeerManager.peerByClient.put(this, peerConnection);
    }

    public void setRemoteDescription(SessionDescription sdp) {
        peerConnection.setRemoteDescription(sdpObserver, sdp);
    }

    public void createAnswer() {
        peerConnection.createAnswer(sdpObserver);
    }

    /** The peer accepted the call request: offer to it. */
    public void handleCallResponse() {
        peerConnection.createOffer(sdpObserver);
    }

    public void addIceCandidate(IceCandidate candidate) {
        peerConnection.addIceCandidate(candidate);
    }

    /** "IceConnectionState:" and the state's name, e.g. "IceConnectionState:CONNECTED". */
    public String getIceConnectionState() {
        return peerConnection == null ? null : "IceConnectionState:" + peerConnection.iceConnectionState();
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void close() {
        if (peerConnection != null) {
            peerConnection.close();
        }
        observer.onPeerConnectionClosed();
    }
}
