/*
 * Prepares the native engine for use: computes the app's storage paths, derives and saves a device
 * identifier, and pushes saved server settings into the engine. All paths live in static fields of
 * AppUtils. `initPaths` fills `workDir` through `migrateWorkFolder`. `saveDeviceSerial` and
 * `applyEngineConfig` both build file paths from `workDir`, so `initPaths` has to run before them.
 * `applyEngineConfig` reads back the `.serial` file that `saveDeviceSerial` writes, and only hands
 * it to the engine when it is non-empty. It also copies a bundled certificate into `workDir`. The
 * remaining helpers report version and peer-ID details to the `TVUEngine` singleton or run
 * file-copy commands.
 */
package app.engine;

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

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.AppUtils;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.anywhere.util.PermissionUtils;
import com.gardario.android.engine.TVUEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

public final class EngineSetup {
	private static final String TAG = "a";

	/**
	 * Keeps any existing `.serial` value unless it is empty or "unknown". Otherwise it picks the
	 * first usable identifier in this order: IMEI, ANDROID_ID, then a MAC address or
	 * `Build.SERIAL`, and finally a random UUID. For package "com.x" with ANDROID_ID "abc", the
	 * file gets "com.xabc".
	 */
	public static void saveDeviceSerial(final Context context) {
		String deviceIMEI = null;
		String androidId = null;
		String deviceId = null;
        String serial = AppUtils.readConfigFile(".serial");
        if(!TextUtils.isEmpty(serial) && !"unknown".equals(serial)){
            LogUtils.error(TAG, "getDeviceIMEIInfo: This is an legal ID, do nothing!");
            return;
        }
		String packageName = context.getPackageName();
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if(PermissionUtils.hasPermission(context,Manifest.permission.READ_PHONE_STATE)){
			// `getDeviceId` is only called below API 26, so on 26 and later `deviceIMEI` stays
			// null even when the permission is granted.
			deviceIMEI = Build.VERSION.SDK_INT < 26 ? telephonyManager.getDeviceId() : null;
		}
		if(TextUtils.isEmpty(deviceIMEI)){
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(androidId)) {
				// Below API 23 this uses the MAC address, on 23 to 25 `Build.SERIAL`, and on 26 or
				// later null.
				deviceId = Build.VERSION.SDK_INT < 23 ? AppUtils.getMacAddress2(context) : Build.VERSION.SDK_INT < 26 ? Build.SERIAL : null;
				if(TextUtils.isEmpty(deviceId) || "unknown".equals(deviceId)){
					// The UUID replaces `serial` only when every earlier source failed. Otherwise
					// `serial` keeps the empty or "unknown" value read from the file.
					serial = UUID.randomUUID().toString();
				}
			}
		}
		LogUtils.debug(TAG, "getDeviceIMEI: " + deviceIMEI + ", ANDROID_ID: " + androidId + ", customId = " + deviceId + ", uniqueId = " + serial + ", packageName: " + packageName);
		// write the first available identifier, prefixed by the package name, to the .serial file in the work directory
		PrintStream out = null;
		try {
			// The `FileOutputStream` truncates any existing file. `workDir` must already be set by
			// `initPaths`, or the path is wrong.
			out = new PrintStream(new FileOutputStream(AppUtils.workDir + "/.serial"), true);

			if (!TextUtils.isEmpty(deviceIMEI)) {
				out.println(packageName + deviceIMEI);
			} else if(!TextUtils.isEmpty(androidId)) {
				out.println(packageName + androidId);
			} else if(!TextUtils.isEmpty(deviceId)){
				out.println(packageName + deviceId);
			} else {
				out.println(packageName + serial);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if(out != null){
				out.close();
			}
		}
	}

	/**
	 * Reads each server endpoint from the "CONFIGURATION" preferences, falling back to built-in
	 * defaults, and passes them one by one to the engine singleton. It then sets storage paths and
	 * the serial, and installs the certificate.
	 */
	public static void applyEngineConfig(Context context){
		// read the server settings and hand them to the engine
		SharedPreferences sp = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
		sp.getString("MODE", "Release");
		String peer_service_ip = sp.getString("PEER_SERVICE_IP", "transport.vendor.example");
		int peer_service_port = sp.getInt("PEER_SERVICE_PORT", 3970);

		String msg_pipe_ip = sp.getString("MSG_PIPE_IP", "msgpipe.vendor.example");
		if(context.getString(R.string.release_msgpipe_ip).equals(msg_pipe_ip)
				|| context.getString(R.string.cn_msgpipe_ip).equals(msg_pipe_ip)){
			// these hosts always use port 443
			sp.edit().putInt("MSG_PIPE_PORT", 443).apply();
		}
		int msg_pipe_port = sp.getInt("MSG_PIPE_PORT", 443);

		String alert_url = sp.getString("ALERT_URL", context.getString(R.string.release_url_alert));
		// Only http-style URLs that contain one of the two host fragments are rewritten to the
		// matching resource URL. Any other saved value is left as is.
		if(!TextUtils.isEmpty(alert_url) && alert_url.startsWith("http")){
			if(alert_url.contains("cc.alerts.example")){
				sp.edit().putString("ALERT_URL", context.getString(R.string.release_url_alert)).apply();
			} else if(alert_url.contains("cc.alerts-cn.example")){
				sp.edit().putString("ALERT_URL", context.getString(R.string.cn_url_alert)).apply();
			}
		}

        String token_ip = sp.getString("TOKEN_IP", "token.vendor.example");
        int token_port = sp.getInt("TOKEN_PORT", 80);

		String blob_ip = sp.getString("BLOB_IP", "blob.vendor.example");
		int blob_port = sp.getInt("BLOB_PORT", 80);

		String user_service_url = sp.getString("USER_SERVICE_URL", "http://userservice.vendor.example/userservice");
		String tvume_url = sp.getString("TVUME_URL", "http://www.chat.example/chatservice");

		String tpds_url = sp.getString("TPDS_URL", "http://tpsvc.vendor.example/tp/tr/TransferServlet");
		String tpc_url = sp.getString("TPC_URL", "http://tpsvc.vendor.example/tp/tr/TransferServlet");

		// Both values go to the engine as plain integers; defaults are 3 and 1.
		int log_value = sp.getInt("LOG_VALUE", 3);
		int mode_type = sp.getInt("MODE_VALUE", 1);

		LogUtils.debug(TAG, "peer_service_ip:" + peer_service_ip + ", peer_service_port:" + peer_service_port);
		TVUEngine.getInstance().SetPsUrl(peer_service_ip, peer_service_port);

		LogUtils.debug(TAG, "msg_pipe_ip:" + msg_pipe_ip + ", msg_pipe_port:" + msg_pipe_port);
		TVUEngine.getInstance().SetMsgPipeUrl(msg_pipe_ip, msg_pipe_port);

        LogUtils.debug(TAG, "user_service_url:" + user_service_url + ", tvume_url:" + tvume_url);
        TVUEngine.getInstance().native_chat_set_url(user_service_url, tvume_url);

		LogUtils.debug(TAG, "tpds_url:" + tpds_url);
		TVUEngine.getInstance().SetTpdsUrl(tpds_url);

		LogUtils.debug(TAG, "tpc_url:" + tpc_url);
		TVUEngine.getInstance().SetTpcUrl(tpc_url);

		LogUtils.debug(TAG, "log_value:" + log_value);
		TVUEngine.getInstance().SetLogLevel(log_value);

		LogUtils.debug(TAG, "mode_type: " + mode_type);
		TVUEngine.getInstance().SetModeType(mode_type);

		LogUtils.debug(TAG, "blob_ip:" + blob_ip + ", blob_port:" + blob_port);
		TVUEngine.getInstance().native_set_blob_info(blob_ip, blob_port);

        // Uses `workDir` and `appDcimDir`, so `initPaths` must have run first.
        TVUEngine.getInstance().setTVUPath(AppUtils.workDir, AppUtils.appDcimDir);

		// The value read here includes the package-name prefix written by `saveDeviceSerial`.
		String serial = AppUtils.readConfigFile(".serial");
		if(!TextUtils.isEmpty(serial)){
			TVUEngine.getInstance().setSerial(serial);
		}

		// Runs last, once `workDir` is known to the engine.
		installWssCertificate(context);
	}

	/**
	 * Returns null when the package manager cannot find this package.
	 */
	public static String getVersionName(final Context activity)
	{
		String version = null;

		PackageManager pm = activity.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

    /**
     * Passes the version on even when it is null.
     */
    public static void reportVersionName(final Context activity){
        String version = getVersionName(activity);
        TVUEngine.getInstance().getAndroidVersionName(version);
    }

	/**
	 * Lowercases the peer ID and keeps its last 8 characters, so "ABCDEF0123456789" gives
	 * "23456789". IDs shorter than 8 characters make `substring` throw.
	 */
	public static String getPeerIdSuffix() {
		String peerIdSuffix = TVUEngine.getInstance().native_get_peerID().toLowerCase();
		peerIdSuffix = peerIdSuffix.substring(peerIdSuffix.length() - 8); // get the last 8 characters
		return peerIdSuffix;
	}

    /**
     * Sends the peer-ID suffix and app version together with fixed platform and client-type
     * strings.
     */
    public static void reportTInfo(final Context context){
        String t_name = getPeerIdSuffix();
        String build_version = getVersionName(context);
        LogUtils.debug(TAG, "set_t_info===>t_name:" + t_name + ", build_version:" + build_version);
        TVUEngine.getInstance().native_set_t_info(t_name, build_version, "Android_T", "N/A", "mobileclient", 1);
    }

	/**
	 * Looks for the process whose name equals the package name. Any importance other than
	 * foreground means background, and it returns false when no such process is listed.
	 */
	public static boolean isAppInBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> currentProcess = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcessInfo : currentProcess) {
			if (appProcessInfo.processName.equals(context.getPackageName())) {
				// anything but foreground counts as background
				return appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

    public static void initPaths(Context context){
        AppUtils.dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        AppUtils.appDcimDir = AppUtils.dcimDir + "/" + AppUtils.appFolderName;
        AppUtils.downloadFolderName = "anywheresdk." + context.getPackageName();
        // `downloadDir` must be set here, before `migrateWorkFolder` reads it as the old location.
        AppUtils.downloadDir = AppUtils.getExternalStoragePath() + "/" + AppUtils.downloadFolderName;
        // migrate
        migrateWorkFolder(context);
    }

    public static void migrateWorkFolder(Context context) {
        // `workDir` is placed under the app-specific external files directory, unlike the DCIM and
        // download paths.
        AppUtils.workDir = context.getExternalFilesDir(null) + "/" + AppUtils.appFolderName;
        AppUtils.noMediaFilePath = AppUtils.workDir + "/" + ".nomedia";

        LogUtils.error(TAG, "migrateWorkFolder: WORK_FULL_DIR = " + AppUtils.workDir);

        File file = new File(AppUtils.workDir);
        // Migration happens only once, when the work folder is missing. `mkdir` creates a single
        // level and fails if the parent is absent.
        if(!file.exists()){
            boolean isCreateSuccess = file.mkdir();

            File oldDownloadFolder = new File(AppUtils.downloadDir);
            // only a freshly created work folder is filled from the old download folder
            if(isCreateSuccess && oldDownloadFolder.exists()){
                // copy the previous serial and token info files to the work folder
                copyFile(AppUtils.downloadDir + "/" + ".serial", AppUtils.workDir);
                // The `copyFile` results are ignored, so a missing source file simply leaves that
                // file uncopied.
                copyFile(AppUtils.downloadDir + "/" + "TokenInfo", AppUtils.workDir);
            }
        }
    }

    /**
     * Returns true without copying when the destination already exists, so an existing file is
     * never overwritten. It returns false on null or empty input or on any exception.
     */
    public static boolean copyStreamToFile(InputStream inputStream, String dstPath){
        if(inputStream == null || TextUtils.isEmpty(dstPath)){
            return false;
        }
        try {
            File dstFile = new File(dstPath);
            if(dstFile.exists()){
                inputStream.close();
                return true;
            }
            FileOutputStream out = new FileOutputStream(dstFile);
            byte buffer[] = new byte[1024];
            int len;
            while (-1!=(len = inputStream.read(buffer))) {
                out.write(buffer, 0, len);
            }
            inputStream.close();
            out.flush();
            out.close();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * `Runtime.exec` splits this string on whitespace, so paths containing spaces are broken into
     * separate arguments.
     */
    public static String copyFile(String src, String dest){
        String cmd = "cp " + src + " " + dest;
        return execCommand(cmd);
    }

    /**
     * Returns "success" when the command wrote nothing to stderr, the stderr lines joined without
     * separators otherwise, and "" if starting or waiting on the process throws.
     */
    private static String execCommand(String cmd){
        LogUtils.debug(TAG, "execCommand: command = " + cmd);

        try{
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader errorStream = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            // Reads stderr until end of stream before `waitFor`, so the wait starts only after the
            // process has closed its error output.
            while ((line = errorStream.readLine()) != null){
                stringBuilder.append(line);
            }
            process.waitFor();
            errorStream.close();
            process.destroy();
            if(TextUtils.isEmpty(stringBuilder.toString())){
                return "success";
            }else{
                return stringBuilder.toString();
            }
        }catch (Exception e){
            LogUtils.error(TAG, "execCommand: error = " + e.getMessage());
            return "";
        }
    }

    /**
     * Copies the bundled PEM asset into `workDir` and gives the engine its path only when
     * `copyStreamToFile` reports success. A copy already present counts as success.
     */
    private static void installWssCertificate(Context context){
        boolean ret = false;
        String certificateName = "msgpipe_wss_cacert.pem";
        String cert_path = AppUtils.workDir + "/" + certificateName;
        try {
            InputStream inputStream = context.getAssets().open(certificateName);
            ret = copyStreamToFile(inputStream, cert_path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(ret) {
            TVUEngine.getInstance().SetWssCertificatePath(cert_path);
        }
    }



}
