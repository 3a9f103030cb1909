/*
 * A Service whose onBind returns null, so clients cannot bind to it.
 */
package com.gardario.android.anywhere.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class TVUBackgroundModeService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
