/*
 * Stores the selected R name in private shared preferences and drives the engine with it.
 * startStopR passes a power value for the stored R, or for the first scanned R when the stored
 * name is empty. startOrStopLiveWithRName checks the names against the engine's scanned list,
 * builds a local HTTP command that starts or stops live for that R's peer ID, and reports a code
 * and message through ResultCallback2. Negative codes are raised locally, 7 marks a bad HTTP
 * reply, and other codes come from the server's JSON.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.engine.TVUEngine;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RNameHelper {

    private static final SharedPreferences prefs = AppConfig.getContext()
            .getSharedPreferences("r_name_selection", Context.MODE_PRIVATE);

    public interface ResultCallback2 {
        void onResult(long errorCode, String msg);
    }

    /**
     * Used when the caller passes a null callback, so the code below needs no null checks; its
     * results are discarded.
     */
    private static ResultCallback2 defaultCallback = (errorCode, msg) -> {

    };

    public static void startStopR(int power) {
        String rName = getRName();
        LogUtil.logInfo("TVUSelectRHelper", "METime: start/stop R on UI:" + System.currentTimeMillis() + "," + "current R:" + rName);
        // Only an empty stored name takes this branch: the first entry of the engine's
        // comma-separated list is used and saved, so later calls reuse it. An empty list does
        // nothing.
        if (rName.length() == 0) {

            String scan_r_list = TVUEngine.getInstance().native_get_R_list();

            if (!TextUtils.isEmpty(scan_r_list)) {
                String[] scan_r_list_arr = scan_r_list.split(",");
                TVUEngine.getInstance().native_start_stop_R(scan_r_list_arr[0], power);
                saveRName(scan_r_list_arr[0]);

            }

        } else {
            TVUEngine.getInstance().native_start_stop_R(rName, power);

        }

    }

    public static void startOrStopLiveWithRName(String rName, boolean isStop, ResultCallback2 callback) {
        if (callback == null) {
            callback = defaultCallback;
        }

        // The check is a substring match on the stored name and on rName. Failure reports -6.
        String scanRList = TVUEngine.getInstance().native_get_R_list();
        if (TextUtils.isEmpty(scanRList) || !scanRList.contains(getRName()) || !scanRList.contains(rName)) {
            callback.onResult(-6, "");
            return;
        }

        // 网络未连上
        if (!AppConfig.isConnected() && AppConfig.receiverStatus == 0) {
            // Reached only when the connection check fails and receiverStatus is 0 at the same
            // time.
            callback.onResult(-3, "");

            return;
        }

        // The port is read from the engine on each call, so the request reaches its current local
        // HTTP listener.
        String http_url = String.format("http://127.0.0.1:%d", TVUEngine.getInstance().getHttpListenPort());

        String selectPeerId = TVUEngine.getInstance().native_get_R_peerID(rName);

        String requestUrl;

        // Stop sends STOPLIVE; start sends LIVE with FORCE=0. Both address the peer by the ID the
        // engine maps from rName.
        if (isStop) {
            //  停止该Live
            requestUrl = http_url + "/T_CMD?A=STOPLIVE" + "&PEERID=" + selectPeerId;
        } else {
            //  开始该Live
            requestUrl = http_url + "/T_CMD?A=LIVE" + "&PEERID=" + selectPeerId + "&FORCE=0";
        }
        LogUtil.logInfo("TVUSelectRHelper", "startOrStopLiveWithRName: requestUrl = " + requestUrl);

        final ResultCallback2 finalCallback = callback;
        OkHttpUtils.getAsync(requestUrl, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Failure codes are -2 for a socket timeout, -7 for an invalid URL and -1 for any
                // other IO error, each passed with the exception message.
                int type = -1;
                if (e instanceof SocketTimeoutException) {
                    type = -2;
                } else if (e instanceof OkHttpUtils.InvalidUrlException) {
                    type = -7;
                }
                finalCallback.onResult(type, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();

                ResponseBody body = response.body();
                // A 200 reply with no body makes no callback at all. The body must be JSON with a
                // numeric errorcode and a string info; a parse failure reports 7 with the raw
                // content.
                if (code == 200) {
                    if (body == null)
                        return;
                    String content = body.string();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        long errorCode = jsonObject.getLong("errorcode");
                        String info = jsonObject.getString("info");
                        finalCallback.onResult(toUnsigned(errorCode), info);
                    } catch (JSONException e) {
                        LogUtil.logDebugWithTag("TVUSelectRHelper", "startOrStopLiveWithRName: parse body error: " + e.getMessage());
                        finalCallback.onResult(7, "content = " + content);
                    }
                } else {
                    // Any non-200 reply is closed here and reported as 7 with its status code.
                    response.close();
                    finalCallback.onResult(7, "response code = " + code);
                }
            }

            // Keeps the low 32 bits, so a negative code reads as unsigned; for example -1 becomes
            // 4294967295.
            public long toUnsigned(long intValue) {
                return intValue & 0xFF_FF_FF_FFL;
            }
        });

    }

    /**
     * apply writes to disk asynchronously, but getRName sees the new value at once from the
     * in-memory preferences.
     */
    public static void saveRName(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("r_name", name);
        editor.apply();
    }

    public static String getRName() {
        // Returns N/A when nothing has been saved yet.
        return prefs.getString("r_name", "N/A");
    }

}
