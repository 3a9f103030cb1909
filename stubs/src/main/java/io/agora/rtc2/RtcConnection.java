// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.RtcConnection, written from the project's callers.
package io.agora.rtc2;

/** Names one channel connection of an engine: the channel and the local uid in it. */
public class RtcConnection {
    public String channelId;
    public int localUid;

    public RtcConnection() {
    }

    public RtcConnection(String channelId, int localUid) {
        this.channelId = channelId;
        this.localUid = localUid;
    }

    @Override
    public String toString() {
        return "RtcConnection{channelId=" + channelId + ", localUid=" + localUid + "}";
    }
}
