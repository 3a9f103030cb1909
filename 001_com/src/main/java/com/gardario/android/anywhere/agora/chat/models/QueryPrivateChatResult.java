package com.gardario.android.anywhere.agora.chat.models;

/**
 * One private-chat entry: mark is the initiator's rtil code, subKey the target's, value "true"
 * or "false". Gson reads numbers and booleans into these strings as well.
 */
public class QueryPrivateChatResult {
    private String mark;
    private String subKey;
    private String value;

    public String getMark() {
        return mark;
    }

    public String getSubKey() {
        return subKey;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "QueryPrivateChatResult{" +
                "mark='" + mark + '\'' +
                ", subKey='" + subKey + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
