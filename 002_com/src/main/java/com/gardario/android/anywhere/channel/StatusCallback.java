/*
 * Single callback reporting a status text together with whether the reported step succeeded.
 */
package com.gardario.android.anywhere.channel;

public interface StatusCallback {

    void onStatusChanged(String status, boolean isSuccess);
}
