/*
 * Carries the ICE server list used to set up a peer connection; of the constructor's arguments,
 * only that list is kept, in the final iceServers field.
 */
package com.gardario.android.anywhere.voip;

import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class PeerConfig {
    public final List<PeerConnection.IceServer> iceServers;

    public PeerConfig(List<PeerConnection.IceServer> iceServers, boolean retry,
                      String peerName, String connection, String userData, SessionDescription sdp,
                      List<IceCandidate> candidates) {

        this.iceServers = iceServers;

    }
}
