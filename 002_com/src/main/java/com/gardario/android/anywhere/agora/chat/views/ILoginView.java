/*
 * Callback that reports a login result, with an error text on failure.
 */
package com.gardario.android.anywhere.agora.chat.views;

public interface ILoginView {
    void onLoginSuccess();
    void onLoginFailed(String errorMessage);
}
