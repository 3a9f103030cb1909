// Stand-in for the message object of the Agora RTM 2.x SDK (io.agora.rtm.MessageEvent.getMessage()), written from the project's callers.
package io.agora.rtm;

/** The content of a received message. */
public class RtmMessage {
    private final RtmConstants.RtmMessageType type;
    private final Object data;

    RtmMessage(RtmConstants.RtmMessageType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public RtmConstants.RtmMessageType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
