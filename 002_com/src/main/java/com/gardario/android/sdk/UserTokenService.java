/*
 * Signs and posts JSON requests to a server whose base URL is cut from a stored preference, to add
 * or remove a pack's pairing with receivers or to rename a pack. setCredentials must run before
 * addPackToken or removePackToken. Those two calls store the pack id, receiver ids and callback,
 * open an access session, and use the session string it returns for the pair request. All network
 * calls run on the supplied executor, and outcomes, including caught exceptions, go to
 * TVUServiceCallback.onResult.
 */
package com.gardario.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.gardario.android.anywhere.util.HttpPostUtils;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.engine.TVUEngine;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class UserTokenService {
    private static final String TAG = "TVUSDKUserService";

    private ExecutorService executor;
    /**
     * These three fields are overwritten by each addPackToken or removePackToken call; postAndPair
     * copies them before queuing work.
     */
    private TVUServiceCallback callback;
    private String[] receiverIds;
    private String email;
    /**
     * Holds the lowercase hex SHA-512 of the string given to setCredentials; it is sent as the
     * password field of the access-session body.
     */
    private String passwordHash;
    private String appKey;
    /**
     * Each MD5 request signature hashes this secret followed by the millisecond timestamp digits.
     */
    private String secret;
    private String packId;

    UserTokenService(ExecutorService executor) {
        this.executor = executor;
    }

    void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    void setCredentials(String appKey, String secret, String email, String passwordHash) {
        this.appKey = appKey;
        this.secret = secret;
        this.email = email;
        // A null argument throws NullPointerException inside digest, because only the algorithm
        // and encoding exceptions are caught there.
        this.passwordHash = digest("SHA-512", passwordHash);
    }

    void addPackToken(Context context, String packId, String[] receiverIds, TVUServiceCallback callback) {
        this.packId = packId;
        this.receiverIds = receiverIds;
        this.callback = callback;

        final String uri = getServerUrl(context, "tvucc");
        final String url = uri + "/addPackToken";
        // Add and remove share the same session-then-pair flow; only the final endpoint differs.
        sendAccessSession(context, url);
    }

    void removePackToken(Context context, String packId, String[] receiverIds, TVUServiceCallback callback) {
        this.packId = packId;
        this.receiverIds = receiverIds;
        this.callback = callback;

        final String uri = getServerUrl(context, "tvucc");
        final String url = uri + "/removePackToken";
        sendAccessSession(context, url);
    }

    /**
     * Uses its own appKey, secret and sessionId arguments rather than the stored credentials, and
     * opens no access session.
     */
    void modifyPackName(Context context, String appKey, String secret, String sessionId, final String name,
                        final String packId, final TVUServiceCallback callback) {
        final String uri = getServerUrl(context, "tvucc");
        final String url = uri + "/modifyPackName";
        // The body is built on the calling thread, so its timestamp is taken when this method is
        // called, not when the request runs.
        final String body = buildModifyNameBody(appKey, secret, sessionId, name, packId);
        LogUtils.info(TAG, "modifyDeviceName: url = " + url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // String.valueOf turns a null response into the text "null", which JSONObject
                    // rejects, so that case ends in the catch branch.
                    JSONObject object = new JSONObject(String.valueOf(HttpPostUtils.postJson(url, body)));
                    String error_code = object.getString("errorCode");
                    // Only the success code "0x0" pushes the new name to the native engine; the
                    // raw error code string is reported in every case.
                    if ("0x0".equals(error_code)) {
                        TVUEngine.getInstance().native_set_token_name(name);
                    }
                    callback.onResult(error_code);
                } catch (Exception e) {
                    // The message may be null, so the callback can receive null.
                    callback.onResult(e.getMessage());
                }
            }
        });
    }

    /**
     * Opens an access session and then posts the pairing request to the given URL.
     *
     * @param context A valid context.
     */
    private void sendAccessSession(Context context, final String pairTokenUrl) {
        // For example, secret "s" and timestamp 42 give the MD5 hex of "s42".
        long timestamp = System.currentTimeMillis();
        String signature_base = secret + timestamp;
        String signature = digest("MD5", signature_base);
        String uri = getServerUrl(context, "tvucc");
        String accessSessionUrl = uri + "/accessSession";
        String accessSessionBody = buildAccessSessionBody(timestamp, signature);
        LogUtils.debug(TAG, "addOrRemoveTokenPairWithPid: sessionUrl=" + accessSessionUrl);
        postAndPair(accessSessionUrl, accessSessionBody, pairTokenUrl);
    }

    private void postAndPair(final String url, final String body, final String pairTokenUrl) {
        // Copying into locals keeps the queued request tied to this call's values even if another
        // call overwrites the fields before it runs.
        final String packId = this.packId;
        final String[] receiverIds = this.receiverIds;
        final TVUServiceCallback callback = this.callback;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TVUSDKErrorInfo errorInfo = TVUSDKErrorInfo.fromJson(String.valueOf(HttpPostUtils.postJson(url, body)));
                    LogUtils.debug(TAG, "accessSession onResponse: code=" + errorInfo.getErrorCode()
                            + ", msg=" + errorInfo.getErrorInfo());
                    // On "0x0" the result field carries the session, and the pair request runs
                    // synchronously on this same executor thread; otherwise the server's errorInfo
                    // text is reported and no pair request is made.
                    if ("0x0".equals(errorInfo.getErrorCode())) {
                        doPair(errorInfo.getResult(), pairTokenUrl, packId, receiverIds, callback);
                    } else {
                        callback.onResult(errorInfo.getErrorInfo());
                    }
                } catch (Exception e) {
                    // The callback runs before the log line, so the error is reported even if
                    // logging fails.
                    callback.onResult(e.getMessage());
                    LogUtils.error(TAG, "onFailure: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Reads the shared fields at call time, unlike the postAndPair path, which passes copied
     * values.
     */
    private void doPair(String session, String pairTokenUrl) throws Exception {
        doPair(session, pairTokenUrl, packId, receiverIds, callback);
    }

    private void doPair(String session, String pairTokenUrl, String packId, String[] receiverIds,
                        TVUServiceCallback callback) throws Exception {
        // A fresh timestamp and signature are made here, separate from those of the access-session
        // request.
        long timestamp = System.currentTimeMillis();
        String signature_base = secret + timestamp;
        String signature = digest("MD5", signature_base);
        String pairTokenBody = buildPairTokenBody(timestamp, signature, session, packId, receiverIds);
        LogUtils.debug(TAG, "doPair: tokenUrl=" + pairTokenUrl);
        TVUSDKErrorInfo errorInfo = TVUSDKErrorInfo.fromJson(String.valueOf(HttpPostUtils.postJson(pairTokenUrl, pairTokenBody)));
        String result = errorInfo.getErrorInfo();
        LogUtils.debug(TAG, "doPair onResponse: code=" + errorInfo.getErrorCode()
                + ", msg=" + result);
        // Reports the errorInfo text, not the code, on success and on failure alike; the code is
        // only logged.
        callback.onResult(result);
    }

    private String buildAccessSessionBody(long timestamp, String signature) {
        // Only the email goes through JSONObject.quote. The timestamp is sent as a JSON string
        // here, whereas buildPairTokenBody sends it as a number.
        return "{\"appkey\":\"" + appKey + "\"" + ",\"timestamp\":\"" + timestamp +
                "\",\"signature\":\"" + signature + "\",\"email\":" + JSONObject.quote(String.valueOf(email)) +
                ",\"password\":\"" + passwordHash + "\"" + "}";
    }

    private String buildPairTokenBody(long timestamp, String signature, String session) {
        return buildPairTokenBody(timestamp, signature, session, packId, receiverIds);
    }

    private String buildPairTokenBody(long timestamp, String signature, String session, String packId,
                                      String[] receiverIds) {
        Gson gson = new Gson();
        // Gson serializes the map, so receiverIds becomes a JSON array; HashMap leaves key order
        // unspecified.
        Map<String, Object> params = new HashMap<>(6);
        params.put("appkey", appKey);
        params.put("timestamp", timestamp);
        params.put("signature", signature);
        params.put("session", session);
        // For example "0xAB12" becomes "ab12". A null or empty id makes normalizeId return null,
        // which String.valueOf turns into the text "null".
        params.put("packId", String.valueOf(normalizeId(packId)));
        params.put("receiverIds", receiverIds);
        return gson.toJson(params);
    }

    private String buildModifyNameBody(String appkey, String secret, String sessionId, String tokenName,
                                       String packId) {
        // Signs with the secret argument rather than the stored secret field.
        long timestamp = System.currentTimeMillis();
        String signature_base = secret + timestamp;
        String signature = digest("MD5", signature_base);
        return "{\"appkey\":\"" + appkey + "\",\"timestamp\":\"" + timestamp + "\"" +
                ",\"signature\":\"" + signature + "\"" + ",\"session\":\"" + sessionId + "\"" +
                ",\"name\":" + JSONObject.quote(String.valueOf(tokenName)) + ",\"packId\":\"" + packId + "\"" + "}";
    }

    private String digest(String algorithm, String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(str.getBytes("UTF-8"));
            byte[] digest = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digest) {
                // Adding 0x100 keeps a leading zero: byte 0x0A gives "10a", and substring(1, 3)
                // keeps "0a", so each byte gives exactly two lowercase hex digits.
                hexString.append(Integer.toHexString(0x0100 + (digestByte & 0x00FF)).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unavailable algorithm or encoding yields an empty string instead of an exception.
            return "";
        }
    }

    /**
     * Truncates the stored ALERT_URL just after the first occurrence of the filter, so
     * "host/tvucc/page.jsp" with filter "tvucc" gives "host/tvucc". Returns null when context is
     * null or the filter is absent.
     */
    private String getServerUrl(Context context, String fileter) {
        String urlStr = null;
        if (context == null) {
            return null;
        }

        SharedPreferences customizedPreferences = context.getSharedPreferences("CONFIGURATION",
                Context.MODE_PRIVATE);
        String urlString = customizedPreferences.getString("ALERT_URL", "https://cc-ms.example/tvucc/newAlertPage.jsp");
        if (!TextUtils.isEmpty(urlString) && urlString.contains(fileter)) {
            int indexOf = urlString.indexOf(fileter);
            urlStr = urlString.substring(0, indexOf + fileter.length());
        }

        return urlStr;
    }

    private String normalizeId(String initialId) {
        // Only a lowercase "0x" prefix is stripped, so "0X1F" stays "0x1f"; the first "x" is then
        // at index 1, so the substring starts at index 2.
        if (TextUtils.isEmpty(initialId))
            return null;
        else if (!initialId.startsWith("0x")) {
            return initialId.toLowerCase();
        } else {
            return initialId.substring(initialId.indexOf("x") + 1, initialId.length()).toLowerCase();
        }

    }
}
