package com.gardario.android.anywhere.util;

import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpUtils {

    private volatile static OkHttpClient client;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Double-checked locking. The volatile field keeps other threads from seeing a half-built
     * client. Both timeouts are 8 seconds.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            synchronized (OkHttpUtils.class) {
                if (client == null) {
                    client = new OkHttpClient.Builder()
                            .connectTimeout(8000, TimeUnit.MILLISECONDS)
                            .readTimeout(8000, TimeUnit.MILLISECONDS).build();
                }
            }
        }
        return client;
    }

    /**
     * Asynchronous Get requests
     *
     * @param url      The final address of the request
     * @param callback callbacks for request status
     */
    public static void getAsync(String url, Callback callback) {
        Request request = new Request.Builder()
                .cacheControl(CacheControl.FORCE_NETWORK)
                .url(url)
                .build();
        Call call = getClient().newCall(request);
        // Returns at once. The callback runs on an OkHttp worker thread, not the caller's.
        call.enqueue(callback);
    }


    /**
     * Asynchronous Post request, with a JSON string as parameter
     *
     * @param url        The final address of the request
     * @param jsonParams Entity body in JSON string format
     * @param callback   callbacks for request status
     */
    public static void postJsonAsync(String url, String jsonParams, Callback callback) {
        LogUtils.error("Okhttp3Utils", "doPostEnqueueByJsonStr: url = " + url + ", body = " + jsonParams);
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonParams);
        Request request = new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(body)
                .build();
        Call call = getClient().newCall(request);
        call.enqueue(callback);
    }

}
