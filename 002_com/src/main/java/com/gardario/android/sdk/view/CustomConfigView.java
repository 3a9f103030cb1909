/*
 * Presents an editable form of server addresses, ports, URLs and app credentials, backed by the
 * private "CONFIGURATION" SharedPreferences file. The constructor inflates the form and wires a
 * log-level spinner and a background-mode switch straight to the SDK singleton. It hooks five
 * preset buttons to methods that overwrite the text fields from string resources, then fills the
 * fields from saved preferences through showSavedConfiguration. Presets only change the on-screen
 * text; nothing reaches storage until a caller invokes saveConfiguration, which writes the keys
 * showSavedConfiguration reads, storing ports as ints and everything else as strings.
 */
package com.gardario.android.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.sdk.TVUAnywhereSDK;
import com.gardario.android.sdk.model.TVULogLevel;

public class CustomConfigView extends ScrollView {
    /**
     * Tag for the debug lines logged by the spinner and switch listeners.
     */
    private static final String TAG = CustomConfigView.class.getSimpleName();

    /**
     * Kept to resolve the string resources used as defaults in showSavedConfiguration.
     */
    private Context mContext;
    /**
     * Shared by the restore path and saveConfiguration; both must use the same key strings and
     * value types, since reading a key with getInt when it holds a string throws
     * ClassCastException.
     */
    private SharedPreferences preferences;

    /**
     * Preset buttons; each only rewrites the text fields and stores nothing.
     */
    private Button btnUS;
    private Button btnCN;
    private Button btnQA;
    private Button btnRD;
    private Button btnAli;

    /**
     * Address and port fields come in pairs; port fields are parsed as ints on save and restored
     * from ints.
     */
    private EditText etPSIp;
    private EditText etPSPort;

    private EditText etMsgPipeIp;
    private EditText etMsgPipePort;

    private EditText etBlobIp;
    private EditText etBlobPort;

    /**
     * These three hold URLs only, with no separate port field.
     */
    private EditText etTpds;
    private EditText etTpc;
    private EditText etAlert;

    private EditText etTokenIp;
    private EditText etTokenPort;

    /**
     * URL fields, stored as plain strings and saved without any format check.
     */
    private EditText etUserService;
    private EditText etTVUMe;
    private EditText etVoIP;
    private EditText etUniformApi;
    private EditText etNewUserService;
    /**
     * Persisted under STREAM_APP_KEY and STREAM_SIGNATURE, names that must match in both
     * showSavedConfiguration and saveConfiguration.
     */
    private EditText etAppKey;
    private EditText etAppSecret;

    /**
     * Log-level picker whose selection is forwarded to the SDK, not stored by this class.
     */
    private Spinner logSpinner;
    private Switch modeSwitch;

    /**
     * All views are looked up before any listener or fill method touches them; calling
     * showSavedConfiguration before the findViewById calls would dereference null fields.
     */
    public CustomConfigView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // MODE_PRIVATE limits the file to this app.
        preferences = mContext.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root with attachToRoot true adds the layout as the ScrollView's one
        // permitted child; the returned view is this ScrollView, so the lookups below search the
        // whole inflated tree.
        View view = inflater.inflate(R.layout.config_setting, this, true);

        btnUS = view.findViewById(R.id.btn_us);
        btnCN = view.findViewById(R.id.btn_cn);
        btnQA = view.findViewById(R.id.btn_qa);
        btnRD = view.findViewById(R.id.btn_rd);
        btnAli = view.findViewById(R.id.btn_ali);

        etPSIp = view.findViewById(R.id.et_psIp);
        etPSPort = view.findViewById(R.id.et_psPort);

        etMsgPipeIp = view.findViewById(R.id.et_msgpipeIp);
        etMsgPipePort = view.findViewById(R.id.et_msgpipePort);

        etBlobIp = view.findViewById(R.id.et_blobIp);
        etBlobPort = view.findViewById(R.id.et_blobPort);

        etTpds = view.findViewById(R.id.et_tpdsIp);
        etTpc = view.findViewById(R.id.et_tpcIp);
        etAlert = view.findViewById(R.id.et_alertIp);

        etTokenIp = view.findViewById(R.id.et_tokenIp);
        etTokenPort = view.findViewById(R.id.et_tokenPort);

        etUserService = view.findViewById(R.id.et_userServiceUrl);
        etTVUMe = view.findViewById(R.id.et_tvumeUrl);
        etVoIP = view.findViewById(R.id.et_voipUrl);
        etUniformApi = view.findViewById(R.id.et_uniformapi);
        etNewUserService = view.findViewById(R.id.et_newuserservice);

        etAppKey = view.findViewById(R.id.et_appkey);
        etAppSecret = view.findViewById(R.id.et_appsecret);

        logSpinner = view.findViewById(R.id.spinner_logLevel);
        // Spinner position is used as an index into TVULogLevel.values(), so the spinner entries
        // must follow the enum's declaration order; a position at or past the enum's size throws
        // ArrayIndexOutOfBoundsException.
        logSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.debug(TAG, "onItemSelected: pos=" + position + ", value="
                        + TVULogLevel.values()[position]);
                // The chosen level goes straight to the SDK singleton and is not written to
                // preferences here.
                TVUAnywhereSDK.getInstance().tvuSetAppLogLevel(TVULogLevel.values()[position]);
            }

            // With no selection the SDK keeps its current level.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The stored LOG_LEVEL int, or the ERROR level's getValue() when the key is absent, is
        // used directly as a spinner position; the listener is already attached, so the restored
        // choice is also forwarded to the SDK. saveConfiguration does not write this key.
        logSpinner.setSelection(preferences.getInt("LOG_LEVEL", TVULogLevel.LOG_LEVEL_ERROR.getValue()));

        modeSwitch = view.findViewById(R.id.switch_supportBgMode);
        // Each toggle updates the SDK at once; the state is not kept in preferences by this class.
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogUtils.debug(TAG, "onCheckedChanged: " + isChecked);
                TVUAnywhereSDK.getInstance().setSupportBackgroundModel(isChecked);
            }
        });
        // Initial state comes from the SDK rather than preferences; setChecked fires the listener
        // only when the state actually changes, and then it just sends the SDK the value it
        // already reported.
        modeSwitch.setChecked(TVUAnywhereSDK.getInstance().getSupportBackgroundModel());

        // The US button applies the release_ resource set, the same set showSavedConfiguration
        // falls back to.
        btnUS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setReleaseConfiguration();
            }
        });

        btnCN.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCNConfiguration();
            }
        });

        btnQA.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setQAConfiguration();
            }
        });

        btnRD.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setRDConfiguration();
            }
        });

        btnAli.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setAliConfiguration();
            }
        });

        // Runs last so the fields show stored values, or release defaults, rather than the
        // layout's initial text.
        showSavedConfiguration();
    }

    /**
     * Overwrites every text field with release_ string resources; the user must still trigger
     * saveConfiguration for them to persist.
     */
    private void setReleaseConfiguration() {
        // peer service
        etPSIp.setText(R.string.release_peerservice_ip);
        // Port resources are set as text and must hold only digits for saveConfiguration and
        // showSavedConfiguration to parse them.
        etPSPort.setText(R.string.release_peerservice_port);

        // message pipe
        etMsgPipeIp.setText(R.string.release_msgpipe_ip);
        etMsgPipePort.setText(R.string.release_msgpipe_port);

        // blob
        etBlobIp.setText(R.string.release_blob_ip);
        etBlobPort.setText(R.string.release_blob_port);

        // tpds / tpc
        etTpds.setText(R.string.release_url_tpds);
        etTpc.setText(R.string.release_url_tpc);
        etAlert.setText(R.string.release_url_alert);

        // token server
        etTokenIp.setText(R.string.release_token_ip);
        etTokenPort.setText(R.string.release_token_port);

        // API url
        etUserService.setText(R.string.release_url_userservice);
        etTVUMe.setText(R.string.release_url_tvume);
        etVoIP.setText(R.string.release_url_voip);
        etUniformApi.setText(R.string.release_url_uniformapi);
		etNewUserService.setText(R.string.release_url_newuserservice);

        // APP
        etAppKey.setText(R.string.release_url_appkey);
        etAppSecret.setText(R.string.release_url_appsecret);

    }

    /**
     * Uses cn_ resources for the server fields and the first three API URLs, but fills the uniform
     * API, new user service, app key and app secret from release_ resources.
     */
    private void setCNConfiguration() {
        // peer service
        etPSIp.setText(R.string.cn_peerservice_ip);
        etPSPort.setText(R.string.cn_peerservice_port);

        // message pipe
        etMsgPipeIp.setText(R.string.cn_msgpipe_ip);
        etMsgPipePort.setText(R.string.cn_msgpipe_port);

        // blob
        etBlobIp.setText(R.string.cn_blob_ip);
        etBlobPort.setText(R.string.cn_blob_port);

        // tpds / tpc
        etTpds.setText(R.string.cn_url_tpds);
        etTpc.setText(R.string.cn_url_tpc);
        etAlert.setText(R.string.cn_url_alert);

        // token server
        etTokenIp.setText(R.string.cn_token_ip);
        etTokenPort.setText(R.string.cn_token_port);

        // API url
        etUserService.setText(R.string.cn_url_userservice);
        etTVUMe.setText(R.string.cn_url_tvume);
        etVoIP.setText(R.string.cn_url_voip);
        etUniformApi.setText(R.string.release_url_uniformapi);
		etNewUserService.setText(R.string.release_url_newuserservice);

        // APP
        etAppKey.setText(R.string.release_url_appkey);
        etAppSecret.setText(R.string.release_url_appsecret);
    }

    /**
     * Every field, including app key and secret, comes from the qa_ resource set.
     */
    private void setQAConfiguration() {
        // peer service
        etPSIp.setText(R.string.qa_peerservice_ip);
        etPSPort.setText(R.string.qa_peerservice_port);

        // message pipe
        etMsgPipeIp.setText(R.string.qa_msgpipe_ip);
        etMsgPipePort.setText(R.string.qa_msgpipe_port);

        // blob
        etBlobIp.setText(R.string.qa_blob_ip);
        etBlobPort.setText(R.string.qa_blob_port);

        // tpds / tpc
        etTpds.setText(R.string.qa_url_tpds);
        etTpc.setText(R.string.qa_url_tpc);
        etAlert.setText(R.string.qa_url_alert);

        // token server
        etTokenIp.setText(R.string.qa_token_ip);
        etTokenPort.setText(R.string.qa_token_port);

        // API url
        etUserService.setText(R.string.qa_url_userservice);
        etTVUMe.setText(R.string.qa_url_tvume);
        etVoIP.setText(R.string.qa_url_voip);
        etUniformApi.setText(R.string.qa_url_uniformapi);
		etNewUserService.setText(R.string.qa_url_newuserservice);

        // APP
        etAppKey.setText(R.string.qa_url_appkey);
        etAppSecret.setText(R.string.qa_url_appsecret);
    }

    /**
     * Every field, including app key and secret, comes from the rd_ resource set.
     */
    private void setRDConfiguration() {
        // peer service
        etPSIp.setText(R.string.rd_peerservice_ip);
        etPSPort.setText(R.string.rd_peerservice_port);

        // message pipe
        etMsgPipeIp.setText(R.string.rd_msgpipe_ip);
        etMsgPipePort.setText(R.string.rd_msgpipe_port);

        // blob
        etBlobIp.setText(R.string.rd_blob_ip);
        etBlobPort.setText(R.string.rd_blob_port);

        // tpds / tpc
        etTpds.setText(R.string.rd_url_tpds);
        etTpc.setText(R.string.rd_url_tpc);
        etAlert.setText(R.string.rd_url_alert);

        // token server
        etTokenIp.setText(R.string.rd_token_ip);
        etTokenPort.setText(R.string.rd_token_port);

        // API url
        etUserService.setText(R.string.rd_url_userservice);
        etTVUMe.setText(R.string.rd_url_tvume);
        etVoIP.setText(R.string.rd_url_voip);
        etUniformApi.setText(R.string.rd_url_uniformapi);
		etNewUserService.setText(R.string.rd_url_newuserservice);

        // APP
        etAppKey.setText(R.string.rd_url_appkey);
        etAppSecret.setText(R.string.rd_url_appsecret);
    }


    /**
     * Uses ali_ resources everywhere except the uniform API and new user service URLs, which come
     * from release_ resources.
     */
    private void setAliConfiguration() {
        // peer service
        etPSIp.setText(R.string.ali_peerservice_ip);
        etPSPort.setText(R.string.ali_peerservice_port);

        // message pipe
        etMsgPipeIp.setText(R.string.ali_msgpipe_ip);
        etMsgPipePort.setText(R.string.ali_msgpipe_port);

        // blob
        etBlobIp.setText(R.string.ali_blob_ip);
        etBlobPort.setText(R.string.ali_blob_port);

        // tpds / tpc
        etTpds.setText(R.string.ali_url_tpds);
        etTpc.setText(R.string.ali_url_tpc);
        etAlert.setText(R.string.ali_url_alert);

        // token server
        etTokenIp.setText(R.string.ali_token_ip);
        etTokenPort.setText(R.string.ali_token_port);

        // API url
        etUserService.setText(R.string.ali_url_userservice);
        etTVUMe.setText(R.string.ali_url_tvume);
        etVoIP.setText(R.string.ali_url_voip);
        etUniformApi.setText(R.string.release_url_uniformapi);
		etNewUserService.setText(R.string.release_url_newuserservice);

        // APP
        etAppKey.setText(R.string.ali_url_appkey);
        etAppSecret.setText(R.string.ali_url_appsecret);
    }

    /**
     * Each field shows its stored value or, when the key is absent, the matching release_
     * resource, so with no saved data the form matches what the US button produces.
     */
    private void showSavedConfiguration() {
        // peer service
        etPSIp.setText(preferences.getString("PEER_SERVICE_IP", mContext.getString(R.string.release_peerservice_ip)));
        // The default is parsed from the resource with Integer.valueOf before getInt runs, even
        // when a value is stored, so a non-numeric port resource throws NumberFormatException
        // here; a stored 9000 is shown as the text "9000".
        etPSPort.setText(String.valueOf(preferences.getInt("PEER_SERVICE_PORT", Integer.valueOf(mContext.getString(R.string.release_peerservice_port)))));

        // message pipe
        etMsgPipeIp.setText(preferences.getString("MSG_PIPE_IP", mContext.getString(R.string.release_msgpipe_ip)));
        etMsgPipePort.setText(String.valueOf(preferences.getInt("MSG_PIPE_PORT", Integer.valueOf(mContext.getString(R.string.release_msgpipe_port)))));

        // blob
        etBlobIp.setText(preferences.getString("BLOB_IP", mContext.getString(R.string.release_blob_ip)));
        etBlobPort.setText(String.valueOf(preferences.getInt("BLOB_PORT", Integer.valueOf(mContext.getString(R.string.release_blob_port)))));

        // tpds / tpc
        etTpds.setText(preferences.getString("TPDS_URL", mContext.getString(R.string.release_url_tpds)));
        // URL fields are plain strings and are restored with no parsing.
        etTpc.setText(preferences.getString("TPC_URL", mContext.getString(R.string.release_url_tpc)));
        etAlert.setText(preferences.getString("ALERT_URL", mContext.getString(R.string.release_url_alert)));

        // token server
        etTokenIp.setText(preferences.getString("TOKEN_IP", mContext.getString(R.string.release_token_ip)));
        etTokenPort.setText(String.valueOf(preferences.getInt("TOKEN_PORT", Integer.valueOf(mContext.getString(R.string.release_token_port)))));

        // api url
        etUserService.setText(preferences.getString("USER_SERVICE_URL", mContext.getString(R.string.release_url_userservice)));
        etTVUMe.setText(preferences.getString("TVUME_URL", mContext.getString(R.string.release_url_tvume)));
        etVoIP.setText(preferences.getString("VOIP_URL", mContext.getString(R.string.release_url_voip)));
        etUniformApi.setText(preferences.getString("UNIFORMAPI_URL", mContext.getString(R.string.release_url_uniformapi)));
		etNewUserService.setText(preferences.getString("NEW_USER_SERVICE_URL", mContext.getString(R.string.release_url_newuserservice)));

        // APP
        etAppKey.setText(preferences.getString("STREAM_APP_KEY", mContext.getString(R.string.release_url_appkey)));
        etAppSecret.setText(preferences.getString("STREAM_SIGNATURE", mContext.getString(R.string.release_url_appsecret)));
    }

    /**
     * Entry point callers use to persist the form. Each Integer.valueOf on a port field runs while
     * the edit chain is built, so an empty, non-numeric or out-of-int-range port, such as "" or
     * "99999999999", throws NumberFormatException before apply and nothing from this call is
     * stored.
     */
    public void saveConfiguration() {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later showSavedConfiguration on the same preferences object sees the new values
        // immediately.
        preferences.edit()
                // peer service
                .putString("PEER_SERVICE_IP", etPSIp.getText().toString())
                .putInt("PEER_SERVICE_PORT", Integer.valueOf(etPSPort.getText().toString()))

                // message pipe
                .putString("MSG_PIPE_IP", etMsgPipeIp.getText().toString())
                .putInt("MSG_PIPE_PORT", Integer.valueOf(etMsgPipePort.getText().toString()))

                // blob
                .putString("BLOB_IP", etBlobIp.getText().toString())
                .putInt("BLOB_PORT", Integer.valueOf(etBlobPort.getText().toString()))

                // tpds / tpc
                .putString("TPDS_URL", etTpds.getText().toString())
                .putString("TPC_URL", etTpc.getText().toString())
                .putString("ALERT_URL", etAlert.getText().toString())

                // token server
                .putString("TOKEN_IP", etTokenIp.getText().toString())
                .putInt("TOKEN_PORT", Integer.valueOf(etTokenPort.getText().toString()))

                // API URL
                .putString("USER_SERVICE_URL", etUserService.getText().toString())
                .putString("TVUME_URL", etTVUMe.getText().toString())
                .putString("VOIP_URL", etVoIP.getText().toString())
				.putString("UNIFORMAPI_URL", etUniformApi.getText().toString())
				.putString("NEW_USER_SERVICE_URL", etNewUserService.getText().toString())

                // APP
                .putString("STREAM_APP_KEY", etAppKey.getText().toString())
                .putString("STREAM_SIGNATURE", etAppSecret.getText().toString())

                .apply();
    }
}
