// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.Constants, written from the project's callers.
package io.agora.rtc2;

public class Constants {
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    public enum AudioTrackType { AUDIO_TRACK_DIRECT }

    public enum BytesPerSample {
        TWO_BYTES_PER_SAMPLE(2);

        public final int value;

        BytesPerSample(int value) {
            this.value = value;
        }
    }

    public enum ExternalVideoSourceType { VIDEO_FRAME }

    public enum VideoSourceType { VIDEO_SOURCE_CUSTOM }
}
