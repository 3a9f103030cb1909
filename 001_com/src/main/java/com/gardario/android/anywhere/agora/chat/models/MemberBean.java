package com.gardario.android.anywhere.agora.chat.models;

/**
 * One entry of the chat member lists. userId is the member's rtil code as a string, or "Group Chat"
 * for the group conversation.
 */
public class MemberBean {
    private final String userId;
    private final String nickName;
    private final String organization;
    private final int role;
    private boolean hasUnRead;

    public MemberBean(String userId, String nickName, String organization, int role, boolean hasUnRead) {
        this.userId = userId;
        this.nickName = nickName;
        this.organization = organization;
        this.role = role;
        this.hasUnRead = hasUnRead;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public int getRole() {
        return role;
    }

    public boolean isHasUnRead() {
        return hasUnRead;
    }

    public void setHasUnRead(boolean hasUnRead) {
        this.hasUnRead = hasUnRead;
    }
}
