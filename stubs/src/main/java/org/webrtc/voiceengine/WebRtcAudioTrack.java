// Stand-in for the voice engine's org.webrtc.voiceengine.WebRtcAudioTrack hooks: the audio the call
// plays is handed to the registered AudioCallBack (silence while the speaker is muted).
package org.webrtc.voiceengine;

import java.nio.ByteBuffer;

public class WebRtcAudioTrack {
    public interface AudioCallBack {
        void onAudioDataPlayed(ByteBuffer audioData);
    }

    private static volatile AudioCallBack callBack;
    private static volatile boolean speakerMute;

    public static void setAudioCallBack(AudioCallBack audioCallBack) {
        callBack = audioCallBack;
    }

    public static void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    static void play(byte[] data) {
        AudioCallBack cb = callBack;
        if (cb != null) cb.onAudioDataPlayed(ByteBuffer.wrap(speakerMute ? new byte[data.length] : data.clone()));
    }
}
