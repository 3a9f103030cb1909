/*
 * Keeps one process-wide RTM client, along with the channel and event handler it works with. init
 * must run before anything else. It records the channel and handler on every call but creates the
 * client only once, so later init calls keep the first client's appId, uid and listener. Every
 * other operation logs and returns when there is no client. Subscribing reports its outcome to the
 * handler, while publishing only logs. destroy tears the client down and clears it, so the next
 * init builds a fresh one.
 */
package com.gardario.android.anywhere.agora.chat.utils;

import com.gardario.android.anywhere.agora.chat.interfaces.RtmEventHandler;

import app.util.LogUtil;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmConstants;
import io.agora.rtm.SubscribeOptions;

public class RtmClientManager {

    private static final String TAG = "RtmClientManager";

    private RtmClient mRtmClient;
    private String mChannelId;
    private RtmEventHandler mRtmEventHandler;

    /**
     * Holder-class idiom: the JVM creates INSTANCE the first time getInstance touches INNER, and
     * class-initialisation locking makes that thread-safe with no explicit synchronisation.
     */
    private static class INNER {
        private static final RtmClientManager INSTANCE = new RtmClientManager();
    }

    private RtmClientManager() {
    }

    public static RtmClientManager getInstance() {
        return INNER.INSTANCE;
    }

    public void init(String appId, String channelId, String uid, RtmEventHandler rtmEventHandler) {
        // These are overwritten even when a client already exists, so later subscribe and publish
        // calls target the newest channel and report to the newest handler.
        mChannelId = channelId;
        mRtmEventHandler = rtmEventHandler;
        if (mRtmClient == null) {
            // The handler becomes the SDK event listener only here, when the client is first
            // created; a handler passed to a later init receives only the subscribe callbacks.
            RtmConfig config = new RtmConfig.Builder(appId, uid)
                    .eventListener(rtmEventHandler)
                    .build();
            try {
                mRtmClient = RtmClient.create(config);
            } catch (Exception e) {
                LogUtil.logDebugWithTag(TAG, "RTM SDK init fatal error!");
                // Any SDK failure becomes an unchecked RuntimeException, so init either leaves a
                // usable client or throws; mRtmClient stays null in the failing case.
                throw new RuntimeException("You need to check the RTM init process.");
            }
        }
    }

    /**
     * The channel of the last init call; the chat presenters send it as the party code.
     */
    public String getChannelId() {
        return mChannelId;
    }

    public void login(String token, ResultCallback<Void> resultCallback) {
        if (mRtmClient == null) {
            LogUtil.logDebugWithTag(TAG, "login: you need to check the RTM init process!");
            return;
        }
        mRtmClient.login(token, resultCallback);
    }

    public void logout() {
        if (mRtmClient == null) {
            LogUtil.logDebugWithTag(TAG, "logout: you need to check the RTM init process!");
            return;
        }
        // A null callback means the logout result is never reported; the log line below records
        // only that the request was issued.
        mRtmClient.logout(null);
        LogUtil.logInfo(TAG, "logout: ");
    }

    public void subscribeRtmChannel() {
        if (mRtmClient == null) {
            LogUtil.logDebugWithTag(TAG, "subscribeRtmChannel: you need to check the RTM init process!");
            return;
        }
        SubscribeOptions subscribeOptions = new SubscribeOptions();
        // The channel delivers messages only; presence, metadata and lock events are switched off.
        subscribeOptions.setWithMessage(true);
        subscribeOptions.setWithPresence(false);
        subscribeOptions.setWithMetadata(false);
        subscribeOptions.setWithLock(false);
        mRtmClient.subscribe(mChannelId, subscribeOptions, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                LogUtil.logInfo(TAG, "subscribeRtmChannel: onSuccess");
                // The handler is read when the callback fires, not when subscribe was called, so
                // it may have been replaced or cleared by init or destroy in the meantime.
                if (mRtmEventHandler != null) {
                    mRtmEventHandler.onSubscribeSuccess();
                }
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                LogUtil.logDebugWithTag(TAG, "subscribeRtmChannel: onFailure code = " +
                        errorInfo.getErrorCode() + ", desc = " + errorInfo.getErrorReason());
                if (mRtmEventHandler != null) {
                    mRtmEventHandler.onSubscribeFailure(
                            RtmConstants.RtmErrorCode.getValue(errorInfo.getErrorCode()),
                            errorInfo.getErrorReason());
                }
            }
        });
    }

    public void unSubscribeRtmChannel() {
        if (mRtmClient == null) {
            LogUtil.logDebugWithTag(TAG, "unSubscribeRtmChannel: you need to check the RTM init process!");
            return;
        }
        mRtmClient.unsubscribe(mChannelId, null);
        LogUtil.logInfo(TAG, "unsubscribe: ");
    }

    /**
     * 在 Rtm Channel 发送消息（多人模式）
     * @param message 消息的内容
     */
    public void sendChannelMessage(String message) {
        if (mRtmClient == null) {
            LogUtil.logDebugWithTag(TAG, "sendChannelMessage: you need to check the RTM init process!");
            return;
        }
        LogUtil.logInfo(TAG, "sendChannelMessage: msg = " + message);
        PublishOptions publishOptions = new PublishOptions();
        // MESSAGE type publishes to the channel recorded by init.
        publishOptions.setChannelType(RtmConstants.RtmChannelType.MESSAGE);
        mRtmClient.publish(mChannelId, message, publishOptions, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                LogUtil.logInfo(TAG, "sendChannelMessage: onSuccess");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                LogUtil.logDebugWithTag(TAG, "sendChannelMessage: onFailure code = " +
                        errorInfo.getErrorCode() + ", desc = " + errorInfo.getErrorReason());
            }
        });
    }

    /**
     * 发送 Rtm 点对点消息（个人私信模式）
     * @param dstPeerId 指定用户的 uid
     * @param message 消息的内容
     */
    public void sendPeerMessage(String dstPeerId, String message) {
        if (mRtmClient == null) {
            LogUtil.logDebugWithTag(TAG, "sendPeerMessage: you need to check the RTM init process!");
            return;
        }
        LogUtil.logInfo(TAG, "sendPeerMessage: dstPeerId = " + dstPeerId + ", content = " + message);
        PublishOptions publishOptions = new PublishOptions();
        // USER type makes the first publish argument a user id, so the target is dstPeerId rather
        // than mChannelId.
        publishOptions.setChannelType(RtmConstants.RtmChannelType.USER);
        mRtmClient.publish(dstPeerId, message, publishOptions, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                LogUtil.logInfo(TAG, "sendPeerMessage: onSuccess");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                LogUtil.logDebugWithTag(TAG, "sendPeerMessage: onFailure code = " +
                        errorInfo.getErrorCode() + ", desc = " + errorInfo.getErrorReason());
            }
        });
    }

    public void destroy() {
        // logout and unsubscribe run while mRtmClient is still set; after it is cleared, both
        // would only log and return.
        logout();
        unSubscribeRtmChannel();
        RtmClient.release();
        // Clearing the client lets the next init create a new one; mChannelId is kept until that
        // init replaces it.
        mRtmClient = null;
        mRtmEventHandler = null;
    }
}
