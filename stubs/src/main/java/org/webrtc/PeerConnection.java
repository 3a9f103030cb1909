// Stand-in for WebRTC's org.webrtc.PeerConnection: a media engine without a network. It writes SDP of its
// own, reports one host candidate and then CONNECTED once both descriptions are set, and carries the
// audio written to voiceengine.WebRtcAudioRecord while connected. Observers are called on the factory's
// signaling thread.
package org.webrtc;

import org.webrtc.voiceengine.WebRtcAudioRecord;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);
    }

    private static final List<PeerConnection> connected = new CopyOnWriteArrayList<>();
    private static final AtomicInteger ids = new AtomicInteger();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final int id = ids.incrementAndGet();
    private final String sessionId = Long.toString(new Random().nextLong() & Long.MAX_VALUE);
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private volatile IceConnectionState state = IceConnectionState.NEW;
    private SessionDescription local;
    private SessionDescription remote;
    private IceCandidate localCandidate;
    private long bytesAtConnect;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public void createOffer(SdpObserver sdpObserver) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, makeSdp())));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        post(() -> {
            if (remote == null) {
                sdpObserver.onCreateFailure("no remote description");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, makeSdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            local = sdp;
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            remote = sdp;
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        post(() -> remoteCandidates.add(candidate));
        return true;
    }

    public IceConnectionState iceConnectionState() {
        return state;
    }

    /** Answers a googComponent report naming the selected pair, and that pair with its addresses and bytes sent. */
    public void getStats(StatsObserver statsObserver, Object track) {
        post(() -> {
            boolean up = state == IceConnectionState.CONNECTED;
            String pairId = "Conn-audio-" + id;
            List<StatsReport> reports = new ArrayList<>();
            reports.add(new StatsReport("Channel-audio-" + id, "googComponent", new StatsReport.Value[]{
                    new StatsReport.Value("selectedCandidatePairId", up ? pairId : "")}));
            if (up) {
                IceCandidate remoteCandidate = remoteCandidates.isEmpty() ? null : remoteCandidates.get(0);
                reports.add(new StatsReport(pairId, "googCandidatePair", new StatsReport.Value[]{
                        new StatsReport.Value("googLocalAddress", field(localCandidate, 4) + ":" + field(localCandidate, 5)),
                        new StatsReport.Value("googLocalCandidateType", field(localCandidate, 7)),
                        new StatsReport.Value("googRemoteAddress", field(remoteCandidate, 4) + ":" + field(remoteCandidate, 5)),
                        new StatsReport.Value("googRemoteCandidateType", field(remoteCandidate, 7)),
                        new StatsReport.Value("bytesSent", Long.toString(WebRtcAudioRecord.bytesWritten() - bytesAtConnect))}));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
    }

    public void close() {
        post(() -> {
            if (state == IceConnectionState.CLOSED) return;
            connected.remove(this);
            change(IceConnectionState.CLOSED);
        });
    }

    private void connectIfReady() {
        if (local == null || remote == null || state != IceConnectionState.NEW) return;
        change(IceConnectionState.CHECKING);
        localCandidate = new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 " + hostAddress() + " " + (50000 + id) + " typ host");
        observer.onIceCandidate(localCandidate);
        bytesAtConnect = WebRtcAudioRecord.bytesWritten();
        connected.add(this);
        change(IceConnectionState.CONNECTED);
    }

    private void change(IceConnectionState newState) {
        state = newState;
        observer.onIceConnectionChange(newState);
    }

    private String makeSdp() {
        return "v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\n"
                + "a=ice-ufrag:pc" + id + "\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n";
    }

    /** Field i of a candidate line "candidate:f c udp prio ADDRESS PORT typ TYPE". */
    private static String field(IceCandidate candidate, int i) {
        String[] fields = candidate == null ? new String[0] : candidate.sdp.split(" ");
        return i < fields.length ? fields[i] : "";
    }

    private static String hostAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (SocketException ignored) {
            // no interface list: fall back to loopback
        }
        return "127.0.0.1";
    }

    private void post(Runnable r) {
        factory.signaling.execute(r);
    }
}
