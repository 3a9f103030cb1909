package com.gardario.android.anywhere.agora.chat.presenters;

import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.models.ListChatMembersBody;
import com.gardario.android.anywhere.agora.chat.models.ListChatRecordResult;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.chat.utils.RtmClientManager;
import com.gardario.android.anywhere.agora.chat.views.IMemberView;

/**
 * Loads the members the local member has chatted with, page by page: each page goes to the view as
 * it arrives, and the next one is asked for while the server reports one.
 */
public class MemberPresenter {

    private final IMemberView mMemberView;

    public MemberPresenter(IMemberView memberView) {
        mMemberView = memberView;
    }

    public void getChatMembers() {
        getChatMembers(1);
    }

    private void getChatMembers(int pageNum) {
        RetrofitManager retrofitManager = RetrofitManager.getInstance();
        ListChatMembersBody body = new ListChatMembersBody(RtmClientManager.getInstance().getChannelId(),
                AGApi.getInstance().getLocalUid());
        body.setPageNum(pageNum);
        retrofitManager.getmHttpInterface().getChatRecord(retrofitManager.getPartylinePath(), body)
                .enqueue(new HttpCallback<ListChatRecordResult>() {
                    @Override
                    void onResult(ListChatRecordResult result) {
                        if (result.getList() != null) {
                            mMemberView.onGetChatMembersSuccess(result.getList());
                        }
                        if (result.isHasNextPage()) {
                            getChatMembers(pageNum + 1);
                        }
                    }

                    @Override
                    void onError(String errorInfo) {
                        mMemberView.onGetChatMembersFailure(errorInfo);
                    }
                });
    }
}
