package com.gardario.android.anywhere.agora.chat.models;

/**
 * One chat message as shown in the dialog. timestamp is in milliseconds.
 */
public class MessageBean {
    private final String senderId;
    private final String message;
    private final String senderName;
    private final int role;
    private final long timestamp;

    public MessageBean(String senderId, String message, String senderName, int role, long timestamp) {
        this.senderId = senderId;
        this.message = message;
        this.senderName = senderName;
        this.role = role;
        this.timestamp = timestamp;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    public int getRole() {
        return role;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
