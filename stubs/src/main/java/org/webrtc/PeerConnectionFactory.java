// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory: makes the stand-in PeerConnections and owns
// the signaling thread on which their observers are called.
package org.webrtc;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-signaling");
        t.setDaemon(true);
        return t;
    });

    /** The factory's audio device module makes the voice engine's audio record. */
    public PeerConnectionFactory() {
        org.webrtc.voiceengine.WebRtcAudioRecord.setDeviceRunning(true);
    }

    /** The stand-in gathers only a host candidate, so the ICE servers are not contacted. */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }
}
