package app.system;

import android.content.Context;
import android.os.Environment;

import com.gardario.android.anywhere.AppConfig;

import java.io.File;

/**
 * Removable storage (an SD card). Snapshots go there while externalReady is set.
 */
public class ExternalStorage {
    public static boolean externalReady = false;

    /**
     * The app's picture folder on the first removable volume, or null if there is none.
     */
    public static String findExternalDir() {
        Context context = AppConfig.getContext();
        if (context == null) {
            return null;
        }
        for (File dir : context.getExternalFilesDirs(Environment.DIRECTORY_DCIM)) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                return dir.getPath();
            }
        }
        return null;
    }
}
