// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.PublishOptions, written from the project's callers.
package io.agora.rtm;

public class PublishOptions {
    RtmConstants.RtmChannelType channelType = RtmConstants.RtmChannelType.MESSAGE;

    public void setChannelType(RtmConstants.RtmChannelType channelType) {
        this.channelType = channelType;
    }
}
