/*
 * Holds the unread-status payload: whether the channel has unread messages, and a last read time
 * stored as a long whose unit is not set here.
 */
package com.gardario.android.anywhere.agora.chat.models;

public class ChannelUnReadResult {
    private long lastReadTime;
    private boolean existUnRead;

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public boolean isExistUnRead() {
        return existUnRead;
    }

    public void setExistUnRead(boolean existUnRead) {
        this.existUnRead = existUnRead;
    }
}
