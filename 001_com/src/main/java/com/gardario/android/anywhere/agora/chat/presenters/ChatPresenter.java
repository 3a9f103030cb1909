package com.gardario.android.anywhere.agora.chat.presenters;

import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.models.ListChatHistoryBody;
import com.gardario.android.anywhere.agora.chat.models.ListChatHistoryResult;
import com.gardario.android.anywhere.agora.chat.models.MessageBean;
import com.gardario.android.anywhere.agora.chat.models.RtmConstants;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.chat.utils.RtmClientManager;
import com.gardario.android.anywhere.agora.chat.views.IChatView;

import app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat of the RTM channel: history pages over HTTP, sending through RtmClientManager. A chat user
 * id is a member's rtil code as a string, or RtmConstants.PUBLIC_CHAT_ROOM for the group.
 */
public class ChatPresenter {

    private final IChatView mChatView;

    public ChatPresenter(IChatView chatView) {
        mChatView = chatView;
    }

    /**
     * Page 1 is the newest page; the view gets whether an older page follows.
     */
    public void getChatHistory(String chatUserId, int pageNum) {
        boolean group = RtmConstants.PUBLIC_CHAT_ROOM.equals(chatUserId);
        ListChatHistoryBody body = new ListChatHistoryBody(RtmClientManager.getInstance().getChannelId(),
                AGApi.getInstance().getLocalUid(),
                group ? RtmConstants.CHAT_TYPE_GROUP : RtmConstants.CHAT_TYPE_PRIVATE,
                group ? null : Integer.valueOf(chatUserId), pageNum);
        RetrofitManager retrofitManager = RetrofitManager.getInstance();
        retrofitManager.getmHttpInterface().getChatHistory(retrofitManager.getPartylinePath(), body)
                .enqueue(new HttpCallback<ListChatHistoryResult>() {
                    @Override
                    void onResult(ListChatHistoryResult result) {
                        List<MessageBean> messageBeanList = new ArrayList<>();
                        if (result.getList() != null) {
                            for (ListChatHistoryResult.ChatHistoryBean bean : result.getList()) {
                                messageBeanList.add(new MessageBean(String.valueOf(bean.getRtilCode()),
                                        bean.getMessage(), bean.getNickName(), bean.getRole(), bean.getCreateTime()));
                            }
                        }
                        mChatView.onGetChatHistorySuccess(messageBeanList, result.isHasNextPage());
                    }

                    @Override
                    void onError(String errorInfo) {
                        mChatView.onGetChatHistoryFailure(errorInfo);
                    }
                });
    }

    public static void sendMessageToGroup(String text) {
        RtmClientManager.getInstance().sendChannelMessage(text);
    }

    public static void sendMessageToPeer(String peerId, String text) {
        RtmClientManager.getInstance().sendPeerMessage(peerId, text);
    }

    /**
     * Marks the conversation with peerId (null: the group) as read. Neither the chat HTTP interface
     * nor the msg pipe of this code names a read-record request, so it is only logged.
     */
    public static void sendMessageToAddReadRecord(String peerId) {
        LogUtil.logInfo(RtmConstants.TAG, "sendMessageToAddReadRecord: peerId = " + peerId);
    }
}
