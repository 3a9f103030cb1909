package com.gardario.android.anywhere.agora.chat.presenters;

import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.models.ChannelUnReadResult;
import com.gardario.android.anywhere.agora.chat.models.RequestTokenBody;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.chat.utils.RtmClientManager;
import com.gardario.android.anywhere.agora.chat.views.IUnReadView;

/**
 * Asks whether the local member has unread chat messages in the RTM channel.
 */
public class GetUnReadPresenter {

    private final IUnReadView mUnReadView;

    public GetUnReadPresenter(IUnReadView unReadView) {
        mUnReadView = unReadView;
    }

    public void getUnReadResult() {
        RetrofitManager retrofitManager = RetrofitManager.getInstance();
        RequestTokenBody body = new RequestTokenBody(RtmClientManager.getInstance().getChannelId(),
                AGApi.getInstance().getLocalUid());
        retrofitManager.getmHttpInterface().getUnReadResult(retrofitManager.getPartylinePath(), body)
                .enqueue(new HttpCallback<ChannelUnReadResult>() {
                    @Override
                    void onResult(ChannelUnReadResult result) {
                        mUnReadView.onGetUnReadSuccess(result.isExistUnRead());
                    }

                    @Override
                    void onError(String errorInfo) {
                        mUnReadView.onGetUnReadFailed(errorInfo);
                    }
                });
    }
}
