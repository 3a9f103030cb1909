package com.gardario.android.anywhere.agora;

/*
 * join party status callback
 */
public interface AGJoinPartyCallback {
    /*
     * show the progress dialog on join party page
     */
    void onShowProgress(String text);

    /*
     * hide the progress dialog on join party page
     */
    void onHideProgress();

    /**
     * Debug text and result text come through separate calls, so each can be shown differently.
     */
    void onShowDebugInfo(String debugInfo);

    void onPopResultInfo(String resultInfo);

    void onPostSuccess();
}
