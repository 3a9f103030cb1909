/*
 * Keeps one wrapper per preference name around an Android SharedPreferences taken from
 * TvuAnywhereUtils.getAppContext(). getInstance caches the wrappers in a concurrent map and checks
 * twice, once under the class lock, so each name is created once. Writers either apply, which
 * updates memory at once and writes to disk in the background, or commit, which writes
 * synchronously on the calling thread.
 */
package com.gardario.android.anywhere.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.TvuAnywhereUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

@SuppressLint("ApplySharedPref") public final class SharedPrefs {

    private SharedPreferences prefs;

    /**
     * Concurrent map. Writes happen only under the class lock; the first get runs outside it.
     */
    private static final Map<String, SharedPrefs> instances = new ConcurrentHashMap<>();

    private SharedPrefs(final String preferenceName, final int accessMode) {
        prefs = TvuAnywhereUtils.getAppContext().getSharedPreferences(preferenceName, accessMode);
    }

    private static boolean isBlank(final String str) {
        if (str == null)
            return true;

        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(str.charAt(i)))
                return false;
        }

        return true;
    }

    /**
     * Returns the cached instance for the preference name; a blank name falls back to "TVUSPUtils".
     */
    public static SharedPrefs getInstance(final String prefName, final int mode) {
        // A null or whitespace-only name, e.g. "  ", maps to "TVUSPUtils".
        final String prefNameToUse = isBlank(prefName) ? "TVUSPUtils" : prefName;

        SharedPrefs prefs = instances.get(prefNameToUse);
        if (prefs == null) {
            synchronized (SharedPrefs.class) {
                // The second lookup under the lock stops two threads from both creating an
                // instance for the same name.
                prefs = instances.get(prefNameToUse);
                if (prefs == null) {
                    // The mode takes effect only when a name is first created; later calls with
                    // another mode get the cached instance.
                    prefs = new SharedPrefs(prefNameToUse, mode);
                    instances.put(prefNameToUse, prefs);
                }
            }
        }

        return prefs;
    }

    /**
     * Uses apply, so the disk write is not awaited.
     */
    public void putString2(@NonNull final String key, final String value) {
        putStringWithCommit(key, value, false);
    }

    public void putStringWithCommit(@NonNull final String key, final String value, boolean commit) {
        if (commit) {
            // The boolean that commit returns is discarded.
            prefs.edit().putString(key, value).commit();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    public String getString(@NonNull final String key, final String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putBoolean2(@NonNull final String key, final boolean value) {
        putBooleanWithCommit(key, value, false);
    }

    public void putBooleanWithCommit(@NonNull final String key, final boolean value,
                                     final boolean commit) {
        if (commit) {
            prefs.edit().putBoolean(key, value).commit();
        } else {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public boolean getBoolean(@NonNull final String key, final boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

}
