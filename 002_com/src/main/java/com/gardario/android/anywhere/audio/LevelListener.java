/*
 * Callback that receives a new integer level value.
 */
package com.gardario.android.anywhere.audio;

public interface LevelListener {
    void onLevelChanged(int level);
}
