/*
 * Builds one shared Retrofit client whose HttpInterface talks to a base URL read from the
 * "CONFIGURATION" shared preferences. It also exposes other stored values that callers use to
 * build requests: the partyline path and the party code. getInstance creates the instance lazily
 * with double-checked locking, so the base URL is read only once. A URL stored after that point
 * does not affect the interface that was already built.
 */
package com.gardario.android.anywhere.agora.chat.utils;

import android.content.Context;
import android.text.TextUtils;

import com.gardario.android.anywhere.agora.chat.interfaces.HttpInterface;
import com.gardario.android.anywhere.util.OkHttpUtils;
import com.gardario.android.anywhere.util.SharedPrefs;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {

    private static final String KEY_PARTYLINE = "partyline";

    private final HttpInterface mHttpInterface;

    /**
     * volatile lets a thread that sees a non-null instance in the unlocked first check also see
     * its fully built fields.
     */
    private static volatile RetrofitManager instance = null;

    /**
     * Field initializers run before the constructor body, so this is ready when the constructor
     * calls getPartylineUrl.
     */
    private final SharedPrefs mConfigPrefUtil = SharedPrefs.getInstance("CONFIGURATION", Context.MODE_PRIVATE);

    private RetrofitManager() {
        mHttpInterface = new Retrofit.Builder()
                .baseUrl(getPartylineUrl())
                .client(OkHttpUtils.getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(HttpInterface.class);
    }

    /**
     * 获取请求类实例
     *
     * @return instance
     */
    public static RetrofitManager getInstance() {
        if (instance == null) {
            synchronized (RetrofitManager.class){
                // The second check inside the lock stops two threads that both passed the first
                // check from each building an instance.
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取partyline的网址
     *
     * @return url
     */
    private String getPartylineUrl() {
        return mConfigPrefUtil.getString("UNIFORMAPI_URL", "https://api.gardario.com");
    }

    /**
     * 获取 HTTP Interface
     * @return HTTP Interface
     */
    public HttpInterface getmHttpInterface() {
        return mHttpInterface;
    }

    /**
     * 获取PartyLine路径
     * @return partyline path
     */
    public String getPartylinePath() {
        String partylineEnv = mConfigPrefUtil.getString("AGORA_PARTY_ENV", null);
        String partylinePath;
        // Example: a stored env "dev" gives "partyline-dev", while null or "" gives plain
        // "partyline".
        if (TextUtils.isEmpty(partylineEnv)) {
            partylinePath = KEY_PARTYLINE;
        } else {
            partylinePath = KEY_PARTYLINE + "-" + partylineEnv;
        }
        return partylinePath;
    }

    /**
     * 获取原始的 party code
     * @return party code
     */
    public String getOriginalPartyCode() {
        return mConfigPrefUtil.getString("AGORA_PARTY_CODE", null);
    }
}
