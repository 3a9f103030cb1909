/*
 * Bridges Agora RTM channel callbacks to a single app-level RtmGroupListener. The same object
 * serves as the channel listener and as the ResultCallback for joining, so join success or
 * failure, incoming channel messages and member-count changes all arrive here and are forwarded.
 * Only one listener is held: adding another replaces it, and after removal every event is dropped.
 * Image, file, attribute and member join or leave events are received but not forwarded.
 */
package com.gardario.android.anywhere.agora.chat.interfaces;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMessage;

import java.util.List;

public class RtmGroupEventHandler implements RtmChannelListener, ResultCallback<Void> {

    /**
     * Listeners get values that are already unpacked; a join failure, for example, arrives as an
     * int code and a text reason rather than the SDK's ErrorInfo.
     */
    public interface RtmGroupListener {
        void onJoinRtmChannelSuccess();
        void onJoinRtmChannelFailure(int errorCode, String errorReason);
        void onGroupMessageReceived(RtmMessage rtmMessage, RtmChannelMember rtmChannelMember);
        void onGroupMembersChanged(int memberCount);
    }

    /**
     * A single slot, where null means events are discarded. Every forwarding method checks it
     * before calling.
     */
    private RtmGroupListener mRtmGroupListener;

    public void addRtmGroupListener(RtmGroupListener rtmGroupListener) {
        mRtmGroupListener = rtmGroupListener;
    }

    public void removeRtmGroupListener() {
        mRtmGroupListener = null;
    }

    /**
     * Passes the channel's new member count straight through, so the listener gets a total rather
     * than a change.
     */
    public void onMemberCountUpdated(int i) {
        if (mRtmGroupListener != null) {
            mRtmGroupListener.onGroupMembersChanged(i);
        }
    }

    public void onAttributesUpdated(List<RtmChannelAttribute> list) {
    }

    public void onMessageReceived(RtmMessage rtmMessage, RtmChannelMember rtmChannelMember) {
        if (mRtmGroupListener != null) {
            mRtmGroupListener.onGroupMessageReceived(rtmMessage, rtmChannelMember);
        }
    }

    public void onImageMessageReceived(RtmImageMessage rtmImageMessage, RtmChannelMember rtmChannelMember) {
    }

    public void onFileMessageReceived(RtmFileMessage rtmFileMessage, RtmChannelMember rtmChannelMember) {
    }

    public void onMemberJoined(RtmChannelMember rtmChannelMember) {
    }

    public void onMemberLeft(RtmChannelMember rtmChannelMember) {
    }

    @Override
    public void onSuccess(Void responseInfo) {//加入RTM channel的回调
        if (mRtmGroupListener != null) {
            mRtmGroupListener.onJoinRtmChannelSuccess();
        }
    }

    @Override
    public void onFailure(ErrorInfo errorInfo) {//加入RTM channel失败的回调
        // Unpacks ErrorInfo here so that listeners depend only on a code and a description.
        if (mRtmGroupListener != null) {
            mRtmGroupListener.onJoinRtmChannelFailure(errorInfo.getErrorCode(), errorInfo.getErrorDescription());
        }
    }
}
