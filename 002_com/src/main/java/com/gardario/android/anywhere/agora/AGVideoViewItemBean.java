/*
 * A mutable holder for one participant's uid, nickname and audio and video mute flags. Its
 * constructor is package-private, so only code in this package creates instances, and every field
 * can change later through its setter.
 */
package com.gardario.android.anywhere.agora;

public class AGVideoViewItemBean {
    private boolean isAudioMuted;
    private boolean isVideoMuted;
    private int uid;
    private String nickName;

    /**
     * The video flag comes before the audio flag here, the reverse of the field order, so callers
     * must match this order.
     */
    AGVideoViewItemBean(int uid, boolean isVideoMuted, boolean isAudioMuted, String nickName) {
        this.uid = uid;
        this.isVideoMuted = isVideoMuted;
        this.isAudioMuted = isAudioMuted;
        this.nickName = nickName;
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
}
