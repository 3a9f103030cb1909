// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.RtmEventListener, written from the project's callers.
package io.agora.rtm;

/** Events of a client; each does nothing unless overridden. They arrive on the client's thread. */
public interface RtmEventListener {
    default void onMessageEvent(MessageEvent event) {
    }

    default void onPresenceEvent(PresenceEvent event) {
    }

    default void onTopicEvent(TopicEvent event) {
    }

    default void onLockEvent(LockEvent event) {
    }

    default void onStorageEvent(StorageEvent event) {
    }

    default void onConnectionStateChanged(String channelName, RtmConstants.RtmConnectionState state, RtmConstants.RtmConnectionChangeReason reason) {
    }

    default void onTokenPrivilegeWillExpire(String channelName) {
    }

    /** The project's listener overrides these two and calls them itself; the client never does. */
    default void onSubscribeSuccess() {
    }

    default void onSubscribeFailure(int errorCode, String errorReason) {
    }
}
