package com.gardario.android.anywhere.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardario.android.anywhere.R;

/**
 * Server configuration: the endpoint form of the hidden ChatSettingView dialog, and the region
 * presets. The saved values are applied to the engine at the next start
 * (AppHelper.applyServerConfig).
 */
public class ConfigurationView extends ScrollView {
    private static final String[] KEYS = {"PEER_SERVICE_IP", "PEER_SERVICE_PORT", "MSG_PIPE_IP", "MSG_PIPE_PORT",
            "TOKEN_IP", "TOKEN_PORT", "BLOB_IP", "BLOB_PORT", "USER_SERVICE_URL", "TVUME_URL", "TPDS_URL", "TPC_URL"};
    private final RadioGroup modeGroup;

    /**
     * Endpoint form over the CONFIGURATION prefs (hidden dialog of ChatSettingView): the MODE choice
     * and one field per key, filled with the stored value.
     */
    public ConfigurationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int[] ids = {R.id.text_peerservice_ip, R.id.text_peerservice_port, R.id.text_msgpipe_ip, R.id.text_msgpipe_port,
                R.id.text_token_ip, R.id.text_token_port, R.id.text_blob_ip, R.id.text_blob_port,
                R.id.text_userservice, R.id.text_tvume, R.id.text_tpds, R.id.text_tpc};
        SharedPreferences prefs = context.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        modeGroup = new RadioGroup(context);
        modeGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (String mode : new String[]{"Release", "Custom"}) {
            RadioButton button = new RadioButton(context);
            button.setId(generateViewId());
            button.setText(mode);
            modeGroup.addView(button);
            if (mode.equals(prefs.getString("MODE", "Release"))) modeGroup.check(button.getId());
        }
        list.addView(modeGroup);
        for (int i = 0; i < KEYS.length; i++) {
            TextView label = new TextView(context);
            label.setText(KEYS[i]);
            list.addView(label);
            EditText field = new EditText(context);
            field.setId(ids[i]);
            field.setSingleLine(true);
            Object value = prefs.getAll().get(KEYS[i]);
            field.setText(value == null ? "" : String.valueOf(value));
            list.addView(field);
        }
        addView(list);
    }

    /** The checked MODE, or null when none is checked. */
    public String getSelect_mode() {
        RadioButton button = findViewById(modeGroup.getCheckedRadioButtonId());
        return button == null ? null : button.getText().toString();
    }

    public String getTextById(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Writes the servers of the given region (str_region_cn_value for China, any other value for
     * the global release servers) and the region label into prefs.
     */
    public static void saveRegionConfig(Context context, SharedPreferences prefs, String region) {
        boolean cn = context.getString(R.string.str_region_cn_value).equals(region);
        prefs.edit()
                .putString("PEER_SERVICE_IP", context.getString(cn ? R.string.cn_peerservice_ip : R.string.release_peerservice_ip))
                .putInt("PEER_SERVICE_PORT", Integer.parseInt(context.getString(cn ? R.string.cn_peerservice_port : R.string.release_peerservice_port)))
                .putString("MSG_PIPE_IP", context.getString(cn ? R.string.cn_msgpipe_ip : R.string.release_msgpipe_ip))
                .putInt("MSG_PIPE_PORT", Integer.parseInt(context.getString(cn ? R.string.cn_msgpipe_port : R.string.release_msgpipe_port)))
                .putString("TOKEN_IP", context.getString(cn ? R.string.cn_token_ip : R.string.release_token_ip))
                .putInt("TOKEN_PORT", Integer.parseInt(context.getString(cn ? R.string.cn_token_port : R.string.release_token_port)))
                .putString("BLOB_IP", context.getString(cn ? R.string.cn_blob_ip : R.string.release_blob_ip))
                .putInt("BLOB_PORT", Integer.parseInt(context.getString(cn ? R.string.cn_blob_port : R.string.release_blob_port)))
                .putString("ALERT_URL", context.getString(cn ? R.string.cn_url_alert : R.string.release_url_alert))
                .putString("TPDS_URL", context.getString(cn ? R.string.cn_url_tpds : R.string.release_url_tpds))
                .putString("TPC_URL", context.getString(cn ? R.string.cn_url_tpc : R.string.release_url_tpc))
                .putString("USER_SERVICE_URL", context.getString(cn ? R.string.cn_url_userservice : R.string.release_url_userservice))
                .putString("TVUME_URL", context.getString(cn ? R.string.cn_url_tvume : R.string.release_url_tvume))
                .putString("VOIP_URL", context.getString(cn ? R.string.cn_url_voip : R.string.release_url_voip))
                .putString("DEVICE_CONFIG_LABEL", region)
                .commit();
    }
}
