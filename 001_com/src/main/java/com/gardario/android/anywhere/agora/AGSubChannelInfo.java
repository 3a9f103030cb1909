/*
 * Holds the per-sub-channel state AGSubChannel keeps: the channel id and local uid used to build
 * each RtcConnection, the join token, the client role, and the list of uids recorded as joined.
 */
package com.gardario.android.anywhere.agora;

import java.util.ArrayList;
import java.util.List;

public class AGSubChannelInfo {

    // 默认角色 2：观众
    private int role = 2;
    private int mLocalUid;
    private String mToken;
    private String mChannelId;

    /**
     * The getter returns this list itself, not a copy, so AGSubChannel adds and removes uids
     * directly. It holds boxed Integers, so remove is by value.
     */
    private List<Integer> uidsList;
    // 本频道有多少视频画面
    private List<Integer> videoUidsList;


    /**
     * Both lists start empty and non-null, and role keeps its default until setRole is called.
     */
    public AGSubChannelInfo(String mToken, String mChannelId, int mLocalUid) {
        this.mChannelId = mChannelId;
        this.mLocalUid = mLocalUid;
        this.mToken = mToken;
        uidsList = new ArrayList<>();
        videoUidsList = new ArrayList<>();
    }


    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getmLocalUid() {
        return mLocalUid;
    }

    public void setmLocalUid(int mLocalUid) {
        this.mLocalUid = mLocalUid;
    }

    public String getmToken() {
        return mToken;
    }

    public void setmToken(String mToken) {
        this.mToken = mToken;
    }

    public String getmChannelId() {
        return mChannelId;
    }

    public void setmChannelId(String mChannelId) {
        this.mChannelId = mChannelId;
    }

    public List<Integer> getUidsList() {
        return uidsList;
    }

    public List<Integer> getVideoUidsList() {
        return videoUidsList;
    }
}
