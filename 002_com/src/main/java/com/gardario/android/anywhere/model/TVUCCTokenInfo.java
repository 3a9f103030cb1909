/*
 * Runs a two-step device pairing with a control server on background tasks, and is also the Gson
 * model of the server's configuration reply. doRequestConfigInfoTask starts a task that waits for
 * the message pipe, posts to the environment endpoint and compares the returned server settings
 * with the stored ones. Any difference is stored and reported through onConfigureChanged;
 * otherwise doPairCodeTask runs with the same code. doPairCodeTask posts the device details and
 * the code, and TVUPairTokenInfo maps the outcome to a message. Both entry points wrap the
 * caller's TVUPairCallback to retry one connection failure, using static counters that every run
 * shares. Devices whose label contains "pp" instead wait on a shared countdown timer that polls
 * isPairTokenSuccess.
 */
package com.gardario.android.anywhere.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.engine.TVUEngine;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.HttpUtil;
import app.util.LogUtil;

public final class TVUCCTokenInfo {

    private static final String TAG = "TVUCCTokenInfo";
    /**
     * Query parameter name under which the pair code is appended to the URL stored in
     * extra_restart_app.
     */
    public static final String KEY_QUERY_PARAMETER_CODE = "pairCode";
    /**
     * Any device label that contains this text, not only one that starts with it, switches
     * doPairCodeTask to timer-confirmed mode.
     */
    private static final String KEY_PP_LABEL_PREFIX = "pp";
    private static final String KEY_REGION_GLOBAL = "Global";
    private static final String KEY_REGION_CN = "cn";
    /**
     * Attempts allowed per operation: the first try plus one retry, counted by the two static
     * counters below.
     */
    private static final int MAX_HTTP_REQUEST_COUNT = 2;
    /**
     * Number of one-second sleeps a task makes while the message pipe is down before it gives up,
     * about 16 seconds in all.
     */
    private static final int MAX_WAIT_MSGPIPE_TIME = 16;
    private static final int COUNT_DOWN_INTERVAL_MS = 1000;
    /**
     * At most one timer exists at a time: startCountDownTimer returns early while this is
     * non-null, and cancelCountDownTimer clears it.
     */
    private static CountDownTimer countDownTimer;
    /**
     * Consecutive connection failures of the config request and of pairing. They are static, so
     * all concurrent runs share them, and they reset to 0 on any other outcome or once the limit
     * is reached.
     */
    private static int requestConfigInfoCount = 0;
    private static int pairCodeCount = 0;

    /**
     * Polled each second by the countdown timer. This class only ever sets it to false, so timer
     * mode reports success only if other code sets it true within the 30 seconds.
     */
    public static boolean isPairTokenSuccess;

    /**
     * Starts the configuration request for code against host url, wrapping callback so a null
     * callback is tolerated and a connection failure retries the whole request. The wrapper is
     * also passed on to pairing, so a connection failure that pairing reports also counts toward
     * this retry and can re-run the config request.
     */
    public static void doRequestConfigInfoTask(Context context, SharedPreferences pref, String code, String url,
                                               TVUPairCallback callback) {
        RequestConfigInfoTask requestConfigInfoTask = new RequestConfigInfoTask(context, pref, new TVUPairCallback() {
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
            public void onShowDebugInfo(String info) {
                if (callback != null) {
                    callback.onShowDebugInfo(info);
                }
            }

            @Override
            public void onPopResultInfo(String info) {
                // A connection failure is retried once before it is reported
                if (context.getString(R.string.str_connection_failed).equals(info)) {
                    requestConfigInfoCount++;
                    // The first failure raises the count to 1 and starts a new task with the same
                    // arguments. The second raises it to 2, resets it and reports the failure.
                    if (requestConfigInfoCount >= MAX_HTTP_REQUEST_COUNT) {
                        requestConfigInfoCount = 0;
                        if (callback != null) {
                            callback.onPopResultInfo(info);
                        }
                    } else {
                        doRequestConfigInfoTask(context, pref, code, url, callback);
                    }
                } else {
                    // Any other message, including msgpipe-disconnected and server errors, ends
                    // the retry cycle.
                    requestConfigInfoCount = 0;
                    if (callback != null) {
                        callback.onPopResultInfo(info);
                    }
                }
            }

            @Override
            public void onConfigureChanged(String newPairCode) {
                if (callback != null) {
                    callback.onConfigureChanged(newPairCode);
                }
            }
        });
        // code and url become params[0] and params[1] of doInBackground.
        requestConfigInfoTask.execute(code, url);
    }

    /**
     * Posts the pairing details for pairCode to baseUrl; the device label in the CONFIGURATION
     * preferences decides whether the result is reported directly or through the countdown timer.
     * body must be a JSON object string, because it is parsed and extended in the background.
     */
    public static void doPairCodeTask(Context context, String baseUrl, String body,
                                      String pairCode, String phone, String description,
                                      TVUPairCallback callback) {
        SharedPreferences deviceConfig = context.getSharedPreferences("CONFIGURATION",
                Context.MODE_PRIVATE);
        String configLabel = deviceConfig.getString("DEVICE_CONFIG_LABEL", KEY_REGION_GLOBAL);
        // The label is read on every call, so a retry evaluates it again; a missing label defaults
        // to Global, which contains no "pp".
        final boolean isPPLabel = configLabel.contains(KEY_PP_LABEL_PREFIX);
        if (isPPLabel) {
            // Cleared before the timer starts, so a success flag left from an earlier run is not
            // picked up on the first tick.
            isPairTokenSuccess = false;
            startCountDownTimer(context, callback);
        }
        PairCodeTask pairCodeTask = new PairCodeTask(context, isPPLabel,
                new TVUPairCallback() {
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
                    public void onShowDebugInfo(String info) {
                        if (callback != null) {
                            callback.onShowDebugInfo(info);
                        }
                    }

                    @Override
                    public void onPopResultInfo(String info) {
                        if (context.getString(R.string.str_connection_failed).equals(info)) {
                            pairCodeCount++;
                            if (pairCodeCount >= MAX_HTTP_REQUEST_COUNT) {
                                pairCodeCount = 0;
                                // In timer mode the final connection failure is not reported here;
                                // the timer's onFinish reports it when the 30 seconds run out.
                                if (!isPPLabel) {
                                    if (callback != null) {
                                        callback.onPopResultInfo(info);
                                    }
                                }
                            } else {
                                // The retry re-enters doPairCodeTask, which clears
                                // isPairTokenSuccess again. startCountDownTimer returns early
                                // while the timer is still running, so the 30-second window is not
                                // extended.
                                doPairCodeTask(context, baseUrl, body, pairCode, phone, description,
                                        callback);
                            }
                        } else if (context.getString(R.string.str_info_success).equals(info)) {
                            pairCodeCount = 0;
                            // With a pp label success is reported by the countdown timer
                            if (!isPPLabel) {
                                if (callback != null) {
                                    callback.onPopResultInfo(info);
                                }
                            }
                        } else {
                            // Error codes and msgpipe-disconnected end the attempt at once. In
                            // timer mode the timer is cancelled and its progress is hidden, so the
                            // pending wait does not later report an outcome of its own.
                            pairCodeCount = 0;
                            if (callback != null) {
                                callback.onPopResultInfo(info);
                            }
                            if (isPPLabel) {
                                cancelCountDownTimer();
                                if (callback != null) {
                                    callback.onHideProgress();
                                }
                            }
                        }
                    }

                    @Override
                    public void onConfigureChanged(String newPairCode) {
                        if (callback != null) {
                            callback.onConfigureChanged(newPairCode);
                        }
                    }
                });
        // The arguments map to params[0] through params[4] in doInBackground.
        pairCodeTask.execute(baseUrl, body, pairCode, phone, description);
    }

    /**
     * Shows progress and starts a 30-second timer that ticks every second. A tick reports success
     * once isPairTokenSuccess is true, and expiry reports a connection failure; both paths cancel
     * the timer first, so only one of them reports.
     */
    private static void startCountDownTimer(Context context, TVUPairCallback callback) {
        if (countDownTimer != null) {
            return;
        }
        // Waits up to 30 seconds for the pairing to be confirmed
        countDownTimer = new CountDownTimer(30000, COUNT_DOWN_INTERVAL_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isPairTokenSuccess) {
                    cancelCountDownTimer();
                    if (callback != null) {
                        callback.onHideProgress();
                        callback.onPopResultInfo(context.getString(R.string.str_pair_token_success));
                    }
                }
            }

            @Override
            public void onFinish() {
                // Clears the static reference so that the next pairing can start a new timer.
                cancelCountDownTimer();
                if (callback != null) {
                    callback.onHideProgress();
                    callback.onPopResultInfo(context.getString(R.string.str_connection_failed));
                }
            }
        }.start();
        if (callback != null) {
            callback.onShowProgress(context.getString(R.string.token_is_ongoing));
        }
        LogUtil.logDebugWithTag(TAG, "startCountDownTimer: ");
    }

    /**
     * Does nothing when no timer is running, so several outcome paths may each call it.
     */
    private static void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
            LogUtil.logDebugWithTag(TAG, "cancelCountDownTimer: ");
        }
    }

    /**
     * Parsed from the config reply: errorInfo holds the server settings, label and URLs, and
     * errorCode "0x0" marks success.
     */
    @SerializedName("errorInfo")
    @Expose
    private SuperTokenInfo errorInfo;
    @SerializedName("errorCode")
    @Expose
    private String errorCode;

    public SuperTokenInfo getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(SuperTokenInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Background step that fetches the server settings and writes the returned label and settings
     * into preferences. errorMsg is the message reported on failure and starts as
     * connection-failed.
     */
    private static class RequestConfigInfoTask extends AsyncTask<CharSequence, Void, CharSequence> {

        private final WeakReference<Context> mContext;
        private final SharedPreferences preferences;
        private final TVUPairCallback tvuPairCallback;
        private String requestCode, requestUrl, errorMsg;

        RequestConfigInfoTask(Context context, SharedPreferences preferences, TVUPairCallback tvuPairCallback) {
            mContext = new WeakReference<>(context);
            this.preferences = preferences;
            this.tvuPairCallback = tvuPairCallback;
            // Resolved now, on the calling thread. It is replaced by the server-error text only
            // when a reply parses but is not a success.
            errorMsg = context.getString(R.string.str_connection_failed);
        }

        @Override
        protected void onPreExecute() {
            tvuPairCallback.onShowProgress(mContext.get().getString(R.string.token_is_ongoing));
        }

        @Override
        protected CharSequence doInBackground(CharSequence... params) {
            // Stays null when the post throws, and onPostExecute turns that into a connection
            // failure.
            CharSequence result = null;
            int waitCount = 0;
            // Wait for the message pipe to connect, one second at a time
            while (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waitCount++;
                // With MAX_WAIT_MSGPIPE_TIME at 16, this returns after the sixteenth one-second
                // sleep if the pipe is still down; a pipe that is already up skips the loop.
                if (waitCount == MAX_WAIT_MSGPIPE_TIME) {
                    // The disconnected text itself is returned as the result, and onPostExecute
                    // recognises it by comparing strings.
                    return mContext.get().getString(R.string.msgpipe_disconnected);
                }
            }
            requestCode = String.valueOf(params[0]);
            // params[1] is a host, optionally with a port, to which the fixed environment path is
            // appended. The same URL is later stored for the restart.
            requestUrl = "http://" + params[1] + "/tvucc/token_enviroment.action";
            // Debug callbacks from this method run on the worker thread, not the main thread.
            tvuPairCallback.onShowDebugInfo("RequestConfigInfo url=" + requestUrl);
            try {
                // The request is posted with an empty body. requestCode is not sent here; it is
                // kept for the restart URL and for pairing.
                String body = "";
                result = HttpUtil.doPost(requestUrl, body);
            } catch (IOException e) {
                tvuPairCallback.onShowDebugInfo("RequestConfigInfo exception = " + e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(CharSequence result) {
            tvuPairCallback.onHideProgress();
            tvuPairCallback.onShowDebugInfo("RequestConfigInfo result = " + result);
            // Disconnection is reported only if the pipe is still down at this point; if it came
            // up in the meantime, the text falls through to parsing.
            if (mContext.get().getString(R.string.msgpipe_disconnected).equals(result)
                    && !TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
                tvuPairCallback.onPopResultInfo(mContext.get().getString(R.string.msgpipe_disconnected));
                return;
            }
            // A null result becomes the string "null", which Gson reads as JSON null. The parsed
            // object is then null, so the connection-failed errorMsg is reported.
            parseTVUCCTokenInfo(String.valueOf(result));
        }

        /**
         * Parses the reply. On code 0x0 it syncs the label and compares each server setting with
         * the stored one: if any differ it stores the new settings and asks for a restart,
         * otherwise it starts pairing with the same code. Any other reply reports errorMsg.
         */
        private void parseTVUCCTokenInfo(String result) {
            LogUtil.logDebugWithTag(TAG, "parseTVUCCTokenInfo: " + result);
            TVUCCTokenInfo tvuccTokenInfo = null;
            try {
                Gson gson = new Gson();
                tvuccTokenInfo = gson.fromJson(result, TVUCCTokenInfo.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (tvuccTokenInfo != null && "0x0".equals(tvuccTokenInfo.getErrorCode())) {
                String deviceLabel = tvuccTokenInfo.getErrorInfo().getLabel();
                String deviceLabelLocal = preferences.getString("DEVICE_CONFIG_LABEL",
                        KEY_REGION_GLOBAL);
                // An empty label from the server is stored as private; a non-empty one is written
                // only when it differs from the stored value.
                if (!TextUtils.isEmpty(deviceLabel)) {
                    if (!deviceLabel.equals(deviceLabelLocal)) {
                        preferences.edit()
                                .putString("DEVICE_CONFIG_LABEL", deviceLabel)
                                .apply();
                    }
                } else {
                    preferences.edit()
                            .putString("DEVICE_CONFIG_LABEL", "private")
                            .apply();
                }
                // Each stored value falls back to a built-in default, so a setting that was never
                // stored is compared against that default.
                String psIPLocal = preferences.getString("PEER_SERVICE_IP",
                        "transport.service.example");
                int psPortLocal = preferences.getInt("PEER_SERVICE_PORT",
                        3970);
                String msgPipeIPLocal = preferences.getString("MSG_PIPE_IP",
                        "msgpipe.service.example");
                int msgPipePortLocal = preferences.getInt("MSG_PIPE_PORT",
                        443);
                String tokenIPLocal = preferences.getString("TOKEN_IP",
                        "token.service.example");
                int tokenPortLocal = preferences.getInt("TOKEN_PORT",
                        80);
                String blobIPLocal = preferences.getString("BLOB_IP",
                        "blob.service.example");
                int blobPortLocal = preferences.getInt("BLOB_PORT",
                        80);
                String alertUrlLocal = preferences.getString("ALERT_URL",
                        "https://alerts.service.example/cc/newAlertPage.jsp");
                String userServiceUrlLocal = preferences.getString("USER_SERVICE_URL",
                        "http://users.service.example/userservice");
                String tpcUrlLocal = preferences.getString("TPC_URL",
                        "http://tpsvc.service.example/tp/tr/TransferServlet");
                String tvuMeUrlLocal = preferences.getString("TVUME_URL",
                        "http://me.service.example/meservice");
                String tpdsUrlLocal = preferences.getString("TPDS_URL",
                        "http://tpsvc.service.example/tp/servlet/TPDSService");
                String webRtcUrlLocal = preferences.getString("VOIP_URL",
                        "http://rtc.service.example:9001");
                String uniformApiUrlLocal = preferences.getString("UNIFORMAPI_URL",
                        mContext.get().getString(R.string.release_url_uniformapi));
                String newUserServiceUrlLocal = preferences.getString("NEW_USER_SERVICE_URL",
                        mContext.get().getString(R.string.release_url_newuserservice));
                // These two URLs count as changed only when the server sends a non-empty value
                // that differs from the stored one. For example, an empty uniformapi keeps its
                // flag at 0, and the write below puts the local URL back unchanged.
                int uniformApiUrlAccord = 0, newUserServiceUrlAccord = 0;
                if (!TextUtils.isEmpty(tvuccTokenInfo.getErrorInfo().getUniformapi())
                        && !uniformApiUrlLocal.equals(tvuccTokenInfo.getErrorInfo().getUniformapi())) {
                    uniformApiUrlAccord = 1;
                }
                if (!TextUtils.isEmpty(tvuccTokenInfo.getErrorInfo().getNewuserservice())
                        && !newUserServiceUrlLocal.equals(tvuccTokenInfo.getErrorInfo().getNewuserservice())) {
                    newUserServiceUrlAccord = 1;
                }
                // Any server change is stored and requires a restart; otherwise pairing goes on
                if (!psIPLocal.equals(tvuccTokenInfo.getErrorInfo().getPsIP())
                        || tvuccTokenInfo.getErrorInfo().getPsPort() != psPortLocal
                        || !msgPipeIPLocal.equals(tvuccTokenInfo.getErrorInfo().getMsgPipeIP())
                        || tvuccTokenInfo.getErrorInfo().getMsgPipePort() != msgPipePortLocal
                        || !tokenIPLocal.equals(tvuccTokenInfo.getErrorInfo().getTokenIP())
                        || tvuccTokenInfo.getErrorInfo().getTokenPort() != tokenPortLocal
                        || !blobIPLocal.equals(tvuccTokenInfo.getErrorInfo().getBlobIP())
                        || tvuccTokenInfo.getErrorInfo().getBlobPort() != blobPortLocal
                        || !alertUrlLocal.equals(tvuccTokenInfo.getErrorInfo().getAlertUrl())
                        || !userServiceUrlLocal.equals(tvuccTokenInfo.getErrorInfo().getUserUrl())
                        || !tpcUrlLocal.equals(tvuccTokenInfo.getErrorInfo().getTpcUrl())
                        || !tvuMeUrlLocal.equals(tvuccTokenInfo.getErrorInfo().getTvuMeUrl())
                        || !tpdsUrlLocal.equals(tvuccTokenInfo.getErrorInfo().getTpdsUrl())
                        || !webRtcUrlLocal.equals(tvuccTokenInfo.getErrorInfo().getWebRTCUrl())
                        || uniformApiUrlAccord != 0 || newUserServiceUrlAccord != 0) {
                    // Writes all server settings in one apply and sets MODE to Custom. Under
                    // extra_restart_app it stores requestUrl with ?pairCode= and the code
                    // appended, so code 1234 gives requestUrl?pairCode=1234.
                    preferences.edit()
                            .putString("MODE", "Custom")
                            .putString("PEER_SERVICE_IP", tvuccTokenInfo.getErrorInfo().getPsIP())
                            .putInt("PEER_SERVICE_PORT", tvuccTokenInfo.getErrorInfo().getPsPort())
                            .putString("MSG_PIPE_IP", tvuccTokenInfo.getErrorInfo().getMsgPipeIP())
                            .putInt("MSG_PIPE_PORT", tvuccTokenInfo.getErrorInfo().getMsgPipePort())
                            .putString("TOKEN_IP", tvuccTokenInfo.getErrorInfo().getTokenIP())
                            .putInt("TOKEN_PORT", tvuccTokenInfo.getErrorInfo().getTokenPort())
                            .putString("BLOB_IP", tvuccTokenInfo.getErrorInfo().getBlobIP())
                            .putInt("BLOB_PORT", tvuccTokenInfo.getErrorInfo().getBlobPort())
                            .putString("ALERT_URL", tvuccTokenInfo.getErrorInfo().getAlertUrl())
                            .putString("USER_SERVICE_URL", tvuccTokenInfo.getErrorInfo().getUserUrl())
                            .putString("TPC_URL", tvuccTokenInfo.getErrorInfo().getTpcUrl())
                            .putString("TVUME_URL", tvuccTokenInfo.getErrorInfo().getTvuMeUrl())
                            .putString("TPDS_URL", tvuccTokenInfo.getErrorInfo().getTpdsUrl())
                            .putString("VOIP_URL", tvuccTokenInfo.getErrorInfo().getWebRTCUrl())
                            .putString("UNIFORMAPI_URL",
                                    TextUtils.isEmpty(tvuccTokenInfo.getErrorInfo().getUniformapi()) ?
                                            uniformApiUrlLocal :
                                            tvuccTokenInfo.getErrorInfo().getUniformapi())
                            .putString("NEW_USER_SERVICE_URL",
                                    TextUtils.isEmpty(tvuccTokenInfo.getErrorInfo().getNewuserservice()) ?
                                            newUserServiceUrlLocal :
                                            tvuccTokenInfo.getErrorInfo().getNewuserservice())
                            .putString("extra_restart_app", requestUrl
                                    + "?" + KEY_QUERY_PARAMETER_CODE + "=" + requestCode)
                            .apply();
                    // Pairing is not started on this path; the caller gets the restart text
                    // through onConfigureChanged instead.
                    tvuPairCallback.onConfigureChanged(mContext.get().getString(R.string.str_restart));
                } else {
                    // The pairing details come from stored settings. phone and description may be
                    // null, and PairCodeTask sends them as empty strings.
                    String baseUrl = ChatSettingView.getCcBaseUrl(preferences);
                    String body = ChatSettingView.buildDeviceInfoJson(mContext.get());
                    String phone = preferences.getString("TVUCC_PHONE", null);
                    String description = preferences.getString("TVUCC_DESCRIPTION", null);
                    // tvuPairCallback is the wrapper from doRequestConfigInfoTask, so pairing
                    // results pass through both retry wrappers.
                    doPairCodeTask(mContext.get(), baseUrl, body, requestCode, phone, description,
                            tvuPairCallback);
                }
            } else {
                // A reply that parsed but lacks code 0x0 counts as a server error; a null parse
                // keeps the connection-failed text.
                if (tvuccTokenInfo != null) {
                    errorMsg = mContext.get().getString(R.string.str_server_error);
                }
                tvuPairCallback.onPopResultInfo(errorMsg);
            }
        }

    }

    /**
     * Background step that posts the pairing request; in timer mode it leaves the progress display
     * to the countdown timer.
     */
    private static class PairCodeTask extends AsyncTask<CharSequence, Void, CharSequence> {

        private final WeakReference<Context> mContext;
        private final TVUPairCallback tvuPairCallback;
        private final boolean isPPLabel;
        private CharSequence pairResult;
        private JSONObject jsonObject;

        PairCodeTask(Context context, boolean isPPLabel, TVUPairCallback tvuPairCallback) {
            mContext = new WeakReference<>(context);
            this.tvuPairCallback = tvuPairCallback;
            this.isPPLabel = isPPLabel;
            // This default has no errorCode, so parseQRCodeErrorInfo maps it to connection failed
            // whether or not Gson can read it.
            pairResult = "{errorInfo:\"" + mContext.get().getString(R.string.str_connection_failed) + "\"}";
        }

        @Override
        protected void onPreExecute() {
            // In timer mode startCountDownTimer already shows progress; otherwise progress is
            // shown here only if the pipe is not yet connected.
            if (!isPPLabel) {
                if (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
                    tvuPairCallback.onShowProgress(mContext.get().getString(R.string.token_is_ongoing));
                }
            }
        }

        @Override
        protected CharSequence doInBackground(CharSequence... params) {
            int waitCount = 0;
            // Wait for the message pipe to connect, one second at a time
            while (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waitCount++;
                if (waitCount == MAX_WAIT_MSGPIPE_TIME) {
                    // Returning null, unlike the config task's text result, tells onPostExecute
                    // that the wait timed out.
                    return null;
                }
            }
            // params[0] is the base URL to which the pair action path is appended.
            String url = params[0] + "/token_pair.action";
            String body;
			try {
				// An empty or null code, phone or description is sent as an empty string, and
				// supportMeeting is always 1. These keys overwrite any keys of the same name in
				// params[1].
				body = (jsonObject = new JSONObject(params[1].toString()))
						.put("tokenCode.code", TextUtils.isEmpty(params[2]) ? "" : params[2])
						.put("tokenDevice.phone", TextUtils.isEmpty(params[3]) ? "" : params[3])
						.put("tokenDevice.description", TextUtils.isEmpty(params[4]) ? "" : params[4])
						.put("device.supportMeeting", 1)
						.toString();
                LogUtil.logDebugWithTag(TAG, "doInBackground: url = " + url + ",body = " + body);
                tvuPairCallback.onShowDebugInfo("PairCode url = " + url + ",body = " + body);
                // On IOException or JSONException pairResult keeps its default, so the outcome is
                // a connection failure.
                pairResult = HttpUtil.doPost(url, body);
            } catch (IOException e) {
            	tvuPairCallback.onShowDebugInfo("PairCode exception = " + e.getMessage());
            } catch (JSONException e) {
				e.printStackTrace();
			}
            return pairResult;
        }

        @Override
        protected void onPostExecute(CharSequence result) {
            LogUtil.logDebugWithTag(TAG, "onPostExecute: result= " + result);
            if (!isPPLabel) {
                tvuPairCallback.onHideProgress();
            }
            // Null means the pipe wait timed out; the message depends on whether the pipe has
            // connected since then.
            if (result == null) {
                if (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
                    tvuPairCallback.onPopResultInfo(mContext.get().getString(R.string.msgpipe_disconnected));
                } else {
                    tvuPairCallback.onPopResultInfo(mContext.get().getString(R.string.str_connection_failed));
                }
            } else {
                tvuPairCallback.onShowDebugInfo("PairCode Result = " + result);
                // Maps the reply's errorCode to a user message. In timer mode the wrapper in
                // doPairCodeTask holds back the success text.
                String qrCodeInfo = TVUPairTokenInfo.parseQRCodeErrorInfo(mContext.get(), result.toString());
                tvuPairCallback.onPopResultInfo(qrCodeInfo);
            }
        }

    }
}
