// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.MessageEvent, written from the project's callers.
package io.agora.rtm;

/** A message published to a subscribed channel, or to this user (channel name = the sender's id). */
public class MessageEvent {
    private final RtmConstants.RtmChannelType channelType;
    private final String channelName;
    private final String publisherId;
    private final RtmMessage message;

    MessageEvent(RtmConstants.RtmChannelType channelType, String channelName, String publisherId, RtmMessage message) {
        this.channelType = channelType;
        this.channelName = channelName;
        this.publisherId = publisherId;
        this.message = message;
    }

    public RtmConstants.RtmChannelType getChannelType() {
        return channelType;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public RtmMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MessageEvent{channelType=" + channelType + ", channelName=" + channelName + ", publisherId=" + publisherId
                + ", message=" + message.getData() + "}";
    }
}
