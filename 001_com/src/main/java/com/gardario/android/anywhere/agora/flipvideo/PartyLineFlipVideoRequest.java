/*
 * Reports a camera rotation for a party line to a backend and batches look-ups of other members'
 * flip state. sendFlipVideo records its latest arguments, works out the mirror flag, maps the
 * device degree and display rotation to a sent degree in handle, and posts that as JSON.
 * mirrorCheckDegree resends those recorded values. queryFlipVideo gathers rtilCodes into a shared
 * list that a 2-second CountDownTimer drains into one getList request, and a successful reply goes
 * out on the EventBus as an AG_MSG_TYPE_QUERY_FLIP_VIDEO message.
 */
package com.gardario.android.anywhere.agora.flipvideo;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Surface;

import app.system.EventBusHolder;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.AGEventBusMsgType;
import com.gardario.android.anywhere.agora.AGMessageBean;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.agora.commentator.GetListBean;

import app.util.FrameProcessor;
import app.util.LogUtil;
import app.util.OkHttpUtils;
import app.util.SpUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.gardario.android.anywhere.component.ChatSettingView;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import app.flags.NamedFeature;

public class PartyLineFlipVideoRequest {

    private static final String TAG = "PartyLineFlipVideoRequest";

    /**
     * Holds a %s that sendFlipVideo fills with env. After the first format no %s is left, so later
     * calls reuse the same path.
     */
    private String FLIP_VIDEO_API = "/uniformapi/%s/partyAction/noLogin/flipVideo";
    public static final MediaType FORM_CONTENT_TYPE = MediaType.parse("application/json;charset=utf-8");
    private static final String KEY_FLIP_VIDEO = "flipVideo";
    /**
     * Compared with Build.MANUFACTURER in handle. On a device that matches, the sent degree is
     * always 0.
     */
    private static final String KEY_KANDAO_MANUFACTURER = "PF150";

    private SpUtil mConfigPrefUtil;
    private String env = "";
    /**
     * This and the three fields below hold the last values passed to sendFlipVideo. A value of -1
     * or an empty string means none yet, and mirrorCheckDegree resends only once all four are set.
     */
    private int currentDegree = -1;
    private String currentPartyCode = "";
    private int currentDisplayDegree = -1;
    private int currentRtilCode = -1;

    private CountDownTimer countDownTimer;
    private static final long INTERVAL_MS = 1000;
    /**
     * Keeps repeated queries inside one window from restarting the timer, and keeps the cancel
     * from running twice.
     */
    private boolean hasTimerStarted = false;

    private static final int ROTATE_DEGREE_0 = 0;
    private static final int ROTATE_DEGREE_90 = 90;
    private static final int ROTATE_DEGREE_180 = 180;
    private static final int ROTATE_DEGREE_270 = 270;

    /**
     * Compared with the displayDegree argument, which is a Surface.ROTATION_* value and not a
     * number of degrees.
     */
    private static final int LEFT_HORIZONTAL = Surface.ROTATION_90;
    private static final int RIGHT_HORIZONTAL = Surface.ROTATION_270;

    /**
     * rtilCodes waiting for the next batched query. It holds no duplicates and is drained in
     * onFinish.
     */
    private final List<Integer> queryUidList;

    private String getPartylineUrl() {
        return mConfigPrefUtil.getString("UNIFORMAPI_URL", "https://api.partyline.example");
    }

    public PartyLineFlipVideoRequest() {
        queryUidList = new ArrayList<>();
        // env is read once, here, and is used by both request paths.
        env = RetrofitManager.getInstance().getPartylinePath();
        mConfigPrefUtil = SpUtil.getInstance("CONFIGURATION", Context
                .MODE_PRIVATE);
    }

    private void startCountDownTimer() {
        if (!hasTimerStarted) {
            countDownTimer.start();
            hasTimerStarted = true;
            LogUtil.logInfo(TAG, "startCountDownTimer: ");
        }
    }

    private void cancelCountDownTimer() {
        if (hasTimerStarted) {
            countDownTimer.cancel();
            hasTimerStarted = false;
            LogUtil.logInfo(TAG, "cancelCountDownTimer: ");
        }
    }

    private void postMessageToEventBus(AGMessageBean messageBean) {
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(messageBean);
        }
    }

    /**
     * Maps a device degree and a display rotation to the degree that gets sent. It reads the
     * isMirror field, so the caller must set that first. For example, with displayDegree
     * Surface.ROTATION_90 and degree 0, it returns 90 when mirrored or when NamedFeature is
     * enabled, and 270 otherwise. With RIGHT_HORIZONTAL the two results swap.
     */
    private int handle(int degree, int displayDegree) {
        if (Build.MANUFACTURER.equals(KEY_KANDAO_MANUFACTURER)) {
            return ROTATE_DEGREE_0;
        }
        if (displayDegree == LEFT_HORIZONTAL) {
            // left
            switch (degree) {

                case ROTATE_DEGREE_0:
                    if (isMirror || NamedFeature.getInstance().isEnabled())
                        return ROTATE_DEGREE_90;
                    else
                        return ROTATE_DEGREE_270;
                // A degree of 90 or 270 breaks out of the switch and reaches the final return 0.
                case ROTATE_DEGREE_90:
                    break;
                case ROTATE_DEGREE_180:
                    if (isMirror || NamedFeature.getInstance().isEnabled())
                        return ROTATE_DEGREE_270;
                    else
                        return ROTATE_DEGREE_90;
                case ROTATE_DEGREE_270:
                    break;
                default:
                    return 0;
            }
        } else if (displayDegree == RIGHT_HORIZONTAL) {
            // right
            switch (degree) {
                case ROTATE_DEGREE_0:
                    if (isMirror || NamedFeature.getInstance().isEnabled())
                        return ROTATE_DEGREE_270;
                    else
                        return ROTATE_DEGREE_90;
                case ROTATE_DEGREE_90:
                    break;
                case ROTATE_DEGREE_180:
                    if (isMirror || NamedFeature.getInstance().isEnabled())
                        return ROTATE_DEGREE_90;
                    else
                        return ROTATE_DEGREE_270;
                case ROTATE_DEGREE_270:
                    break;
                default:
                    return 0;
            }
        } else return -1;
        return 0;
    }

    /**
     * Resends the last flip with the stored values once all of them are known. sendFlipVideo works
     * out the mirror flag again, so a change in camera mirroring changes the degree that is sent.
     */
    public void mirrorCheckDegree() {
        if (currentDegree != -1 && !TextUtils.isEmpty(currentPartyCode) && currentDisplayDegree != -1 && currentRtilCode != -1) {
            sendFlipVideo(currentPartyCode, currentRtilCode, currentDegree, currentDisplayDegree, isMirror);
        }
    }

    /**
     * The first call starts a 2000 ms window. Calls made inside that window only add their
     * rtilCode, so every code collected by then is sent in one request when the timer finishes.
     */
    public void queryFlipVideo(int rtilCode) {
        LogUtil.logInfo(TAG, "queryFlipVideo: rtilCode = " + rtilCode);
        if (!queryUidList.contains(rtilCode)) {
            queryUidList.add(rtilCode);
        }
        if (countDownTimer == null) {
            // Built once and reused for every window. Its ticks do nothing, so only onFinish
            // matters.
            countDownTimer = new CountDownTimer(2000, INTERVAL_MS) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Clears hasTimerStarted so that the next queryFlipVideo opens a new window.
                    cancelCountDownTimer();
                    if (queryUidList.isEmpty()) {
                        LogUtil.logDebugWithTag(TAG, "queryFlipVideo: queryUidList is empty!");
                        return;
                    }
                    // Copies the list and then clears it, so codes queued after this go into the
                    // next batch. If the party-code check below fails, the cleared codes are lost
                    // and not queued again.
                    final List<Integer> flipVideoUidList = new ArrayList<>(queryUidList);
                    queryUidList.clear();
                    // Uses the parent party code and falls back to the linked party code when the
                    // parent code is empty.
                    String parentPartyCode = AGApi.getInstance().getParentCode();
                    if (TextUtils.isEmpty(parentPartyCode)) {
                        parentPartyCode = AGApi.getInstance().getLinkPartyCode();
                    }
                    final String finalQueryFlipVideoUrl = getPartylineUrl() + String.format("/uniformapi/%s/behavior/noLogin/getList", env);
                    if (TextUtils.isEmpty(parentPartyCode)) {
                        LogUtil.logDebugWithTag(TAG, "queryFlipVideo: invalid partyCode!");
                        return;
                    }
                    final GetListBean queryFlipVideoBody = new GetListBean();
                    queryFlipVideoBody.setAnnotation(parentPartyCode);
                    List<String> keyList = new ArrayList<>();
                    keyList.add(KEY_FLIP_VIDEO);
                    queryFlipVideoBody.setKeyList(keyList);
                    queryFlipVideoBody.setMarkList(flipVideoUidList);
                    final String jsonBody = new Gson().toJson(queryFlipVideoBody);
                    LogUtil.logInfo(TAG, "queryFlipVideo: url = " + finalQueryFlipVideoUrl + ", body = " + jsonBody);
                    OkHttpUtils.postJsonAsync(finalQueryFlipVideoUrl, jsonBody, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            LogUtil.logDebugWithTag(TAG, "queryFlipVideo: onFailure " + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A status other than 200 only closes the response, and no message is
                            // posted.
                            if (response.code() != 200) {
                                response.close();
                                return;
                            }
                            String responseStr = response.body().string();
                            LogUtil.logInfo(TAG, "queryFlipVideo: onResponse == " + responseStr);
                            Map<String, Object> responseMap = new Gson().fromJson(responseStr, new TypeToken<HashMap<String, Object>>() {
                            }.getType());
                            // String.valueOf turns a missing key into "null", so the success check
                            // below fails.
                            String errorCode = String.valueOf(responseMap.get("errorCode"));
                            String errorInfo = String.valueOf(responseMap.get("errorInfo"));
                            Object result = responseMap.get("result");
                            if ("0x0".equals(errorCode) && result != null) {
                                // Serialising result back to JSON lets Gson parse it again into a
                                // map with Integer keys, each value carrying one flipVideo field.
                                String flipVideoResult = new Gson().toJson(result);
                                Map<Integer, QueryFlipVideoBean> queryFlipVideoBeanMap = new Gson().fromJson(flipVideoResult, new TypeToken<HashMap<Integer, QueryFlipVideoBean>>() {
                                }.getType());
                                postMessageToEventBus(new AGMessageBean(-1, AGEventBusMsgType.AG_MSG_TYPE_QUERY_FLIP_VIDEO,
                                        queryFlipVideoBeanMap));
                            }
                        }
                    });
                }
            };
        }
        startCountDownTimer();
    }


    /**
     * handle reads this field and not a parameter, so sendFlipVideo must assign it before calling
     * handle.
     */
    boolean isMirror;

    /**
     * Does nothing when partyCode is empty, and in that case none of the stored current values
     * change.
     */
    public void sendFlipVideo(String partyCode, final int rtilCode, final int degree, final int displayDegree, final boolean isMirror) {
        if (TextUtils.isEmpty(partyCode)) {
            return;
        }
        // The mirror state comes from FrameProcessor only when the mirror check is enabled and
        // camera index 1 is selected. In every other case it is true.
        if (AppConfig.mirrorCheckEnabled && ChatSettingView.currentCameraIndex == 1) {
            this.isMirror = FrameProcessor.isMirrored();
        } else {
            this.isMirror = true;
        }

        currentPartyCode = partyCode;
        currentDisplayDegree = displayDegree;
        currentRtilCode = rtilCode;

        final int sendDegree = handle(degree, displayDegree);
        // currentDegree keeps the raw degree and not sendDegree, so that mirrorCheckDegree works
        // out the sent degree again.
        currentDegree = degree;
        FLIP_VIDEO_API = String.format(FLIP_VIDEO_API, env);
        final String jsonBody = "{\"partyCode\":\"" + partyCode + "\",\"rtilCode\":" + rtilCode + ",\"degree\":" + sendDegree + "}";
        LogUtil.logInfo(TAG, "sendFlipVideo: url = " + getPartylineUrl() + FLIP_VIDEO_API);
        LogUtil.logInfo(TAG, "sendFlipVideo: jsonString = " + jsonBody + "--" + degree + "--" + displayDegree + "--" + this.isMirror);
        RequestBody body = RequestBody.create(FORM_CONTENT_TYPE, jsonBody);
        final Request request = new Request.Builder()
                .url(getPartylineUrl() + FLIP_VIDEO_API)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(body)
                .build();

        // The reply is read only for logging, and a failure is only logged.
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logDebugWithTag(TAG, "sendFlipVideo: onFailure " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                assert response.body() != null;
                final String responseStr = response.body().string();
                LogUtil.logInfo(TAG, "sendFlipVideo: onResponse == " + responseStr);
            }
        });
    }
}
