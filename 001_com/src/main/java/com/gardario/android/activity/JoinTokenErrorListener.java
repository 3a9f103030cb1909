/*
 * Receives token errors from the party-line join flow and moves them to the UI thread, where
 * ShowJoinErrorTask shows the text in the activity's pop-up message view.
 */
package com.gardario.android.activity;

import com.gardario.android.anywhere.agora.globalcontrol.GlobalControlJoinPartyLine;

class JoinTokenErrorListener implements GlobalControlJoinPartyLine.onGetTokenListener {
    final TvuPreviewActivity activity;

    JoinTokenErrorListener(TvuPreviewActivity tvuPreviewActivity) {
        this.activity = tvuPreviewActivity;
    }

    public void onError(String errorMsg) {
        this.activity.runOnUiThread(new ShowJoinErrorTask(this, errorMsg));
    }
}
