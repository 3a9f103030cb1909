/*
 * Receives progress log lines and the final message of a pairing request.
 */
package com.gardario.android.anywhere.tvuscan;

public interface PairCallback {
	void onLog(String log);
	void onResult(String result);
}
