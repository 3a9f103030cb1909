/*
 * Fetches audio-matrix mute data from an HTTP API with OkHttp and reports the result through a
 * listener. getMuteInfo builds a GET URL from three parts: the base URL stored under
 * UNIFORMAPI_URL in the CONFIGURATION preferences, the path template filled with the partyline
 * path from RetrofitManager, and a partyCode query. It then parses the JSON reply with Gson into
 * MuteInfoBean. The listener set through setOnGetMuteInfoListener gets onSuccess when errorCode
 * equals SUCCESS_CODE, and onError on network failure, malformed JSON or any other code, so set it
 * before calling getMuteInfo. Callbacks run on an OkHttp worker thread, not the main thread.
 */
package com.gardario.android.anywhere.agora.audiomatrix;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gardario.android.anywhere.agora.audiomatrix.responsebean.MuteInfoBean;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.passverify.PassCodeCheckRequest;

import app.util.LogUtil;
import app.util.OkHttpUtils;
import app.util.SpUtil;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class AudioMatrixRequest {

    private final String TAG = AudioMatrixRequest.class.getSimpleName();
    private String env = RetrofitManager.getInstance().getPartylinePath();
    /**
     * The %s takes env, and the trailing ? lets the query string be appended directly.
     */
    private String GET_ALL_API = "/uniformapi/%s/audioMatrix/noLogin/getAll?";
    private String GET_SINGLE_API = "/uniformapi/%s/audioMatrix/noLogin/get?";

    private SpUtil mConfigPrefUtil;
    private onGetMuteInfoListener onGetMuteInfoListener;
    private String getPartylineUrl() {
        // The preference is read on each call, so a changed value applies to the next request; the
        // literal is the fallback when the key is absent.
        return mConfigPrefUtil.getString("UNIFORMAPI_URL", "https://api.service.example");

    }

    public AudioMatrixRequest() {
        mConfigPrefUtil = SpUtil.getInstance("CONFIGURATION",0);
    }
    public void setOnGetMuteInfoListener(AudioMatrixRequest.onGetMuteInfoListener  l){
        this.onGetMuteInfoListener = l;
    }

    public void getMuteInfo(String partyCode){
        // TextUtils.isEmpty also covers null; in that case no request is made and no callback
        // fires.
        if(TextUtils.isEmpty(partyCode))return;
        // This overwrites the template field, so after the first call it holds the filled path
        // with no %s left, and later formats return it unchanged.
        GET_ALL_API = String.format(GET_ALL_API,env);
        // FORCE_NETWORK skips OkHttp's cache, so each call sees the current mute state.
        Request request = new Request.Builder()
                .url(getPartylineUrl() + GET_ALL_API + "partyCode=" + partyCode)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .get()
                .build();
        LogUtil.logInfo(TAG,"getMuteInfo: url == " + getPartylineUrl() + GET_ALL_API );
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onGetMuteInfoListener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                assert response.body() != null;
                // string() buffers the entire body and closes it, so the body can be consumed only
                // once.
                String responseString = response.body().string();

                // An empty body gives neither onSuccess nor onError.
                if(!TextUtils.isEmpty(responseString)){
                    LogUtil.logInfo(TAG,"getMuteInfo: onResponse == "
                            + responseString);
                    MuteInfoBean muteInfoBean;
                    try {
                        muteInfoBean = new Gson().fromJson(responseString, MuteInfoBean.class);
                    } catch (JsonSyntaxException e) {
                        if(onGetMuteInfoListener != null){
                            onGetMuteInfoListener.onError(e.getMessage());
                        }
                        return;
                    }
                    // Comparing from the constant's side sends a null errorCode to onError instead
                    // of throwing.
                    if(SUCCESS_CODE.equals(muteInfoBean.getErrorCode())){
                        if(onGetMuteInfoListener != null){
                            onGetMuteInfoListener.onSuccess(muteInfoBean);
                        }
                    }else {
                        onGetMuteInfoListener.onError(muteInfoBean.getErrorCode() + ":" + muteInfoBean.getErrorInfo());
                    }

                }
            }
        });

    }
    public static final MediaType FORM_CONTENT_TYPE
            = MediaType.parse("application/json;charset=utf-8");
    public void getSingleMuteInfo(String partyCode,String rtilCode){
        // This formats a local copy, so GET_SINGLE_API keeps its %s; the reply is closed unread
        // and failures are not reported.
        String singleApi = String.format(GET_SINGLE_API, env) + "partyCode=" + partyCode + "&rtilCode=" +rtilCode;
        Request request = new Request.Builder()
                .url(getPartylineUrl() + singleApi)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .get()
                .build();
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }



    public interface onGetMuteInfoListener{
        void onSuccess(MuteInfoBean muteInfoBean);
        void onError(String msg);
    }

    private String SUCCESS_CODE = "0x0";
    private PassCodeCheckRequest.onIsNeedCheckListener onIsNeedCheckListener;


}
