package com.gardario.android.anywhere.agora.commentator;

/**
 * One entry of the behavior setList body: key = value for the member mark in the party annotation,
 * set by initiator; notify 1 makes the server announce the change.
 */
public class SetListBean {
    private String annotation;
    private String initiator;
    private int mark;
    private int notify;
    private String key;
    private String value;

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public void setNotify(int notify) {
        this.notify = notify;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "SetListBean{" +
                "annotation='" + annotation + '\'' +
                ", initiator='" + initiator + '\'' +
                ", mark=" + mark +
                ", notify=" + notify +
                ", key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
