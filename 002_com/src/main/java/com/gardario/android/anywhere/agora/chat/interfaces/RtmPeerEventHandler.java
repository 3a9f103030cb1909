/*
 * Receives client-level Agora RTM events and forwards only peer-to-peer messages, along with the
 * sender's peer id, to a single RtmPeerListener. Setting a listener replaces any earlier one, and
 * removing it sets the slot to null, after which peer messages are dropped. Connection-state,
 * token-expiry, online-status, media-progress and image or file events are accepted but ignored.
 */
package com.gardario.android.anywhere.agora.chat.interfaces;

import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMediaOperationProgress;
import io.agora.rtm.RtmMessage;

import java.util.Map;

public class RtmPeerEventHandler implements RtmClientListener {

    public interface RtmPeerListener {
        void onPeerMessageReceived(RtmMessage rtmMessage, String peerId);
    }

    /**
     * Null when no listener is registered; onMessageReceived checks this before forwarding, so
     * messages arriving then are lost.
     */
    private RtmPeerListener mRtmPeerListener;

    public void addRtmPeerListener(RtmPeerListener rtmPeerListener) {
        mRtmPeerListener = rtmPeerListener;
    }

    public void removeRtmPeerListener() {
        mRtmPeerListener = null;
    }

    public void onConnectionStateChanged(int i, int i1) {
        //连接状态变化，例如：连接断开
    }

    public void onMessageReceived(RtmMessage rtmMessage, String s) {
        //接收到点对点的消息
        if (mRtmPeerListener != null) {
            mRtmPeerListener.onPeerMessageReceived(rtmMessage, s);
        }
    }

    public void onImageMessageReceivedFromPeer(RtmImageMessage rtmImageMessage, String s) {
    }

    public void onFileMessageReceivedFromPeer(RtmFileMessage rtmFileMessage, String s) {
    }

    public void onMediaUploadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) {
    }

    public void onMediaDownloadingProgress(RtmMediaOperationProgress rtmMediaOperationProgress, long l) {
    }

    public void onTokenExpired() {
        //用户的token过期后的回调
    }

    public void onPeersOnlineStatusChanged(Map<String, Integer> map) {
        //被监控(monitored)的用户列表(peerIds)中在线/离线状态的用户的回调
    }
}
