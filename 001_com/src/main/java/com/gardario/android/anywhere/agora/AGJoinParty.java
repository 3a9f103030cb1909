/*
 * Joins a party line: joinMeeting either offers to rejoin the party saved in shared preferences or
 * verifies the pass code, saves the party for a later rejoin, and then either asks to switch
 * region and restart or opens the rename dialog. doCheckPartylineEnv first queries the party's
 * noLogin check endpoint, which stores the party env and a peer-id override, and only on success
 * runs JoinPartylineTask to post the join request in the background. A response with error code
 * "0x0" is unpacked by handleJoinPartyResult into AGApi state and a "joinMeeting" event-bus
 * message. Results that carry the connection-failed text are retried through a static counter, and
 * the static link domain and debug-info fields are shared by all calls.
 */
package com.gardario.android.anywhere.agora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.system.EventBusHolder;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.createparty.CreatePartyLineRequest;
import com.gardario.android.anywhere.agora.passverify.PassCodeCheckRequest;
import com.gardario.android.anywhere.component.ConfigurationView;
import com.gardario.android.anywhere.model.EnvResponseBean;

import app.peer.PeerIds;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.HttpUtil;
import app.util.LogUtil;
import app.util.OkHttpUtils;
import app.util.SpUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public final class AGJoinParty {

    private static final String TAG = "AGJoinParty";
    /**
     * Join error code that onPostExecute replaces with the localized "party does not exist" text
     * before reporting it.
     */
    private static final String PARTY_NOT_EXIST_CODE = "82201504";
    /**
     * checkPartylineEnv parses the check response as JSON only when the raw body contains this
     * key; otherwise it clears the stored env and reports success.
     */
    private static final String KEY_PARTYLINE_API_ENV = "apiEnv";
    /**
     * This and the next two are substrings matched against the party link in joinMeeting, both to
     * set partylineLinkDomain and to decide whether a region switch is needed.
     */
    private static final String KEY_DOMAIN_TVU_COM = "global.vendor.example";
    private static final String KEY_DOMAIN_TVU_CN = "cn.vendor.example";
    private static final String KEY_DOMAIN_CINC = "partner.example";
    /**
     * This and the next one are matched against the lower-cased device configuration label to find
     * the region the device is currently set to.
     */
    private static final String KEY_REGION_GLOBAL = "global";
    private static final String KEY_REGION_CN = "cn";
    /**
     * Set in joinMeeting to "com" or "cn" from the party link and written into the join debug
     * info; a link matching neither domain leaves the previous value in place.
     */
    static String partylineLinkDomain = "";
    /**
     * Sent as "type" in the join request body; the role constant below is sent as "role".
     */
    private static final int JOIN_PARTY_TYPE_PID = 1;
    private static final int JOIN_PARTY_ROLE_SUBSCRIBER = 3;
    /**
     * Number of consecutive connection-failed results after which the failure is reported instead
     * of starting another join attempt, so a join is tried at most twice in a row.
     */
    private static final int MAX_HTTP_REQUEST_COUNT = 2;
    /**
     * Last formatted join debug text, replaced on each setPartylineDebugInfo call and empty until
     * the first join response is handled.
     */
    private static String partylineDebugInfo = "";
    /**
     * Consecutive connection-failed count; being static, it is shared by every join chain and is
     * reset to 0 on any other result or when the threshold is reached.
     */
    private static int requestJoinPartylineCount = 0;

    /**
     * Join a specific party based on its party link & party code.
     *
     * @param activity     current activity.
     * @param partyLink    link of the specific party.
     * @param partyCode    code of the specific party.
     * @param partyEnv     env of the specific party.
     * @param sharedPrefs  preferences which store rejoin info.
     * @param httpCallback callback related progress dialog after joining.
     */
    public static void joinMeeting(final Activity activity,
                                   final String partyLink,
                                   final String partyCode,
                                   final String partyEnv,
                                   final SharedPreferences sharedPrefs,
                                   final AGJoinPartyCallback httpCallback) {
        // Both are needed by every branch below, so the call does nothing without them.
        if (activity == null || sharedPrefs == null) {
            LogUtil.logDebugWithTag(TAG, "joinMeeting: invalid params!!!");
            return;
        }

        // An empty code while AGApi is in its initial status means "offer to rejoin the saved
        // party"; an empty code in any other status matches neither branch and nothing happens.
        if (TextUtils.isEmpty(partyCode) && AGApi.getInstance().isInitialStatus()) {
            // These keys are written after a successful pass-code check further below, so they
            // hold the last party that passed verification.
            final String rejoinUrl = sharedPrefs.getString("AGORA_PARTY_URL", null);
            final String rejoinPartyCode = sharedPrefs.getString("AGORA_PARTY_CODE", null);
            final String rejoinPartyEnv = sharedPrefs.getString("AGORA_PARTY_ENV", null);
            // The rejoin prompt appears only when a saved party code exists; the saved link and
            // env may still be null.
            if (!TextUtils.isEmpty(rejoinPartyCode)) {
                AGMessageDialog.getInstance().showRejoinDialog(activity, rejoinPartyCode,
                        new AGMessageDialog.OnClickMessageDialogListener() {
                            @Override
                            public void onDeny() {
                                // Declining clears all three keys so the same party is not offered
                                // again on the next empty-code call.
                                sharedPrefs.edit()
                                        .putString("AGORA_PARTY_URL", null)
                                        .putString("AGORA_PARTY_CODE", null)
                                        .putString("AGORA_PARTY_ENV", null)
                                        .apply();
                            }

                            @Override
                            public void onAdmit() {
                                // Re-enters with the saved, non-empty code, so this call takes the
                                // pass-code branch.
                                joinMeeting(activity, rejoinUrl, rejoinPartyCode, rejoinPartyEnv, sharedPrefs, httpCallback);
                            }
                        });
            }
        } else if (!TextUtils.isEmpty(partyCode)) {
            // A new party is verified only from the initial status; otherwise the user is told a
            // party is already ongoing and nothing is joined.
            if (AGApi.getInstance().isInitialStatus()) {
                // Progress stays up during the check; the listener hides it while the pass-code
                // prompt is shown and shows it again while the entered code is verified.
                httpCallback.onShowProgress("");
                PassCodeCheckRequest passCodeRequest = new PassCodeCheckRequest(activity);
                passCodeRequest.setOnIsNeedCheckListener(new PassCodeCheckRequest.onIsNeedCheckListener() {
                    @Override
                    public void onShow() {
                        httpCallback.onHideProgress();
                    }

                    @Override
                    public void onVerity() {
                        httpCallback.onShowProgress("");
                    }

                    @Override
                    public void onSuccess() {
                        httpCallback.onHideProgress();
                        // The rest of the success path shows dialogs and so is posted to the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AGMessageDialog.getInstance().hideRejoinDialog();
                                // Without a stored label the device is treated as set to the
                                // global region.
                                final String currentLabel = sharedPrefs.getString("DEVICE_CONFIG_LABEL",
                                        activity.getString(R.string.str_region_global_value));
                                String targetRegion = null;

                                // Saving the party here lets a later empty-code call offer a
                                // rejoin, including after the restart triggered by the
                                // region-switch dialog.
                                sharedPrefs.edit()
                                        .putString("AGORA_PARTY_URL", partyLink)
                                        .putString("AGORA_PARTY_CODE", partyCode)
                                        .putString("AGORA_PARTY_ENV", partyEnv)
                                        .apply();

                                if (!TextUtils.isEmpty(partyLink) && !TextUtils.isEmpty(currentLabel)) {
                                    // Records which vendor domain the link uses, for the join
                                    // debug info only.
                                    if (partyLink.contains(KEY_DOMAIN_TVU_COM)) {
                                        partylineLinkDomain = "com";
                                    } else if (partyLink.contains(KEY_DOMAIN_TVU_CN)) {
                                        partylineLinkDomain = KEY_REGION_CN;
                                    }

                                    // Example: a link containing the global vendor domain on a
                                    // device whose label contains "cn" gets the global region as
                                    // target; a link with the cn or partner domain on a device
                                    // labelled "global" gets the cn region; any other pairing
                                    // leaves the target null and no switch is offered.
                                    if (partyLink.contains(KEY_DOMAIN_TVU_COM) && currentLabel.toLowerCase().contains(KEY_REGION_CN)) {
                                        targetRegion = activity.getString(R.string.str_region_global_value);
                                    } else if ((partyLink.contains(KEY_DOMAIN_TVU_CN) || partyLink.contains(KEY_DOMAIN_CINC)) && currentLabel.toLowerCase().contains(KEY_REGION_GLOBAL)) {
                                        targetRegion = activity.getString(R.string.str_region_cn_value);
                                    }

                                    LogUtil.logInfo(TAG, "joinMeeting: partyLink = " + partyLink + ",label = " + currentLabel + ",region = " + targetRegion);
                                    // Returning skips the rename dialog, so the party is not
                                    // joined in the current region; it can only proceed through
                                    // the restart flow.
                                    if (!TextUtils.isEmpty(targetRegion)) {
                                        showSwitchRegionDialogBeforeJoinParty(activity, sharedPrefs, partyLink, targetRegion);
                                        return;
                                    }
                                }

                                // joinMeeting
                                AGRenameDialogManager.getInstance().showRenameDialog(activity, partyCode, 0, httpCallback);
                            }
                        });
                    }

                    @Override
                    public void onVerityError(final String info) {
                        // Verification failed: the progress is removed and the error text is shown
                        // on the UI thread.
                        httpCallback.onHideProgress();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                httpCallback.onPopResultInfo(info);
                            }
                        });
                    }
                });
                // Starts the pass-code check with an empty second argument; its outcome arrives
                // through the listener set above.
                passCodeRequest.sendCheckPassCode(partyCode, "");
            } else {
                AGApi.getInstance().postMessagePartyIsOngoing(activity.getString(R.string.agora_party_is_ongoing));
            }
        }
    }

    /**
     * Check whether the party is an internal party before joining.
     *
     * @param context      current context.
     * @param url          the party link.
     * @param partyCode    the party code.
     * @param httpCallback the callback after deciding whether the party is an internal party.
     */
    static void doCheckPartylineEnv(final Context context,
                                    final String url,
                                    final String partyCode,
                                    final AGJoinPartyCallback httpCallback) {
        // The join task is started only after the env check succeeds, because the check stores the
        // env that the join task reads to build its path; a failed check just reports its text.
        checkPartylineEnv(context, url, partyCode, new AGCheckEnvCallback() {
            @Override
            public void onSuccess() {
                doJoinPartylineTask(context, url, partyCode, httpCallback);
            }

            @Override
            public void onFailure(String info) {
                if (httpCallback != null) {
                    httpCallback.onPopResultInfo(info);
                }
            }
        });
    }

    /**
     * A task-thread to call partyline HTTP API to join party.
     *
     * @param context      current context.
     * @param url          the party link.
     * @param partyCode    the party code.
     * @param httpCallback the callback of the join request.
     */
    private static void doJoinPartylineTask(final Context context,
                                            final String url,
                                            final String partyCode,
                                            final AGJoinPartyCallback httpCallback) {
        // Join AG-Meeting/party.
        JoinPartylineTask joinMeetingTask = new JoinPartylineTask(context, new AGJoinPartyCallback() {
            // The wrapper forwards every event to the caller's callback, which may be null, and
            // adds retry handling only to onPopResultInfo.
            @Override
            public void onShowProgress(final String info) {
                if (httpCallback != null) {
                    httpCallback.onShowProgress(info);
                }
            }

            @Override
            public void onHideProgress() {
                if (httpCallback != null) {
                    httpCallback.onHideProgress();
                }
            }

            @Override
            public void onShowDebugInfo(final String info) {
                if (httpCallback != null) {
                    httpCallback.onShowDebugInfo(info);
                }
            }

            @Override
            public void onPopResultInfo(final String info) {
                // Example with the threshold of 2: the first connection-failed result raises the
                // count to 1 and starts a new attempt; a second one raises it to 2, resets it to 0
                // and reports the failure to the caller.
                if (info != null && info.contains(context.getString(R.string.str_connection_failed))) {
                    requestJoinPartylineCount++;
                    if (requestJoinPartylineCount >= MAX_HTTP_REQUEST_COUNT) {
                        requestJoinPartylineCount = 0;
                        if (httpCallback != null) {
                            httpCallback.onPopResultInfo(info);
                        }
                        // Once a final result is reported, the move-party tip is hidden whether
                        // the join failed or not.
                        AGApi.getInstance().postMessageHideMovePartyTip();
                    } else {
                        // A new task is created for the retry because an AsyncTask instance can be
                        // executed only once.
                        doJoinPartylineTask(context, url, partyCode, httpCallback);
                    }
                } else {
                    // Any other result, including a null one, ends the chain and resets the count
                    // so the next join starts from zero.
                    requestJoinPartylineCount = 0;
                    if (httpCallback != null) {
                        httpCallback.onPopResultInfo(info);
                    }
                    AGApi.getInstance().postMessageHideMovePartyTip();
                }
            }

            @Override
            public void onPostSuccess() {
                if (httpCallback != null) {
                    httpCallback.onPostSuccess();
                }
            }
        });

        // Arguments arrive in doInBackground as params[0] for the link and params[1] for the code.
        joinMeetingTask.execute(url, partyCode);
    }

    /**
     * Handle the results of join party.
     *
     * @param joinPartyResult join party result.
     * @param partyCode       party code.
     */
    public static void handleJoinPartyResult(final AGJoinPartyResult.JoinPartylineResult joinPartyResult,
                                             final String partyCode) {
        // Each value stays null when the response omits it and is passed to the message as null;
        // audioMatrix starts at 0 but is overwritten from the status when a status is present.
        String realPartyCode = null;
        String outputUid = null;
        String privateRtilCode = null;
        String crewRtilCode = null;
        String managerRtilCode = null;
        String speakerRtilCode = null;
        String questionSpeakerRtilCode = null;
        String shareScreenRtilCode = null;
        String outputSource = null;
        String externalOutput = null;
        String externalOutputParty = null;
        String talkBack = null;
        String localTalkBackStatus = null;
        String freeTalk = null;
        String publicTextChat = null;
        String privateTextChat = null;
        String partyLogicId = null;
        String meetingTitle = null;
        Integer audioMatrix = 0;
        List<AGJoinPartyResult.PbpSource> pbpSourceList = null;

        // Without an event bus nothing is recorded at all, not even the AGApi state below.
        final EventBus bus = EventBusHolder.getInstance().getBus();
        if (null == bus) {
            return;
        }

        if (null != joinPartyResult) {
            // During a move party, subscribers receive "moveMeeting" before the "joinMeeting"
            // message posted at the end.
            if (AGApi.getInstance().isMoveParty()) {
                bus.post(new AGJoinPartyMessageBean("moveMeeting"));
            }

            final String partyType = joinPartyResult.getPartyType();
            AGApi.getInstance().setCreatePartyType(partyType);

            realPartyCode = joinPartyResult.getRealPartyCode();
            // The server's real code is preferred; the caller's code is the fallback and is also
            // what later matches private conversations.
            if (TextUtils.isEmpty(realPartyCode)) {
                realPartyCode = partyCode;
                LogUtil.logInfo(TAG, "JoinPartylineTask: realPartyCode = " + realPartyCode);
            }

            partyLogicId = joinPartyResult.getId();
            final AGJoinPartyResult.Status status = joinPartyResult.getStatus();
            final boolean isHost = joinPartyResult.isOwner();
            meetingTitle = joinPartyResult.getTitle();

            // Set to global;
            List<Integer> managerRtilCodeList = joinPartyResult.getManagerRtils();
            // Stored before the host check, so the manager list is kept even when the join is
            // refused below.
            AGApi.getInstance().setManagerRtils(managerRtilCodeList);

            // A host whose party was created from here, in a party with more than one manager,
            // gets "refuseMultipleHosts" and no "joinMeeting" message; the AGApi state set after
            // this point is not updated.
            if (isHost && AGApi.getInstance().isCreatePartyFromAnywhere()) {
                if (managerRtilCodeList != null && managerRtilCodeList.size() > 1) {
                    bus.post(new AGJoinPartyMessageBean("refuseMultipleHosts"));
                    return;
                }
            }

            if (null != status) {
                // Picture-by-picture sources come only from the multi-output part of the status.
                if (null != status.getMultiOutput()) {
                    pbpSourceList = status.getMultiOutput().getPbpSources();
                }
                audioMatrix = status.getAudioMatrix();
                managerRtilCode = status.getManagerRtil();
                speakerRtilCode = status.getSpeaker();
                questionSpeakerRtilCode = status.getQuestionSpeaker();
                outputUid = status.getOutputUid();
                externalOutput = status.getExternalOutput();
                externalOutputParty = status.getExternalOutputParty();
                outputSource = status.getOutputSource();
                talkBack = status.getTalkBack();
                freeTalk = status.getFreeTalk();
                publicTextChat = status.getPublicTextChat();
                privateTextChat = status.getPrivateTextChat();

                // A single private conversation is used directly; otherwise the list is searched
                // for the entry whose real party code matches, and the first match wins.
                final AGJoinPartyResult.PrivateConversation privateConversation = status.getPrivateConversation();
                if (null != privateConversation) {
                    privateRtilCode = privateConversation.getRtilCode();
                    crewRtilCode = privateConversation.getCrewRtilCode();
                    LogUtil.logInfo(TAG, "JoinPartylineTask: privateRtilCode = " + privateRtilCode
                            + ", crewRtilCode = " + crewRtilCode);
                } else {
                    final List<AGJoinPartyResult.PrivateConversation> privateConversationList = status.getPrivateConversationList();
                    if (null != privateConversationList && !privateConversationList.isEmpty()) {
                        for (AGJoinPartyResult.PrivateConversation conversation : privateConversationList) {
                            // No matching entry leaves both private codes null.
                            if (realPartyCode.equals(conversation.getRealPartyCode())) {
                                privateRtilCode = conversation.getRtilCode();
                                crewRtilCode = conversation.getCrewRtilCode();
                                LogUtil.logInfo(TAG, "JoinPartylineTask: privateRtilCode2 = " + privateRtilCode + ", crewRtilCode2 = " + crewRtilCode);
                                break;
                            }
                        }
                    }
                }

                final AGJoinPartyResult.ShareScreen shareScreen = status.getShareScreen();
                if (null != shareScreen) {
                    shareScreenRtilCode = shareScreen.getRtilCode();
                }

                AGApi.getInstance().setOutputSourceList(status.getOutputSourceList());
                AGApi.getInstance().setTalkBackList(status.getTalkBackList());
                AGApi.getInstance().setBackupRtilCodes(status.getBackupRtilCodes());
                // Boolean.parseBoolean gives true only for "true" in any case; null or any other
                // text gives false.
                AGApi.getInstance().setForwardMetadata(Boolean.parseBoolean(status.getForwardMetadata()));
                AGApi.getInstance().setMuteCommentatorUidsList(status.getMuteRtilCodes());
            }

            final AGJoinPartyResult.Behavior behavior = joinPartyResult.getBehavior();
            if (null != behavior) {
                localTalkBackStatus = behavior.getTalkBack();
            }

            String videoWidth = null;
            String videoHeight = null;
            String videoBitrate = null;
            String videoFps = null;
            final AGJoinPartyResult.JoinQuality joinQuality = joinPartyResult.getJoinQuality();
            if (null != joinQuality) {
                videoWidth = joinQuality.getWidth();
                videoHeight = joinQuality.getHeight();
                videoBitrate = joinQuality.getBitrate();
                videoFps = joinQuality.getFps();
            }

            // Same parsing as above: a missing lock-name value means the name is not locked.
            AGApi.getInstance().setLockName(Boolean.parseBoolean(joinPartyResult.getLockName()));
            AGApi.getInstance().setParentCode(joinPartyResult.getParentCode());
            AGApi.getInstance().setExternalJoinInfo(joinPartyResult.getExternalJoinInfo());

            // Static host flag on CreatePartyLineRequest, overwritten by every processed join.
            if (isHost) {
                CreatePartyLineRequest.isHost = true;
            } else {
                CreatePartyLineRequest.isHost = false;
            }

            // The message bundles the join response with the values gathered above for the
            // event-bus subscribers.
            final AGJoinPartyMessageBean message = new AGJoinPartyMessageBean();
            message.setMessageType("joinMeeting");
            // Joins through this path always use join type 0.
            message.setJoinType(0);
            message.setPartyCode(partyCode);
            message.setTokenCode(joinPartyResult.getTokenCode());
            message.setRtilCode(joinPartyResult.getRtilCode());
            message.setChannelProfile(joinPartyResult.getChannelProfile());
            message.setResolution(joinPartyResult.getResolution());
            message.setChannelMode(joinPartyResult.getGalleryMode());
            message.setOutputRtilCode(outputUid);
            message.setPrivateRtilCode(privateRtilCode);
            message.setCrewRtilCode(crewRtilCode);
            message.setManagerRtilCode(managerRtilCode);
            message.setRealPartyCode(realPartyCode);
            message.setSpeakerRtilCode(speakerRtilCode);
            message.setQuestionSpeakerRtilCode(questionSpeakerRtilCode);
            message.setRole(joinPartyResult.getRole());
            message.setShareScreenRtilCode(shareScreenRtilCode);
            message.setAppId(joinPartyResult.getAppId());
            message.setVideoWidth(videoWidth);
            message.setVideoHeight(videoHeight);
            message.setVideoBitrate(videoBitrate);
            message.setVideoFps(videoFps);
            message.setExternalOutput(externalOutput);
            message.setExternalOutputParty(externalOutputParty);
            message.setOutputSource(outputSource);
            message.setEnableTalkBackFeature(talkBack);
            message.setLocalTalkBackStatus(localTalkBackStatus);
            message.setFreeTalk(freeTalk);
            message.setPublicTextChat(publicTextChat);
            message.setPrivateTextChat(privateTextChat);
            message.setLogicId(partyLogicId);
            message.setPbpSourceList(pbpSourceList);
            message.setTitle(meetingTitle);

            // Global control data, the main-window join data and, when there is a status, its
            // output timestamp travel together in a nested holder.
            AGJoinPartyMessageBean.globalInfo globalInfo = new AGJoinPartyMessageBean.globalInfo();
            globalInfo.setGlobalControl(joinPartyResult.getGlobalControl());
            globalInfo.setMainWindowJoinVO(joinPartyResult.getMainWindowJoinVO());
            if (null != status) {
                globalInfo.setOutputTimestamp(status.getOutputTimestamp());
            }
            message.setGlobalInfo(globalInfo);

            message.setAudioMatrix(audioMatrix);
            // Output type and global mute exist only in the status, so without one they are left
            // unset.
            if (null != status) {
                message.setOutputType(status.getOutputType());
                message.setGlobalControlMute(status.getGlobalControlMute());
            }
            // Posted last, so every AGApi value set above is already in place when subscribers
            // react.
            bus.post(message);
        }
    }

    /**
     * Return the debug info send by API of join-partyline-API.
     *
     * @return debug info returned by join-partyline-API.
     */
    public static String getPartylineDebugInfo() {
        // Holds the text from the most recent join response, or an empty string before any.
        return partylineDebugInfo;
    }

    /**
     * Set debug info sent by join-patyline-API to the global variable "partylineDebugInfo", and
     * the global variable is used by other module.
     *
     * @param context       used for some specific info.
     * @param partyCode     party code.
     * @param linkRegion    party link region.
     * @param partyEnv      party env.
     * @param startTime     start-time to send a join-partyline-request.
     * @param endTime       end-time until receiving http response from server.
     * @param httpCode      http response code of a join-partyline-request.
     * @param joinErrorCode party error code of a join-partyline-request.
     */
    private static void setPartylineDebugInfo(Context context, String partyCode, String linkRegion,
                                              String partyEnv, long startTime, long endTime, int httpCode, String joinErrorCode) {
        // A cleared weak context reference arrives here as null, and then the previous debug info
        // is kept.
        if (context == null) {
            return;
        }

        // The format arguments are, in order, code, link domain, env, request start and end times
        // in milliseconds, HTTP status and join error code, which may be null.
        partylineDebugInfo = String.format(context.getString(R.string.str_debug_info_partyline), partyCode,
                linkRegion, partyEnv, startTime, endTime, httpCode, joinErrorCode);
    }

    /**
     * Check whether the party should be entered into in global env or internal env.
     *
     * @param context      current context.
     * @param url          link of the party.
     * @param partyCode    code of the party.
     * @param envCallback  callback to decide what the next operation is.
     */
    public static void checkPartylineEnv(final Context context,
                                         final String url,
                                         final String partyCode,
                                         final AGCheckEnvCallback envCallback) {
        // For link L and code 123 the request goes to L +
        // "/uniformapi/partyline/party/noLogin/check?partyCode=123"; an empty code omits the
        // query.
        String requestUrl = url + "/uniformapi/partyline/party/noLogin/check";
        if (!TextUtils.isEmpty(partyCode)) {
            requestUrl = requestUrl + "?partyCode=" + partyCode;
        }
        LogUtil.logInfo(TAG, "CheckPartylineEnvTask: url = " + requestUrl);

        OkHttpUtils.getAsync(requestUrl, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Network failures are reported as formatted env-check failure text with the
                // exception message.
                LogUtil.logDebugWithTag(TAG, "CheckPartylineEnvTask: onFailure = " + e.getMessage());
                if (envCallback != null) {
                    envCallback.onFailure(String.format(context.getString(R.string.agora_get_env_failure), e.getMessage()));
                }
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // Any status other than 200 fails with the HTTP message, and the response is
                // closed since its body is never read.
                if (response.code() != 200) {
                    if (envCallback != null) {
                        envCallback.onFailure(String.format(context.getString(R.string.agora_get_env_failure), response.message()));
                    }
                    response.close();
                    return;
                }

                // The body is read once here, so it is kept in result for both the parse and the
                // log.
                String result = response.body().string();
                LogUtil.logInfo(TAG, "CheckPartylineEnvTask: result = " + result);

                if (!TextUtils.isEmpty(result) && result.contains(KEY_PARTYLINE_API_ENV)) {
                    try {
                        Gson gson = new Gson();
                        final EnvResponseBean responseBean = gson.fromJson(result, EnvResponseBean.class);
                        String errorCode = responseBean.getErrorCode();
                        String errorInfo = responseBean.getErrorInfo();
                        EnvResponseBean.EnvResult envResult = responseBean.getResult();

                        // Only "0x0" counts as success; any other code reports the server's error
                        // text, and neither the env nor the peer ids are stored.
                        if (!"0x0".equals(errorCode)) {
                            if (envCallback != null) {
                                envCallback.onFailure(errorInfo);
                            }
                            return;
                        }

                        if (envResult != null) {
                            // The env saved here is what JoinPartylineTask reads back to build the
                            // join path.
                            SpUtil.getInstance("CONFIGURATION", 0).putString("AGORA_PARTY_ENV", envResult.getApiEnv());

                            // Example: tag "k"="v" and commentator tag "c"="d" give "k=v;c=d;"; a
                            // pair with an empty key or value is skipped, and if both are skipped
                            // an empty override is set.
                            StringBuilder userPeerIds = new StringBuilder();
                            String commonKey = envResult.getTagKey();
                            String commonValue = envResult.getTagValue();
                            String commentatorKey = envResult.getCommentatorTagKey();
                            String commentatorValue = envResult.getCommentatorTagValue();

                            if (!TextUtils.isEmpty(commonKey) && !TextUtils.isEmpty(commonValue)) {
                                userPeerIds.append(commonKey).append("=").append(commonValue).append(";");
                            }

                            if (!TextUtils.isEmpty(commentatorKey) && !TextUtils.isEmpty(commentatorValue)) {
                                userPeerIds.append(commentatorKey).append("=").append(commentatorValue).append(";");
                            }

                            PeerIds.setOverridePeerId(userPeerIds.toString());
                        }

                        // Success is reported even when the result is missing, in which case the
                        // stored env and peer ids stay unchanged.
                        if (envCallback != null) {
                            envCallback.onSuccess();
                        }
                    } catch (JsonSyntaxException e) {
                        if (envCallback != null) {
                            envCallback.onFailure(String.format(context.getString(R.string.agora_get_env_failure), e.getMessage()));
                        }
                    }
                    return;
                }

                // A body without "apiEnv" clears the stored env, so the join uses the path built
                // for an empty env.
                SpUtil.getInstance("CONFIGURATION", 0).putString("AGORA_PARTY_ENV", "");
                envCallback.onSuccess();
            }
        });
    }

    /**
     * Runs the join request off the main thread and reports through the callback; success hands
     * the parsed result to handleJoinPartyResult, failures go to onPopResultInfo.
     */
    private static class JoinPartylineTask extends AsyncTask<CharSequence, Void, CharSequence> {
        /**
         * Held weakly so a pending request does not keep the context alive; the methods below
         * check for a cleared reference before using it.
         */
        private final WeakReference<Context> mContext;
        private final AGJoinPartyCallback httpCallback;
        /**
         * Code, env and start time are filled in doInBackground and read back in onPostExecute for
         * the debug info.
         */
        private String partyCode;
        private String partyEnv;
        private long joinMeetingTs;
        private CharSequence joinResult;

        JoinPartylineTask(final Context context, final AGJoinPartyCallback callback) {
            mContext = new WeakReference<>(context);
            httpCallback = callback;
            // Defaults to the connection-failed text, so if the request throws before assigning a
            // result, this text is what remains, and it is what the retry check in
            // doJoinPartylineTask looks for.
            joinResult = context.getString(R.string.str_connection_failed);
        }

        @Override
        protected void onPreExecute() {
            // No join progress is shown during a move party.
            if (mContext != null && mContext.get() != null && !AGApi.getInstance().isMoveParty()) {
                httpCallback.onShowProgress(mContext.get().getString(R.string.agora_prepare_join_channel));
            }
        }

        @Override
        protected CharSequence doInBackground(final CharSequence... params) {
            // Reads the env stored by checkPartylineEnv, which AGConstants uses to fill the %s in
            // the join path template.
            partyEnv = SpUtil.getInstance("CONFIGURATION", 0).getString("AGORA_PARTY_ENV", null);
            String api = AGConstants.reBuildPartylinePathBasedOnEnv("/uniformapi/partyline%s/party/noLogin/join", partyEnv);
            final String url = params[0] + api;
            partyCode = String.valueOf(params[1]);
            // The code is recorded in AGApi before the request is sent.
            AGApi.getInstance().setLinkPartyCode(partyCode);

            try {
                // Joins as the device's peer id with fixed subscriber role and type, flagged as an
                // external join, with the behaviors from the rename dialog manager.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("memberId", ChatSettingView.getDevicePeerId());
                jsonObject.put("partyCode", partyCode);
                jsonObject.put("role", JOIN_PARTY_ROLE_SUBSCRIBER);
                jsonObject.put("type", JOIN_PARTY_TYPE_PID);
                jsonObject.put("externalJoin", true);
                jsonObject.put("behaviors", AGRenameDialogManager.getInstance().createBehaviors());

                LogUtil.logInfo(TAG, "JoinPartylineTask: url = " + url
                        + ",body = " + jsonObject.toString());

                if (httpCallback != null) {
                    httpCallback.onShowDebugInfo("JoinPartylineTask: url = " + url
                            + ",body = " + jsonObject.toString());
                }
                // Start time taken just before the post; the end time is taken when the result is
                // handled, and both go into the debug info.
                joinMeetingTs = System.currentTimeMillis();
                joinResult = HttpUtil.doPost(url, jsonObject.toString());
            } catch (IOException | JSONException e) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // error is reported here. These callbacks are posted to the main thread, like
                // those in onPostExecute.
                cancel(true);
                final String debugMessage = "JoinPartylineTask: exception = " + e.getMessage();
                // During a move party the default connection-failed text is reported, otherwise
                // the exception message, each wrapped in the join-failure format.
                final String errorMessage = AGApi.getInstance().isMoveParty() ? String.valueOf(joinResult) : e.getMessage();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (httpCallback != null) {
                        httpCallback.onShowDebugInfo(debugMessage);

                        httpCallback.onPopResultInfo(formatJoinPartyErrorInfo(errorMessage));
                    }
                });
            }

            // After a cancel the return value is not used, since onPostExecute is not called.
            return joinResult;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task only removes the progress; its error was already posted from
            // doInBackground.
            if (httpCallback != null) {
                httpCallback.onHideProgress();
            }
        }

        @Override
        protected void onPostExecute(final CharSequence result) {
            LogUtil.logInfo(TAG, "JoinPartylineTask: result = " + result);

            if (httpCallback != null) {
                httpCallback.onHideProgress();
                httpCallback.onShowDebugInfo("JoinPartylineTask: result = " + result);
            }

            AGJoinPartyResult joinPartyResult;
            try {
                // Malformed JSON is reported as formatted failure text, and the debug info is
                // still written, with a null error code.
                joinPartyResult = AGJoinPartyResult.parseJsonInfo(String.valueOf(result), AGJoinPartyResult.class);
            } catch (JsonSyntaxException e) {
                if (httpCallback != null) {
                    httpCallback.onPopResultInfo(formatJoinPartyErrorInfo(e.getMessage()));
                }
                if (mContext != null) {
                    setPartylineDebugInfo(mContext.get(), partyCode, partylineLinkDomain, partyEnv, joinMeetingTs,
                            System.currentTimeMillis(), HttpUtil.lastResponseCode, null);
                }
                return;
            }

            String errorCode = joinPartyResult.getErrorCode();
            String errorInfo = joinPartyResult.getErrorInfo();
            // Debug info is written for every parsed response, success or not.
            if (mContext != null) {
                setPartylineDebugInfo(mContext.get(), partyCode, partylineLinkDomain, partyEnv, joinMeetingTs,
                        System.currentTimeMillis(), HttpUtil.lastResponseCode, errorCode);
            }

            // "0x0" is the success code: global state and the join message are set up first, then
            // the caller is told it succeeded.
            if ("0x0".equals(errorCode)) {
                handleJoinPartyResult(joinPartyResult.getJoinPartylineResult(), partyCode);
                if (httpCallback != null) {
                    httpCallback.onPostSuccess();
                }
            } else {
                if (httpCallback != null) {
                    // The not-exist code is shown as localized text; any other server error text
                    // is passed on as received.
                    if (mContext != null && mContext.get() != null && PARTY_NOT_EXIST_CODE.equals(errorCode)) {
                        errorInfo = mContext.get().getString(R.string.str_party_not_exist);
                    }
                    httpCallback.onPopResultInfo(errorInfo);
                }
            }
        }

        /**
         * Returns null when the context is gone; the retry wrapper then treats the null as a final
         * result and passes it to the caller.
         */
        private String formatJoinPartyErrorInfo(final String error) {
            String result = null;
            if (mContext != null && mContext.get() != null) {
                result = String.format(mContext.get().getString(R.string.agora_join_party_failure), error);
            }
            return result;
        }
    }

    /**
     * Show a dialog to switch region before join party.
     */
    static void showSwitchRegionDialogBeforeJoinParty(final Context context, final SharedPreferences prefs,
                                                      final String partyLink, final String targetRegion) {
        // Confirming stores the party link under "extra_restart_app", saves the target region,
        // shows a restart notification with id 16 and restarts the app; cancelling closes the
        // dialog and the party is not joined.
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.CustomDialogWidth)
                .setTitle(context.getString(R.string.str_prompt))
                .setMessage(context.getString(R.string.str_restart))
                .setNegativeButton(context.getString(R.string.dialog_cancel), null)
                .setPositiveButton(context.getString(R.string.dialog_ok), (dialog, id) -> {
                    prefs.edit().putString("extra_restart_app", partyLink).apply();
                    ConfigurationView.saveRegionConfig(context, prefs, targetRegion);
                    AppConfig.showRestartNotification(context, 16, R.drawable.ic_launcher,
                            context.getString(R.string.str_title_restart_app),
                            context.getString(R.string.str_message_restart_app));
                    AppConfig.restartApp(context);
                })
                .create();
        // The dialog can be closed only through its buttons, not by back or an outside touch.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }
}
