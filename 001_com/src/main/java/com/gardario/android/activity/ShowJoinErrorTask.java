/*
 * Shows the message that JoinTokenErrorListener received in the activity's pop-up view; that
 * listener runs it through runOnUiThread.
 */
package com.gardario.android.activity;

class ShowJoinErrorTask implements Runnable {
    final String message;

    final JoinTokenErrorListener listener;

    ShowJoinErrorTask(JoinTokenErrorListener joinPartyErrorListener, String message) {
        this.listener = joinPartyErrorListener;
        this.message = message;
    }

    public void run() {
        this.listener.activity.popMessageView.showMessage(this.message);
    }
}
