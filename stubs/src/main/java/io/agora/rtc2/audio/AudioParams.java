// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.audio.AudioParams, written from the project's callers.
package io.agora.rtc2.audio;

/** Audio format an IAudioFrameObserver may ask for; the project's observer asks for none. */
public class AudioParams {
}
