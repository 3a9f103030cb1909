package com.gardario.android.anywhere.agora.chat.presenters;

import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.models.RequestTokenBody;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.chat.utils.RtmClientManager;
import com.gardario.android.anywhere.agora.chat.views.ILoginView;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

/**
 * Logs the RTM client in: fetches the chat token of the channel for the local uid, then logs the
 * client built by RtmClientManager.init in with it. The view subscribes the channel on success.
 */
public class LoginPresenter {

    private final ILoginView mLoginView;

    public LoginPresenter(ILoginView loginView) {
        mLoginView = loginView;
    }

    public void loginRtmClient(String channelId) {
        RetrofitManager retrofitManager = RetrofitManager.getInstance();
        RequestTokenBody body = new RequestTokenBody(channelId, AGApi.getInstance().getLocalUid());
        retrofitManager.getmHttpInterface().getLoginToken(retrofitManager.getPartylinePath(), body)
                .enqueue(new HttpCallback<String>() {
                    @Override
                    void onResult(String token) {
                        RtmClientManager.getInstance().login(token, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void responseInfo) {
                                mLoginView.onLoginSuccess();
                            }

                            @Override
                            public void onFailure(ErrorInfo errorInfo) {
                                mLoginView.onLoginFailed(errorInfo.getErrorCode() + ":" + errorInfo.getErrorReason());
                            }
                        });
                    }

                    @Override
                    void onError(String errorInfo) {
                        mLoginView.onLoginFailed(errorInfo);
                    }
                });
    }
}
