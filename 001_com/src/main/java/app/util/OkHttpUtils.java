/*
 * Holds one shared OkHttp client plus two helpers that queue GET and JSON POST calls on it.
 * getClient builds the client lazily under a class lock. An interceptor on the client stamps every
 * request with sid and Cookie headers from PeerIds and a User-Agent from getUserAgent. Results
 * reach the caller's Callback, and a GET with an unparsable URL fails at once without any network
 * call.
 */
package app.util;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.peer.PeerIds;
import com.gardario.android.anywhere.AppConfig;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpUtils {
    private static volatile OkHttpClient client;

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    public static String lastInvalidUrl = "";

    public static OkHttpClient getClient() {
        // Double-checked locking: the volatile field lets other threads see the finished client
        // without taking the lock.
        if (client == null) {
            synchronized (OkHttpUtils.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            // 连接超时
                            .connectTimeout(8000, TimeUnit.MILLISECONDS)
                            // 读取超时
                            .readTimeout(8000, TimeUnit.MILLISECONDS)
                            .addInterceptor(chain -> {
                                Request.Builder reqBuilder = chain.request().newBuilder();
                                String sid = PeerIds.getDefaultKey();
                                if (!TextUtils.isEmpty(sid)) {
                                    reqBuilder.addHeader("sid", sid);
                                }
                                // Set peerId only if it is not null/empty.
                                String peerId = PeerIds.getDefaultId();
                                if (!TextUtils.isEmpty(peerId)) {
                                    reqBuilder.addHeader("Cookie", peerId);
                                }

                                String peerOverrideId = PeerIds.getOverridePeerId();
                                if (!TextUtils.isEmpty(peerOverrideId)) {
                                    reqBuilder.addHeader("Cookie", peerOverrideId);
                                }

                                // Removing the header first means the request carries exactly one
                                // User-Agent, this one.
                                reqBuilder.removeHeader("User-Agent");
                                reqBuilder.addHeader("User-Agent", getUserAgent());
                                return chain.proceed(reqBuilder.build());
                            });

                    // 添加日志拦截器
                    if ((LogUtil.getLogLevel() & 0x10) == 16) {
                        // The mask is checked only when the client is built, so later setLogLevel
                        // calls neither add nor remove this interceptor. Lines go through
                        // logError, so output also needs bit 2; level 0x12, for example, covers
                        // both.
                        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(
                                message -> LogUtil.logError("AcmeHttp", ": " + message));
                        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                        // The logged lines hide the values of the sid and Cookie headers.
                        httpLoggingInterceptor.redactHeader("sid");
                        httpLoggingInterceptor.redactHeader("Cookie");
                        builder.addInterceptor(httpLoggingInterceptor);
                    }
                    client = builder.build();
                }
            }
        }

        return client;
    }

    public static void getAsync(String url, Callback callback) {
        HttpUrl validUrl = HttpUrl.parse(url);
        if (validUrl == null) {
            // The URL is stored URL-encoded. The callback then gets onFailure synchronously on the
            // calling thread, with a null Call.
            lastInvalidUrl = Uri.encode(url);
            if (callback != null) {
                callback.onFailure(null, new InvalidUrlException("Invalid url"));
            }

            return;
        }

        Request.Builder builder = new Request.Builder();
        // FORCE_NETWORK skips any response cache, so each call goes to the server.
        builder.cacheControl(CacheControl.FORCE_NETWORK).url(validUrl);

        Call call = getClient().newCall(builder.build());
        // Callbacks run on OkHttp's dispatcher threads, not on the caller's thread.
        call.enqueue(callback);
    }

    public static void postJsonAsync(String url, String body, Callback callback) {
        // This is logged at error level, so the url and body appear whenever bit 2 of the log mask
        // is set.
        LogUtil.logError("Okhttp3Utils", "doPostEnqueueByJsonStr: url = " + url + ", body = " + body);

        RequestBody requestBody = RequestBody.create(jsonMediaType, body);

        // Unlike getAsync, an invalid url here makes Request.Builder throw
        // IllegalArgumentException instead of calling onFailure.
        Request request = new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(requestBody)
                .build();

        Call call = getClient().newCall(request);
        call.enqueue(callback);
    }

    public static String getUserAgent() {
        // The "Tablet; " part appears only when AppConfig.isTablet() returns true. The release and
        // the model come from Build.
        return "AcmeStream/1.0.106 (" + "Android " + Build.VERSION.RELEASE + "; " + (AppConfig.isTablet() ? "Tablet; " : "") + Build.MODEL + ")";
    }

    /**
     * 无效的Url异常
     */
    public static class InvalidUrlException extends IOException {

        public InvalidUrlException(String message) {
            super(message);
        }
    }
}
