/*
 * Holds the state of one participant's video tile: the user id, whether video and audio are muted,
 * a nickname, a channel id, whether it is the main view, whether a group-talk mark shows, a degree
 * value and a talkback status. The constructor sets the identity and mute flags and puts the rest
 * at fixed defaults. Every field then has a plain getter and setter, and toString writes all
 * fields out for logging.
 */
package com.gardario.android.anywhere.agora;

import com.gardario.android.anywhere.agora.commentator.PartylineTalkbackStatus;

public class AGVideoViewItemBean {
    private int uid;
    private boolean isVideoMuted;
    private boolean isAudioMuted;
    private String nickName;
    private String channelId;
    private boolean isMainViewItem;
    private boolean showGroupTalkMark;
    private int degree;
    private PartylineTalkbackStatus status;

    /**
     * Only classes in this package can build an item. A new item is never the main view, shows no
     * group-talk mark, has degree 0 and has status NONE until a caller changes them.
     */
    AGVideoViewItemBean(int uid, boolean isVideoMuted, boolean isAudioMuted, String nickName, String channelId) {
        this.uid = uid;
        this.isVideoMuted = isVideoMuted;
        this.isAudioMuted = isAudioMuted;
        this.nickName = nickName;
        this.channelId = channelId;
        this.isMainViewItem = false;
        this.showGroupTalkMark = false;
        this.degree = 0;
        this.status = PartylineTalkbackStatus.PARTYLINE_TALKBACK_STATUS_NONE;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public boolean isVideoMuted() {
        return isVideoMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        isVideoMuted = videoMuted;
    }

    public boolean isAudioMuted() {
        return isAudioMuted;
    }

    public void setAudioMuted(boolean audioMuted) {
        isAudioMuted = audioMuted;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isMainViewItem() {
        return isMainViewItem;
    }

    public void setMainViewItem(boolean mainViewItem) {
        isMainViewItem = mainViewItem;
    }

    public boolean isShowGroupTalkMark() {
        return showGroupTalkMark;
    }

    public void setShowGroupTalkMark(boolean showGroupTalkMark) {
        this.showGroupTalkMark = showGroupTalkMark;
    }

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public PartylineTalkbackStatus getStatus() {
        return status;
    }

    /**
     * The value is stored as given, so after a null argument getStatus returns null, although the
     * constructor never sets null.
     */
    public void setStatus(PartylineTalkbackStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // nickName and channelId are printed inside single quotes, so an empty or space-padded
        // value can still be seen in a log line.
        return "AGVideoViewItemBean{" +
                "uid=" + uid +
                ", isVideoMuted=" + isVideoMuted +
                ", isAudioMuted=" + isAudioMuted +
                ", isMainViewItem=" + isMainViewItem +
                ", showGroupTalkMark=" + showGroupTalkMark +
                ", channelId='" + channelId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", degree=" + degree +
                ", status=" + status +
                '}';
    }
}
