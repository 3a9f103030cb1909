package com.gardario.android.anywhere;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaActionSound;
import android.media.MediaCodec;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.gardario.android.anywhere.service.TVUBackgroundModeService;
import com.gardario.android.engine.TVUEngine;

import app.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * App-wide switches, folders and helpers. Most members are static; TVUAnywhereSDK also creates one
 * instance per bound Activity, which reads the screen size and plays the shutter sound.
 */
public class AppConfig {
    private static final String TAG = "AppConfig";

    /** Focus rectangles arrive in cells of this grid over the sensor area. */
    public static final int FOCUS_GRID_COLUMNS = 10;
    public static final int FOCUS_GRID_ROWS = 10;

    /** Lock held while the camera and encoders are started or stopped. */
    public static final Object cameraLock = new Object();

    // Folders, set by AppHelper.initStoragePaths. The folder name starts with "/" because it is
    // appended to getFilesDir().
    public static String tvuFolderName = "/Anywhere";
    public static String dcimDir;
    public static String tvuDcimDir;
    public static String tvuExternalDir;
    public static String tvuFullDir;
    public static String noMediaPath;
    public static String externalThumbnailPath;
    public static String snapshotPrefix = "IMG_";

    // Capture source and state
    public static boolean useBuiltinCamera = true;
    public static boolean useUvcCamera = false;
    public static boolean uvcCameraEnabled = false;
    public static boolean isUvcCamera = false;
    public static boolean nativeCamera = true;
    public static boolean forceStopVideo = false;
    public static boolean cropEnabled = false;
    public static boolean isPaused = false;
    public static boolean forceYuvOutput = false;
    public static boolean enableBlackScreenCheck = false;
    public static boolean pairingEnabled = false;
    public static boolean offlineMode = false;
    public static boolean localFileMode = false;
    public static boolean videoGrabMode = false;
    public static boolean carryEncodeTime = false;
    public static boolean lowFpsCheckEnabled = true;
    public static boolean useTimestampFileName = false;
    public static boolean useRotatedFocus = false;
    public static int awbMode = -1;
    public static int fpsMode = 0;

    // Encoder
    public static boolean usePredefinedFormats = true;
    public static boolean supportsH265 = false;
    public static boolean hevcAllowed = false;
    public static boolean mtkDetected = false;
    public static boolean mtkAllowed = false;
    public static boolean resetResolutionCheck = false;
    public static boolean sendFlag = false;
    public static int recordMode = 0;
    public static int muxMode = 0;

    // Preview and rotation
    public static boolean previewEnabled = true;
    public static boolean renderSuspended = false;
    public static boolean firstFrame = true;
    public static boolean isRotated = false;
    public static boolean enableRotation = true;
    public static boolean isClockwiseRotateEnabled = true;
    public static boolean reverseCameraRotation = true;
    public static boolean mirrorEnabled = true;
    public static boolean mirrorCheckEnabled = true;
    // Read together by the Camera1 preview callback's redraw gate.
    public static boolean defaultTrue = true;
    public static boolean flagT = false;

    // Panels and features
    public static boolean beautySupported = true;
    public static boolean brightnessLocked = false;
    public static boolean limitedMode = false;
    public static boolean syncRequired = false;
    public static boolean limitAudioOnlyMode = false;
    public static boolean voipDisabled = false;
    public static boolean scanModeSelected = false;
    public static boolean inputModeSelected = false;

    // Live state and debug report
    public static int receiverStatus = 0;
    public static int streamMode = 0;
    public static int streamState = 0;
    public static String rName;
    public static long debugStatusPrimary = 0;
    public static long debugStatusSecondary = 0;

    // Screen size in pixels, read by setup(); the focus area is the whole screen.
    public static int screenWidth;
    public static int screenHeight;
    public static int focusAreaWidth;
    public static int focusAreaHeight;

    private static Context appContext;
    private static AppConfig instance;
    private static boolean crashHookSet;

    public boolean sdkMode;
    public boolean limitZoom;
    private final Activity activity;
    private MediaActionSound shutterSound;

    public AppConfig(Activity activity, Activity context) {
        this.activity = context != null ? context : activity;
        instance = this;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Keeps the application context and sets the log mask used until the saved level is read.
     */
    public static void initialize(Context context, int logLevel) {
        appContext = context.getApplicationContext();
        LogUtil.setLogLevel(logLevel);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Logs any uncaught exception, with its stack, into tvuFullDir/crash.log before the previous
     * handler runs. Installed once per process.
     */
    public void prepare() {
        if (crashHookSet) {
            return;
        }
        crashHookSet = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            LogUtil.logErrorWithThrowable(TAG, "uncaught exception in " + thread.getName(), e);
            if (tvuFullDir != null) {
                try (PrintWriter out = new PrintWriter(new FileWriter(tvuFullDir + "/crash.log", true))) {
                    out.println(new Date() + " " + thread.getName());
                    e.printStackTrace(out);
                } catch (Exception ignored) {
                }
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    /**
     * Reads the screen size of the bound Activity and loads the shutter sound.
     */
    public void setup() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        screenWidth = focusAreaWidth = metrics.widthPixels;
        screenHeight = focusAreaHeight = metrics.heightPixels;
        externalThumbnailPath = tvuFullDir + "/external_thumbnail.jpg";
        shutterSound = new MediaActionSound();
        shutterSound.load(MediaActionSound.SHUTTER_CLICK);
    }

    public void takePicture() {
        if (shutterSound != null) {
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
    }

    public void release() {
        if (shutterSound != null) {
            shutterSound.release();
            shutterSound = null;
        }
    }

    /**
     * Sizes the preview to the largest rectangle of the given aspect ratio that fits the screen.
     */
    public void adjustSurfaceSize(GLSurfaceView view, int width, int height) {
        if (view == null || width <= 0 || height <= 0 || screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        float scale = Math.min((float) screenWidth / width, (float) screenHeight / height);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) (width * scale);
        params.height = (int) (height * scale);
        view.setLayoutParams(params);
    }

    /**
     * 1 is the top right quarter of the focus area, 2 top left, 3 bottom left, 4 bottom right.
     */
    public static int quadrantAt(int x, int y) {
        boolean right = x >= focusAreaWidth / 2;
        if (y < focusAreaHeight / 2) {
            return right ? 1 : 2;
        }
        return right ? 4 : 3;
    }

    public static MediaCodec createCodecByType(String mimeType) {
        try {
            return MediaCodec.createEncoderByType(mimeType);
        } catch (Exception e) {
            LogUtil.logError(TAG, "createCodecByType " + mimeType + ": " + e.getMessage());
            return null;
        }
    }

    public static MediaCodec createCodecByName(String name) {
        try {
            return MediaCodec.createByCodecName(name);
        } catch (Exception e) {
            LogUtil.logError(TAG, "createCodecByName " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * First line of a file in tvuFullDir, trimmed; null if it cannot be read.
     */
    public static String readTvuFile(String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(tvuFullDir, name)))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Wi-Fi MAC address, used as a device id below Android 6.
     */
    public static String getLegacySerial(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
    }

    /**
     * Trims a server URL and moves the transfer service to https.
     */
    public static String normalizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        url = url.trim();
        return url.startsWith("http://tpsvc.") ? "https://" + url.substring("http://".length()) : url;
    }

    /**
     * An empty voice-call URL falls back to the release one.
     */
    public static String normalizeVoipUrl(Context context, String url) {
        return TextUtils.isEmpty(url) ? context.getString(R.string.release_url_voip) : url.trim();
    }

    /**
     * A typed join link without a scheme gets https://.
     */
    public static String formatJoinUrl(String url) {
        url = url.trim();
        return url.startsWith("http://") || url.startsWith("https://") ? url : "https://" + url;
    }

    /**
     * The party link inside a scanned code: the text from its first "http", trimmed.
     */
    public static String parsePartyLink(String code) {
        if (code == null) {
            return null;
        }
        int start = code.indexOf("http");
        return (start >= 0 ? code.substring(start) : code).trim();
    }

    public static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.logError(TAG, "digest " + algorithm + ": " + e.getMessage());
            return null;
        }
    }

    public static String dumpStackTraces(Thread thread) {
        StringBuilder sb = new StringBuilder(thread.getName());
        for (StackTraceElement element : thread.getStackTrace()) {
            sb.append("\n    at ").append(element);
        }
        return sb.toString();
    }

    /**
     * @param timestamp microseconds since the epoch
     */
    public static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(timestamp / 1000));
    }

    public static String currentTimeString() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * True once the engine has an NTP offset, that is, once it has reached the servers.
     */
    public static boolean isConnected() {
        return TVUEngine.getInstance().native_post_ntp_offset() != 0;
    }

    public static boolean isTablet() {
        return appContext != null && (appContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void refreshGallery(String path) {
        if (appContext != null && !TextUtils.isEmpty(path)) {
            MediaScannerConnection.scanFile(appContext, new String[]{path}, null, null);
        }
    }

    public static void hideSystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * @param brightness 0 to 255
     */
    public static void setBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = Math.max(0f, Math.min(1f, brightness / 255f));
        activity.getWindow().setAttributes(params);
    }

    public static void copyToClipboard(String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void notifyLimitedMode(Context context) {
        Toast.makeText(context, "Not available in limited mode", Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops the party or pairing link kept for the next start.
     */
    public static void clearPartyLineState(Context context) {
        context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).edit()
                .remove("extra_restart_app").apply();
    }

    public static void startKeepAliveService(Context context, boolean foreground) {
        Intent intent = new Intent(context, TVUBackgroundModeService.class);
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopKeepAliveService(Context context, boolean foreground) {
        context.stopService(new Intent(context, TVUBackgroundModeService.class));
    }

    /**
     * Posts a notification that opens the app again when tapped.
     *
     * @param flags Notification flags added to the notification, e.g. FLAG_AUTO_CANCEL
     */
    public static void showRestartNotification(Context context, int flags, int icon, String title, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "restart_app";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon).setContentTitle(title).setContentText(message);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        notification.flags |= flags;
        manager.notify(channelId.hashCode(), notification);
    }

    /**
     * Starts the launch Activity in a new task and ends this process, so the app starts again
     * with the saved configuration.
     */
    public static void restartApp(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);
        }
        Process.killProcess(Process.myPid());
    }
}
