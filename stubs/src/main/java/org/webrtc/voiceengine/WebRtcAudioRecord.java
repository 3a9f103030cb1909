// Stand-in for the voice engine's org.webrtc.voiceengine.WebRtcAudioRecord (the build the project uses
// lets the app feed the recorded audio itself). The instance exists from the creation of the
// PeerConnectionFactory (its audio device module) until its disposal; the buffers written by the
// registered sending thread go out on the connections and are played back through WebRtcAudioTrack,
// the far end of the stand-in being an echo.
package org.webrtc.voiceengine;

import java.util.concurrent.atomic.AtomicLong;

public class WebRtcAudioRecord {
    private static volatile WebRtcAudioRecord current;
    private static volatile boolean audioSwitchToWebRtc = true;
    private static volatile long sendAudioThreadId;
    private static final AtomicLong bytesWritten = new AtomicLong();

    public static WebRtcAudioRecord getWebRtcAudioRecord() {
        return current;
    }

    /** true: the engine records its own microphone; false: it takes the buffers given to writeByteBuffer. */
    public static void setAudioSwitchToWebRtc(boolean toWebRtc) {
        audioSwitchToWebRtc = toWebRtc;
    }

    /** Only this thread may write buffers; 0 lets none. */
    public static void setSendAudioThreadId(long threadId) {
        sendAudioThreadId = threadId;
    }

    public void writeByteBuffer(byte[] data) {
        if (audioSwitchToWebRtc || Thread.currentThread().getId() != sendAudioThreadId) return;
        bytesWritten.addAndGet(data.length);
        WebRtcAudioTrack.play(data);
    }

    /** Called by the stand-in PeerConnectionFactory: the audio device runs from its creation to its disposal. */
    public static synchronized void setDeviceRunning(boolean running) {
        current = running ? (current != null ? current : new WebRtcAudioRecord()) : null;
    }

    /** Bytes sent so far, read by the stand-in PeerConnection's stats. */
    public static long bytesWritten() {
        return bytesWritten.get();
    }
}
