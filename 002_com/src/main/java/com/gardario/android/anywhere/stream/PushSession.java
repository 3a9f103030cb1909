/*
 * Asks a server, in two HTTP steps, to start or stop pushing to an external RTMP URL.
 * setCredentials must come first, storing the app key, secret, account and a SHA-512 digest of the
 * password; start then records the targets, derives the server base from a stored preference URL
 * and queues accessSession on the executor. The queued task posts a signed login body and, on
 * success, posts a second signed body with the returned session to the start or stop endpoint.
 * Each path ends by passing a message to the callback, if one is set, on the executor's thread.
 */
package com.gardario.android.anywhere.stream;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.util.HttpPostUtils;
import com.gardario.android.anywhere.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;

public final class PushSession {
    /**
     * Runs each queued session; setExecutor affects only later start calls, since the task is
     * handed over inside start.
     */
    private ExecutorService executor;
    private String appKey;
    private String appSecret;
    private String email;
    private String password;
    private String rtmpUrl;
    private String terminalId;
    private String roomId;
    private String serverUrl;
    private PushStreamService.Callback callback;

    public PushSession(ExecutorService executorService) {
        this.executor = executorService;
    }

    public void setExecutor(ExecutorService executorService) {
        this.executor = executorService;
    }

    private void accessSession(final String accessUrl, final String body, final boolean isDirect) {
        LogUtils.debug("TVUPushStream", "accessSession: url=" + accessUrl);
        final String serverUrl = this.serverUrl;
        final String terminalId = this.terminalId;
        final String roomId = this.roomId;
        final String rtmpUrl = this.rtmpUrl;
        final PushStreamService.Callback callback = this.callback;
        this.executor.execute(new Runnable() {
            public void run() {
                try {
                    // Blocking POST on the executor thread; String.valueOf turns a null reply into
                    // the text null before parsing.
                    PushStreamService.SessionResponse resp2 = PushStreamService.SessionResponse.fromJson(String.valueOf(HttpPostUtils.postJson(accessUrl, body)));
                    LogUtils.debug("TVUPushStream", "accessSession onResponse: code=" + resp2.getErrorCode() + ", msg=" + resp2.getErrorInfo());
                    // Success is only the exact code string 0x0; any other code reports the login
                    // reply's errorInfo and skips the second request.
                    if ("0x0".equals(resp2.getErrorCode())) {
                        String session = resp2.getResult();
                        // isDirect true posts to the start endpoint, false to the stop endpoint.
                        String pushUrl = isDirect ? serverUrl + "/startPushExternalUrl" : serverUrl + "/stopPushExternalUrl";
                        // Built with a fresh timestamp and signature, separate from those in the
                        // login body.
                        String body = PushSession.this.buildPushBody(session, terminalId, roomId, rtmpUrl);
                        LogUtils.debug("TVUPushStream", "pushStream: url=" + pushUrl);
                        PushStreamService.ErrorResponse err1 = PushStreamService.ErrorResponse.fromJson(String.valueOf(HttpPostUtils.postJson(pushUrl, body)));
                        String msg = err1.getErrorInfo();
                        LogUtils.debug("TVUPushStream", "pushStream onResponse: code=" + err1.getErrorCode() + ", msg=" + msg);
                        // Reports the push reply's errorInfo whatever its code, so the callback
                        // must read the message itself to tell success from failure.
                        PushSession.this.notifyResult(callback, msg);
                        return;
                    }
                    PushSession.this.notifyResult(callback, resp2.getErrorInfo());
                } catch (Exception e) {
                    // Any exception in either request or parse ends here and reports its message,
                    // which can be null.
                    PushSession.this.notifyResult(callback, e.getMessage());
                    LogUtils.error("TVUPushStream", "accessSession JsonSyntaxException: " + e.getMessage());
                }
            }
        });
    }

    /**
     * With no callback set, the result is dropped.
     */
    private void notifyResult(PushStreamService.Callback cb, String message) {
        if (cb != null) {
            cb.onResult(message);
        }
    }

    /**
     * The signature is computeDigest with MD5 over the app secret followed by the decimal
     * millisecond timestamp that the body also carries; secret s at time 1000 signs the text
     * s1000. Values are inserted without JSON escaping, so none may contain a quote or backslash.
     */
    private String buildAuthBody() {
        long timestamp = System.currentTimeMillis();
        String signature = TvuAnywhereUtils.computeDigest("MD5", this.appSecret + timestamp);
        return "{\"appkey\":\"" + this.appKey + "\"" + ",\"timestamp\":\"" + timestamp + "\"" +
                ",\"signature\":\"" + signature + "\"" +
                ",\"email\":\"" + this.email + "\"" +
                ",\"password\":\"" + this.password + "\"" +
                "}";
    }

    /**
     * Same signing as buildAuthBody, plus the session and targets: ids pass through normalizeId,
     * so an empty id is written as the quoted text null, and the RTMP URL is Base64 so its
     * characters need no escaping.
     */
    private String buildPushBody(String session, String terminalId, String roomId, String rtmpUrl) {
        long timestamp = System.currentTimeMillis();
        String signature = TvuAnywhereUtils.computeDigest("MD5", this.appSecret + timestamp);
        return "{\"appkey\":\"" + this.appKey + "\"" +
                ",\"timestamp\":\"" + timestamp + "\"" +
                ",\"signature\":\"" + signature + "\"" +
                ",\"session\":\"" + session + "\"" +
                ",\"tid\":\"" + normalizeId(terminalId) + "\"" +
                ",\"rid\":\"" + normalizeId(roomId) + "\"" +
                ",\"rtmpUrl\":\"" + base64Encode(rtmpUrl) + "\"" +
                "}";
    }

    /**
     * Reads ALERT_URL from the private CONFIGURATION preferences, with a built-in default, and
     * cuts it just after the first occurrence of keyword: host/tvucc/page.jsp with tvucc gives
     * host/tvucc. Returns null when the URL is empty or lacks the keyword.
     */
    private String getServerUrl(Context context, String keyword) {
        String url = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).getString("ALERT_URL", "https://cc-ms.example/tvucc/newAlertPage.jsp");
        if (!TextUtils.isEmpty(url) && url.contains(keyword)) {
            return url.substring(0, url.indexOf(keyword) + keyword.length());
        }
        return null;
    }

    /**
     * The password is kept only as its SHA-512 digest, which buildAuthBody sends; this must run
     * before start, which builds the login body at once.
     */
    public void setCredentials(String appKey, String appSecret, String account, String password) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.email = account;
        this.password = TvuAnywhereUtils.computeDigest("SHA-512", password);
    }

    /**
     * These fields are written before the task is queued, which keeps its own copy of the callback
     * and targets, so a second start does not change a session still in flight.
     */
    public void start(Context context, String rtmpUrl, String terminalId, String roomId, boolean isDirect, PushStreamService.Callback callback) {
        this.rtmpUrl = rtmpUrl;
        this.terminalId = terminalId;
        this.roomId = roomId;
        this.callback = callback;
        // When the stored URL lacks tvucc, serverUrl is null and both request URLs begin with the
        // text null.
        this.serverUrl = getServerUrl(context, "tvucc");
        accessSession(this.serverUrl + "/accessSession", buildAuthBody(), isDirect);
    }

    /**
     * Empty or null gives null; 0xAB12 and AB12 both give ab12, so ids match with or without the
     * 0x prefix.
     */
    public String normalizeId(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        if (!str.startsWith("0x")) {
            return str.toLowerCase();
        }
        // Since str starts with 0x, the first x is at index 1, so this drops exactly the
        // two-character prefix.
        return str.substring(str.indexOf("x") + 1, str.length()).toLowerCase();
    }

    /**
     * NO_WRAP keeps line breaks out of the result so it fits inside one JSON string; UTF-8 is a
     * charset every Java platform must support, so the empty-array fallback is not reached.
     */
    public String base64Encode(String str) {
        byte[] bytes = new byte[0];
        try {
            bytes = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
