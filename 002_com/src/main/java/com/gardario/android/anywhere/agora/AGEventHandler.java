/*
 * Declares the callbacks an implementing class gets for real-time channel events: joining and
 * leaving, remote users joining or going offline, first decoded remote audio and video, remote
 * audio and video state changes, mute changes, speaker volumes, local account registration, user
 * info updates, role changes, network quality and errors. No implementation is given here.
 */
package com.gardario.android.anywhere.agora;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.models.UserInfo;

public interface AGEventHandler {
    void onUserJoined(int uid);

    void onFirstRemoteAudioDecoded(int uidSum, int elapsed);

    void onFirstRemoteVideoDecoded(int uidSum, int width, int height, int elapsed);

    void onRemoteVideoStateChanged(int uidSum, int state, int reason, int elapsed);

    void onRemoteAudioStateChanged(int uidSum, int state, int reason, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onLeaveChannel();

    void onUserOffline(int uid, int reason);

    void onAudioVolumeIndication(IRtcEngineEventHandler.AudioVolumeInfo[] speakers, int totalVolume);

    void onUserMuteVideo(int uid, boolean muted);

    void onUserMuteAudio(int uid, boolean muted);

    void onLocalUserRegistered(int uid, String userAccount);

    void onUserInfoUpdated(int uid, UserInfo info);

    void onClientRoleChanged(int oldRole, int newRole);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onError(int err);
}
