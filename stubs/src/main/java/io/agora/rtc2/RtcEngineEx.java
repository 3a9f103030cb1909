// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.RtcEngineEx, written from the project's callers.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

/** The engine with calls for further channels, each named by an RtcConnection and with its own handler. */
public class RtcEngineEx extends RtcEngine {
    RtcEngineEx(IRtcEngineEventHandler handler) {
        super(handler);
    }

    /** Local uid 0 gets a uid from the engine. */
    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
        int uid = connection.localUid != 0 ? connection.localUid : newUid();
        return join(connection.channelId, uid, null, eventHandler, options, false);
    }

    public int leaveChannelEx(RtcConnection connection) {
        return connection.channelId == null ? -2 : leave(connection.channelId);
    }

    public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
        return on(connection, c -> update(c, options));
    }

    public int muteLocalAudioStreamEx(boolean muted, RtcConnection connection) {
        return on(connection, c -> muteLocal(c, true, muted));
    }

    public int muteLocalVideoStreamEx(boolean muted, RtcConnection connection) {
        return on(connection, c -> muteLocal(c, false, muted));
    }

    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
        return on(connection, c -> mute(c.mutedAudioOf, uid, muted));
    }

    public int muteRemoteVideoStreamEx(int uid, boolean muted, RtcConnection connection) {
        return on(connection, c -> mute(c.mutedVideoOf, uid, muted));
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        return on(connection, c -> c.mutedAllAudio = muted);
    }

    public int muteAllRemoteVideoStreamsEx(boolean muted, RtcConnection connection) {
        return on(connection, c -> c.mutedAllVideo = muted);
    }

    public int adjustUserPlaybackSignalVolumeEx(int uid, int volume, RtcConnection connection) {
        return on(connection, c -> c.volumeOf.put(uid, volume));
    }

    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        setRemoteCanvas(connection, canvas);
        return 0;
    }
}
