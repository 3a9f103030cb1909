package com.gardario.android.anywhere.agora.chat.models;

/**
 * Body of listChatHistory, shaped like ListChatMembersBody. chatType is RtmConstants.CHAT_TYPE_GROUP
 * or CHAT_TYPE_PRIVATE; chatRtilCode names the other member of a private chat and is left out (null)
 * for the group.
 */
public class ListChatHistoryBody {
    private final String partyCode;
    private final int rtilCode;
    private final int chatType;
    private final Integer chatRtilCode;
    private final int pageNum;
    private final int pageSize = 10;

    public ListChatHistoryBody(String partyCode, int rtilCode, int chatType, Integer chatRtilCode, int pageNum) {
        this.partyCode = partyCode;
        this.rtilCode = rtilCode;
        this.chatType = chatType;
        this.chatRtilCode = chatRtilCode;
        this.pageNum = pageNum;
    }
}
