/*
 * Wraps one RTM client and at most one joined channel behind a lazily created singleton. init must
 * run first, because login, logout, joinRtmChannel, sendChannelMessage and sendPeerMessage each
 * log an error and return while the client is null. joinRtmChannel leaves and releases any current
 * channel before creating the next one, so channel messages go to the channel joined most
 * recently. destroy logs out, then releases the channel, then the client, and a later init can
 * then create a fresh client.
 */
package com.gardario.android.anywhere.agora.chat.utils;

import android.content.Context;

import com.gardario.android.anywhere.agora.chat.interfaces.RtmGroupEventHandler;
import com.gardario.android.anywhere.agora.chat.interfaces.RtmPeerEventHandler;
import com.gardario.android.anywhere.util.LogUtils;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannel;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

public class RtmClientManager {
    private RtmClient mRtmClient;
    private RtmChannel mRtmChannel;
    private final SendMessageOptions mSendMsgOptions = new SendMessageOptions();

    /**
     * Holder idiom: the JVM initializes this class, and so the instance, only on the first
     * getInstance call, and class initialization is thread-safe without explicit locking.
     */
    private static class INNER {
        private static final RtmClientManager INSTANCE = new RtmClientManager();
    }

    private RtmClientManager() {
    }

    public static RtmClientManager getInstance() {
        return INNER.INSTANCE;
    }

    public void init(Context context, String appId, RtmPeerEventHandler eventListener) {
        // A second init while a client exists is ignored, so the first context, appId and event
        // listener stay in effect.
        if (mRtmClient == null) {
            try {
                mRtmClient = RtmClient.createInstance(context, appId, eventListener);
            } catch (Exception e) {
                LogUtils.error("RtmChat", "RTM SDK init fatal error!");
                // Rethrows the failure as an unchecked exception, so it reaches the caller instead
                // of leaving the client silently null.
                throw new RuntimeException("You need to check the RTM init process.");
            }
        }
    }

    public void login(String token, String userId, ResultCallback<Void> callback) {
        if (mRtmClient == null) {
            LogUtils.error("RtmChat", "login: you need to check the RTM init process!");
            return;
        }
        mRtmClient.login(token, userId, callback);
    }

    public void logout() {
        if (mRtmClient == null) {
            LogUtils.error("RtmChat", "logout: you need to check the RTM init process!");
            return;
        }
        // The null callback means the logout result is never observed.
        mRtmClient.logout(null);
        LogUtils.debug("RtmChat", "logout: ");
    }

    public void joinRtmChannel(String channelId, RtmGroupEventHandler eventListener) {
        if (mRtmClient == null) {
            LogUtils.error("RtmChat", "joinRtmChannel: you need to check the RTM init process!");
            return;
        }
        // The old channel is left, released and cleared first, so a failed create below leaves no
        // stale channel reference behind.
        if (mRtmChannel != null) {
            mRtmChannel.leave(null);
            mRtmChannel.release();
            mRtmChannel = null;
        }
        try {
            mRtmChannel = mRtmClient.createChannel(channelId, eventListener);
        } catch (RuntimeException e) {
            LogUtils.error("RtmChat", "Fails to create channel. Maybe the channel ID is invalid, or already in use. See the API Reference for more information.");
            return;
        }
        // The same handler serves as the channel listener and as the join result callback, so
        // RtmGroupEventHandler has to satisfy both types for this to compile.
        mRtmChannel.join(eventListener);
    }

    public void sendChannelMessage(String text) {
        if (mRtmClient == null) {
            LogUtils.error("RtmChat", "sendChannelMessage: you need to check the RTM init process!");
            return;
        }
        RtmMessage message = mRtmClient.createMessage();
        message.setText(text);
        // With no joined channel the message is created but not sent, and nothing is logged.
        if (mRtmChannel != null) {
            mRtmChannel.sendMessage(message, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    LogUtils.debug("RtmChat", "sendChannelMessage: onSuccess");
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    LogUtils.error("RtmChat", "sendChannelMessage: onFailure code = " + errorInfo.getErrorCode() + ", desc = " + errorInfo.getErrorDescription());
                }
            });
        }
    }

    public void sendPeerMessage(String dstPeerId, String content) {
        if (mRtmClient == null) {
            LogUtils.error("RtmChat", "sendPeerMessage: you need to check the RTM init process!");
            return;
        }
        LogUtils.debug("RtmChat", "sendPeerMessage: dstPeerId = " + dstPeerId + ", content = " + content);
        RtmMessage message = mRtmClient.createMessage();
        message.setText(content);
        // This flag is set on the shared options object on every call and never cleared, so every
        // peer send carries it.
        mSendMsgOptions.enableOfflineMessaging = true;
        mRtmClient.sendMessageToPeer(dstPeerId, message, mSendMsgOptions, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                LogUtils.debug("RtmChat", "sendPeerMessage: onSuccess");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                LogUtils.error("RtmChat", "sendPeerMessage: onFailure code = " + errorInfo.getErrorCode() + ", desc = " + errorInfo.getErrorDescription());
            }
        });
    }

    /**
     * Order matters here: logout needs the client, and the channel is released before the client
     * that created it. A second destroy only produces an extra error log from logout.
     */
    public void destroy() {
        // logout
        logout();
        // release channel
        if (mRtmChannel != null) {
            mRtmChannel.leave(null);
            mRtmChannel.release();
            mRtmChannel = null;
        }
        // destroy rtm client
        if (mRtmClient != null) {
            mRtmClient.release();
            mRtmClient = null;
        }
    }
}
