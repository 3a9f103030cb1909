/*
 * Establishes the device's serial identity, the server endpoints and the storage folders, and
 * passes them to the native engine singleton. initStoragePaths fills the AppConfig directory
 * fields and migrates the private folder. writeSerialFile and applyServerConfig both depend on
 * AppConfig.tvuFullDir, so they must run after initStoragePaths. writeSerialFile keeps a valid
 * stored .serial file and otherwise writes the package name plus the first valid hardware ID or a
 * generated one. applyServerConfig rewrites outdated stored hosts, ports and URLs, pushes the
 * endpoints and the serial to the engine, and picks a WebSocket CA certificate copied from the
 * assets. Copying and deleting files go through shell commands, and each returns the command's
 * error output.
 */
package app.setup;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.gardario.android.anywhere.AppConfig;
import com.gardario.android.anywhere.R;
import com.gardario.android.engine.TVUEngine;

import app.util.LogUtil;
import app.common.PermissionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

/**
 * Holds only static helpers and keeps no state of its own; all shared state lives in AppConfig
 * fields and the CONFIGURATION preferences.
 */
public final class AppHelper {

    private static final String logTag = "a";

    /**
     * Returns at once when the stored .serial passes isValidId, so an existing identity is never
     * replaced. Otherwise it tries sources in a fixed order: IMEI, then ANDROID_ID, then a legacy
     * serial, then a random UUID. For example, a stored "000000" fails validation and starts that
     * chain.
     */
    public static void writeSerialFile(Context mContext) {
        String tvuSerialPath = AppConfig.tvuFullDir + "/" + ".serial";
        String serial = AppConfig.readTvuFile(".serial");

        String imei = null;
        String androidId = null;
        String legacyId = null;
        // Starts as the stored serial, which is already known to be invalid here; it is replaced
        // with a UUID only when no hardware-based ID is found.
        String uniqueId = serial;

        if (isValidId(uniqueId)) {
            LogUtil.logDebugWithTag(logTag, "getDeviceIMEIInfo: This is an legal ID, do nothing!");
            return;
        }

        LogUtil.logDebugWithTag(logTag, "getDeviceIMEIInfo: unique ID is illegal!");

        String packageName = mContext.getPackageName();

        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // The IMEI is read only with READ_PHONE_STATE granted and only below API 26; otherwise it
        // stays null.
        if (PermissionUtil.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)) {
            imei = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? tm.getDeviceId() : null;
        }

        // Because of short-circuit evaluation, ANDROID_ID is read only when the IMEI is invalid,
        // so androidId stays null in the log below whenever an IMEI was used.
        if (isValidId(imei) || isValidId(androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID))) {
            // do nothing
        } else {
            // Below API 23 the legacy ID comes from AppConfig.getLegacySerial. For API 23 to 25 it
            // comes from Build.SERIAL. From API 26 on it stays null and always leads to a UUID.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                legacyId = AppConfig.getLegacySerial(mContext);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                legacyId = Build.SERIAL;
            }

            if (!isValidId(legacyId)) {
                uniqueId = UUID.randomUUID().toString();
            }
        }

        LogUtil.logInfo(logTag, "getDeviceIMEI: " + imei + ", ANDROID_ID: " + androidId
                + ", customId = " + legacyId + ", uniqueId = " + uniqueId + ", packageName: " + packageName);

        PrintStream serialOutput = null;
        try {
            // FileOutputStream truncates any existing .serial file, and the stream flushes on each
            // println. If the folder is missing, the constructor throws an IOException, which is
            // caught, and nothing is written.
            serialOutput = new PrintStream(new FileOutputStream(tvuSerialPath), true);

            // update to the identifer of the app and the hardware ID
            if (isValidId(imei)) {
                serialOutput.println(packageName + imei);
            } else if (isValidId(androidId)) {
                serialOutput.println(packageName + androidId);
            } else if (isValidId(legacyId)) {
                serialOutput.println(packageName + legacyId);
            } else {
                if (!isValidId(uniqueId)) {
                    uniqueId = UUID.randomUUID().toString();
                }

                // The line written is the package name joined to the ID with no separator, for
                // example "pkg" plus "1a2b" gives "pkg1a2b".
                serialOutput.println(packageName + uniqueId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (serialOutput != null) {
                serialOutput.close();
            }
        }
    }

    /**
     * Migrates the stored settings first and reads them back afterwards. SharedPreferences.apply
     * updates the in-memory values at once, so the later reads see the rewritten hosts, ports and
     * URLs. Every engine setter then receives the final values.
     */
    public static void applyServerConfig(Context context) {
        SharedPreferences user_config = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        user_config.getString("MODE", "Release");
        String peer_ip  = user_config.getString("PEER_SERVICE_IP", "transport.gardario.com");
        int    peer_port= user_config.getInt("PEER_SERVICE_PORT", 3970);

        String msg_ip   = user_config.getString("MSG_PIPE_IP", "msgpipe.gardario.com");
        // Only these two exact old message-pipe host names are rewritten. The old domain label is
        // swapped for the current one and the result is saved, so later calls find the new name
        // and skip this step.
        if ("msgpipe.tvupack.com".equals(msg_ip) || "msgpipe.tvupack.cn".equals(msg_ip)) {
            msg_ip = msg_ip.replace("tvupack", "gardario");
            user_config.edit().putString("MSG_PIPE_IP", msg_ip).apply();
        }
        // The port is forced to 443 only when the host equals the release or regional resource
        // value. Any other host keeps its stored port, and an absent port defaults to 443 further
        // down.
        if (context.getString(R.string.release_msgpipe_ip).equals(msg_ip)
            || context.getString(R.string.cn_msgpipe_ip).equals(msg_ip)) {

            user_config.edit().putInt("MSG_PIPE_PORT", 443).apply();

        }

        String alurl = user_config.getString("ALERT_URL", context.getString(R.string.release_url_alert));
        // Only a non-empty alert URL that does not start with "https" is touched. Old hosts are
        // mapped to the release or regional resource URL, and every other value is left as stored.
        if (!TextUtils.isEmpty(alurl)
                && !alurl.startsWith("https")) {
            if (alurl.contains("cc.tvupack.com")
                    || alurl.contains("cc-ms.gardario.com")) {
                user_config.edit().putString("ALERT_URL", context.getString(R.string.release_url_alert)).apply();

            } else if (alurl.contains("cc.gardario.cn")) {
                user_config.edit().putString("ALERT_URL", context.getString(R.string.cn_url_alert)).apply();

            }
        }

        String blob_ip  = user_config.getString("BLOB_IP", "blob.gardario.com");
        // This works the same way as the message-pipe migration: the two old blob hosts get the
        // current domain, and the matching release or regional host gets port 443.
        if ("blob.tvupack.com".equals(blob_ip) || "blob.tvupack.cn".equals(blob_ip)) {
            blob_ip = blob_ip.replace("tvupack", "gardario");
            user_config.edit().putString("BLOB_IP", blob_ip).apply();
        }
        if (context.getString(R.string.release_blob_ip).equals(blob_ip)
                || context.getString(R.string.cn_blob_ip).equals(blob_ip)) {
            user_config.edit().putInt("BLOB_PORT", 443).apply();
        }

        // The TPC and TPDS URLs are normalised and written back on every call. When a key is
        // absent, its default comes from the release resource string.
        String tpc = AppConfig.normalizeUrl(user_config.getString("TPC_URL", context.getString(R.string.release_url_tpc)));
        user_config.edit().putString("TPC_URL", tpc).apply();

        String tpds = AppConfig.normalizeUrl(user_config.getString("TPDS_URL", context.getString(R.string.release_url_tpds)));
        user_config.edit().putString("TPDS_URL", tpds).apply();

        String voip = AppConfig.normalizeVoipUrl(context, user_config.getString("VOIP_URL", context.getString(R.string.release_url_voip)));
        user_config.edit().putString("VOIP_URL", voip).apply();

        // These values are re-read after the migration above, so msg_port is 443 for a migrated
        // host.
        int    msg_port = user_config.getInt("MSG_PIPE_PORT", 443);
        user_config.getString("TOKEN_IP", "token.gardario.com");
        user_config.getInt("TOKEN_PORT", 80);
        String blob_ip2 = user_config.getString("BLOB_IP", "blob.gardario.com");
        int    blob_port= user_config.getInt("BLOB_PORT", 443);
        String user_url = user_config.getString("USER_SERVICE_URL", "http://tvuservice.gardario.com/tvuservice");
        String tvume_url= user_config.getString("TVUME_URL", "http://www.tvume.com/tvumeservice");
        String tpdsUrl  = user_config.getString("TPDS_URL", "https://tpsvc.gardario.com/tp/tr/TransferServlet");
        String tpcUrl   = user_config.getString("TPC_URL", "https://tpsvc.gardario.com/tp/tr/TransferServlet");
        int    log_value= user_config.getInt("LOG_VALUE", 3);
        int    mode_type= user_config.getInt("MODE_VALUE", 1);

        LogUtil.logInfo(logTag, "peer_service_ip:" + peer_ip + ", peer_service_port:" + peer_port);
        TVUEngine.getInstance().SetPsUrl(peer_ip, peer_port);
        LogUtil.logInfo(logTag, "msg_pipe_ip:" + msg_ip + ", msg_pipe_port:" + msg_port);
        TVUEngine.getInstance().SetMsgPipeUrl(msg_ip, msg_port);
        LogUtil.logInfo(logTag, "user_service_url:" + user_url + ", tvume_url:" + tvume_url);
        TVUEngine.getInstance().native_chat_set_url(user_url, tvume_url);
        LogUtil.logInfo(logTag, "tpds_url:" + tpdsUrl);
        TVUEngine.getInstance().SetTpdsUrl(tpdsUrl);
        LogUtil.logInfo(logTag, "tpc_url:" + tpcUrl);
        TVUEngine.getInstance().SetTpcUrl(tpcUrl);
        LogUtil.logInfo(logTag, "log_value:" + log_value);
        TVUEngine.getInstance().SetLogLevel(log_value);
        LogUtil.logInfo(logTag, "mode_type: " + mode_type);
        TVUEngine.getInstance().SetModeType(mode_type);

        LogUtil.logInfo(logTag, "blob_ip:" + blob_ip2 + ", blob_port:" + blob_port);
        TVUEngine.getInstance().native_set_blob_info(blob_ip2, blob_port);

        // The paths come from the AppConfig fields that initStoragePaths fills.
        TVUEngine.getInstance().setTVUPath(AppConfig.tvuFullDir, AppConfig.tvuDcimDir);

        // The serial is the file written by writeSerialFile, including the package-name prefix. It
        // is sent to the engine only when the file gave a non-empty string.
        String serial = AppConfig.readTvuFile(".serial");
        if (!TextUtils.isEmpty(serial)) {
            TVUEngine.getInstance().setSerial(serial);
        }

        // A TPC URL with the global prefix sets both flags and selects the global certificate. One
        // with the regional prefix sets only tpsvcAvaliable and selects the msgpipe certificate.
        // Any other URL sets neither flag and selects the signed certificate.
        boolean tpsvcAvaliable = tpc.startsWith("https://tpsvc.gardario.com")
                || tpc.startsWith("https://tpsvc.gardario.cn");
        boolean useGlobal = tpc.startsWith("https://tpsvc.gardario.com");
        setupWssCertificates(context, tpsvcAvaliable, useGlobal);
    }

    /**
     * Returns null when the package manager cannot find this app's own package.
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 16384);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void reportAppVersion(Context context) {
        String buildVersion = AppHelper.getAppVersionName(context);
        TVUEngine.getInstance().getAndroidVersionName(buildVersion);
    }

    /**
     * Takes the last eight characters of the lower-cased peer ID, for example "ABCDEF0123456789"
     * becomes "23456789". An ID shorter than eight characters makes substring throw.
     */
    public static String getPeerIdSuffix() {
        String peer_id = TVUEngine.getInstance().native_get_peerID().toLowerCase();
        return peer_id.substring(peer_id.length()-8);
    }

    public static void reportTInfo(Context context) {
        String tName = getPeerIdSuffix();
        String buildVersion = AppHelper.getAppVersionName(context);
        LogUtil.logInfo(logTag, "set_t_info===>t_name:" + tName + ", build_version:" + buildVersion);
        // The last four arguments are constants, so only the peer ID suffix and the version vary
        // between calls.
        TVUEngine.getInstance().native_set_t_info(tName, buildVersion, "Android_T", "N/A", "tvuanywhere", 1);
    }

    /**
     * Matches the process whose name equals the package name. It returns true when that process's
     * importance is anything other than foreground, and false when no such process is listed.
     */
    public static boolean isAppInBackground(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.processName.equals(mContext.getPackageName())) {
                return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * The public DCIM folder and the external app folder are only computed here, not created.
     */
    public static void initStoragePaths(Context context) {
        AppConfig.dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        AppConfig.tvuDcimDir = AppConfig.dcimDir + "/" + AppConfig.tvuFolderName;
        AppConfig.tvuExternalDir = context.getExternalFilesDir(null).getPath() + AppConfig.tvuFolderName;

        migrateTvuFolder(context);
    }

    /**
     * Copying happens only when the internal folder did not exist and mkdir created it, so the
     * migration runs at most once. The .serial and TokenInfo files are copied from the old
     * external folder, and that folder is then deleted.
     */
    public static void migrateTvuFolder(Context context) {
        AppConfig.tvuFullDir = context.getFilesDir().getPath() + AppConfig.tvuFolderName;
        AppConfig.noMediaPath = AppConfig.tvuFullDir + "/" + ".nomedia";
        LogUtil.logDebugWithTag(logTag, "migrateTvuFolder: TVU_FULL_DIR = " + AppConfig.tvuFullDir);
        File file = new File(AppConfig.tvuFullDir);
        if (!file.exists() && file.mkdir()) {
            if (new File(AppConfig.tvuExternalDir).exists()) {
                copyFile(AppConfig.tvuExternalDir + "/" + ".serial", AppConfig.tvuFullDir);
                copyFile(AppConfig.tvuExternalDir + "/" + "TokenInfo", AppConfig.tvuFullDir);
                removePath(AppConfig.tvuExternalDir);
            }
        }
    }

    /**
     * Returns true both when dst already exists and when the copy finishes, so an asset that has
     * changed never replaces an earlier copy. Returns false for a null stream, an empty path or
     * any exception. Data is copied in 1024-byte chunks.
     */
    public static boolean copyAssetToFile(InputStream src, String dst) {
        if (null != src && !TextUtils.isEmpty(dst)) {
            // an existing destination file is left untouched
            try {
                File dstfile = new File(dst);
                if (dstfile.exists()) {
                    src.close();
                    return true;
                } else {
                    FileOutputStream fos = new FileOutputStream(dstfile);
                    byte[] buffer = new byte[1024];

                    int count;
                    while ((count = src.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }

                    src.close();
                    fos.flush();
                    fos.close();

                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Runtime.exec splits the command string on whitespace, so the path must contain no spaces.
     */
    public static String removePath(String path) {
        return execCommand("rm -rf " + path);
    }

    public static String copyFile(String src, String dst) {
        return execCommand("cp " + src + " " + dst);
    }

    /**
     * Only standard error is read, to its end, before waitFor. The exit code is not checked.
     * Returns "success" when nothing was written to standard error, the error lines joined without
     * newlines otherwise, and "" when exec or reading throws.
     */
    private static String execCommand(String command) {
        LogUtil.logInfo(logTag, "execCommand: command = " + command);
        try {
            // execute the command on the environment interface
            Process process = Runtime.getRuntime().exec(command);
            // reads the error output of the executed command
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                output.append(line);
            }
            process.waitFor();
            bufferedReader.close();
            process.destroy();
            // return it
            return TextUtils.isEmpty(output.toString()) ? "success" : output.toString();
        } catch (Exception e) {
            LogUtil.logDebugWithTag(logTag, "execCommand: error = " + e.getMessage());
            return "";
        }
    }

    /**
     * copySuccess is overwritten by each copy, so the third copy's result decides whether a path
     * is set. If an asset fails to open, the remaining copies are skipped and the flag keeps the
     * last value assigned.
     */
    private static void setupWssCertificates(Context context, boolean tpserverEnabled, boolean awsEnabled) {
        boolean copySuccess = false;
        String default_cert_path = AppConfig.tvuFullDir + "/" + "msgpipe_wss_cacert.pem";
        String tvu_amazon_cert_path = AppConfig.tvuFullDir + "/" + "tvu_amazon_cacert.pem";
        String signed_cert_path = AppConfig.tvuFullDir + "/" + "signed_wss_cacert.pem";

        try {
            // copy the certificate file
            copySuccess = copyAssetToFile(context.getAssets().open("msgpipe_wss_cacert.pem"), default_cert_path);
            copySuccess = copyAssetToFile(context.getAssets().open("tvu_amazon_cacert.pem"), tvu_amazon_cert_path);
            copySuccess = copyAssetToFile(context.getAssets().open("signed_wss_cacert.pem"), signed_cert_path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (copySuccess) {
            String certificatePath = tpserverEnabled ? (awsEnabled ? tvu_amazon_cert_path : default_cert_path) : signed_cert_path;
            TVUEngine.getInstance().SetWssCertificatePath(certificatePath, tpserverEnabled);
        }
    }

    /**
     * Rejects null, empty, whitespace-only, "unknown" in any letter case, and strings made only of
     * zeros. For example, "000000000000000" is rejected, while "0a1" is accepted.
     */
    private static boolean isValidId(String id) {
        if (TextUtils.isEmpty(id))
            return false;

        if (id.trim().isEmpty())
            return false;

        if ("unknown".equalsIgnoreCase(id))
            return false;

        // an id made only of zeros is not valid
        if (id.matches("^[0]*$"))
            return false;

        return true;
    }

}
