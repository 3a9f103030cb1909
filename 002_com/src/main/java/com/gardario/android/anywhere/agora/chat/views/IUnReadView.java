/*
 * Callback that reports whether unread messages exist, or an error text.
 */
package com.gardario.android.anywhere.agora.chat.views;

public interface IUnReadView {
    void onGetUnReadSuccess(boolean hasUnRead);
    void onGetUnReadFailed(String errorMessage);
}
