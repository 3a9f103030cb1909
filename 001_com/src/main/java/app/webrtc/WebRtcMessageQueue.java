/*
 * A single shared queue that hands signalling events, each a message type and a peer name, from
 * producers to a consumer that polls in short timed waits.
 */
package app.webrtc;

import app.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class WebRtcMessageQueue {
    public static class QueuedMessage {
        public MessageType msgType;
        public String peerName;
    }

    /**
     * Seven kinds: login, call request, call response, offer, ice, answer and peer disconnect.
     */
    public static enum MessageType {
        ST_Login,
        ST_CallRequest,
        ST_CallResponse,
        ST_Offer,
        ST_Ice,
        ST_Answer,
        ST_DisconnectPeer,
    }

    private static WebRtcMessageQueue instance = new WebRtcMessageQueue();

    public static WebRtcMessageQueue getInstance() {
        return instance;
    }

    /**
     * Created without a capacity bound, so the offer in addMessage does not wait for space.
     */
    private BlockingQueue<QueuedMessage> queue = new LinkedBlockingDeque<>();

    public void addMessage(MessageType msgType, String name) {
        QueuedMessage msg = new QueuedMessage();
        msg.msgType = msgType;
        msg.peerName = name;
        queue.offer(msg);
        LogUtil.logInfo("TVUWebRtcMsgProcess","addMsg");
    }

    /**
     * Returns the oldest queued message, so messages come out in the order they were added.
     */
    public QueuedMessage pollMessage() {
        QueuedMessage msg = null;
        try {
            // Waits at most 20 ms and returns null on timeout. On interrupt it also returns null,
            // and the interrupt flag is restored.
            msg = queue.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null) {
                LogUtil.logInfo("TVUWebRtcMsgProcess","poll a msg for process");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return msg;
    }
}
