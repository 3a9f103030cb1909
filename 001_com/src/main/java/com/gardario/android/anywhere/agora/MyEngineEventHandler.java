/*
 * Receives the RTC engine's callbacks and forwards each one to a single AGEventHandler. Every
 * override checks that a handler is set. Events that arrive before setEventHandler or after
 * removeEventHandler are dropped without notice. Most arguments pass through unchanged.
 * onLeaveChannel drops the stats, onUserJoined drops elapsed, and onClientRoleChanged drops the
 * role options, so the downstream handler never sees those values.
 */
package com.gardario.android.anywhere.agora;

import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.UserInfo;

public class MyEngineEventHandler extends IRtcEngineEventHandler {

    /**
     * The one downstream listener; null means every incoming event is discarded.
     */
    private AGEventHandler mEventHandler;

    /**
     * Replaces any earlier handler rather than adding one, so only the most recent caller receives
     * events.
     */
    public void setEventHandler(AGEventHandler mEventHandler) {
        this.mEventHandler = mEventHandler;
    }

    public void removeEventHandler() {
        mEventHandler = null;
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    /**
     * RtcStats is not passed on; the handler only learns that the leave happened.
     */
    @Override
    public void onLeaveChannel(RtcStats stats) {
        if (mEventHandler != null) {
            mEventHandler.onLeaveChannel();
        }
    }

    /**
     * The elapsed time is discarded; only the uid is forwarded.
     */
    @Override
    public void onUserJoined(int uid, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onUserJoined(uid);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        if (mEventHandler != null) {
            mEventHandler.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onFirstRemoteAudioDecoded(int uid, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onFirstRemoteAudioDecoded(uid, elapsed);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
        if (mEventHandler!=null) {
            mEventHandler.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        if (mEventHandler!=null) {
            mEventHandler.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onAudioRouteChanged(int routing) {
        if (mEventHandler!=null) {
            mEventHandler.onAudioRouteChanged(routing);
        }
    }

    /**
     * The speakers array and totalVolume are handed over exactly as the engine delivered them.
     */
    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        if (mEventHandler!=null) {
            mEventHandler.onAudioVolumeIndication(speakers, totalVolume);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        if (mEventHandler != null) {
            mEventHandler.onUserMuteVideo(uid, muted);
        }
    }

    @Override
    public void onUserMuteAudio(int uid, boolean muted) {
        if (mEventHandler != null) {
            mEventHandler.onUserMuteAudio(uid, muted);
        }
    }

    @Override
    public void onLocalUserRegistered(int uid, String userAccount) {
        if (mEventHandler!=null) {
            mEventHandler.onLocalUserRegistered(uid, userAccount);
        }
    }

    @Override
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        if (mEventHandler!=null) {
            mEventHandler.onUserInfoUpdated(uid, userInfo);
        }
    }

    /**
     * newRoleOptions is dropped; only the old and new role codes are forwarded.
     */
    @Override
    public void onClientRoleChanged(int oldRole, int newRole, ClientRoleOptions newRoleOptions) {
        if (mEventHandler!=null) {
            mEventHandler.onClientRoleChanged(oldRole, newRole);
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        if (mEventHandler!=null) {
            mEventHandler.onNetworkQuality(uid, txQuality, rxQuality);
        }
    }

    /**
     * err is forwarded as the raw engine error code, with no mapping.
     */
    @Override
    public void onError(int err) {
        if (mEventHandler!=null) {
            mEventHandler.onError(err);
        }
    }
}
