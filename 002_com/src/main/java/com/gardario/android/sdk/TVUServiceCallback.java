/*
 * Receives the outcome of a user-service request as one string.
 */
package com.gardario.android.sdk;

public interface TVUServiceCallback {
    /**
     * result info.
     */
    void onResult(String result);
}
