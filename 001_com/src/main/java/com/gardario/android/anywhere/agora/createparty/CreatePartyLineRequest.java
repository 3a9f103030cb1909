/*
 * Finds or creates a party line, and later deletes or ends it. sendPageRequest first checks the
 * environment. On success it records the current party-line path in env, then queries one page of
 * parties of type 16. It reports the partyCode of the first entry of that type, or creates a new
 * party and reports the create response's result. sendEndPartyRequest posts a delete through a raw
 * OkHttp call and reuses env, so its path depends on whether sendPageRequest succeeded earlier on
 * the same instance. sendEndPartyLine ends a party through the Retrofit interface and only logs
 * the outcome.
 */
package com.gardario.android.anywhere.agora.createparty;

import android.content.Context;

import com.gardario.android.anywhere.agora.AGCheckEnvCallback;
import com.gardario.android.anywhere.agora.AGJoinParty;
import com.gardario.android.anywhere.agora.chat.models.EndPartyLineBody;
import com.gardario.android.anywhere.agora.chat.models.HttpResponse;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.createparty.requestbody.CreatePartyBody;
import com.gardario.android.anywhere.agora.createparty.requestbody.PageBody;
import com.gardario.android.anywhere.agora.createparty.responsebean.PartyLineListBean;
import com.gardario.android.anywhere.agora.createparty.responsebean.PartyLinePageResult;

import app.util.LogUtil;
import app.util.OkHttpUtils;
import app.util.SpUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;

import app.ui.WaitingDialog;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CreatePartyLineRequest {
    private static final String TAG = "CreatePartyLineRequest";
    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    public static boolean isHost = false;
    //实时音视频创建PARTY LINE参数
    public static final int PL_PAGE_NUM = 1;
    /**
     * Only page 1 is fetched, so at most 999 parties are scanned. A matching party at position
     * 1000 would be missed, and a new party would be created instead.
     */
    public static final int PL_PAGE_SIZE = 999;
    /**
     * Serves both as the partyType filter in the page query and, as the string "16", as the value
     * each returned entry's type is compared against.
     */
    public static final int PL_PAGE_TYPE = 16;
    public static final String PL_SORT_FIELD = "createTime";
    public static final int PL_CREATE_PLATFORM = 4;
    public static final int PL_CREATE_APP_TYPE = 16;
    public static final int PL_CREATE_TYPE = 1;
    public static final int PL_MAX_PEOPLE_COUNT = 4;

    private WaitingDialog mMyProgressDialog;
    private Context mContext;
    private SpUtil mConfigPrefUtil;

    //接口参数
    private String deleteApi = "/uniformapi/%s/commonParty/delete";

    /**
     * Compared as SUCCESS_CODE.equals(code), so a null errorCode counts as failure instead of
     * throwing.
     */
    protected final String SUCCESS_CODE = "0x0";
    /**
     * Set only on the success path of sendPageRequest. sendEndPartyRequest formats it into the
     * delete path, using the current party-line path while it is still "".
     */
    private String env = "";

    public CreatePartyLineRequest(Context context) {
        mContext = context;
        mConfigPrefUtil = SpUtil.getInstance("CONFIGURATION", Context.MODE_PRIVATE);
        mMyProgressDialog = new WaitingDialog(context);
    }

    private String getPartylineUrl() {
        // Base URL read from the "CONFIGURATION" preferences. A built-in default is used when the
        // key is missing.
        return mConfigPrefUtil.getString("UNIFORMAPI_URL", "https://api.uniform.example");
    }

    public void sendPageRequest(onCreateListener callback) {
        // Everything else in this method runs only inside onSuccess. A failed check goes straight
        // to callback.onFail and sends no page request.
        AGJoinParty.checkPartylineEnv(mContext, RetrofitManager.getInstance().getPartylineUrl(),"", new AGCheckEnvCallback() {
            @Override
            public void onSuccess() {

                //记录当前的环境地址
                LogUtil.logInfo(TAG, "sendPageRequest: = " + RetrofitManager.getInstance().getPartylinePath());
                // Captured once here, so the page query, the create call and any later
                // sendEndPartyRequest all use the same path.
                env = RetrofitManager.getInstance().getPartylinePath();

                PageBody pageBody = new PageBody();
                pageBody.setPageNum(PL_PAGE_NUM);
                pageBody.setPageSize(PL_PAGE_SIZE);
                pageBody.setPartyType(PL_PAGE_TYPE);
                pageBody.setSortField(PL_SORT_FIELD);
                pageBody.setSortDirection("");
                // 被观察者，分页查询Party Line
                RetrofitManager.getInstance().getmHttpInterface().getPartyLinePage(env,pageBody)
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .doOnSubscribe(disposable -> {
                            callback.showDialog(true);
                        })
                        .doFinally(() -> {
                            // This sits upstream of flatMap, so it fires when the page query
                            // terminates. That can be before the createPartyLine call started
                            // inside flatMap finishes, so the dialog may hide while creation is
                            // still running.
                            callback.showDialog(false);
                        })
                        .flatMap((Function<HttpResponse<PartyLinePageResult>, ObservableSource<HttpResponse<String>>>) result -> {
                            if (SUCCESS_CODE.equals(result.getErrorCode())) {
                                ArrayList<PartyLineListBean> list = result.getResult().getList();
                                // The error code here is the success code, so the failure message
                                // reads like "0x0:" followed by errorInfo.
                                if (list == null) {
                                    callback.onFail(result.getErrorCode() + ":" + result.getErrorInfo());
                                    return Observable.empty();
                                }
                                for (int i = 0; i < list.size(); i++) {
                                    // The first entry whose type equals "16" wins. Appending ""
                                    // turns the partyCode into a String, and a null partyCode
                                    // becomes "null".
                                    if (String.valueOf(PL_PAGE_TYPE).equals(list.get(i).getType())) {
                                        callback.onSuccess(list.get(i).getPartyCode() + "");
                                        return Observable.empty();
                                    }
                                }

                                // Builds a new party with platform 4, app type 16, type 1, an
                                // empty title and description, and room for 4 people.
                                CreatePartyBody createPartyBody = new CreatePartyBody();
                                createPartyBody.setPlatform(PL_CREATE_PLATFORM);
                                createPartyBody.setAppType(PL_CREATE_APP_TYPE);
                                createPartyBody.setDesc("");
                                createPartyBody.setTitle("");
                                createPartyBody.setType(PL_CREATE_TYPE);

                                createPartyBody.setMaxPeopleCount(PL_MAX_PEOPLE_COUNT);

                                // This is the only non-empty return, so its HttpResponse<String>
                                // is the only value that can reach onNext below.
                                return RetrofitManager.getInstance().getmHttpInterface().createPartyLine(env,createPartyBody);
                            } else {
                                callback.onFail(result.getErrorCode() + ":" + result.getErrorInfo());
                            }
                            return Observable.empty();
                        }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<HttpResponse<String>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {

                            }

                            @Override
                            public void onNext(@NonNull HttpResponse<String> content) {
                                // onNext carries only the create response. When that response's
                                // errorCode is not "0x0", neither onSuccess nor onFail is called.
                                if (content != null) {
                                    if (SUCCESS_CODE.equals(content.getErrorCode())) {
                                        callback.onSuccess(content.getResult());
                                    }
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // Transport errors are logged here and reported through onFail.
                                LogUtil.logInfo(TAG, e.getMessage());
                                // Network or parsing errors from either request, and exceptions
                                // thrown inside flatMap, arrive here on the main thread.
                                callback.onFail(e.getMessage());
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }

            @Override
            public void onFailure(String msg) {
                // Environment check failed. env keeps whatever value it had before.
                callback.onFail(msg);
            }
        });
    }

    /**
     * Reads the party-line path at call time instead of env. The result is only logged, the
     * listener has no callback, and the Disposable is not kept.
     */
    public void sendEndPartyLine(String partyCode) {
        EndPartyLineBody body = new EndPartyLineBody();
        body.setPartyCode(partyCode);
        String mPartyLinePatch = RetrofitManager.getInstance().getPartylinePath();
        LogUtil.logInfo(TAG,"sendEndPartyLine = " + body.toString() + "mPartyLinePatch = " + mPartyLinePatch);
        RetrofitManager.getInstance().getmHttpInterface().sendEndPartyLine(mPartyLinePatch,body).subscribeOn(Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HttpResponse<String>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull HttpResponse<String> httpResponse) {
                        LogUtil.logInfo(TAG, "endPartyCode = " + httpResponse.getResult() + " " + httpResponse.getErrorInfo() + " " + httpResponse.getErrorCode());
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "sendEndPartyLine error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Deletes one party by sending a one-element idList. For example, partyCode "123" gives
     * {"idList":["123"]}.
     */
    public void sendEndPartyRequest(String partyCode, onDeleteListener listener) {
        String rootJson = "{" +
                "\"idList\":[\"" + partyCode + "\"]" +
                "}";
        RequestBody body = RequestBody.create(JSON, rootJson);
        LogUtil.logInfo(TAG, "sendEndPartyRequest: onResponse body = " + rootJson + "   " + getPartylineUrl() + deleteApi + "  " + RetrofitManager.getInstance().getPartylinePath());
        // If sendPageRequest has never succeeded on this instance, env is still "" and the current
        // Retrofit path is used instead.
        String deletePath = String.format(deleteApi, env.isEmpty() ? RetrofitManager.getInstance().getPartylinePath() : env);
        // Posted to the preferences base URL plus the formatted delete path. FORCE_NETWORK skips
        // any cached response.
        final Request request = new Request.Builder()
                .url(getPartylineUrl() + deletePath)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(body)
                .build();
        // enqueue runs the call asynchronously, and OkHttp invokes both callbacks on a background
        // thread. Listener code that touches views must switch to the main thread.
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logInfo(TAG, "sendEndPartyRequest: onFailure " + e.getMessage());
                listener.onFail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                String errorMsg = response.message().toString();
                // The body is read once, before the status check, because an OkHttp body can only
                // be consumed once. Any HTTP 200 counts as success whatever the JSON says.
                String string = response.body().string();
                if (status == 200) {
                    assert response.body() != null;
                    LogUtil.logInfo(TAG, "sendEndPartyRequest: onResponse body = " + string);
                    listener.onSuccess();
                } else {
                    LogUtil.logInfo(TAG, "sendEndPartyRequest: onResponse body = " + string);
                    // Non-200 replies are reported as "status:message", for example "500:Internal
                    // Server Error".
                    listener.onFail(status + ":" + errorMsg);
                }
            }
        });
    }

    /**
     * Receives showDialog(true) and showDialog(false) around the page query, and the party code of
     * a found or newly created party in onSuccess. Calls can arrive on an io thread or on the main
     * thread, depending on which stage produces them.
     */
    public interface onCreateListener {
        void onSuccess(String partyLineCode);

        void onFail(String msg);

        void showDialog(boolean show);
    }

    /**
     * Both methods are called on OkHttp's background thread.
     */
    public interface onDeleteListener {
        void onSuccess();

        void onFail(String msg);
    }
}
