// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.ChannelMediaOptions, written from the project's callers.
package io.agora.rtc2;

/** Options of one channel connection; a field left null keeps the connection's current value. */
public class ChannelMediaOptions {
    public Integer clientRoleType;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
    public Boolean publishCustomAudioTrack;
    public Boolean publishCustomVideoTrack;
    public Integer publishCustomAudioTrackId;
}
