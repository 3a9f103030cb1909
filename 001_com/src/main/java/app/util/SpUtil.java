/*
 * Caches one SharedPreferences wrapper per file name and offers string and boolean reads and
 * writes. getInstance maps a blank name to a fixed default file and creates each wrapper once,
 * under a class lock. Writes are asynchronous unless the caller asks for immediate.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Silences the lint warning raised by the commit() calls below.
 */
@SuppressLint("ApplySharedPref")
public final class SpUtil {
    private static final Map<String, SpUtil> instances = new ConcurrentHashMap<>();

    private SharedPreferences preferences;

    private SpUtil(String name, int mode) {
        this.preferences = ((Context) AppHolder.getApplication()).getSharedPreferences(name, mode);
    }

    public static SpUtil getInstance(String name, int mode) {
        String spName;
        // null, "" and "  " all select the default file.
        if (isBlank(name)) {
            spName = "TVUSPUtils";
        } else {
            spName = name;
        }

        // The mode matters only on the first call for a name. Later calls get the cached instance,
        // whatever mode they pass.
        SpUtil instance = (SpUtil) instances.get(spName);
        if (instance == null) {
            synchronized (SpUtil.class) {
                // The second lookup inside the lock means two racing first calls create only one
                // instance.
                instance = (SpUtil) instances.get(spName);
                if (instance == null) {
                    instance = new SpUtil(spName, mode);
                    instances.put(spName, instance);
                }
            }
        }

        return instance;
    }

    private static boolean isBlank(String cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public void putString(@NonNull String key, String value) {
        putString(key, value, false);
    }

    public void putString(@NonNull String key, String value, boolean immediate) {
        if (immediate) {
            // commit() writes to disk before returning, on the calling thread. apply() in the
            // other branch updates memory now and writes in the background.
            this.preferences.edit().putString(key, value).commit();
        } else {
            this.preferences.edit().putString(key, value).apply();
        }
    }

    public String getString(@NonNull String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    public void putBoolean(@NonNull String key, boolean value) {
        putBoolean(key, value, false);
    }

    public void putBoolean(@NonNull String key, boolean value, boolean immediate) {
        if (immediate) {
            this.preferences.edit().putBoolean(key, value).commit();
        } else {
            this.preferences.edit().putBoolean(key, value).apply();
        }
    }

    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }
}
