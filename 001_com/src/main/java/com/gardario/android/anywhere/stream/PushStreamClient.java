/*
 * Drives a two-request push-stream control exchange against a server whose base URL comes from a
 * stored setting. setCredentials must be called first, because both request bodies send the app
 * key and are signed with the secret. startPushStream then stores the stream parameters, resolves
 * the base URL and queues the work on the executor. On the worker thread, the first reply supplies
 * a session string that goes into the second request, and the outcome text reaches the callback on
 * that same thread.
 */
package com.gardario.android.anywhere.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import app.util.HttpUtil;
import app.util.LogUtil;

import com.gardario.android.anywhere.AppConfig;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;

/**
 * Two-step flow: accessSession yields a session, then startPushExternalUrl or stopPushExternalUrl
 * uses it. Request state lives in fields, and each request captures tid, rid, rtmpUrl, callback
 * and baseUrl before its task is queued.
 */
public final class PushStreamClient {

    /**
     * Runs every queued request; setExecutor can replace it, and the replacement only affects
     * requests sent afterwards.
     */
    private ExecutorService executor;
    private PushStreamService.Callback callback;

    private String appKey;
    private String secret;
    private String email;
    private String passwordHash;

    private String baseUrl;
    private String rtmpUrl;
    private String tid;
    private String rid;

    public PushStreamClient(ExecutorService executor) {
        this.executor = executor;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    private void sendSessionRequest(final String url, final String data, final boolean start) {
        LogUtil.logInfo("TVUPushStream", "accessSession: url=" + url);
        // The fields are copied into finals before queueing, so a later startPushStream call,
        // which overwrites the fields, cannot change a request already waiting on the executor.
        final String reqBaseUrl = baseUrl;
        final String reqTid = tid;
        final String reqRid = rid;
        final String reqRtmpUrl = rtmpUrl;
        final PushStreamService.Callback reqCallback = callback;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final PushStreamService.AccessResponse accessResponse = PushStreamService.AccessResponse.parse(String.valueOf(HttpUtil.doPost(url, data)));
                    LogUtil.logInfo("TVUPushStream", "accessSession onResponse: code=" + accessResponse.getErrorCode() + ", msg=" + accessResponse.getErrorInfo());

                    // Only the exact code "0x0" counts as success, and its result field becomes
                    // the session in the second body.
                    if ("0x0".equals(accessResponse.getErrorCode())) {
                        final String result = accessResponse.getResult();
                        // start chooses the second endpoint: true goes to startPushExternalUrl and
                        // false to stopPushExternalUrl, both under the same base URL.
                        final String urlSession = (start ? reqBaseUrl + "/startPushExternalUrl" : reqBaseUrl + "/stopPushExternalUrl");
                        final String bodySession = buildPushBody(result, reqTid, reqRid, reqRtmpUrl);
                        LogUtil.logInfo("TVUPushStream", "pushStream: url=" + urlSession);

                        final PushStreamService.ErrorResponse pushResponse = PushStreamService.ErrorResponse.parse(String.valueOf(HttpUtil.doPost(urlSession, bodySession)));
                        final String result2 = pushResponse.getErrorInfo();
                        LogUtil.logInfo("TVUPushStream", "pushStream onResponse: code=" + pushResponse.getErrorCode() + ", msg=" + result2);
                        // The callback gets the second reply's errorInfo here, the first reply's
                        // errorInfo on a non-success code, or the exception message when a request
                        // or parse throws.
                        notifyResult(reqCallback, result2);
                    } else {
                        notifyResult(reqCallback, accessResponse.getErrorInfo());
                    }
                } catch (Exception e) {
                    notifyResult(reqCallback, e.getMessage());
                    LogUtil.logDebugWithTag("TVUPushStream", "accessSession JsonSyntaxException: " + e.getMessage());
                }
            }
        });
    }

    private void notifyResult(PushStreamService.Callback callback, String resultMessage) {
        if (callback != null) {
            callback.onResult(resultMessage);
        }
    }

    // ---------- Body builders ----------

    private String buildAccessBody() {
        // The signature is the MD5 digest of the secret followed by the decimal millisecond
        // timestamp, and that same timestamp is sent so the server can recompute it; for example,
        // secret "s" at time 1000 signs "s1000".
        long timestamp = System.currentTimeMillis();
        String signature = AppConfig.digest("MD5", secret + timestamp);

        // Values are concatenated without JSON escaping.
        return "{" +
                "\"appkey\":\"" + appKey + "\"," +
                "\"timestamp\":\"" + timestamp + "\"," +
                "\"signature\":\"" + signature + "\"," +
                "\"email\":\"" + email + "\"," +
                "\"password\":\"" + passwordHash + "\"" +
                "}";
    }

    private String buildPushBody(String session, String tid, String rid, String rtmpUrl) {
        long timestamp = System.currentTimeMillis();
        String signature = AppConfig.digest("MD5", secret + timestamp);

        // Ids pass through normalizeId and the RTMP URL is Base64 encoded, so the URL's characters
        // travel as plain Base64 text inside the JSON string.
        return "{" +
                "\"appkey\":\"" + appKey + "\"," +
                "\"timestamp\":\"" + timestamp + "\"," +
                "\"signature\":\"" + signature + "\"," +
                "\"session\":\"" + session + "\"," +
                "\"tid\":\"" + normalizeId(tid) + "\"," +
                "\"rid\":\"" + normalizeId(rid) + "\"," +
                "\"rtmpUrl\":\"" + base64Encode(rtmpUrl) + "\"" +
                "}";
    }

    // ---------- URL/base URL resolution ----------

    private String getBaseUrl(Context context, String suffixCandidate) {
        SharedPreferences settings = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        String oldUrl = settings.getString("ALERT_URL", "https://cc-ms.example/tvucc/newAlertPage.jsp");

        if (TextUtils.isEmpty(oldUrl)) return null;
        if (!oldUrl.contains(suffixCandidate)) return null;

        int lastIndex = oldUrl.indexOf(suffixCandidate);
        return oldUrl.substring(0, lastIndex + suffixCandidate.length());
    }

    // ---------- Public API ----------

    public void setCredentials(String appKey, String secret, String email, String password) {
        this.appKey = appKey;
        this.secret = secret;
        this.email = email;
        // Only the SHA-512 digest of the password is kept, and that digest is what the access body
        // sends.
        this.passwordHash = AppConfig.digest("SHA-512", password);
    }

    public void startPushStream(Context context, String rtmpUrl, String tid, String rid,
                                boolean start, PushStreamService.Callback callback) {
        this.rtmpUrl = rtmpUrl;
        this.tid = tid;
        this.rid = rid;
        this.callback = callback;

        // The base URL is resolved on every call, so a changed ALERT_URL setting takes effect on
        // the next request.
        this.baseUrl = getBaseUrl(context, "tvucc");
        sendSessionRequest(baseUrl + "/accessSession", buildAccessBody(), start);
    }

    // ---------- Helpers ----------

    public String normalizeId(String id) {
        // Null or empty input gives null; a leading "0x" is stripped and the rest lower-cased, so
        // "0xAB12" gives "ab12", and "AB12" also gives "ab12".
        if (TextUtils.isEmpty(id)) return null;
        if (!id.startsWith("0x")) return id.toLowerCase();
        return id.substring(id.indexOf("x") + 1, id.length()).toLowerCase();
    }

    public String base64Encode(String rtmpUrl) {
        // If UTF-8 were unavailable the empty array would remain and the result would be an empty
        // string; NO_WRAP keeps the output on one line without newline characters.
        byte[] data = new byte[0];
        try {
            data = rtmpUrl.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
