/*
 * Inflates a settings panel and wires its buttons. Four of them record the click through
 * SingletonHelper, then either open an activity limited to this app's package or show an About
 * dialog. The media button passes its click to a listener supplied from outside. Static fields and
 * helpers hold process-wide settings shared by every instance and build a comma-separated list of
 * supported resolutions from a bit mask. They also assemble device JSON: the token payload starts
 * from the device payload, which reads the peer ID from the engine and the device name from
 * preferences.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.component.AboutView;
import com.gardario.android.engine.TVUEngine;

import app.peer.PeerIds;
import app.util.LogUtil;
import app.util.SingletonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingPanelView extends LinearLayout {
    private final Context context;
    private final Activity activity;
    private final View rootView;
    private final Button subSettingButton;
    private final Button tvuAlertButton;
    private final Button tvuCcButton;
    private final Button aboutButton;
    private final Button mediaMindButton;
    private SettingButtonListener settingButtonListener;
    private AboutView aboutView;
    private AlertDialog aboutDialog;

    /**
     * Static, so every panel instance shares one selected camera index, read and written through
     * the getter and setter at the end.
     */
    public static int currentCameraIndex = 0;

    public static int defaultWidth = 1280;
    public static int defaultHeight = 720;
    public static int defaultFrameRate = 30;
    /**
     * Filled by buildResolutionList; empty until that runs.
     */
    private static String resolutionList = "";

    public static boolean optionQ = false;
    public static boolean optionR = true;
    public static boolean optionS = false;
    public static boolean optionT = false;
    public static boolean optionU = true;
    public static boolean optionV = false;
    public static boolean mediaMindEnabled = false;
    public static boolean optionX = false;
    public static boolean optionY = false;
    public static boolean optionZ = false;
    public static boolean optionA = false;
    public static boolean optionB = false;
    public static boolean mockTemperature = false;
    public static boolean optionD = true;
    public static String deviceIdPrefix = "0";
    public static String optionF;

    public SettingPanelView(Context context, AttributeSet attrs, Activity activity) {
        super(context, attrs);
        this.context = context;
        this.activity = activity;
        rootView = LayoutInflater.from(context).inflate(R.layout.setting_panel_normal, this, true);
        subSettingButton = findViewById(R.id.buttonSubSetting);
        subSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SingletonHelper.getInstance().handle(view.getId());
                Intent intent = new Intent("android.intent.action.TVU_SETTINGS");
                // setPackage limits the implicit intent to this app's own components.
                intent.setPackage(SettingPanelView.this.activity.getPackageName());
                SettingPanelView.this.activity.startActivity(intent);
            }
        });
        tvuAlertButton = findViewById(R.id.buttonTVUAlert);
        tvuAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SingletonHelper.getInstance().handle(view.getId());
                Intent intent = new Intent("android.intent.action.TVU_ALERT");
                intent.setPackage(SettingPanelView.this.activity.getPackageName());
                SettingPanelView.this.activity.startActivity(intent);
            }
        });
        tvuCcButton = findViewById(R.id.buttonTVUCC);
        tvuCcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SingletonHelper.getInstance().handle(view.getId());
                Intent intent = new Intent("android.intent.action.MultiCallWebViewActivity");
                intent.setPackage(SettingPanelView.this.activity.getPackageName());
                SettingPanelView.this.activity.startActivity(intent);
            }
        });
        mediaMindButton = findViewById(R.id.buttonMediaMind);
        // Read from preferences on each construction, defaulting to true there, which overwrites
        // the static initial value of false.
        mediaMindEnabled = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE).getBoolean("ENABLE_MEDIA_MIND", true);
        mediaMindButton.setVisibility(mediaMindEnabled ? VISIBLE : GONE);
        mediaMindButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Delegates to the listener from setOnSettingButtonListener, which must be set
                // before this button is clicked.
                settingButtonListener.onSettingButtonClick(v);
            }
        });
        aboutButton = findViewById(R.id.buttonAbout);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SingletonHelper.getInstance().handle(view.getId());
                // Each click builds a new view and dialog and replaces the previous references.
                aboutView = new AboutView(SettingPanelView.this.context, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SettingPanelView.this.context, R.style.CustomAppCompatDialog);
                aboutDialog = dialogBuilder.setView(aboutView).create();
                aboutDialog.show();
            }
        });
    }

    public interface SettingButtonListener {
        void onSettingButtonClick(View view);
    }

    public void setOnSettingButtonListener(SettingButtonListener l) {
        settingButtonListener = l;
    }

    public static void buildResolutionList(Context context, int resolutionMask) {
        resolutionList = "";
        // Bits are tested in the order 8, 4, 0x10, and each match appends its label plus a
        // trailing comma. A mask of 0x0C yields the fourth label then the third, each followed by
        // a comma. A mask with none of these bits leaves the list empty, and other bits are
        // ignored.
        if ((resolutionMask & 8) != 0) {
            resolutionList += context.getResources().getString(R.string.fourth_resolution);
            resolutionList += ",";
        }
        if ((resolutionMask & 4) != 0) {
            resolutionList += context.getResources().getString(R.string.thrid_resolution);
            resolutionList += ",";
        }
        if ((resolutionMask & 0x10) != 0) {
            resolutionList += context.getResources().getString(R.string.fifth_resolution);
            resolutionList += ",";
        }
        LogUtil.logInfo("TVUChatSettingView", "support resolution list:" + resolutionList);
    }

    public static String getResolution_list() {
        return resolutionList;
    }

    public static String getDevicePeerId() {
        String str = TVUEngine.getInstance().native_get_peerID();
        // Keeps the text after the first "x": "0x1A2B" gives "1A2B". Without an "x", indexOf
        // returns -1, so the whole string comes back.
        return str.substring(str.indexOf("x") + 1);
    }

    public static String getDeviceName(Context context){
        // Uses the stored device-name preference, falling back to the peer ID suffix when none is
        // saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.str_key_devicename_pref), PeerIds.getPeerIdSuffix());
    }

    public static String getTvuccBaseUrl(SharedPreferences preferences){
        String alertUrl = preferences.getString("ALERT_URL", "https://alerts.example/tvucc/newAlertPage.jsp");
        // Returns the URL up to and including the first "tvucc", so "a/b/tvucc/page" becomes
        // "a/b/tvucc". The default applies only when the key is absent; an empty or non-matching
        // stored value yields null.
        if (!TextUtils.isEmpty(alertUrl) && alertUrl.contains("tvucc")) {
            return alertUrl.substring(0, alertUrl.indexOf("tvucc") + 5);
        }
        return null;
    }

    public static String buildDeviceInfoJson(Context context) {
        JSONObject deviceJson = new JSONObject();
        // A JSONException is caught and printed, so the result holds only the fields put before
        // the failure.
        try {
            deviceJson.put("device.peerId", getDevicePeerId());
            deviceJson.put("device.name", getDeviceName(context));
            deviceJson.put("device.version", "1.0.106");
            deviceJson.put("device.type", "Android_T");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return deviceJson.toString();
    }

    public static String buildTokenDeviceJson(Context context, String tokenCode, String phone, String description) {
        JSONObject tokenJson = null;
        try {
            // Parses the device payload first, so the result has those fields plus the token
            // fields. If that parse fails, tokenJson stays null and an empty string is returned.
            tokenJson = new JSONObject(buildDeviceInfoJson(context));
            tokenJson.put("tokenCode.code", tokenCode);
            // Null or empty phone and description are stored as empty strings, so the keys are
            // present even without a value.
            tokenJson.put("tokenDevice.phone", !TextUtils.isEmpty(phone) ? phone : "");
            tokenJson.put("tokenDevice.description", !TextUtils.isEmpty(description) ? description : "");
            tokenJson.put("device.supportMeeting", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tokenJson == null ? "" : tokenJson.toString();
    }

    public static int getCurrent_camera_index() {
        return currentCameraIndex;
    }

    public static void setCurrent_camera_index(int index) {
        currentCameraIndex = index;
    }
}
