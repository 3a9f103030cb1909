// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.SubscribeOptions, written from the project's callers.
package io.agora.rtm;

/** What a subscription receives: channel messages and presence events (metadata and locks are never sent). */
public class SubscribeOptions {
    boolean withMessage = true;
    boolean withPresence = true;
    boolean withMetadata;
    boolean withLock;

    public void setWithMessage(boolean withMessage) {
        this.withMessage = withMessage;
    }

    public void setWithPresence(boolean withPresence) {
        this.withPresence = withPresence;
    }

    public void setWithMetadata(boolean withMetadata) {
        this.withMetadata = withMetadata;
    }

    public void setWithLock(boolean withLock) {
        this.withLock = withLock;
    }
}
