/*
 * Shows the token error text from TokenErrorListener in the activity's pop-up message view, run
 * through runOnUiThread.
 */
package com.gardario.android.activity;

class ShowTokenErrorTask implements Runnable {
    final TokenErrorListener listener;
    final String message;

    ShowTokenErrorTask(TokenErrorListener tokenErrorListener, String message) {
        this.listener = tokenErrorListener;
        this.message = message;
    }

    public void run() {
        this.listener.activity.popMessageView.showMessage(this.message);
    }
}
