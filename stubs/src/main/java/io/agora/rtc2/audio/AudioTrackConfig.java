// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.audio.AudioTrackConfig, written from the project's callers.
package io.agora.rtc2.audio;

/** Settings of a custom audio track. */
public class AudioTrackConfig {
    public boolean enableLocalPlayback = true;
}
