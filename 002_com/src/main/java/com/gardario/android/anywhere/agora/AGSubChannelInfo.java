/*
 * Holds one sub channel's state: the local uid, join token, channel object and two uid lists that
 * the constructor creates empty.
 */
package com.gardario.android.anywhere.agora;

import io.agora.rtc.RtcChannel;

import java.util.ArrayList;
import java.util.List;

public class AGSubChannelInfo {

    /**
     * Returns the live list, so AGSubChannel adds and removes uids in place.
     */
    public List<Integer> getUidsList() {
        return uidsList;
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

    public AGSubChannelInfo(int uid, String token, RtcChannel channel){
        mLocalUid = uid;
        mToken = token;
        rtcChannel = channel;
        uidsList = new ArrayList<Integer>();
        videoUidsList = new ArrayList<Integer>();
    }

    public RtcChannel getRtcChannel() {
        return rtcChannel;
    }

    public void setRtcChannel(RtcChannel rtcChannel) {
        this.rtcChannel = rtcChannel;
    }

    public List<Integer> getVideoUidsList() {
        return videoUidsList;
    }

    private int  mLocalUid;
    private String mToken;
    private RtcChannel rtcChannel;
    /**
     * Filled by join callbacks and emptied by offline callbacks in AGSubChannel.
     */
    private List<Integer> uidsList;
    private List<Integer> videoUidsList;
}
