/*
 * Wraps the HTTP calls a commentator or intercom session makes through a Retrofit-backed
 * interface, and turns selected replies into EventBus messages or local flags. Each request method
 * first checks the channel mode held by AGApi (common mode for private chat, commentator mode for
 * the rest), and several also need a non-empty party code. Each request runs on the RxJava io
 * scheduler, and handlers that read a reply accept only the error code "0x0". getEventState chains
 * an event-id lookup into a state lookup whose slot data sets the simplified-metadata flag.
 * getList gathers uids in a shared list and sends them in one request when a short CountDownTimer
 * finishes.
 */
package com.gardario.android.anywhere.agora.commentator;

import android.os.CountDownTimer;
import android.text.TextUtils;

import app.system.EventBusHolder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.gardario.android.anywhere.agora.AGApi;
import com.gardario.android.anywhere.agora.AGEventBusMsgType;
import com.gardario.android.anywhere.agora.AGMessageBean;
import com.gardario.android.anywhere.agora.chat.interfaces.HttpInterface;
import com.gardario.android.anywhere.agora.chat.models.HttpResponse;
import com.gardario.android.anywhere.agora.chat.models.QueryEventIdResult;
import com.gardario.android.anywhere.agora.chat.models.QueryEventStateResult;
import com.gardario.android.anywhere.agora.chat.models.QueryPrivateChatBody;
import com.gardario.android.anywhere.agora.chat.models.QueryPrivateChatResult;
import com.gardario.android.anywhere.agora.chat.models.StartPrivateChatBody;
import com.gardario.android.anywhere.agora.chat.utils.RetrofitManager;
import com.gardario.android.anywhere.model.PgmChangeInfoBean;

import app.util.LogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import json.JsonUtils;

public class HttpRequestApi {

    /**
     * Callback pair that setList fires around its request: one shows a loading view when the
     * request is subscribed, and the other hides it when the stream ends, after success or error.
     */
    public interface OnHttpRequestListener {
        void onShowLoadingView();

        void onHideLoadingView();
    }

    private static final String TAG = "HttpRequestApi";
    /**
     * Every reply-reading handler compares the error code against this value; any other value,
     * including null, makes the handler drop the reply without posting anything.
     */
    private static final String SUCCESS_CODE = "0x0";
    /**
     * First underscore-separated part a name must have for checkCommentatorName to accept it.
     */
    private static final String PREFIX_COMMENTATOR = "Commentator";
    private static final String MODULE_SET_USER_KKVS = "setUserKkvs";
    private static final String KEY_PRIVATE_CHAT = "privateChat";
    private static final String KEY_AUDIO_STATUS = "audioStatus";
    private static final int SLOT_T_TYPE = 3;
    /**
     * Source type for which checkSendSimplifiedMetadata also looks at the slot's pip names, not
     * only its shared memory name.
     */
    private static final int CUSTOM_SOURCE_TYPE = 600;
    /**
     * Tick length in milliseconds for the getList batching timer. The timer runs for two ticks, so
     * uids passed to getList within about 200 ms go out in one request.
     */
    private static final long TIMER_INTERVAL = 100L;
    private final HttpInterface httpInterface;
    /**
     * checkSendSimplifiedMetadata overwrites this for each non-null slot it checks, so a later
     * slot without a matching name turns it back to false.
     */
    private boolean sendSimplifiedMetadata = false;
    /**
     * While true, getList neither queues uids nor posts a reply that arrives after the flag was
     * set.
     */
    private boolean receiveTalkbackTypeChangeMsg = false;
    /**
     * Uids waiting for the next batched getList request. Duplicates are skipped when added, and
     * the list is emptied when the timer copies it into a request.
     */
    private final List<Integer> queryUidList = new ArrayList<>();
    private CountDownTimer countDownTimer;
    /**
     * Guards start and cancel so the shared timer is started once per batch window; repeated
     * getList calls inside the window only add uids.
     */
    private boolean hasTimerStarted = false;

    /**
     * The Retrofit interface is fetched once here and reused by every request for the life of the
     * singleton.
     */
    private HttpRequestApi() {
        httpInterface = RetrofitManager.getInstance().getmHttpInterface();
    }

    public static HttpRequestApi getInstance() {
        return INNER.INSTANCE;
    }

    /**
     * INSTANCE is built when getInstance first touches INNER, and JVM class initialization makes
     * that creation happen once, even across threads.
     */
    private static class INNER {
        private static final HttpRequestApi INSTANCE = new HttpRequestApi();
    }

    /**
     * Assumes countDownTimer already exists; getList creates it before calling this.
     */
    private void startCountDownTimer() {
        if (!hasTimerStarted) {
            countDownTimer.start();
            hasTimerStarted = true;
            LogUtil.logInfo(TAG, "startCountDownTimer: ");
        }
    }

    /**
     * Also resets the flag so the next getList call can open a new window, which is why onFinish
     * calls this first.
     */
    private void cancelCountDownTimer() {
        if (hasTimerStarted) {
            countDownTimer.cancel();
            hasTimerStarted = false;
            LogUtil.logInfo(TAG, "cancelCountDownTimer: ");
        }
    }

    /**
     * Finds the slot the program points at inside the source's slots object and passes it on. The
     * slots object is serialized back to JSON and read as a JSON object keyed by slot name. For
     * example, pgm slot "A" with slots {"A":{...},"B":{...}} parses the "A" entry into a SlotBean.
     * If the name is not among the keys, nothing is checked and the flag keeps its earlier value.
     */
    private void checkSlotBean(QueryEventStateResult.Source source) {
        if (source == null) {
            return;
        }
        QueryEventStateResult.Pgm pgm = source.getPgm();
        Object slots = source.getSlots();
        if (pgm == null || slots == null) {
            return;
        }
        String slotName = pgm.getSlot();
        String slotsJson = JsonUtils.toJson(slots);
        if (TextUtils.isEmpty(slotName) || TextUtils.isEmpty(slotsJson)) {
            return;
        }
        JsonObject jsonObject = JsonParser.parseString(slotsJson).getAsJsonObject();
        if (jsonObject.has(slotName)) {
            PgmChangeInfoBean.SlotBean slotBean = JsonUtils.fromJson(jsonObject.get(slotName).getAsJsonObject().toString(),
                    PgmChangeInfoBean.SlotBean.class);
            checkSendSimplifiedMetadata(slotBean);
        }

    }

    /**
     * Returns true as soon as one name in the list passes checkCommentatorName; a null or empty
     * list gives false.
     */
    private boolean checkCommentatorNameList(List<String> nameList) {
        if (nameList != null && !nameList.isEmpty()) {
            for (String name :
                    nameList) {
                if (checkCommentatorName(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts names of the form Commentator_<channelId>_<uid>, with optional further parts. For
     * example, "Commentator_room1_42_x" splits into four parts and matches when the channel id is
     * "room1" and the local uid is 42. "Commentator_room1" has only two parts and gives false.
     */
    private boolean checkCommentatorName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String[] nameSplits = name.split("_");
        LogUtil.logInfo(TAG, "checkCommentatorName: name splits = " +
                Arrays.toString(nameSplits));
        if (nameSplits.length > 2) {
            // The && chain stops at the first mismatch, so the third part is parsed as an int only
            // when the prefix and channel id match. If it is not numeric at that point,
            // Integer.parseInt throws NumberFormatException.
            return PREFIX_COMMENTATOR.equals(nameSplits[0]) &&
                    Objects.equals(AGApi.getInstance().getChannelId(), nameSplits[1]) &&
                    AGApi.getInstance().getLocalUid() == Integer.parseInt(nameSplits[2]);
        }
        return false;
    }

    // channel mode 12 is the commentator mode
    private boolean isInCommentatorMode() {
        return AGApi.getInstance().getChannelMode() == 12;
    }

    // channel mode 0 is the common mode
    private boolean isInCommonMode() {
        return AGApi.getInstance().getChannelMode() == 0;
    }

    /**
     * Messages are dropped without notice when no bus is held.
     */
    private void postMessageToEventBus(AGMessageBean data) {
        EventBus bus = EventBusHolder.getInstance().getBus();
        if (bus != null) {
            bus.post(data);
        }
    }

    public boolean isSendSimplifiedMetadata() {
        return sendSimplifiedMetadata;
    }

    public void setSendSimplifiedMetadata(boolean simplifiedMetadata) {
        sendSimplifiedMetadata = simplifiedMetadata;
        LogUtil.logInfo(TAG, "setSendSimplifiedMetadata: simplifiedMetadata = " + simplifiedMetadata);
    }

    public boolean isReceiveTalkbackTypeChangeMsg() {
        return receiveTalkbackTypeChangeMsg;
    }

    public void setReceiveTalkbackTypeChangeMsg(boolean
                                                        receiveTalkbackTypeChangeMsg) {
        this.receiveTalkbackTypeChangeMsg = receiveTalkbackTypeChangeMsg;
    }

    /**
     * Sends one setUserKkvs entry under key privateChat for the given codes and status, and only
     * in common mode with a link party code. The party code goes both on the entry and on the
     * body. The reply is only logged, so callers learn nothing of success or failure here.
     */
    public void startIntercomPrivateChat(Integer rtilCode, Integer partyCode, Boolean chatStatus) {
        if (!isInCommonMode()) {
            return;
        }
        String partyCodeNum = AGApi.getInstance().getLinkPartyCode();
        if (TextUtils.isEmpty(partyCodeNum)) {
            return;
        }
        String path = RetrofitManager.getInstance().getPartylinePath();
        StartPrivateChatBody body = new StartPrivateChatBody();
        List<StartPrivateChatBody.PrivateChatBean> privateChatBeanList = new ArrayList<>();
        StartPrivateChatBody.PrivateChatBean privateChatBean = new StartPrivateChatBody.PrivateChatBean();
        privateChatBean.setAnnotation(partyCodeNum);
        privateChatBean.setKey(KEY_PRIVATE_CHAT);
        privateChatBean.setModule(MODULE_SET_USER_KKVS);
        privateChatBean.setMark(rtilCode);
        privateChatBean.setSubKey(partyCode);
        privateChatBean.setValue(chatStatus);
        privateChatBeanList.add(privateChatBean);
        body.setPrivateChatBeanList(privateChatBeanList);
        body.setAnnotation(partyCodeNum);
        LogUtil.logInfo(TAG, "startIntercomPrivateChat: body = " + body);
        // There is no observeOn, so the callbacks run on the io thread the request used.
        httpInterface.startPrivateChat(path, body)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<HttpResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(HttpResponse<Object> value) {
                        LogUtil.logInfo(TAG, "startIntercomPrivateChat: result = " + value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "startIntercomPrivateChat: error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Asks for entries whose privateChat key is true for the link party code. On success with a
     * non-empty list, it posts the list as AG_MSG_TYPE_QUERY_PRIVATE_CHAT_LIST; an empty or null
     * list posts nothing.
     */
    public void queryIntercomPrivateChat() {
        if (!isInCommonMode()) {
            return;
        }
        String partyCodeNum = AGApi.getInstance().getLinkPartyCode();
        if (TextUtils.isEmpty(partyCodeNum)) {
            return;
        }
        String path = RetrofitManager.getInstance().getPartylinePath();
        QueryPrivateChatBody body = new QueryPrivateChatBody();
        body.setAnnotation(partyCodeNum);
        body.setKey(KEY_PRIVATE_CHAT);
        body.setValue(Boolean.TRUE);
        LogUtil.logInfo(TAG, "queryIntercomPrivateChat: body = " + body);
        httpInterface.queryPrivateChatList(path, body)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<HttpResponse<List<QueryPrivateChatResult>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(HttpResponse<List<QueryPrivateChatResult>> value) {
                        LogUtil.logInfo(TAG, "queryIntercomPrivateChat: result = " + value);
                        String errorCode = value.getErrorCode();
                        if (!SUCCESS_CODE.equals(errorCode)) {
                            return;
                        }
                        List<QueryPrivateChatResult> queryPrivateChatResults = value.getResult();
                        if (queryPrivateChatResults != null && !queryPrivateChatResults.isEmpty()) {
                            // This post happens on the io thread, since the chain has no
                            // observeOn.
                            postMessageToEventBus(new AGMessageBean(
                                    -1,
                                    AGEventBusMsgType.AG_MSG_TYPE_QUERY_PRIVATE_CHAT_LIST,
                                    queryPrivateChatResults));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "queryIntercomPrivateChat: error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Makes two chained requests on the commentator path. The link party code is first turned into
     * an event id, and that id then fetches the event state, whose source decides the
     * simplified-metadata flag.
     */
    public void getEventState() {
        if (!isInCommentatorMode()) {
            return;
        }
        String commentatorCode = AGApi.getInstance().getLinkPartyCode();
        if (TextUtils.isEmpty(commentatorCode)) {
            return;
        }
        String url = RetrofitManager.getInstance().getCommentatorPath();
        httpInterface.getEventId(url, commentatorCode)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<HttpResponse<QueryEventIdResult>, ObservableSource<HttpResponse<QueryEventStateResult>>>) value -> {
                    LogUtil.logInfo(TAG, "getEventState: get event id result = " + value);
                    String errorCode = value.getErrorCode();
                    // Returning an empty Observable ends the chain without onNext. A failed or
                    // blank id lookup therefore reaches only onComplete and leaves state
                    // unchanged.
                    if (!SUCCESS_CODE.equals(errorCode)) {
                        return Observable.empty();
                    }
                    QueryEventIdResult eventIdResult = value.getResult();
                    if (eventIdResult == null || TextUtils.isEmpty(eventIdResult.getId())) {
                        return Observable.empty();
                    }
                    return httpInterface.getEventState(url, eventIdResult.getId());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HttpResponse<QueryEventStateResult>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(HttpResponse<QueryEventStateResult> value) {
                        LogUtil.logInfo(TAG, "getEventState: result = " + value);
                        String errorCode = value.getErrorCode();
                        if (!SUCCESS_CODE.equals(errorCode)) {
                            return;
                        }
                        QueryEventStateResult queryEventStateResult = value.getResult();
                        if (queryEventStateResult == null) {
                            return;
                        }
                        // This runs on the main thread because of the observeOn before subscribe,
                        // so the flag is written there.
                        checkSlotBean(queryEventStateResult.getSource());
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "getEventState: error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Uses the same event-id lookup as getEventState, but then sends the id to the partyline path
     * for group talk marks. A successful reply first posts the on-air status. It then posts the
     * group member settings of the first group whose party code equals the link party code.
     */
    public void getGroupTalkMark() {
        if (!isInCommentatorMode()) {
            return;
        }
        String commentatorCode = AGApi.getInstance().getLinkPartyCode();
        if (TextUtils.isEmpty(commentatorCode)) {
            return;
        }
        String url = RetrofitManager.getInstance().getCommentatorPath();
        httpInterface.getEventId(url, commentatorCode)
                .subscribeOn(Schedulers.io())
                .flatMap((Function<HttpResponse<QueryEventIdResult>, ObservableSource<HttpResponse<QueryGroupTalkMarkResult>>>) value -> {
                    LogUtil.logInfo(TAG, "getGroupTalkMark: get event id result = " + value);
                    String errorCode = value.getErrorCode();
                    if (!SUCCESS_CODE.equals(errorCode)) {
                        return Observable.empty();
                    }
                    QueryEventIdResult result = value.getResult();
                    if (result == null || TextUtils.isEmpty(result.getId())) {
                        return Observable.empty();
                    }
                    //start query gt mark
                    String partyLinePath = RetrofitManager.getInstance().getPartylinePath();
                    // The id lookup uses the commentator path, while this second call uses the
                    // partyline path.
                    return httpInterface.getGroupTalkMark(partyLinePath, result.getId());
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HttpResponse<QueryGroupTalkMarkResult>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(HttpResponse<QueryGroupTalkMarkResult> value) {
                        LogUtil.logInfo(TAG, "getGroupTalkMark: result = " + value);
                        String errorCode = value.getErrorCode();
                        if (!SUCCESS_CODE.equals(errorCode)) {
                            return;
                        }
                        QueryGroupTalkMarkResult gtMarkResult = value.getResult();
                        // A reply without group settings posts nothing at all, not even the on-air
                        // status.
                        if (gtMarkResult == null || gtMarkResult.getGroupSettings() == null) {
                            return;
                        }
                        //set on air status
                        if (gtMarkResult.getOnAir() != null) {
                            // The payload is a Boolean: true only when onAir equals 1, false for
                            // any other non-null value.
                            postMessageToEventBus(new AGMessageBean(
                                    -1,
                                    AGEventBusMsgType.AG_MSG_TYPE_QUERY_ONAIR_STATUS,
                                    gtMarkResult.getOnAir() == 1));
                        }
                        List<QueryGroupTalkMarkResult.GroupSettingsBean> groupSettings =
                                gtMarkResult.getGroupSettings();
                        // This check comes after the on-air post, so an empty settings list still
                        // reports on-air status.
                        if (groupSettings.isEmpty()) {
                            return;
                        }
                        // The integer party code is compared as text with the link party code, so
                        // 1005 matches "1005" but not "01005".
                        for (QueryGroupTalkMarkResult.GroupSettingsBean groupSetting : groupSettings) {
                            if (groupSetting != null &&
                                    commentatorCode.equals(String.valueOf(groupSetting.getPartyCode()))) {
                                postMessageToEventBus(new AGMessageBean(
                                        -1,
                                        AGEventBusMsgType.AG_MSG_TYPE_QUERY_TALKTOGROUP_STATUS,
                                        groupSetting.getGroupMemberSettings()));
                                // Only the first matching group is posted; later entries with the
                                // same code are ignored.
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "getGroupTalkMark: error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * In commentator mode only, sends the local uid and channel id to the commentator path to mute
     * mixed audio; the reply is only logged.
     */
    public void sendMuteMixAudio() {
        if (!isInCommentatorMode()) {
            return;
        }
        String commentatorPath = RetrofitManager.getInstance().getCommentatorPath();
        MixAudioBody body = new MixAudioBody();
        body.setRtilCode(AGApi.getInstance().getLocalUid());
        body.setPartyCode(AGApi.getInstance().getChannelId());
        LogUtil.logInfo(TAG, "sendMuteMixAudio: body = " + body);
        httpInterface.sendMuteMixAudio(commentatorPath, body)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<HttpResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HttpResponse<Object> value) {
                        LogUtil.logInfo(TAG, "sendMuteMixAudio: response = " + value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "sendMuteMixAudio: error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Builds the same body as sendMuteMixAudio under the same mode check, but calls the unmute
     * endpoint; the reply is only logged.
     */
    public void sendUnMuteMixAudio() {
        if (!isInCommentatorMode()) {
            return;
        }
        String commentatorPath = RetrofitManager.getInstance().getCommentatorPath();
        MixAudioBody body = new MixAudioBody();
        body.setRtilCode(AGApi.getInstance().getLocalUid());
        body.setPartyCode(AGApi.getInstance().getChannelId());
        LogUtil.logInfo(TAG, "sendUnMuteMixAudio: body = " + body);
        httpInterface.sendUnmuteMixAudio(commentatorPath, body)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<HttpResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HttpResponse<Object> value) {
                        LogUtil.logInfo(TAG, "sendUnMuteMixAudio: response = " + value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "sendUnMuteMixAudio: error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Writes two entries in one request on the partyline path: the talkback key chosen by status,
     * set to newState, and audioStatus, set to the inverse of enableAudio. The parent code serves
     * as annotation, with the link party code used when the parent code is empty.
     */
    public void setList(PartylineTalkbackStatus status, boolean
            newState, boolean enableAudio, OnHttpRequestListener listener) {
        if (!isInCommentatorMode()) {
            return;
        }
        String path = RetrofitManager.getInstance().getPartylinePath();
        String partyCode = AGApi.getInstance().getParentCode();
        if (TextUtils.isEmpty(partyCode)) {
            partyCode = AGApi.getInstance().getLinkPartyCode();
        }
        List<SetListBean> setListBeans = new ArrayList<>();
        SetListBean setListBean = new SetListBean();
        setListBean.setAnnotation(partyCode);
        setListBean.setInitiator(AGApi.getInstance().getChannelId());
        setListBean.setMark(AGApi.getInstance().getLocalUid());
        setListBean.setNotify(1);
        // Values are sent as text, so newState true becomes "true".
        setListBean.setValue(String.valueOf(newState));
        // A null status throws NullPointerException at this switch, before any request is made.
        switch (status) {
            case PARTYLINE_TALKBACK_STATUS_ALL:
                setListBean.setKey("callAll");
                break;
            case PARTYLINE_TALKBACK_STATUS_COORD:
                setListBean.setKey("callHost");
                break;
            case PARTYLINE_TALKBACK_STATUS_GROUP:
                setListBean.setKey("callPip");
                break;
        }
        setListBeans.add(setListBean);

        SetListBean audioListBean = new SetListBean();
        audioListBean.setAnnotation(partyCode);
        audioListBean.setInitiator(AGApi.getInstance().getChannelId());
        audioListBean.setMark(AGApi.getInstance().getLocalUid());
        audioListBean.setKey(KEY_AUDIO_STATUS);
        audioListBean.setNotify(1);
        // For example, enableAudio true sends "false" and enableAudio false sends "true".
        audioListBean.setValue(String.valueOf(!enableAudio));
        setListBeans.add(audioListBean);
        LogUtil.logInfo(TAG, "setList: body = " + Arrays.toString(setListBeans.toArray()));
        // The first subscribeOn runs the request on io. The later subscribeOn(main) makes the
        // doOnSubscribe hook, and so onShowLoadingView, run on the main thread. observeOn then
        // puts doFinally and the observer on the main thread after success or error.
        httpInterface.setList(path, setListBeans)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(disposable -> {
                    if (listener != null) {
                        listener.onShowLoadingView();
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    if (listener != null) {
                        listener.onHideLoadingView();
                    }
                })
                .subscribe(new Observer<HttpResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HttpResponse<Object> value) {
                        LogUtil.logInfo(TAG, "setList: response = " + value);
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.logDebugWithTag(TAG, "setList: error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Queues rtilCode for a batched talkback-type query instead of sending at once. The first call
     * in a window starts a 200 ms timer, and calls made before it finishes only add uids. When the
     * timer finishes, all queued uids go out in one request for the callAll, callHost and callPip
     * keys, and a successful reply is posted as a map.
     */
    public void getList(int rtilCode) {
        if (!isInCommentatorMode() || isReceiveTalkbackTypeChangeMsg()) {
            LogUtil.logDebugWithTag(TAG, "getList: do nothing!");
            return;
        }
        LogUtil.logInfo(TAG, "getList: rtilCode = " + rtilCode);
        // Duplicate uids within a window are sent once. For example, getList(7), getList(9),
        // getList(7) within 200 ms sends mark list [7, 9].
        if (!queryUidList.contains(rtilCode)) {
            queryUidList.add(rtilCode);
        }
        // The timer is built once and reused for every later window, so its onFinish always reads
        // the current queue.
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(2 * TIMER_INTERVAL, TIMER_INTERVAL) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    // Cancelling first clears hasTimerStarted, so a getList call made from here on
                    // starts a new window rather than being absorbed into this one.
                    cancelCountDownTimer();
                    if (queryUidList.isEmpty()) {
                        LogUtil.logDebugWithTag(TAG, "getList: queryUidList is empty!");
                        return;
                    }
                    // Copying and then clearing means uids queued after this point wait for the
                    // next window instead of joining a request already built.
                    List<Integer> requestList = new ArrayList<>(queryUidList);
                    queryUidList.clear();
                    String path = RetrofitManager.getInstance().getPartylinePath();
                    String partyCode = AGApi.getInstance().getParentCode();
                    if (TextUtils.isEmpty(partyCode)) {
                        partyCode = AGApi.getInstance().getLinkPartyCode();
                    }
                    // If neither code is available, the copied uids are dropped, because the queue
                    // was already cleared.
                    if (TextUtils.isEmpty(partyCode)) {
                        LogUtil.logDebugWithTag(TAG, "getList: invalid partyCode!");
                        return;
                    }
                    GetListBean body = new GetListBean();
                    body.setAnnotation(partyCode);
                    List<String> keyList = new ArrayList<>();
                    keyList.add("callAll");
                    keyList.add("callHost");
                    keyList.add("callPip");
                    body.setKeyList(keyList);
                    body.setMarkList(requestList);
                    LogUtil.logInfo(TAG, "getList: body = " + body);
                    httpInterface.getList(path, body)
                            .subscribeOn(Schedulers.io())
                            .subscribe(new Observer<HttpResponse<Object>>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(HttpResponse<Object> value) {
                                    LogUtil.logInfo(TAG, "getList: response = " + value);
                                    // Checked again because the flag may have been set while the
                                    // request was in flight.
                                    if (isReceiveTalkbackTypeChangeMsg()) {
                                        LogUtil.logDebugWithTag(TAG, "getList: do nothing!");
                                        return;
                                    }
                                    String errorCode = value.getErrorCode();
                                    Object result = value.getResult();
                                    if (!SUCCESS_CODE.equals(errorCode) || result == null) {
                                        return;
                                    }
                                    // The untyped result is turned into a string and parsed by
                                    // Gson into a map with Integer keys; the post below runs on
                                    // the io thread, as the chain has no observeOn.
                                    Map<Integer, TalkbackTypeBean> typeMap = new Gson().fromJson(result.toString(),
                                            new TypeToken<HashMap<Integer, TalkbackTypeBean>>() {
                                            }.getType());
                                    postMessageToEventBus(new AGMessageBean(
                                            -1,
                                            AGEventBusMsgType.AG_MSG_TYPE_QUERY_TALKBACK_TYPE,
                                            typeMap));
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LogUtil.logDebugWithTag(TAG, "getList: error = " + e.getMessage());
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }
            };
        }
        startCountDownTimer();
    }

    /**
     * Decides the simplified-metadata flag for one slot. The flag is true when the slot's shared
     * memory name names this client's channel and uid, or when the source type is 600 and any pip
     * name does. A null slot leaves the flag untouched; any other slot overwrites it.
     */
    public void checkSendSimplifiedMetadata(PgmChangeInfoBean.SlotBean slotBean) {
        if (slotBean == null) {
            return;
        }
        // The null check on the boxed source type avoids an unboxing NullPointerException in the
        // == comparison.
        boolean hasCommentatorName = checkCommentatorName(slotBean.getSharedMemoryName()) ||
                (slotBean.getSourceType() != null &&
                        slotBean.getSourceType() == CUSTOM_SOURCE_TYPE &&
                        checkCommentatorNameList(slotBean.getPips()));
        setSendSimplifiedMetadata(hasCommentatorName);
    }
}
