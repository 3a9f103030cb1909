// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.PresenceEvent, written from the project's callers.
package io.agora.rtm;

/** A user joined or left a channel this client subscribed to with presence. */
public class PresenceEvent {
    private final String type;
    private final String channelName;
    private final String publisherId;

    PresenceEvent(String type, String channelName, String publisherId) {
        this.type = type;
        this.channelName = channelName;
        this.publisherId = publisherId;
    }

    @Override
    public String toString() {
        return "PresenceEvent{type=" + type + ", channelName=" + channelName + ", publisherId=" + publisherId + "}";
    }
}
