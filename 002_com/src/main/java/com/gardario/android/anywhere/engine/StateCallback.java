/*
 * Single-method callback through which completion is signalled by calling onFinished.
 */
package com.gardario.android.anywhere.engine;

public interface StateCallback {
    void onFinished();
}
