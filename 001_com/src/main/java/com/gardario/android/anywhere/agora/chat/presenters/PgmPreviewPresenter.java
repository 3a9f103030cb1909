package com.gardario.android.anywhere.agora.chat.presenters;

import android.text.TextUtils;

import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.chat.interfaces.HttpInterface;
import com.gardario.android.anywhere.agora.chat.models.HttpResponse;
import com.gardario.android.anywhere.agora.chat.models.StartPushStreamBody;
import com.gardario.android.anywhere.agora.chat.models.StopPushStreamBody;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;

import app.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Starts or stops the push stream of the party (PGM preview). AGApi.isPushStreaming follows the
 * server's answers, so a stop is only sent while a stream runs and a start only while none does.
 */
public class PgmPreviewPresenter {

    private static final String TAG = "PgmPreviewPresenter";

    /**
     * @param startBody what to push; only read when starting (stopping passes null)
     */
    public static void startOrStopPushStream(StartPushStreamBody startBody, boolean start) {
        AGApi agApi = AGApi.getInstance();
        if (start == agApi.isPushStreaming()) {
            return;
        }
        HttpInterface httpInterface = RetrofitManager.getInstance().getmHttpInterface();
        String path = RetrofitManager.getInstance().getPartylinePath();
        Observable<HttpResponse<Object>> request;
        if (start) {
            request = httpInterface.startPushStream(path, startBody);
        } else {
            // The parent code is used when present; the link party code is the fallback.
            String partyCode = agApi.getParentCode();
            if (TextUtils.isEmpty(partyCode)) {
                partyCode = agApi.getLinkPartyCode();
            }
            request = httpInterface.stopPushStream(path, new StopPushStreamBody(partyCode));
        }
        LogUtil.logInfo(TAG, "startOrStopPushStream: start = " + start + ", body = " + startBody);
        request.subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    LogUtil.logInfo(TAG, "startOrStopPushStream: response = " + response);
                    if ("0x0".equals(response.getErrorCode())) {
                        agApi.setIsPushStreaming(start);
                    }
                }, e -> LogUtil.logDebugWithTag(TAG, "startOrStopPushStream: error = " + e.getMessage()));
    }
}
