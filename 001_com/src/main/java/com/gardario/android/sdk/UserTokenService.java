/*
 * Authenticates an app against a server and then adds or removes pairings between a pack id and
 * receiver ids, or renames a pack. setAppKeyAndSecret stores the credentials and opens a session
 * with no follow-up request. addPackToken and removePackToken save their pack, receivers and
 * callback in fields and then run a two-step chain: an accessSession POST whose result supplies
 * the session id for the pairing POST. modifyPackName takes its credentials and session as
 * arguments instead. Network calls run on the supplied executor, and results reach the caller only
 * through the callback.
 */
package com.gardario.android.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.gardario.android.engine.TVUEngine;

import app.util.HttpUtil;
import app.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

final class UserTokenService {
    /**
     * setExecutor can replace this, but tasks already submitted stay on the executor they were
     * given to.
     */
    private ExecutorService executor;

    /**
     * The callback, pack and receiver fields are overwritten by each add or remove call.
     * postAccessAndPair copies them on the calling thread, so each queued task keeps the values
     * from its own call.
     */
    private TVUServiceCallback callback;
    private String appKey;
    private String appSecret;
    private String email;
    private String password;
    private String packId;
    private String[] receiverIds;

    UserTokenService(ExecutorService executor) {
        this.executor = executor;
    }

    void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    void setAppKeyAndSecret(Context context, String appKey, String appSecret, String email, String password) {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            LogUtil.logDebugWithTag("TVUSDKUserService", "setAppKeyAndSecret: The parameter is null!");
            return;
        }
        // Key and secret must each be exactly 32 characters. If any check fails, the method
        // returns early and any earlier stored credentials stay unchanged.
        if ((appKey.length() != 32) || (appSecret.length() != 32)) {
            LogUtil.logDebugWithTag("TVUSDKUserService", "setAppKeyAndSecret: The length of appkey or appsecret is incorrect!");
            return;
        }
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.email = email;
        // The raw password is not kept. It is stored as a 128-character lowercase SHA-512 hex
        // string, and that hash is what goes into the session body.
        this.password = digest("SHA-512",password);

        // A null tokenUrl makes the chain stop after a successful session, so no callback fires on
        // success. On failure, whatever callback an earlier add or remove call left in the field
        // is notified.
        sendAccessSession(context, null);
    }

    void addPackToken(Context context, String pid, String[] receiverIds, TVUServiceCallback callback) {
        this.packId = pid;
        this.receiverIds = receiverIds;
        this.callback = callback;

        String tokenUrl = getServerUrl(context, "tvucc") + "/addPackToken";

        sendAccessSession(context, tokenUrl);
    }

    void removePackToken(Context context, String pid, String[] receiverIds, TVUServiceCallback callback) {
        this.packId = pid;
        this.receiverIds = receiverIds;
        this.callback = callback;

        String tokenUrl = getServerUrl(context, "tvucc") + "/removePackToken";

        sendAccessSession(context, tokenUrl);
    }

    void modifyPackName(Context context, final String appKey, final String appSecret, final String session, final String name, final String pid, final TVUServiceCallback callback ) {
        final String url = getServerUrl(context, "tvucc") + "/modifyPackName";
        // The body, including its timestamp and signature, is built on the calling thread before
        // the task is queued.
        final String body = buildModifyNameBody(appKey, appSecret, session, name, pid);
        LogUtil.logWarn("TVUSDKUserService","modifyDeviceName: url = " + url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String result = String.valueOf(HttpUtil.doPost(url, body));
                    // A reply that is not JSON, or has no errorCode, throws here, and the catch
                    // block passes the exception message to the callback.
                    String errorCode = new JSONObject(result).getString("errorCode");

                    // "0x0" means success, and only then is the name pushed to the engine. The
                    // callback gets the raw code here, not the message text used by the pairing
                    // path.
                    if("0x0".equals(errorCode)) {
                        // set device name
                        TVUEngine.getInstance().native_set_token_name(name);
                    }
                    if (callback != null) {
                        callback.onResult(errorCode);
                    }
                }catch (Exception e){
                    if (callback != null) {
                        callback.onResult(e.getMessage());
                    }
                }
            }
        });
    }

    private void sendAccessSession(Context context, final String tokenUrl) {
        long currentTime = System.currentTimeMillis();

        String sessionUrl = getServerUrl(context, "tvucc") + "/accessSession";
        // The signature is the MD5 hex of appSecret followed by the decimal millisecond time, so
        // secret S at time 1000 signs "S1000". The same time value goes into the body.
        String sessionBody = buildAccessSessionBody(currentTime, digest("MD5", appSecret + currentTime));

        LogUtil.logInfo("TVUSDKUserService", "addOrRemoveTokenPairWithPid: sessionUrl=" + sessionUrl);

        postAccessAndPair(sessionUrl, sessionBody, tokenUrl);
    }

    private void postAccessAndPair(final String url, final String body, final String tokenUrl) {
        // These are copied before queuing so that a later add or remove call cannot change this
        // task's target or callback.
        final TVUServiceCallback cb = callback;
        final String pid = packId;
        final String[] ids = receiverIds;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String result = String.valueOf(HttpUtil.doPost(url, body));
                    TVUSDKErrorInfo errorInfo = TVUSDKErrorInfo.fromJson(result);
                    String errorCode = errorInfo.getErrorCode();
                    String errorMessage = errorInfo.getErrorInfo();
                    LogUtil.logInfo("TVUSDKUserService", "accessSession onResponse: code=" + errorCode + ", msg=" + errorMessage);
                    if ("0x0".equals(errorCode)) {
                        if (TextUtils.isEmpty(tokenUrl)) {
                            LogUtil.logDebugWithTag("TVUSDKUserService", "access session success but token url is empty, so return!");
                        } else {
                            // On a successful session, the result field holds the session id that
                            // the pairing request must carry.
                            String sessionID = errorInfo.getResult();

                            // The pairing request is signed with a new timestamp rather than the
                            // one from the session request.
                            long currentTime = System.currentTimeMillis();
                            String sessionSign = digest("MD5", appSecret + currentTime);

                            String pairTokenBody = buildPairTokenBody(currentTime, sessionSign, sessionID, pid, ids);

                            LogUtil.logInfo("TVUSDKUserService", "doPair: tokenUrl=" + tokenUrl);
                            doPair(tokenUrl, pairTokenBody, cb);
                        }
                    } else {
                        LogUtil.logDebugWithTag("TVUSDKUserService", "onFailure: errorCode = " + errorCode + ", errorInfo = " + errorMessage);
                        if (cb != null) {
                            // On a session failure, the callback gets the server's error message
                            // and no pairing request is sent.
                            cb.onResult(errorMessage);
                        }
                    }
                }catch (Exception e){
                    LogUtil.logDebugWithTag("TVUSDKUserService", "Internal error: " + e.getMessage());
                    if (cb != null) {
                        cb.onResult(e.getMessage());
                    }
                }
            }
        });
    }

    // Runs on the calling thread; failures propagate to the access-session handler.
    private void doPair(String tokenUrl, String pairTokenBody, TVUServiceCallback callback) throws Exception {
        String result = String.valueOf(HttpUtil.doPost(tokenUrl, pairTokenBody));
        TVUSDKErrorInfo errorInfo = TVUSDKErrorInfo.fromJson(result);
        String errorCode = errorInfo.getErrorCode();
        String errorMessage = errorInfo.getErrorInfo();
        LogUtil.logInfo("TVUSDKUserService", "doPair onResponse: code=" + errorCode + ", msg=" + errorMessage);

        // The callback gets the message text whether or not the code is "0x0", so callers have to
        // interpret the message themselves.
        if (callback != null) {
            callback.onResult(errorMessage);
        }
    }

    private String buildAccessSessionBody(long timestamp, String sign) {
        // LinkedHashMap keeps the JSON keys in insertion order. Every value is converted to a
        // string, including the timestamp.
        Map<String, Object> map = new LinkedHashMap<>(5);
        map.put("appkey", String.valueOf(appKey));
        map.put("timestamp", String.valueOf(timestamp));
        map.put("signature", String.valueOf(sign));
        map.put("email", String.valueOf(email));
        map.put("password", String.valueOf(password));
        return new Gson().toJson(map);
    }

    private String buildPairTokenBody(long timestamp, String sign, String sessionID, String packId, String[] receiverIds) {
        // Unlike the session body, the timestamp is serialized as a JSON number and receiverIds as
        // a JSON array. A HashMap does not fix the key order.
        Map<String, Object> map = new HashMap<>(6);
        map.put("appkey", appKey);
        map.put("timestamp", timestamp);
        map.put("signature", sign);
        map.put("session", sessionID);
        map.put("packId", String.valueOf(normalizeId(packId)));
        map.put("receiverIds", receiverIds);
        return new Gson().toJson(map);
    }

    private String buildModifyNameBody(String appKey, String appSecret, String session, String name, String packId){
        // This body gets its own timestamp and signature, made from the appSecret argument rather
        // than the stored field.
        long currentTime = System.currentTimeMillis();
        String signature = digest("MD5",appSecret + currentTime);

        Map<String, Object> map = new LinkedHashMap<>(6);
        map.put("appkey", String.valueOf(appKey));
        map.put("timestamp", String.valueOf(currentTime));
        map.put("signature", String.valueOf(signature));
        map.put("session", String.valueOf(session));
        map.put("name", String.valueOf(name));
        map.put("packId", String.valueOf(packId));
        return new Gson().toJson(map);
    }

    private String digest(String algorithm, String str) {
        String resultString = "";
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(str.getBytes("UTF-8"));
            byte[] digestStr = digest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            // The loop writes each byte as two lowercase hex digits. For 0x0a, 10|0x100 is "10a",
            // and substring(1,3) gives "0a", which keeps the leading zero.
            for(int b : digestStr){
                b &= 0xff;
                stringBuilder.append((Integer.toHexString(b | 0x100)).substring(1, 3));
            }
            resultString = stringBuilder.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return resultString;
    }

    private String getServerUrl(Context context, String keyToCut) {
        if (context == null) {
            return null;
        }
        final String conf = context.getSharedPreferences("CONFIGURATION", 0).getString("ALERT_URL",
                "https://cc-ms.service.example/tvucc/newAlertPage.jsp");
        if (!TextUtils.isEmpty(conf)) {
            // Trimming uses the first occurrence of the key and keeps the key itself in the
            // result. If the key is not found, the method returns null.
            if (conf.contains(keyToCut)) {
                return conf.substring(0, conf.indexOf(keyToCut) + keyToCut.length());
            }
        }
        return null;
    }

    private String normalizeId(String pid) {
        if (TextUtils.isEmpty(pid)) {
            return null;
        }

        // A hex prefix is stripped and the rest lowercased, so "0xAB12" gives "ab12". Input
        // without the prefix, such as "AB", is only lowercased, giving "ab".
        if (pid.startsWith("0x")) {
            return pid.substring(pid.indexOf("x") + 1, pid.length()).toLowerCase();
        }
        return pid.toLowerCase();
    }
}
