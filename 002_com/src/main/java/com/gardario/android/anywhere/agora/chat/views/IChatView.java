/*
 * Callback for chat-history loading: it receives a message list plus a hide flag, or an error
 * text.
 */
package com.gardario.android.anywhere.agora.chat.views;

import com.gardario.android.anywhere.agora.chat.models.MessageBean;

import java.util.List;

public interface IChatView {
    void onGetChatHistorySuccess(List<MessageBean> messageBeanList, boolean hide);
    void onGetChatHistoryFailure(String errorMessage);
}
