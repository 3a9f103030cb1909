// Stand-in for the Agora RTM 2.x SDK type io.agora.rtm.RtmClient, written from the project's callers.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * A plain in-process messaging client, no network. Logged-in clients of one process that subscribe
 * to the same channel get each other's messages and presence events; a message published to a
 * user id reaches the client logged in with it. Each call and every callback run in call order
 * on one client thread.
 */
public class RtmClient {
    private static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rtm-client");
        t.setDaemon(true);
        return t;
    });
    /** Logged-in clients of this process; used on THREAD only. */
    private static final List<RtmClient> ONLINE = new ArrayList<>();
    private static RtmClient current;

    private final RtmConfig config;
    /** Subscribed channels and how; used on THREAD only. */
    private final Map<String, SubscribeOptions> channels = new HashMap<>();

    private RtmClient(RtmConfig config) {
        this.config = config;
    }

    /** Each call makes a new client, so two clients of one test can talk to each other. */
    public static synchronized RtmClient create(RtmConfig config) {
        return current = new RtmClient(config);
    }

    /** Logs out the client made last, which ends its subscriptions. */
    public static synchronized void release() {
        RtmClient c = current;
        current = null;
        if (c != null) {
            THREAD.execute(c::goOffline);
        }
    }

    /** Any non-empty token is taken. */
    public void login(String token, ResultCallback<Void> callback) {
        THREAD.execute(() -> {
            if (token == null || token.isEmpty()) {
                fail(callback, RtmConstants.RtmErrorCode.INVALID_TOKEN, "empty token");
                return;
            }
            if (!ONLINE.contains(this)) {
                ONLINE.add(this);
                tell(l -> l.onConnectionStateChanged(null, RtmConstants.RtmConnectionState.CONNECTED,
                        RtmConstants.RtmConnectionChangeReason.LOGIN_SUCCESS));
            }
            succeed(callback);
        });
    }

    public void logout(ResultCallback<Void> callback) {
        THREAD.execute(() -> {
            goOffline();
            succeed(callback);
        });
    }

    public void subscribe(String channelName, SubscribeOptions options, ResultCallback<Void> callback) {
        THREAD.execute(() -> {
            if (online(callback)) {
                if (channels.put(channelName, options != null ? options : new SubscribeOptions()) == null) {
                    presence("REMOTE_JOIN_CHANNEL", channelName);
                }
                succeed(callback);
            }
        });
    }

    public void unsubscribe(String channelName, ResultCallback<Void> callback) {
        THREAD.execute(() -> {
            if (online(callback)) {
                if (channels.remove(channelName) != null) {
                    presence("REMOTE_LEAVE_CHANNEL", channelName);
                }
                succeed(callback);
            }
        });
    }

    /** To the other subscribers of a channel, or (channel type USER) to the user named channelName. */
    public void publish(String channelName, String message, PublishOptions options, ResultCallback<Void> callback) {
        THREAD.execute(() -> {
            if (!online(callback)) {
                return;
            }
            RtmConstants.RtmChannelType type = options != null ? options.channelType : RtmConstants.RtmChannelType.MESSAGE;
            boolean toUser = type == RtmConstants.RtmChannelType.USER;
            MessageEvent event = new MessageEvent(type, toUser ? config.userId : channelName, config.userId,
                    new RtmMessage(RtmConstants.RtmMessageType.STRING, message));
            boolean delivered = false;
            for (RtmClient c : new ArrayList<>(ONLINE)) {
                SubscribeOptions subscription = c.channels.get(channelName);
                if (c != this && (toUser ? channelName.equals(c.config.userId) : subscription != null && subscription.withMessage)) {
                    c.tell(l -> l.onMessageEvent(event));
                    delivered = true;
                }
            }
            if (toUser && !delivered) {
                fail(callback, RtmConstants.RtmErrorCode.USER_OFFLINE, channelName + " is not logged in");
            } else {
                succeed(callback);
            }
        });
    }

    private void goOffline() {
        for (String channel : channels.keySet()) {
            presence("REMOTE_LEAVE_CHANNEL", channel);
        }
        channels.clear();
        if (ONLINE.remove(this)) {
            tell(l -> l.onConnectionStateChanged(null, RtmConstants.RtmConnectionState.DISCONNECTED,
                    RtmConstants.RtmConnectionChangeReason.LOGOUT));
        }
    }

    private void presence(String type, String channel) {
        PresenceEvent event = new PresenceEvent(type, channel, config.userId);
        for (RtmClient c : new ArrayList<>(ONLINE)) {
            SubscribeOptions subscription = c.channels.get(channel);
            if (c != this && subscription != null && subscription.withPresence) {
                c.tell(l -> l.onPresenceEvent(event));
            }
        }
    }

    private boolean online(ResultCallback<Void> callback) {
        if (!ONLINE.contains(this)) {
            fail(callback, RtmConstants.RtmErrorCode.NOT_LOGIN, "not logged in");
            return false;
        }
        return true;
    }

    private void tell(Consumer<RtmEventListener> event) {
        if (config.eventListener != null) {
            event.accept(config.eventListener);
        }
    }

    private static void succeed(ResultCallback<Void> callback) {
        if (callback != null) {
            callback.onSuccess(null);
        }
    }

    private static void fail(ResultCallback<Void> callback, RtmConstants.RtmErrorCode code, String reason) {
        if (callback != null) {
            callback.onFailure(new ErrorInfo(code, reason));
        }
    }
}
