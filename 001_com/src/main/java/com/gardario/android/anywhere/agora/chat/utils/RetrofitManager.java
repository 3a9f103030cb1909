/*
 * Builds one shared Retrofit-backed HttpInterface and works out chat path segments from the
 * "CONFIGURATION" preferences. The base URL is read from UNIFORMAPI_URL, with a built-in default,
 * only when the constructor runs, so a later change to that preference does not reach the client.
 * The path and party-code getters read their preferences on every call, so they follow later
 * changes.
 */
package com.gardario.android.anywhere.agora.chat.utils;

import android.text.TextUtils;

import com.gardario.android.anywhere.agora.chat.interfaces.HttpInterface;

import app.util.OkHttpUtils;
import app.util.SpUtil;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {

    private final HttpInterface mHttpInterface;
    /**
     * volatile makes the double-checked locking in getInstance sound: a thread that sees a
     * non-null value also sees a fully built RetrofitManager.
     */
    private static volatile RetrofitManager instance;
    private final SpUtil mConfigPrefUtil = SpUtil.getInstance("CONFIGURATION", 0);

    private static final String KEY_PARTYLINE = "partyline";
    private static final String KEY_COMMENTATOR = "commentator";

    private RetrofitManager() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getPartylineUrl())
                .client(OkHttpUtils.getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        // Retrofit turns the interface into a proxy whose calls run through the shared OkHttp
        // client and come back as RxJava2 types.
        mHttpInterface = retrofit.create(HttpInterface.class);
    }

    public static RetrofitManager getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each building a client.
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    public HttpInterface getmHttpInterface() {
        return mHttpInterface;
    }

    public String getPartylinePath() {
        String partylineEnv = mConfigPrefUtil.getString("AGORA_PARTY_ENV", null);
        // An empty or missing AGORA_PARTY_ENV gives the plain segment; for example "dev" gives
        // "partyline-dev" and null gives "partyline".
        return TextUtils.isEmpty(partylineEnv)? KEY_PARTYLINE : KEY_PARTYLINE + "-" + partylineEnv;
    }
    public String getCommentatorPath() {
        String partylineEnv = mConfigPrefUtil.getString("AGORA_PARTY_ENV", null);
        return TextUtils.isEmpty(partylineEnv)? KEY_COMMENTATOR : KEY_COMMENTATOR + "-" + partylineEnv;
    }
    public String getOriginalPartyCode() {
        return mConfigPrefUtil.getString("AGORA_PARTY_CODE", null);
    }

    public String getPartylineUrl() {
        return mConfigPrefUtil.getString("UNIFORMAPI_URL", "https://api.gardario.com");
    }

}
