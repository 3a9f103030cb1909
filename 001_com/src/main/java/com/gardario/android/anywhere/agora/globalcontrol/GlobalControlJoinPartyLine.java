/*
 * Joins an Agora sub-channel for global control, using either a token carried in the join data or
 * one fetched over HTTP. globalJoinChannel checks the global-control info and output timestamps,
 * and then either joins at once or calls sendGetTokenRequest. On success that request joins the
 * sub-channel on the UI thread. Failures go to an optional onGetTokenListener.
 */
package com.gardario.android.anywhere.agora.globalcontrol;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.AGJoinPartyMessageBean;
import com.gardario.android.anywhere.agora.AGJoinPartyResult;
import com.gardario.android.anywhere.agora.AGSubChannel;
import com.gardario.android.anywhere.agora.globalcontrol.responsebean.GlobalControlResponseBean;

import app.util.LogUtil;
import app.util.OkHttpUtils;
import app.util.SpUtil;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GlobalControlJoinPartyLine {

    private static final String TAG = "GlobalControlJoinPartyLine";

    private Activity activity;

    /**
     * env is empty and is never changed in this class, so the first format produces
     * /uniformapi/partyline/party/v2/noLogin/generateToken. Later formats leave that path
     * unchanged.
     */
    private String getTokenApi = "/uniformapi/partyline/%sparty/v2/noLogin/generateToken";
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    private SpUtil mConfigPrefUtil;
    private String env = "";

    private String getPartylineUrl() {
        return mConfigPrefUtil.getString("UNIFORMAPI_URL", "https://api.partyline.example");
    }

    private String SUCCESS_CODE = "0x0";

    public GlobalControlJoinPartyLine(Activity activity) {
        this.activity = activity;
        mConfigPrefUtil = SpUtil.getInstance("CONFIGURATION", Context
                .MODE_PRIVATE);
    }

    /**
     * Asks the token endpoint for a token for the given party and member. The callbacks run on an
     * OkHttp worker thread, so listener calls happen off the UI thread.
     */
    private void sendGetTokenRequest(final String partycode, final String uid) {
        String bodyParams = "{\"partyCode\":\"" + partycode + "\",\"memberId\":\"" + uid + "\"}";
        LogUtil.logInfo(TAG, "sendGetTokenRequest = " + bodyParams);
        RequestBody body = RequestBody.create(JSON, bodyParams);
        getTokenApi = String.format(getTokenApi, env);
        Request request = new Request.Builder()
                .url(getPartylineUrl() + getTokenApi)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(body)
                .build();
        LogUtil.logInfo(TAG, "sendGetTokenRequest = " + getPartylineUrl() + getTokenApi);
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (onGetTokenListener != null) {
                    onGetTokenListener.onError(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                assert response.body() != null;
                final String responseStr = response.body().string();
                if (!TextUtils.isEmpty(responseStr)) {
                    // the response carries the channel token, so its body is not logged
                    LogUtil.logInfo(TAG, "sendGetTokenRequest: onResponse received");
                    GlobalControlResponseBean responseBean;
                    try {
                        responseBean = new Gson().fromJson(responseStr, GlobalControlResponseBean.class);
                    } catch (JsonParseException e) {
                        responseBean = null;
                    }
                    // A body that Gson cannot parse, or that parses to null, is reported with the
                    // HTTP status, because the body itself is never logged.
                    if (responseBean == null) {
                        if (onGetTokenListener != null) {
                            onGetTokenListener.onError("sendGetTokenRequest: unreadable response, status " + response.code());
                        }
                        return;
                    }
                    if (SUCCESS_CODE.equals(responseBean.getErrorCode())) {
                        // When the reply succeeds but its result is null, nothing is joined and no
                        // error is reported.
                        if (responseBean.getResult() != null) {
                            final String token = responseBean.getResult().getTokenCode();
                            // The join runs on the UI thread. It uses the local uid from AGApi,
                            // not the uid that was sent in the request.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AGSubChannel.getInstance().joinSubChannel(partycode, token, AGApi.getInstance().getLocalUid(), 0);
                                }
                            });
                        }

                    } else {
                        if (onGetTokenListener != null) {
                            onGetTokenListener.onError(responseBean.getErrorCode() + "" + responseBean.getErrorInfo());
                        }
                    }
                } else {
                    if (onGetTokenListener != null) {
                        onGetTokenListener.onError("sendGetTokenRequest: onResponse == null");
                    }
                }
            }
        });
    }

    /**
     * Optional. Every error path checks it for null, so errors are dropped when no listener is
     * set.
     */
    private onGetTokenListener onGetTokenListener;

    public void setOnGetTokenListener(GlobalControlJoinPartyLine.onGetTokenListener onGetTokenListener) {
        this.onGetTokenListener = onGetTokenListener;
    }

    public interface onGetTokenListener {
        void onError(String errorMsg);
    }

    /**
     * Returns false when global control is absent, or when its partyCode or output is 0, or when
     * mainWindowJoinVO is absent. It also returns false when the control's outputTimestamp is not
     * newer than globalInfo's, so 200 against 150 proceeds but 150 against 150 does not.
     */
    public boolean globalJoinChannel(AGJoinPartyMessageBean.globalInfo globalInfo, String uid) {
        AGJoinPartyResult.globalControl globalControl = globalInfo.getGlobalControl();
        if (globalControl == null || globalControl.getPartyCode() == 0 || globalControl.getOutput() == 0) {
            return false;
        }
        AGJoinPartyResult.mainWindowJoinVO mainWindowVO = globalInfo.getMainWindowJoinVO();
        long timestamp = globalInfo.getOutputTimestamp();
        if (mainWindowVO != null) {
            if (globalControl.getOutputTimestamp() > timestamp) {
                if (!TextUtils.isEmpty(mainWindowVO.getTokenCode())) {
                    String token = mainWindowVO.getTokenCode();
                    // Joins directly only when outputId is present. Integer.parseInt throws if uid
                    // is not numeric.
                    if (globalControl.getPartyCode() != 0 && !TextUtils.isEmpty(globalControl.getOutputId())) {
                        AGSubChannel.getInstance().joinSubChannel(String.valueOf(globalControl.getPartyCode()), token, Integer.parseInt(uid), 0);
                        LogUtil.logInfo(TAG, " ParytCode:" + globalControl.getPartyCode() + " id:" + uid);
                    }
                } else {
                    // With no token available, it fetches one asynchronously. The join then
                    // happens in the callback.
                    sendGetTokenRequest(String.valueOf(globalControl.getPartyCode()), uid);
                }
            } else {
                return false;
            }
            // true means a join or a token request was started, not that the channel has been
            // joined.
            return true;
        }
        return false;
    }

    /**
     * Acts only when token is empty, by fetching one. A non-empty token leads to no join here.
     */
    public void globalJoinChannel(String partyVode, String token, String uid) {
        if (TextUtils.isEmpty(token)) {
            sendGetTokenRequest(partyVode, uid);

        }
    }
}
