/*
 * Edits and stores the SDK's server endpoints, app credentials, log level and background-mode flag
 * through one scrolling form. The constructor inflates the form, wires the log spinner and mode
 * switch straight to the SDK singleton, attaches five preset buttons, and then fills every field
 * from the "CONFIGURATION" preferences. The preset buttons and the saved-values loader only write
 * into the text fields. Nothing reaches the preferences until a caller invokes saveConfiguration,
 * which reads the same fields back under the same keys that showSavedConfiguration reads.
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
import com.gardario.android.sdk.TVUAnywhereSDK;
import com.gardario.android.sdk.model.TVULogLevel;

import app.util.LogUtil;

public class CustomConfigView extends ScrollView {

	private static final String TAG = CustomConfigView.class.getSimpleName();

	private Context mContext;
	/**
	 * Holds the private "CONFIGURATION" preferences file. Each key that saveConfiguration writes
	 * is read back by showSavedConfiguration, so renaming a key in one place breaks the round
	 * trip.
	 */
	private SharedPreferences preferences;

	/**
	 * Port fields are stored as ints and every other field as a string. Each field is assigned
	 * once in the constructor and is then written by every preset method and by the loader.
	 */
	private EditText etPSIp, etPSPort, etMsgPipeIp, etMsgPipePort;
	private EditText etBlobIp, etBlobPort, etTpds, etTpc, etAlert;
	
	private EditText etTokenIp, etTokenPort;
	private EditText etUserService, etTVUMe, etVoIP, etUniformApi, etNewUserService;

	private EditText etAppKey, etAppSecret;
	private Spinner logSpinner;
	private Switch modeSwitch;
	private Button btnUS, btnCN, btnQA, btnRD, btnAli;

	/**
	 * The order here matters. The layout must be inflated before any findViewById call, and
	 * listeners are attached before the initial spinner and switch state is set, so that initial
	 * state also goes through them.
	 */
	public CustomConfigView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		preferences = mContext.getSharedPreferences("CONFIGURATION", Context.MODE_PRIVATE);
		// Inflating with attachToRoot true makes the layout's root a child of this ScrollView, so
		// the returned view is this object and the lookups below search its new children.
		View view = ((LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.config_setting, this, true);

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
		etUniformApi= view.findViewById(R.id.et_uniformapi);
		etNewUserService = view.findViewById(R.id.et_newuserservice);

		etAppKey = view.findViewById(R.id.et_appkey);
		etAppSecret = view.findViewById(R.id.et_appsecret);

		logSpinner = view.findViewById(R.id.spinner_logLevel);
		logSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is used directly as an index into TVULogLevel.values(), so
				// the spinner entries must follow the enum's declaration order. For example,
				// position 2 selects values()[2].
				LogUtil.logInfo(TAG, "onItemSelected: pos="+position+", value="+TVULogLevel.values()[position]);
				TVUAnywhereSDK.getInstance().tvuSetAppLogLevel(TVULogLevel.values()[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The stored "LOG_LEVEL" int, or LOG_LEVEL_ERROR's value when none is stored, is passed as
		// a spinner position rather than mapped through the enum. saveConfiguration never writes
		// this key.
		logSpinner.setSelection(preferences.getInt("LOG_LEVEL", TVULogLevel.LOG_LEVEL_ERROR.getValue()));

		modeSwitch = view.findViewById(R.id.switch_supportBgMode);
		// Each toggle goes straight to the SDK and is not kept in preferences. The SDK's getter
		// below is the only source of the switch's starting state.
		modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LogUtil.logInfo(TAG, "onCheckedChanged: "+isChecked);
				TVUAnywhereSDK.getInstance().setSupportBackgroundModel(isChecked);
			}
		});
		// setChecked only fires the listener when the state changes. If the SDK already reports
		// true, the listener runs once and writes that same value back.
		modeSwitch.setChecked(TVUAnywhereSDK.getInstance().getSupportBackgroundModel());

		// Each of the five buttons only overwrites the visible fields with one preset. Leaving the
		// form without calling saveConfiguration keeps the stored values unchanged.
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

		showSavedConfiguration();
	}
	
	/**
	 * Loads the release string resources into every field. These are the same resources that
	 * showSavedConfiguration uses as defaults when a key is missing.
	 */
	private void setReleaseConfiguration() {
		etPSIp.setText(R.string.release_peerservice_ip);
		etPSPort.setText(R.string.release_peerservice_port);
		
		etMsgPipeIp.setText(R.string.release_msgpipe_ip);
		etMsgPipePort.setText(R.string.release_msgpipe_port);
		
		etBlobIp.setText(R.string.release_blob_ip);
		etBlobPort.setText(R.string.release_blob_port);
		
		etTpds.setText(R.string.release_url_tpds);
		
		etTpc.setText(R.string.release_url_tpc);
		
		etAlert.setText(R.string.release_url_alert);
		
		etTokenIp.setText(R.string.release_token_ip);
		etTokenPort.setText(R.string.release_token_port);
		
		etUserService.setText(R.string.release_url_userservice);

		etTVUMe.setText(R.string.release_url_tvume);

		etVoIP.setText(R.string.release_url_voip);

		etUniformApi.setText(R.string.release_url_uniformapi);

		etNewUserService.setText(R.string.release_url_newuserservice);

		etAppKey.setText(R.string.release_url_appkey);

		etAppSecret.setText(R.string.release_url_appsecret);
	}
	
	/**
	 * Takes the server and port values from the cn resources. The uniform API, new user service,
	 * app key and secret fields instead get the release resources.
	 */
	private void setCNConfiguration() {
		etPSIp.setText(R.string.cn_peerservice_ip);
		etPSPort.setText(R.string.cn_peerservice_port);
		
		etMsgPipeIp.setText(R.string.cn_msgpipe_ip);
		etMsgPipePort.setText(R.string.cn_msgpipe_port);
		
		etBlobIp.setText(R.string.cn_blob_ip);
		etBlobPort.setText(R.string.cn_blob_port);
		
		etTpds.setText(R.string.cn_url_tpds);
		
		etTpc.setText(R.string.cn_url_tpc);
		
		etAlert.setText(R.string.cn_url_alert);
		
		etTokenIp.setText(R.string.cn_token_ip);
		etTokenPort.setText(R.string.cn_token_port);
		
		etUserService.setText(R.string.cn_url_userservice);
		
		etTVUMe.setText(R.string.cn_url_tvume);

		etVoIP.setText(R.string.cn_url_voip);

		etUniformApi.setText(R.string.release_url_uniformapi);

		etNewUserService.setText(R.string.release_url_newuserservice);

		etAppKey.setText(R.string.release_url_appkey);

		etAppSecret.setText(R.string.release_url_appsecret);
	}
	
	/**
	 * Fills every field, including the credentials, from the qa resources.
	 */
	private void setQAConfiguration() {
		etPSIp.setText(R.string.qa_peerservice_ip);
		etPSPort.setText(R.string.qa_peerservice_port);
		
		etMsgPipeIp.setText(R.string.qa_msgpipe_ip);
		etMsgPipePort.setText(R.string.qa_msgpipe_port);
		
		etBlobIp.setText(R.string.qa_blob_ip);
		etBlobPort.setText(R.string.qa_blob_port);
		
		etTpds.setText(R.string.qa_url_tpds);
		
		etTpc.setText(R.string.qa_url_tpc);
		
		etAlert.setText(R.string.qa_url_alert);
		
		etTokenIp.setText(R.string.qa_token_ip);
		etTokenPort.setText(R.string.qa_token_port);
		
		etUserService.setText(R.string.qa_url_userservice);
		
		etTVUMe.setText(R.string.qa_url_tvume);

		etVoIP.setText(R.string.qa_url_voip);

		etUniformApi.setText(R.string.qa_url_uniformapi);

		etNewUserService.setText(R.string.qa_url_newuserservice);

		etAppKey.setText(R.string.qa_url_appkey);

		etAppSecret.setText(R.string.qa_url_appsecret);
	}
	
	
	/**
	 * Fills every field, including the credentials, from the rd resources.
	 */
	private void setRDConfiguration() {
		etPSIp.setText(R.string.rd_peerservice_ip);
		etPSPort.setText(R.string.rd_peerservice_port);
		
		etMsgPipeIp.setText(R.string.rd_msgpipe_ip);
		etMsgPipePort.setText(R.string.rd_msgpipe_port);
		
		etBlobIp.setText(R.string.rd_blob_ip);
		etBlobPort.setText(R.string.rd_blob_port);
		
		etTpds.setText(R.string.rd_url_tpds);
		
		etTpc.setText(R.string.rd_url_tpc);
		
		etAlert.setText(R.string.rd_url_alert);
		
		etTokenIp.setText(R.string.rd_token_ip);
		etTokenPort.setText(R.string.rd_token_port);
		
		etUserService.setText(R.string.rd_url_userservice);
		
		etTVUMe.setText(R.string.rd_url_tvume);

		etVoIP.setText(R.string.rd_url_voip);

		etUniformApi.setText(R.string.rd_url_uniformapi);

		etNewUserService.setText(R.string.rd_url_newuserservice);

		etAppKey.setText(R.string.rd_url_appkey);

		etAppSecret.setText(R.string.rd_url_appsecret);
	}

	/**
	 * Takes most values from the ali resources, including the app key and secret. The uniform API
	 * and new user service fields get the release resources.
	 */
	private void setAliConfiguration() {
		etPSIp.setText(R.string.ali_peerservice_ip);
		etPSPort.setText(R.string.ali_peerservice_port);
		
		etMsgPipeIp.setText(R.string.ali_msgpipe_ip);
		etMsgPipePort.setText(R.string.ali_msgpipe_port);
		
		etBlobIp.setText(R.string.ali_blob_ip);
		etBlobPort.setText(R.string.ali_blob_port);
		
		etTpds.setText(R.string.ali_url_tpds);
		
		etTpc.setText(R.string.ali_url_tpc);
		
		etAlert.setText(R.string.ali_url_alert);
		
		etTokenIp.setText(R.string.ali_token_ip);
		etTokenPort.setText(R.string.ali_token_port);
		
		etUserService.setText(R.string.ali_url_userservice);
		
		etTVUMe.setText(R.string.ali_url_tvume);

		etVoIP.setText(R.string.ali_url_voip);

		etUniformApi.setText(R.string.release_url_uniformapi);

		etNewUserService.setText(R.string.release_url_newuserservice);

		etAppKey.setText(R.string.ali_url_appkey);

		etAppSecret.setText(R.string.ali_url_appsecret);
	}

	// Fills the fields from saved preferences, falling back to the release values.
	private void showSavedConfiguration() {
		etPSIp.setText(preferences.getString("PEER_SERVICE_IP", mContext.getString(R.string.release_peerservice_ip)));
		// A port is read as an int and shown as text. The release port resource is parsed with
		// Integer.valueOf, so a non-numeric resource throws here while the view is being built. A
		// saved "08080" comes back as "8080".
		etPSPort.setText(String.valueOf(preferences.getInt("PEER_SERVICE_PORT", Integer.valueOf(mContext.getString(R.string.release_peerservice_port)))));
		
		etMsgPipeIp.setText(preferences.getString("MSG_PIPE_IP", mContext.getString(R.string.release_msgpipe_ip)));
		etMsgPipePort.setText(String.valueOf(preferences.getInt("MSG_PIPE_PORT", Integer.valueOf(mContext.getString(R.string.release_msgpipe_port)))));
		
		etBlobIp.setText(preferences.getString("BLOB_IP", mContext.getString(R.string.release_blob_ip)));
		etBlobPort.setText(String.valueOf(preferences.getInt("BLOB_PORT", Integer.valueOf(mContext.getString(R.string.release_blob_port)))));
		
		etTpds.setText(preferences.getString("TPDS_URL", mContext.getString(R.string.release_url_tpds)));
		
		etTpc.setText(preferences.getString("TPC_URL", mContext.getString(R.string.release_url_tpc)));
		
		etAlert.setText(preferences.getString("ALERT_URL", mContext.getString(R.string.release_url_alert)));
		
		etTokenIp.setText(preferences.getString("TOKEN_IP", mContext.getString(R.string.release_token_ip)));
		etTokenPort.setText(String.valueOf(preferences.getInt("TOKEN_PORT", Integer.valueOf(mContext.getString(R.string.release_token_port)))));
		
		etUserService.setText(preferences.getString("USER_SERVICE_URL", mContext.getString(R.string.release_url_userservice)));

		etTVUMe.setText(preferences.getString("TVUME_URL", mContext.getString(R.string.release_url_tvume)));

		etVoIP.setText(preferences.getString("VOIP_URL", mContext.getString(R.string.release_url_voip)));

		etUniformApi.setText(preferences.getString("UNIFORMAPI_URL", mContext.getString(R.string.release_url_uniformapi)));

		etNewUserService.setText(preferences.getString("NEW_USER_SERVICE_URL", mContext.getString(R.string.release_url_newuserservice)));

		etAppKey.setText(preferences.getString("STREAM_APP_KEY", mContext.getString(R.string.release_url_appkey)));

		etAppSecret.setText(preferences.getString("STREAM_SIGNATURE", mContext.getString(R.string.release_url_appsecret)));
	}

	/**
	 * Writes all eighteen text fields in one editor. The ports are parsed to ints, and apply()
	 * commits the edit to memory at once but writes it to disk in the background. The log level
	 * and the background-mode switch are not part of this save.
	 */
	public void saveConfiguration() {
		// Integer.valueOf throws NumberFormatException on an empty or non-numeric port field, or
		// on one beyond int range. Because that happens while the chain is being built, apply() is
		// never reached and none of the values are stored.
		preferences.edit().putString("PEER_SERVICE_IP", etPSIp.getText().toString())
				.putInt("PEER_SERVICE_PORT", Integer.valueOf(etPSPort.getText().toString()))
				.putString("MSG_PIPE_IP", etMsgPipeIp.getText().toString())
				.putInt("MSG_PIPE_PORT", Integer.valueOf(etMsgPipePort.getText().toString()))
				.putString("BLOB_IP", etBlobIp.getText().toString())
				.putInt("BLOB_PORT", Integer.valueOf(etBlobPort.getText().toString()))
				.putString("TPDS_URL", etTpds.getText().toString())
				.putString("TPC_URL", etTpc.getText().toString())
				.putString("ALERT_URL", etAlert.getText().toString())
				.putString("TOKEN_IP", etTokenIp.getText().toString())
				.putInt("TOKEN_PORT", Integer.valueOf(etTokenPort.getText().toString()))
				.putString("USER_SERVICE_URL", etUserService.getText().toString())
				.putString("TVUME_URL", etTVUMe.getText().toString())
				.putString("VOIP_URL", etVoIP.getText().toString())
				.putString("UNIFORMAPI_URL", etUniformApi.getText().toString())
				.putString("NEW_USER_SERVICE_URL", etNewUserService.getText().toString())
				.putString("STREAM_APP_KEY", etAppKey.getText().toString())
				.putString("STREAM_SIGNATURE", etAppSecret.getText().toString()).apply();
	}
}
