/*
 * Callback pair that reports whether an environment check passed, or failed with an error code.
 */
package com.gardario.android.anywhere.agora;

public interface AGCheckEnvCallback {
    void onSuccess();

    void onFailure(String errorCode);
}
