/*
 * Drives joining a party line from a link or code. joinMeeting checks its input and offers to
 * rejoin a saved code. It then saves the new code and compares the link's domain with the device's
 * region label: a mismatch leads to a region-switch restart dialog, otherwise a rename dialog
 * opens. On the network side, doCheckPartylineEnv fetches and stores the party's API environment
 * and then calls doJoinPartylineTask. That method runs a JoinPartylineTask, which posts the join
 * request and retries connection failures up to MAX_HTTP_REQUEST_COUNT attempts. A successful
 * reply is flattened by handleJoinPartyResult into one positional String array posted on the
 * EventBus. Static fields carry the link domain, the last debug text and the retry count from one
 * call to the next.
 */
package com.gardario.android.anywhere.agora;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gardario.android.anywhere.AppUtils;
import com.gardario.android.anywhere.EventBusHelper;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.component.ConfigurationView;
import com.gardario.android.anywhere.model.EnvResponseBean;
import com.gardario.android.anywhere.util.HttpPostUtils;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.OkHttpUtils;
import com.gardario.android.anywhere.util.SharedPrefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public final class AGJoinParty {

    private static final String TAG = "AGJoinParty";

    /**
     * Substrings looked for in the party URI to tell which region a link belongs to; the first two
     * also decide partylineLinkDomain, and the third only triggers a switch to the CN region.
     */
    private static final String KEY_DOMAIN_TVU_COM = "service-one.example";
    private static final String KEY_DOMAIN_TVU_CN = "service-two.example";
    private static final String KEY_DOMAIN_CINC = "partner-service.example";
    /**
     * Matched by substring against the lowercased region label, so a label such as "CN" matches
     * KEY_REGION_CN.
     */
    private static final String KEY_REGION_GLOBAL = "global";
    private static final String KEY_REGION_CN = "cn";
    /**
     * A check response whose text lacks this key is not parsed at all.
     */
    private static final String KEY_PARTYLINE_API_ENV = "apiEnv";

    /**
     * Attempts allowed when the result names a connection failure. Trace with 2: first failure
     * makes the count 1, which is below 2, so the join is retried; a second failure makes it 2, so
     * the count resets to 0 and the failure is reported.
     */
    private static final int MAX_HTTP_REQUEST_COUNT = 2;

    /**
     * Set to "com" or "cn" by joinMeeting; a URI matching neither domain leaves the previous value
     * in place. Used only in the debug text.
     */
    private static String partylineLinkDomain = "";
    /**
     * Empty until the first join reply has been handled; then rebuilt after each parsed or
     * unparsable reply.
     */
    private static String partylineDebugInfo = "";
    /**
     * Consecutive connection failures across retries; set back to 0 whenever a result is passed on
     * to the caller through onPopResultInfo.
     */
    private static int requestJoinPartylineCount = 0;

    /**
     * Makes no request itself: it ends in the rejoin dialog, the region-switch dialog or the
     * rename dialog, which receives callback. It returns quietly when context or the preferences
     * are null, and also does nothing when partyCode is empty and no saved code can be offered.
     */
    public static void joinMeeting(final Context context, final String partyUri, final String partyCode,
                                   final String partyEnv, final SharedPreferences mSharedPreferences,
                                   final AGJoinPartyCallback callback) {
        if (context == null || mSharedPreferences == null) {
            LogUtils.error(TAG, "joinMeeting: invalid params!!!");
            return;
        }
        // No code given: offer to rejoin the last saved party
        if (TextUtils.isEmpty(partyCode) && AGApi.getInstance().isInitialStatus()) {
            // Read before the dialog opens, so the admit handler rejoins with the values saved at
            // this moment.
            final String rejoinUrl = mSharedPreferences.getString("AGORA_PARTY_URL", null);
            final String rejoinCode = mSharedPreferences.getString("AGORA_PARTY_CODE", null);
            final String rejoinEnv = mSharedPreferences.getString("AGORA_PARTY_ENV", null);
            // With no saved code this falls through; because partyCode is empty, the method then
            // ends without doing anything.
            if (!TextUtils.isEmpty(rejoinCode)) {
                AGMessageDialog.getInstance().showRejoinDialog(context, rejoinCode, new AGMessageDialog.OnClickMessageDialogListener() {
                    @Override
                    public void onDeny() {
                        // Declining removes all three keys, since putting null removes a
                        // preference, so the next call with an empty code shows no prompt.
                        mSharedPreferences.edit()
                                .putString("AGORA_PARTY_URL", null)
                                .putString("AGORA_PARTY_CODE", null)
                                .putString("AGORA_PARTY_ENV", null)
                                .apply();
                    }

                    @Override
                    public void onAdmit() {
                        // Recurses with the saved code; because that code is non-empty, the call
                        // takes the join path below.
                        joinMeeting(context, rejoinUrl, rejoinCode, rejoinEnv, mSharedPreferences, callback);
                    }
                });
                return;
            }
        }
        if (!TextUtils.isEmpty(partyCode)) {
            // A join that arrives while AGApi is not in its initial status is refused with a
            // message, so a second party is not started over the current one.
            if (!AGApi.getInstance().isInitialStatus()) {
                AGApi.getInstance().postMessagePartyIsOngoing(context.getString(R.string.agora_party_is_ongoing));
                return;
            }
            AGMessageDialog.getInstance().hideRejoinDialog();
            // A missing label falls back to the global region value.
            String currentRegion = mSharedPreferences.getString("DEVICE_CONFIG_LABEL",
                    context.getString(R.string.str_region_global_value));
            String requestRegion = null;
            // Saved before any dialog, so a later call with an empty code can offer to rejoin this
            // party.
            mSharedPreferences.edit()
                    .putString("AGORA_PARTY_URL", partyUri)
                    .putString("AGORA_PARTY_CODE", partyCode)
                    .putString("AGORA_PARTY_ENV", partyEnv)
                    .apply();
            // Region checks need both a URI and a label; when either is empty, the rename dialog
            // opens directly.
            if (!TextUtils.isEmpty(partyUri) && !TextUtils.isEmpty(currentRegion)) {
                if (partyUri.contains(KEY_DOMAIN_TVU_COM)) {
                    partylineLinkDomain = "com";
                } else if (partyUri.contains(KEY_DOMAIN_TVU_CN)) {
                    partylineLinkDomain = "cn";
                }
                // The party link belongs to another region than the device: a region switch is needed
                if (partyUri.contains(KEY_DOMAIN_TVU_COM) && currentRegion.toLowerCase().contains(KEY_REGION_CN)) {
                    requestRegion = context.getString(R.string.str_region_global_value);
                } else if ((partyUri.contains(KEY_DOMAIN_TVU_CN) || partyUri.contains(KEY_DOMAIN_CINC))
                        && currentRegion.toLowerCase().contains(KEY_REGION_GLOBAL)) {
                    requestRegion = context.getString(R.string.str_region_cn_value);
                }
                LogUtils.debug(TAG, "joinMeeting: partyLink = " + partyUri + ",label = " + currentRegion + ",region = " + requestRegion);
                // requestRegion stays null when the link and the device agree, and the flow then
                // reaches the rename dialog.
                if (!TextUtils.isEmpty(requestRegion)) {
                    // The join stops here; the dialog only stores the link and requests a restart
                    // in the other region.
                    showSwitchRegionDialogBeforeJoinParty(context, mSharedPreferences, partyUri, requestRegion);
                    return;
                }
            }
            AGRenameDialogManager.getInstance().showRenameDialog(context, partyCode, 0, callback);
        }
    }

    /**
     * Does nothing when the bus or the result is null. When a party move is in progress, a
     * "moveMeeting" message is posted before the join message.
     */
    public static void handleJoinPartyResult(AGJoinPartyResult.JoinPartylineResult certResult, String partyCode) {
        EventBus mEventBus = EventBusHelper.getInstance().getEventBus();
        if (mEventBus != null && certResult != null) {
            if (AGApi.getInstance().isMoveParty()) {
                mEventBus.post(new String[]{"moveMeeting"});
            }
            String realPartyCode = certResult.getRealPartyCode();
            // Falls back to the code the user asked for when the server gives no real code.
            if (TextUtils.isEmpty(realPartyCode)) {
                LogUtils.debug(TAG, "JoinPartylineTask: realPartyCode = " + partyCode);
                realPartyCode = partyCode;
            }
            // Each value stays null when the object that holds it is missing from the result, and
            // the nulls go into the message as they are.
            String privateRtilCode = null;
            String crewRtilCode = null;
            String managerRtilCode = null;
            String speakerRtilCode = null;
            String questionSpeakerRtilCode = null;
            String joinRole = certResult.getRole();
            String shareScreenRtilCode = null;
            String outputUid = null;
            String outputSourceRtil = null;
            String externalOutput = null;
            String externalOutputParty = null;
            String statusTalkBack = null;
            String behaviorFreeTalk = null;
            String behaviorPublicTextChat = null;
            String behaviorPrivateTextChat = null;
            AGJoinPartyResult.Status status = certResult.getStatus();
            if (status != null) {
                managerRtilCode = status.getManagerRtil();
                speakerRtilCode = status.getSpeaker();
                questionSpeakerRtilCode = status.getQuestionSpeaker();
                outputUid = status.getOutputUid();
                externalOutput = status.getExternalOutput();
                externalOutputParty = status.getExternalOutputParty();
                outputSourceRtil = status.getOutputSource();
                statusTalkBack = status.getTalkBack();
                behaviorFreeTalk = status.getFreeTalk();
                behaviorPublicTextChat = status.getPublicTextChat();
                behaviorPrivateTextChat = status.getPrivateTextChat();
                AGJoinPartyResult.PrivateConversation privateConversation = status.getPrivateConversation();
                if (privateConversation != null) {
                    privateRtilCode = privateConversation.getRtilCode();
                    crewRtilCode = privateConversation.getCrewRtilCode();
                    LogUtils.debug(TAG, "JoinPartylineTask: privateRtilCode = " + privateRtilCode + ", crewRtilCode = " + crewRtilCode);
                }
                AGJoinPartyResult.ShareScreen shareScreen = status.getShareScreen();
                if (shareScreen != null) {
                    shareScreenRtilCode = shareScreen.getRtilCode();
                }
                // These two lists are handed to AGApi directly rather than carried in the message.
                AGApi.getInstance().setOutputSourceList(status.getOutputSourceList());
                AGApi.getInstance().setTalkBackList(status.getTalkBackList());
            }
            String behaviorTalkBack = null;
            AGJoinPartyResult.Behavior behavior = certResult.getBehavior();
            if (behavior != null) {
                behaviorTalkBack = behavior.getTalkBack();
            }
            String galleryMode = certResult.getGalleryMode();
            String channelProfile = certResult.getChannelProfile();
            String partylineResolution = certResult.getResolution();
            String videoWidth = null;
            String videoHeight = null;
            String audioBitrate = null;
            String audioFps = null;
            AGJoinPartyResult.JoinQuality joinQuality = certResult.getJoinQuality();
            if (joinQuality != null) {
                videoWidth = joinQuality.getWidth();
                videoHeight = joinQuality.getHeight();
                audioBitrate = joinQuality.getBitrate();
                audioFps = joinQuality.getFps();
            }
            // Any value other than a case-insensitive "true", null included, becomes false.
            AGApi.getInstance().setLockName(Boolean.parseBoolean(certResult.getLockName()));
            AGApi.getInstance().setParentCode(certResult.getParentCode());
            AGApi.getInstance().setExternalJoinInfo(certResult.getExternalJoinInfo());
            // Positional message; receivers read the fields by index
            mEventBus.post(new String[]{"joinMeeting",
                    partyCode,
                    certResult.getTokenCode(),
                    certResult.getRtilCode(),
                    channelProfile,
                    partylineResolution,
                    galleryMode,
                    outputUid,
                    privateRtilCode,
                    crewRtilCode,
                    managerRtilCode,
                    realPartyCode,
                    speakerRtilCode,
                    questionSpeakerRtilCode,
                    joinRole,
                    shareScreenRtilCode,
                    certResult.getAppId(),
                    videoWidth,
                    videoHeight,
                    audioBitrate,
                    audioFps,
                    externalOutput,
                    externalOutputParty,
                    outputSourceRtil,
                    statusTalkBack,
                    behaviorTalkBack,
                    behaviorFreeTalk,
                    behaviorPublicTextChat,
                    behaviorPrivateTextChat});
        }
    }

    public static String getPartylineDebugInfo() {
        return partylineDebugInfo;
    }

    /**
     * Fills a localized template with the code, domain, env, start and end times in milliseconds,
     * the HTTP status and the result code. The template's placeholders must match these seven
     * arguments in order and type. A null context leaves the previous text unchanged.
     */
    private static void setPartylineDebugInfo(Context context, String partyCode, String linkDomain, String partyEnv,
                                              long startTime, long endTime, int responseCode, String resultCode) {
        if (context == null) {
            return;
        }
        partylineDebugInfo = String.format(context.getString(R.string.str_debug_info_partyline),
                partyCode, linkDomain, partyEnv, startTime, endTime, responseCode, resultCode);
    }

    /**
     * Starts the network path: it asks the server which API environment the party uses, stores
     * that environment, and then starts the join. Every failure here is reported through
     * onPopResultInfo with a "Get env failed" prefix, and no join is attempted after one.
     */
    static void doCheckPartylineEnv(final Context context, final String baseUrl, final String partyCode,
                                    final AGJoinPartyCallback callback) {
        String requestUrl = baseUrl + "/uniformapi/partyline/party/noLogin/check?partyCode=" + partyCode;
        LogUtils.debug(TAG, "CheckPartylineEnvTask: url = " + requestUrl);
        if (callback != null) {
            callback.onShowDebugInfo("CheckPartylineEnvTask: url = " + requestUrl);
        }
        OkHttpUtils.getAsync(requestUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.error(TAG, "CheckPartylineEnvTask: onFailure = " + e.getMessage());
                if (callback != null) {
                    callback.onPopResultInfo("Get env failed: " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    LogUtils.debug(TAG, "CheckPartylineEnvTask: result = " + result);
                    if (callback != null) {
                        callback.onShowDebugInfo("CheckPartylineEnvTask: result = " + result);
                    }
                    // A body without the apiEnv key skips parsing, and the join then uses whatever
                    // environment is already stored under AGORA_PARTY_ENV.
                    if (!TextUtils.isEmpty(result) && result.contains(KEY_PARTYLINE_API_ENV)) {
                        try {
                            Gson mGson = new Gson();
                            EnvResponseBean envResponseBean = mGson.fromJson(result, EnvResponseBean.class);
                            String errorCode = envResponseBean.getErrorCode();
                            String errorInfo = envResponseBean.getErrorInfo();
                            EnvResponseBean.EnvResult envResult = envResponseBean.getResult();
                            // Only error code "0x0" counts as success. The environment is written
                            // before the join task starts because doInBackground reads it back
                            // from the same preferences. A null result still goes on to the join
                            // without changing the stored environment.
                            if ("0x0".equals(errorCode)) {
                                if (envResult != null) {
                                    SharedPrefs.getInstance("CONFIGURATION",
                                            Context.MODE_PRIVATE).putString("AGORA_PARTY_ENV", envResult.getApiEnv());
                                }
                                doJoinPartylineTask(context, baseUrl, partyCode, callback);
                            } else if (callback != null) {
                                callback.onPopResultInfo("Get env failed: " + errorInfo);
                            }
                        } catch (JsonSyntaxException e) {
                            if (callback != null) {
                                callback.onPopResultInfo("Get env failed: " + e.getMessage());
                            }
                        }
                    } else {
                        doJoinPartylineTask(context, baseUrl, partyCode, callback);
                    }
                } else {
                    response.close();
                    if (callback != null) {
                        callback.onPopResultInfo("Get env failed: " + response.message());
                    }
                }
            }
        });
    }

    /**
     * Runs one join attempt in a new task. Its wrapper callback forwards progress and debug text
     * unchanged and decides in onPopResultInfo whether to retry or report.
     */
    private static void doJoinPartylineTask(final Context context, final String baseUrl, final String partyCode,
                                            final AGJoinPartyCallback callback) {
        JoinPartylineTask mJoinPartylineTask = new JoinPartylineTask(context, new AGJoinPartyCallback() {
            @Override
            public void onShowProgress(String info) {
                if (callback != null) {
                    callback.onShowProgress(info);
                }
            }

            @Override
            public void onHideProgress() {
                if (callback != null) {
                    callback.onHideProgress();
                }
            }

            @Override
            public void onShowDebugInfo(String result) {
                if (callback != null) {
                    callback.onShowDebugInfo(result);
                }
            }

            @Override
            public void onPopResultInfo(String result) {
                // Connection failures are retried until the request limit is reached
                if (result.contains(context.getString(R.string.str_connection_failed))) {
                    requestJoinPartylineCount++;
                    if (requestJoinPartylineCount >= MAX_HTTP_REQUEST_COUNT) {
                        requestJoinPartylineCount = 0;
                        if (callback != null) {
                            callback.onPopResultInfo(result);
                        }
                        // Whatever the outcome, once a result is reported the move-party tip is
                        // hidden.
                        AGApi.getInstance().postMessageHideMovePartyTip();
                    } else {
                        // A retry builds a new task, since an AsyncTask can run only once, and
                        // passes the same URL and code.
                        doJoinPartylineTask(context, baseUrl, partyCode, callback);
                    }
                } else {
                    requestJoinPartylineCount = 0;
                    if (callback != null) {
                        callback.onPopResultInfo(result);
                    }
                    AGApi.getInstance().postMessageHideMovePartyTip();
                }
            }
        });
        // Base URL first, then the code; doInBackground reads them by index in this order.
        mJoinPartylineTask.execute(baseUrl, partyCode);
    }

    /**
     * A modal confirmation that the back key and outside touches cannot dismiss; Cancel only
     * closes it. OK stores the party URI under "extra_restart_app", saves the region defaults,
     * shows a restart notification and sends a restart broadcast.
     */
    private static void showSwitchRegionDialogBeforeJoinParty(final Context context, final SharedPreferences mSharedPreferences,
                                                              final String partyUri, final String requestRegion) {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialogWidth)
                .setTitle(context.getString(R.string.str_prompt))
                .setMessage(context.getString(R.string.str_restart))
                .setNegativeButton(context.getString(R.string.dialog_cancel), null)
                .setPositiveButton(context.getString(R.string.dialog_ok), (dialog1, which) -> {
                    mSharedPreferences.edit()
                            .putString("extra_restart_app", partyUri)
                            .apply();
                    ConfigurationView.saveRegionDefaults(context, mSharedPreferences, requestRegion);
                    AppUtils.showNotification(context, Notification.FLAG_AUTO_CANCEL, R.drawable.ic_launcher,
                            context.getString(R.string.str_title_restart_app),
                            context.getString(R.string.str_message_restart_app));
                    AppUtils.sendRestartBroadcast(context);
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Posts the join request off the main thread and parses the reply on it. Fields set in
     * doInBackground, namely the env, the code, the start time and the result, are read later in
     * onPostExecute for the debug text. The context is held through a WeakReference, so it may be
     * null by the time the reply arrives.
     */
    private static class JoinPartylineTask extends AsyncTask<CharSequence, Void, CharSequence> {
        private final WeakReference<Context> mContext;
        private final AGJoinPartyCallback httpCallback;
        private String partyEnv;
        private String partyCode;
        private long joinMeetingTs;
        private CharSequence joinResult;

        JoinPartylineTask(Context context, AGJoinPartyCallback callback) {
            this.mContext = new WeakReference<>(context);
            this.httpCallback = callback;
            // Starts as the connection-failed text, so a post that throws leaves this text as the
            // result.
            this.joinResult = context.getString(R.string.str_connection_failed);
        }

        @Override
        protected void onPreExecute() {
            // While a party is being moved, no progress text is shown.
            if (mContext != null && mContext.get() != null && !AGApi.getInstance().isMoveParty()) {
                httpCallback.onShowProgress(mContext.get().getString(R.string.agora_prepare_join_channel));
            }
        }

        @Override
        protected CharSequence doInBackground(CharSequence... charSequences) {
            SharedPrefs mSharedPrefs = SharedPrefs.getInstance("CONFIGURATION", Context.MODE_PRIVATE);
            partyEnv = mSharedPrefs.getString("AGORA_PARTY_ENV", null);
            // The path has a %s slot that AGConstants fills according to the stored environment.
            String targetUrl = AGConstants.reBuildPartylinePathBasedOnEnv("/uniformapi/partyline%s/party/noLogin/join", partyEnv);
            String requestUrl = charSequences[0] + targetUrl;
            partyCode = String.valueOf(charSequences[1]);
            // The code is recorded in AGApi before the request, whatever its outcome.
            AGApi.getInstance().setLinkPartyCode(partyCode);
            try {
                JSONObject requestParams = new JSONObject();
                requestParams.put("memberId", ChatSettingView.getDevicePeerId());
                requestParams.put("partyCode", partyCode);
                requestParams.put("role", 3);
                requestParams.put("type", 1);
                requestParams.put("externalJoin", true);
                requestParams.put("behaviors", AGRenameDialogManager.getInstance().createBehaviors());
                LogUtils.debug(TAG, "JoinPartylineTask: url = " + requestUrl + ",body = " + requestParams.toString());
                if (httpCallback != null) {
                    httpCallback.onShowDebugInfo("JoinPartylineTask: url = " + requestUrl
                            + ",body = " + requestParams.toString());
                }
                // Taken just before the post, as the start time for the debug text.
                joinMeetingTs = System.currentTimeMillis();
                joinResult = HttpPostUtils.postJson(requestUrl, requestParams.toString());
            } catch (IOException | JSONException e) {
                // Cancelling makes the framework call onCancelled instead of onPostExecute, so the
                // returned text is not parsed and only the progress is hidden.
                cancel(true);
                if (httpCallback != null) {
                    // Posted to the main thread, where onPostExecute reports too.
                    final String errorInfo = "Join partyline failed: " + (AGApi.getInstance().isMoveParty() ? joinResult : e.getMessage());
                    new Handler(Looper.getMainLooper()).post(() -> {
                        httpCallback.onShowDebugInfo("JoinPartylineTask: exception = " + e.getMessage());
                        httpCallback.onPopResultInfo(errorInfo);
                    });
                }
            }
            // This is the server's body, or the initial connection-failed text if the post threw.
            return joinResult;
        }

        @Override
        protected void onCancelled() {
            if (httpCallback != null) {
                httpCallback.onHideProgress();
            }
        }

        @Override
        protected void onPostExecute(CharSequence charSequence) {
            LogUtils.debug(TAG, "JoinPartylineTask: result = " + charSequence);
            if (httpCallback != null) {
                httpCallback.onHideProgress();
                httpCallback.onShowDebugInfo("JoinPartylineTask: result = " + charSequence);
            }
            AGJoinPartyResult certResult = null;
            try {
                // An unparsable body is reported with the parser's message and recorded with a
                // null result code before returning.
                certResult = AGJoinPartyResult.parseJsonInfo(String.valueOf(charSequence), AGJoinPartyResult.class);
            } catch (JsonSyntaxException e) {
                if (httpCallback != null) {
                    httpCallback.onPopResultInfo("Join partyline failed: " + e.getMessage());
                }
                // The WeakReference itself is never null, but its context may be;
                // setPartylineDebugInfo returns early in that case.
                if (mContext != null) {
                    setPartylineDebugInfo(mContext.get(), partyCode, partylineLinkDomain, partyEnv,
                            joinMeetingTs, System.currentTimeMillis(),
                            HttpPostUtils.lastResponseCode, null);
                }
                return;
            }
            String errorCode = certResult.getErrorCode();
            String errorInfo = certResult.getErrorInfo();
            if (mContext != null) {
                // Debug text is recorded for every parsed reply, whether or not it succeeded.
                setPartylineDebugInfo(mContext.get(), partyCode, partylineLinkDomain, partyEnv,
                        joinMeetingTs, System.currentTimeMillis(), HttpPostUtils.lastResponseCode, errorCode);
            }
            // Only "0x0" leads to the join message; any other code is reported with its code and
            // info, without a retry.
            if ("0x0".equals(errorCode)) {
                handleJoinPartyResult(certResult.getJoinPartylineResult(), partyCode);
            } else if (httpCallback != null) {
                httpCallback.onPopResultInfo("Join partyline failed: " + errorCode + ": " + errorInfo);
            }
        }
    }
}
