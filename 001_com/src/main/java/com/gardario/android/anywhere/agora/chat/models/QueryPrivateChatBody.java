package com.gardario.android.anywhere.agora.chat.models;

/**
 * Body of userkkv getPartyCodeKey: the entries of one key under one party whose value matches.
 */
public class QueryPrivateChatBody {
    private String annotation;
    private String key;
    private Boolean value;

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "QueryPrivateChatBody{" +
                "annotation='" + annotation + '\'' +
                ", key='" + key + '\'' +
                ", value=" + value +
                '}';
    }
}
