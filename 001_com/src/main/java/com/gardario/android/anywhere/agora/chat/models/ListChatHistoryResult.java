package com.gardario.android.anywhere.agora.chat.models;

import java.util.List;

/**
 * One page of chat history, newest message first, shaped like ListChatRecordResult.
 */
public class ListChatHistoryResult {
    private boolean hasNextPage;
    private List<ChatHistoryBean> list;

    public boolean isHasNextPage() {
        return hasNextPage;
    }

    public List<ChatHistoryBean> getList() {
        return list;
    }

    /**
     * One message: the sender's rtil code, name and role, the text and the send time in ms.
     */
    public static class ChatHistoryBean {
        private int rtilCode;
        private String nickName;
        private int role;
        private String message;
        private long createTime;

        public int getRtilCode() {
            return rtilCode;
        }

        public String getNickName() {
            return nickName;
        }

        public int getRole() {
            return role;
        }

        public String getMessage() {
            return message;
        }

        public long getCreateTime() {
            return createTime;
        }
    }
}
