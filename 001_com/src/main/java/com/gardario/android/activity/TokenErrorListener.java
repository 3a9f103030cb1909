/*
 * Receives token errors from the global-control party-line join and posts ShowTokenErrorTask
 * through runOnUiThread so the message shows in the pop-up view.
 */
package com.gardario.android.activity;

import com.gardario.android.anywhere.agora.globalcontrol.GlobalControlJoinPartyLine;

class TokenErrorListener implements GlobalControlJoinPartyLine.onGetTokenListener {
    final TvuPreviewActivity activity;

    TokenErrorListener(TvuPreviewActivity tvuPreviewActivity) {
        this.activity = tvuPreviewActivity;
    }

    public void onError(String message) {
        this.activity.runOnUiThread(new ShowTokenErrorTask(this, message));
    }
}
