/*
 * Hooks through which the join flow reports progress, debug text and results.
 */
package com.gardario.android.anywhere.agora;

public interface AGJoinPartyCallback {

    void onShowProgress(String info);

    void onHideProgress();

    void onShowDebugInfo(String info);

    void onPopResultInfo(String result);
}
