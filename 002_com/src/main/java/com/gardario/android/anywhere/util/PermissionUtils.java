/*
 * Checks whether a runtime permission is granted to the given context, turning the ActivityCompat
 * result into a boolean.
 */
package com.gardario.android.anywhere.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        int result = ActivityCompat.checkSelfPermission(context, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

}
