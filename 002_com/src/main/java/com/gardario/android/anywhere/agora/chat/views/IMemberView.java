/*
 * Callback that receives the chat-record list for members, or an error text on failure.
 */
package com.gardario.android.anywhere.agora.chat.views;

import com.gardario.android.anywhere.agora.chat.models.ListChatRecordResult;

import java.util.List;

public interface IMemberView {
    void onGetChatMembersSuccess(List<ListChatRecordResult.ChatRecordBean> chatRecordBeanList);
    void onGetChatMembersFailure(String errorMessage);
}
