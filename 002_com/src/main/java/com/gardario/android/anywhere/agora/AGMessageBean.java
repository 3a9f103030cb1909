/*
 * Immutable carrier pairing a uid and an AGEventBusMsgType with an untyped payload; all three
 * fields are final and set only in the constructor.
 */
package com.gardario.android.anywhere.agora;

/**
 * Pass-through object for Agora Event Bus
 */
public class AGMessageBean {

    private final int uid;
    private final AGEventBusMsgType msgType;
    /**
     * Receivers must cast this according to msgType. toString leaves it out.
     */
    private final Object content;

    public AGMessageBean(int uid, AGEventBusMsgType msgType, Object data) {
        this.uid = uid;
        this.msgType = msgType;
        this.content = data;
    }

    public int getUid() {
        return uid;
    }

    public AGEventBusMsgType getMsgType() {
        return msgType;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "AGMessageBean{" +
                "uid=" + uid +
                ", msgType=" + msgType +
                '}';
    }
}
