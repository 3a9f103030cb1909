/*
 * Declares the channel-event callbacks a listener must implement, with parameters taken from
 * io.agora.rtc2 types. They cover remote users joining, leaving, muting and first decoded frames,
 * local join, leave and account registration, audio route and volume, role and network changes,
 * and errors. No method has a default body, so an implementer must provide every one, even if
 * empty.
 */
package com.gardario.android.anywhere.agora;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.UserInfo;

/*
 * event handler
 */
public interface AGEventHandler {
    void onUserJoined(int uid);

    void onFirstRemoteAudioDecoded(int uid, int elapsed);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed);

    void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onLeaveChannel();

    void onUserOffline(int uid, int reason);

    void onAudioRouteChanged(int routing);

    /**
     * speakers holds the engine's AudioVolumeInfo entries, and the overall level arrives
     * separately as totalVolume.
     */
    void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);

    void onUserMuteVideo(int uid, boolean muted);

    void onUserMuteAudio(int uid, boolean muted);

    void onLocalUserRegistered(int uid, String userAccount);

    void onUserInfoUpdated(int uid, UserInfo userInfo);

    void onClientRoleChanged(int oldRole, int newRole);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onError(int err);
}
