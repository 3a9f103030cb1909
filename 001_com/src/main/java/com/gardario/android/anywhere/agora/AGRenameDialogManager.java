/*
 * Keeps one shared manager that shows a rename dialog before joining a party line, tracks the soft
 * keyboard for that dialog, and polls a server for participants' nicknames.
 * startQueryPartylineNickName stores a uid map and the on-screen uids and starts a timer that
 * ticks once a second. When no request is in flight and enough ticks have passed, the timer sends
 * the on-screen uids whose nickname is empty or contains "Screen_Share". A successful nickname
 * reply is posted on the event bus, then a share-screen lookup is sent for each uid in the stored
 * map, and each match is also posted. stopQueryPartylineNickName cancels the timer and resets the
 * counters, and the remaining public methods mostly forward to the dialog.
 */
package com.gardario.android.anywhere.agora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import app.system.EventBusHolder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.chat.models.HttpResponse;
import com.gardario.android.anywhere.agora.chat.models.QueryShareScreenResult;

import app.util.LogUtil;
import app.util.OkHttpUtils;
import app.util.SpUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ui.keyboard.KeyboardHeightListener;
import ui.keyboard.KeyboardPopupWindow;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

/**
 * Registers itself with the KeyboardPopupWindow as the height listener, but its callback body is
 * empty, so height changes reach the dialog only through changeRenameDialogHeight.
 */
public class AGRenameDialogManager implements KeyboardHeightListener {
    private final static String TAG = "AGRenameDialog";

    /**
     * Held statically, so the dialog, timer and query state are shared by every caller of
     * getInstance.
     */
    private static AGRenameDialogManager newInstance;
    private final AGRenameDialog mPartylineRenameDialog; //会议重命名对话框
    private KeyboardPopupWindow keyboardHeightProvider; //软键盘高度监听器
    private Timer queryNickNameTimer; //请求会议昵称计时器
    /**
     * Replaced on each startQueryPartylineNickName call. The timer reads it to choose uids, and a
     * successful nickname reply sends a share-screen query for every key in it.
     */
    private Map<Integer, AGVideoViewItemBean> totalQueryUids; //全局存在的uid
    /**
     * Entries equal to -1 are skipped when choosing uids to query.
     */
    private Integer[] queryShowUids; //当前显示的uid
    /**
     * Set false when a nickname request is sent and set true again when it fails or finishes, so
     * the timer does not start a second request while one is outstanding; the timer thread and the
     * HTTP callback thread both touch it.
     */
    private volatile boolean hasStartQueryRequest = true; //是否可以发起新的请求
    private final SpUtil mConfigPrefUtil;
    private final String mUniformApiUrl;
    /**
     * Counts timer ticks since the last request; a request fires once it reaches
     * max_query_wait_time.
     */
    private volatile int query_wait_time = 0; //请求会议昵称过程中的等待时间
    /**
     * Recomputed after each request from how long that request took, in whole seconds, never below
     * DEFAULT_QUERY_WAIT_TIME.
     */
    private volatile int max_query_wait_time = 3; //等待该秒数后再请求，默认3秒
    private final static int DEFAULT_QUERY_WAIT_TIME = 3;
    private final static long QUERY_INTERVAL_MS = 1000; //请求会议昵称计时器每秒运行一次

    private AGRenameDialogManager() {
        mPartylineRenameDialog = new AGRenameDialog();
        mConfigPrefUtil = SpUtil.getInstance("CONFIGURATION", Context.MODE_PRIVATE);
        // Every request path is appended to this base URL.
        mUniformApiUrl = mConfigPrefUtil.getString("UNIFORMAPI_URL", "https://api.service.example");
    }

    public static AGRenameDialogManager getInstance() {
        if (newInstance == null) {
            newInstance = new AGRenameDialogManager();
        }
        return newInstance;
    }

    /**
     * Posts an empty text body to the queryByRtilCode URL with the uid appended, on an io thread.
     * If errorCode is "0x0" and accountId contains "sharescreen" and an underscore, it posts a
     * QUERY_SHARESCREEN message carrying the text before the first underscore. For example,
     * accountId "abc_sharescreen" splits into ["abc", "sharescreen"], giving "abc".
     */
    private void sendHttpRequestToQueryShareScreen(Integer uid) {
        final String env = mConfigPrefUtil.getString("AGORA_PARTY_ENV", null);
        String partyPath = "/uniformapi/partyline%s/member/noLogin/queryByRtilCode/";
        partyPath = AGConstants.reBuildPartylinePathBasedOnEnv(partyPath, env);
        final String queryUrl = mUniformApiUrl + partyPath + uid;
        LogUtil.logInfo(TAG, "queryShareScreen: url = " + queryUrl);
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            Request request = new Request.Builder()
                    .url(queryUrl)
                    .post(RequestBody.create(MediaType.parse("text/plain"), ""))
                    .build();
            // execute blocks until the reply arrives, which is why the work is moved onto
            // Schedulers.io by subscribeOn.
            Response response = OkHttpUtils.getClient().newCall(request).execute();
            if (response.isSuccessful() && response.body() != null) {
                emitter.onNext(response.body().string());
            } else {
                response.close();
                // A failed status or a missing body ends the stream with an error that onError
                // only logs.
                emitter.onError(new Throwable("Server internal error"));
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String body) {
                        LogUtil.logInfo(TAG, "queryShareScreen: onResponse body = " + body);
                        HttpResponse<QueryShareScreenResult> httpResponse = new Gson().fromJson(body, new TypeToken<HttpResponse<QueryShareScreenResult>>() {}.getType());
                        String errorCode = httpResponse.getErrorCode();
                        String errorInfo = httpResponse.getErrorInfo();
                        if ("0x0".equals(errorCode)) {
                            QueryShareScreenResult result = httpResponse.getResult();
                            if (result != null && !TextUtils.isEmpty(result.getAccountId())) {
                                String accountId = result.getAccountId();
                                if (accountId.contains("sharescreen")) {
                                    String[] subStrings = accountId.split("_");
                                    // An accountId that contains "sharescreen" but no underscore
                                    // splits into a single element and posts nothing.
                                    if (subStrings.length > 1) {
                                        String screenIdentifier = subStrings[0];
                                        AGMessageBean agMessageBean = new AGMessageBean(uid, AGEventBusMsgType.AG_MSG_TYPE_QUERY_SHARESCREEN, screenIdentifier);
                                        postMessageToEventBus(agMessageBean);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "queryShareScreen: error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Joins the uids into a comma-separated string and returns at once if it is empty, leaving
     * hasStartQueryRequest true so a later tick can try again. Otherwise it marks a request as in
     * flight and records the start time, so the next wait can be sized from how long this request
     * takes.
     */
    private void sendHttpRequestToQueryNickName(Integer... uids) {
        String uidsString = convertArrayToString(uids);
        LogUtil.logInfo(TAG, "queryNickname uids = " + uidsString);
        if (TextUtils.isEmpty(uidsString)) {
            return;
        }
        hasStartQueryRequest = false;
        final long currentTimeMillis = System.currentTimeMillis();
        final String env = mConfigPrefUtil.getString("AGORA_PARTY_ENV", null);
        String partyPath = "/uniformapi/partyline%s/behavior/noLogin/listForMarkValue";
        partyPath = AGConstants.reBuildPartylinePathBasedOnEnv(partyPath, env);
        final String url = mUniformApiUrl + partyPath;
        // The annotation uses the parent code, or the link party code when the parent code is
        // empty.
        String parentCode = AGApi.getInstance().getParentCode();
        if (TextUtils.isEmpty(parentCode)) {
            parentCode = AGApi.getInstance().getLinkPartyCode();
        }
        // For uids 12 and 34 the body is {"mark":"12,34","annotation":<code>,"key":"nickName"},
        // with the code placed between quotes.
        String json = "{\"mark\":\"" +
                uidsString +
                "\",\"annotation\":\"" +
                parentCode +
                "\",\"key\":\"nickName\"}";
        LogUtil.logInfo(TAG, "queryNickname: url = " + url + ", body = " + json);
        OkHttpUtils.postJsonAsync(url, json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure also reopens the gate and resizes the wait, so polling carries on.
                hasStartQueryRequest = true;
                max_query_wait_time = getMaxQueryWaitTime(currentTimeMillis);
                LogUtil.logDebugWithTag(TAG, "queryNickname: onFailure = " + e.getMessage() + ", max_wait_time = " + max_query_wait_time);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Only status 200 is parsed. Other codes go straight to the finally block.
                    if (response.code() == 200) {
                        String body = response.body().string();
                        LogUtil.logInfo(TAG, "queryNickname: onResponse body = " + body);
                        Map<String, Object> map = new Gson().fromJson(body, new TypeToken<HashMap<String, Object>>() {}.getType());
                        // String.valueOf turns a missing key into "null", which fails the "0x0"
                        // check below.
                        String errorCode = String.valueOf(map.get("errorCode"));
                        String errorInfo = String.valueOf(map.get("errorInfo"));
                        if ("0x0".equals(errorCode)) {
                            Object resultObj = map.get("result");
                            if (resultObj instanceof Map) {
                                // The uid is -1 because one result map covers several uids.
                                AGMessageBean agMessageBean = new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_QUERY_NICKNAME, (Map) resultObj);
                                postMessageToEventBus(agMessageBean);
                            }
                            // Share-screen lookups go to every uid in the full map, not only to
                            // the uids just queried.
                            if (!totalQueryUids.isEmpty()) {
                                for (Integer uid : totalQueryUids.keySet()) {
                                    sendHttpRequestToQueryShareScreen(uid);
                                }
                            }
                        }
                    }
                } finally {
                    response.close();
                    hasStartQueryRequest = true;
                    max_query_wait_time = getMaxQueryWaitTime(currentTimeMillis);
                }
            }
        });
    }

    /**
     * The context must be an Activity because of the cast. The callback is set before show so the
     * dialog has it when it opens.
     */
    private void showDialog(Context context, AGJoinPartyCallback callback) {
        mPartylineRenameDialog.setJoinPartyCallback(callback); //弹出重命名会议对话框
        mPartylineRenameDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 16973838);
        mPartylineRenameDialog.show(((Activity) context).getFragmentManager(), "RENAME_PARTYLINE_DIALOG");
    }

    /**
     * Converts the elapsed milliseconds into whole seconds and keeps at least 3. A request of 4500
     * ms gives 4, so the next request waits 4 ticks; a request of 800 ms gives 0, which becomes 3.
     */
    private int getMaxQueryWaitTime(long currentTimeMillis) {
        int timeMs = (int) ((System.currentTimeMillis() - currentTimeMillis) / QUERY_INTERVAL_MS);
        return Math.max(timeMs, DEFAULT_QUERY_WAIT_TIME);
    }

    /**
     * Keeps the shown uids that are present in the map and whose nickname is empty or contains
     * "Screen_Share". For example, shown [5, -1, 7] with 5 named "Alice" and 7 named "" gives [7];
     * -1 and uids missing from the map are dropped.
     */
    private Integer[] getQueryNickNameUids(Map<Integer, AGVideoViewItemBean> totalQueryUids, Integer[] queryShowUids) {
        LogUtil.logInfo(TAG, "totalUidsMap: " + totalQueryUids + ", queryUids: " + Arrays.toString(queryShowUids));
        List<Integer> uids = new ArrayList<>();
        for (Integer uid: queryShowUids) {
            if (uid != -1) {
                AGVideoViewItemBean bean = totalQueryUids.get(uid);
                if (bean != null) {
                    if (TextUtils.isEmpty(bean.getNickName()) || bean.getNickName().contains("Screen_Share")) {
                        uids.add(uid);
                    }
                }
            }
        }
        return uids.toArray(new Integer[0]);
    }

    /**
     * Posting is skipped without notice when the holder has no bus.
     */
    private void postMessageToEventBus(AGMessageBean agMessageBean) {
        EventBus eventBus = EventBusHolder.getInstance().getBus();
        if (eventBus != null) {
            eventBus.post(agMessageBean);
        }
    }

    /**
     * For [3, 8, 9] this gives "3,8,9", and null or empty input gives "". The break after the last
     * element stops a trailing comma.
     */
    private <T> String convertArrayToString(T... array) {
        if (array == null || array.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        final int lastIndex = array.length - 1;
        for (int index = 0; index <= lastIndex; index++) {
            sb.append(array[index]);
            if (index == lastIndex) {
                break;
            }
            sb.append(",");
        }
        return sb.toString();
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) { }

    /**
     * Only the first call creates and shows the window; later calls do nothing until
     * closeKeyboardProvider clears it.
     */
    public void startKeyboardProvider(Activity activity) {
        if (keyboardHeightProvider == null) {
            keyboardHeightProvider = new KeyboardPopupWindow(activity);
            keyboardHeightProvider.setKeyboardHeightListener(this);
            keyboardHeightProvider.show();
            LogUtil.logInfo(TAG, "startKeyboardProvider: ");
        }
    }

    public void closeKeyboardProvider() {
        if (keyboardHeightProvider != null) {
            keyboardHeightProvider.hide();
            // Clearing the field lets the next start build a new window for whatever activity is
            // passed then.
            keyboardHeightProvider = null;
            LogUtil.logInfo(TAG, "closeKeyboardProvider: ");
        }
    }

    /**
     * Does nothing unless the dialog is showing. Otherwise it pins the dialog window to the
     * top-start corner and sets its height to the given value.
     */
    public void changeRenameDialogHeight(int height) {
        if (!mPartylineRenameDialog.isDailogShowing()) {
            return;
        }
        WindowManager.LayoutParams layoutParams = mPartylineRenameDialog.getDialog().getWindow().getAttributes();
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.height = height;
        mPartylineRenameDialog.getDialog().getWindow().setAttributes(layoutParams);
    }

    public boolean isConferencePartyCode() {
        return mPartylineRenameDialog != null ? mPartylineRenameDialog.isConferencePartyCode() : false;
    }

    /**
     * Conference codes ask for nickName and organization; other codes ask only for nickName.
     */
    public JSONArray createBehaviors() {
        if (mPartylineRenameDialog != null) {
            return isConferencePartyCode() ?
                    mPartylineRenameDialog.createBehaviors("nickName", "organization") :
                    mPartylineRenameDialog.createBehaviors("nickName");
        }
        return null;
    }

    /**
     * Returns early on a null context, an empty party code, or a dialog that is already showing.
     * The URL, code and type are passed to the dialog before it loads its values from preferences.
     * For type 0 with the needed values already stored, it skips the dialog and goes straight to
     * the environment check and join; in every other case the dialog is shown.
     */
    public void showRenameDialog(Context context,
                                 String partyCode,
                                 int type,
                                 AGJoinPartyCallback joinCallback) {
        if (context == null || TextUtils.isEmpty(partyCode) || mPartylineRenameDialog.isDailogShowing()) {
            return;
        }
        startKeyboardProvider((Activity) context);
        mPartylineRenameDialog.setmPartyUrl(mUniformApiUrl);
        mPartylineRenameDialog.setmPartyCode(partyCode);
        mPartylineRenameDialog.setmShowType(type);
        mPartylineRenameDialog.getParamsFromPref();
        if (type == 0) {
            final String nickName = mPartylineRenameDialog.getmNickName();
            final String company = mPartylineRenameDialog.getmCompany();
            boolean nickNameNotEmpty = !TextUtils.isEmpty(nickName);
            // True when a nickname is stored and, for conference codes, a company is stored as
            // well.
            boolean isConferenceParty = mPartylineRenameDialog.isConferencePartyCode()
                    ? nickNameNotEmpty && !TextUtils.isEmpty(company) : nickNameNotEmpty;
            if (isConferenceParty) {
                AGJoinParty.doCheckPartylineEnv(context, mUniformApiUrl, partyCode, joinCallback);
                return;
            }
        }
        showDialog(context, joinCallback);
    }

    /**
     * The dialog cannot be cancelled by back or by an outside tap, so only the OK button closes
     * it.
     */
    public void showPopupMessageDialog(Context context, String title, String message) {
        //弹出提示信息对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 16974396);
        builder.setTitle(title).setMessage(message)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> dialog.dismiss());
        Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns early on null or empty input, leaving any running timer and stored values as they
     * were. If the timer already exists, a call only swaps the map and the array, and the next
     * tick reads the new ones. The first tick runs at once and counts 1, so with the default wait
     * of 3 the first request goes out on the third tick, about two seconds after start.
     */
    public void startQueryPartylineNickName(Map<Integer, AGVideoViewItemBean> totalQueryUids, Integer[] queryShowUids) {
        if (totalQueryUids == null || queryShowUids == null || totalQueryUids.size() == 0 || queryShowUids.length == 0) {
            return;
        }
        this.totalQueryUids = totalQueryUids;
        this.queryShowUids = queryShowUids;
        if (queryNickNameTimer == null) {
            queryNickNameTimer = new Timer("Timer-queryNickName");
            queryNickNameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    query_wait_time++;
                    LogUtil.logInfo(TAG, "query_wait_time: " + query_wait_time + ", max_query_wait_time: " + max_query_wait_time);
                    if (hasStartQueryRequest && query_wait_time >= max_query_wait_time) {
                        // The counter is reset before sending. If no uid needs a name, nothing is
                        // sent and the count simply starts over.
                        query_wait_time = 0;
                        sendHttpRequestToQueryNickName(getQueryNickNameUids(AGRenameDialogManager.this.totalQueryUids, AGRenameDialogManager.this.queryShowUids));
                    }
                }
            }, 0, QUERY_INTERVAL_MS);
        }
    }

    /**
     * Also closes the keyboard window and resets the dialog's values. Because the counters go back
     * to their defaults, the next start waits the default 3 ticks again; the stored map and array
     * are not cleared.
     */
    public void stopQueryPartylineNickName() {
        closeKeyboardProvider();
        mPartylineRenameDialog.resetParams();
        query_wait_time = 0;
        max_query_wait_time = DEFAULT_QUERY_WAIT_TIME;
        hasStartQueryRequest = true;
        if (queryNickNameTimer != null) {
            queryNickNameTimer.cancel();
            queryNickNameTimer = null;
        }
        LogUtil.logInfo(TAG, "stop query nickName successfully!");
    }

    public void sendMessageToNotifyParamsChanged() {
        // Reloads the dialog's values from preferences before asking it to post the change.
        mPartylineRenameDialog.getParamsFromPref();
        mPartylineRenameDialog.postMessageToNotifyParamsChanged();
    }

    public void sendMsgPipeToReportStatus(boolean isJoinSuccess,
                                          boolean isAccessNoNetwork,
                                          int errorId) {
        // This and the following methods forward straight to the dialog's matching send method,
        // with no checks of their own.
        mPartylineRenameDialog.sendMessageToReportStatus(isJoinSuccess, isAccessNoNetwork, errorId);
    }

    public void raiseHand() {
        mPartylineRenameDialog.sendMessageToRaiseHand();
    }

    public void cancelRaiseHand() {
        mPartylineRenameDialog.sendMessageToCancelRaiseHand();
    }

    public void addMixAudio() {
        mPartylineRenameDialog.sendMessageToAddMixAudio();
    }

    public void removeMixAudio() {
        mPartylineRenameDialog.sendMessageToRemoveMixAudio();
    }

    public void turnOnLocalTalkBack() {
        mPartylineRenameDialog.sendMessageToSetParticipantTalkBack();
    }

    public void turnOffLocalTalkBack() {
        mPartylineRenameDialog.sendMessageToCancelParticipantTalkBack();
    }

    public void denyOpenCamera() {
        mPartylineRenameDialog.sendMessageToDenyOpenCamera();
    }

    /**
     * The quality value is passed through unchanged.
     */
    public void reportNetworkQuality(int quality) {
        mPartylineRenameDialog.sendMessageToReportNetworkQuality(quality);
    }
}
