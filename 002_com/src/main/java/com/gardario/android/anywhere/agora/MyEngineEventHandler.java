/*
 * Relays engine-level RTC events to a single AGEventHandler, passing most arguments through
 * unchanged. It feeds the same handler interface as the per-channel relay, so one receiver can
 * serve both. Each callback calls the listener directly on whatever thread invokes it and switches
 * no thread itself. Every callback first checks for a listener, so events with no listener set,
 * including after removeEventHandler, are dropped.
 */
package com.gardario.android.anywhere.agora;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.models.UserInfo;

public class MyEngineEventHandler extends IRtcEngineEventHandler {
    /**
     * Held by plain reference; set and remove simply overwrite it, so events are never buffered
     * for a listener attached later.
     */
    private AGEventHandler mEventHandler;

    public void setEventHandler(AGEventHandler handler) {
        this.mEventHandler = handler;
    }

    public void removeEventHandler() {
        this.mEventHandler = null;
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        if (mEventHandler != null) {
            mEventHandler.onLeaveChannel();
        }
    }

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
        if (mEventHandler != null) {
            mEventHandler.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
        if (mEventHandler != null) {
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
        if (mEventHandler != null) {
            mEventHandler.onLocalUserRegistered(uid, userAccount);
        }
    }

    @Override
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        if (mEventHandler != null) {
            mEventHandler.onUserInfoUpdated(uid, userInfo);
        }
    }

    @Override
    public void onClientRoleChanged(int oldRole, int newRole) {
        if (mEventHandler != null) {
            mEventHandler.onClientRoleChanged(oldRole, newRole);
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        if (mEventHandler != null) {
            mEventHandler.onNetworkQuality(uid, txQuality, rxQuality);
        }
    }

    @Override
    public void onError(int err) {
        if (mEventHandler != null) {
            mEventHandler.onError(err);
        }
    }
}
