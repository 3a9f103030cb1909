/*
 * Adapts the Agora RTM event callbacks to a single app-level RtmMessageListener. A caller
 * registers one listener, and the handler forwards to it only subscribe success, subscribe failure
 * and string-typed messages. Presence events are logged but not forwarded. The remaining callbacks
 * the RtmEventListener interface requires do nothing.
 */
package com.gardario.android.anywhere.agora.chat.interfaces;

import app.util.LogUtil;

import io.agora.rtm.LockEvent;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.PresenceEvent;
import io.agora.rtm.RtmConstants;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.StorageEvent;
import io.agora.rtm.TopicEvent;

/**
 * RTM 消息监听
 */
public class RtmEventHandler implements RtmEventListener {

    private static final String TAG = "RtmEventHandler";

    /**
     * Only one listener slot exists, so a second addRtmMessageListener call replaces the first.
     * While the slot is null, forwarded events are silently dropped.
     */
    private RtmMessageListener mRtmMessageListener;

    public void addRtmMessageListener(RtmMessageListener listener) {
        this.mRtmMessageListener = listener;
    }

    public void removeRtmMessageListener() {
        this.mRtmMessageListener = null;
    }

    @Override
    public void onMessageEvent(MessageEvent event) {
        LogUtil.logInfo(TAG, "onMessageEvent: " + event);
        // Messages whose type is not STRING never reach the listener. The null check comes first,
        // so getMessage is not evaluated when no listener is registered.
        if(mRtmMessageListener != null
                && event.getMessage().getType() == RtmConstants.RtmMessageType.STRING) {
            // getData returns an Object, and String.valueOf turns it into text. The flag is true
            // only for USER channel messages, which the listener treats as private chat; any other
            // channel type, such as a subscribed channel, counts as group chat.
            mRtmMessageListener.onRtmMessageReceived(String.valueOf(event.getMessage().getData()),
                    event.getPublisherId(), event.getChannelType() == RtmConstants.RtmChannelType.USER);
        }
    }

    @Override
    public void onPresenceEvent(PresenceEvent event) {
        // Logged for diagnostics only; joins and leaves do not reach the listener.
        LogUtil.logInfo(TAG, "onPresenceEvent: " + event);
    }

    @Override
    public void onTopicEvent(TopicEvent event) {

    }

    @Override
    public void onLockEvent(LockEvent event) {

    }

    @Override
    public void onStorageEvent(StorageEvent event) {

    }

    @Override
    public void onConnectionStateChanged(String channelName, RtmConstants.RtmConnectionState state, RtmConstants.RtmConnectionChangeReason reason) {

    }

    @Override
    public void onTokenPrivilegeWillExpire(String channelName) {

    }

    /**
     * Lets the UI react once the channel subscription completes. With no listener registered, the
     * result is lost.
     */
    @Override
    public void onSubscribeSuccess() {
        if(mRtmMessageListener != null) {
            mRtmMessageListener.onSubscribeRtmChannelSuccess();
        }
    }

    @Override
    public void onSubscribeFailure(int errorCode, String s) {
        // The Agora error code and the message are passed through unchanged.
        if(mRtmMessageListener != null) {
            mRtmMessageListener.onSubscribeChannelFailure(errorCode, s);
        }
    }

    /**
     * The contract the chat screen implements to receive forwarded RTM events; all three methods
     * are called from whatever thread the RTM SDK uses for its callbacks.
     */
    public interface RtmMessageListener {

        void onSubscribeRtmChannelSuccess();

        void onSubscribeChannelFailure(int errorCode, String s);

        /**
         * userId is the RTM publisher id of the sender.
         */
        void onRtmMessageReceived(String message, String userId, boolean isPrivateChat);
    }
}
