/*
 * Answers whether the app holds a given permission. On API 23 and later it asks
 * Context.checkSelfPermission; earlier it asks the PackageManager for the app's own package name.
 * The four helpers only fix the permission name.
 */
package app.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 这里集中处理Android权限检查的逻辑
 */
public final class PermissionUtil {

    // 检查是否已授予指定权限
    @SuppressLint("NewApi")
    public static boolean hasPermission(final Context context, final String permission) {
        // A null context returns false without any lookup.
        if (context == null) return false;
        boolean hasIt = false;
        try {
            if (SdkVersion.isMarshmallowOrLater()) {
                hasIt = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                final PackageManager pm = context.getPackageManager();
                hasIt = pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception e) {
            // Any failure in the lookup is logged and the result stays false.
            Log.w("", e);
        }
        return hasIt;
    }

    /**
     * 检查录音权限
     */
    public static boolean hasRecordAudioPermission(final Context context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * 检查访问网络权限
     */
    public static boolean hasInternetPermission(final Context context) {
        return hasPermission(context, Manifest.permission.INTERNET);
    }

    /**
     * 检查写入外部存储权限
     */
    public static boolean hasWriteStoragePermission(final Context context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 检查使用相机权限
     */
    public static boolean hasCameraPermission(final Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }
}
