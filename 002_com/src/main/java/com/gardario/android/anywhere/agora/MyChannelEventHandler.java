/*
 * Relays events from one RtcChannel to a single AGEventHandler, reducing each callback to the
 * arguments that handler takes. The channel object is passed on only as its id on join; elsewhere
 * it is dropped, as are leave statistics. Each callback checks for a listener first, so events
 * arriving before setEventHandler or after removeEventHandler are discarded rather than queued.
 */
package com.gardario.android.anywhere.agora;

import io.agora.rtc.IRtcChannelEventHandler;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcChannel;

public class MyChannelEventHandler extends IRtcChannelEventHandler {
    /**
     * One listener at a time; setEventHandler replaces any earlier one.
     */
    private AGEventHandler mEventHandler;

    public void setEventHandler(AGEventHandler handler) {
        this.mEventHandler = handler;
    }

    public void removeEventHandler() {
        this.mEventHandler = null;
    }

    @Override
    public void onJoinChannelSuccess(RtcChannel rtcChannel, int uid, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onJoinChannelSuccess(rtcChannel.channelId(), uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcChannel rtcChannel, IRtcEngineEventHandler.RtcStats stats) {
        if (mEventHandler != null) {
            mEventHandler.onLeaveChannel();
        }
    }

    @Override
    public void onUserJoined(RtcChannel rtcChannel, int uid, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onUserJoined(uid);
        }
    }

    @Override
    public void onUserOffline(RtcChannel rtcChannel, int uid, int reason) {
        if (mEventHandler != null) {
            mEventHandler.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onRemoteVideoStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onRemoteAudioStateChanged(RtcChannel rtcChannel, int uid, int state, int reason, int elapsed) {
        if (mEventHandler != null) {
            mEventHandler.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }
    }

    @Override
    public void onClientRoleChanged(RtcChannel rtcChannel, int oldRole, int newRole) {
        if (mEventHandler != null) {
            mEventHandler.onClientRoleChanged(oldRole, newRole);
        }
    }

    @Override
    public void onNetworkQuality(RtcChannel rtcChannel, int uid, int txQuality, int rxQuality) {
        if (mEventHandler != null) {
            mEventHandler.onNetworkQuality(uid, txQuality, rxQuality);
        }
    }

    @Override
    public void onChannelError(RtcChannel rtcChannel, int err) {
        if (mEventHandler != null) {
            mEventHandler.onError(err);
        }
    }
}
