/*
 * Passes signaling messages from producers to a consumer through one process-wide queue.
 * addMessage wraps a type and a text payload and adds it, and pollMessage takes messages out in
 * arrival order, waiting only briefly so a polling loop is never held up for long.
 */
package com.gardario.android.anywhere.voip;

import com.gardario.android.anywhere.util.LogUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class MessageQueue {

    private static MessageQueue instance = new MessageQueue();

    public static MessageQueue getInstance() {
        return instance;
    }

    public enum MessageType {
        ST_Login,
        ST_CallRequest,
        ST_CallResponse,
        ST_Offer,
        ST_Ice,
        ST_Answer,
        ST_DisconnectPeer
    }

    public static class QueuedMessage {
        public MessageType type;
        public String payload;
    }

    /**
     * Created without a capacity, so offer in addMessage adds at the tail unless Integer.MAX_VALUE
     * messages are already waiting.
     */
    private BlockingQueue<QueuedMessage> messageQueue = new LinkedBlockingDeque<QueuedMessage>();

    public void addMessage(MessageType type, String message) {
        QueuedMessage queuedMessage = new QueuedMessage();
        queuedMessage.type = type;
        queuedMessage.payload = message;
        messageQueue.offer(queuedMessage);
        LogUtils.debug("AcmeWebRtcMsgProcess", "addMsg");
    }

    public QueuedMessage pollMessage() {
        QueuedMessage msg = null;
        try {
            // Returns null when nothing arrives within 20 ms or when the wait is interrupted; the
            // interrupt flag is set again so the calling thread can still see it and stop.
            msg = messageQueue.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null) {
                LogUtils.debug("AcmeWebRtcMsgProcess", "poll a msg for process");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

        return msg;
    }

}
