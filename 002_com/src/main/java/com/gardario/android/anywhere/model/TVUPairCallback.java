/*
 * Receives progress, debug, result and configuration-change messages from the pairing tasks.
 */
package com.gardario.android.anywhere.model;

public interface TVUPairCallback {

    void onShowProgress(String info);

    void onHideProgress();

    void onShowDebugInfo(String info);

    void onPopResultInfo(String info);

    void onConfigureChanged(String restart);
}
