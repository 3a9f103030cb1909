/*
 * Holds server endpoint settings parsed from a JSON token string. Through parseEnhancedTokenInfo,
 * it writes them into SharedPreferences when they differ from what is stored. The method parses
 * with Gson, reads each current value with a fallback default, and compares field by field. If any
 * value changed, it stores the whole set in one edit with MODE set to Custom and tells the
 * callback. A parse failure is reported through the callback with a server error message instead.
 */
package com.gardario.android.anywhere.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.AppConfig;

public final class SuperTokenInfo {

	/**
	 * label, like tvuMeUrl, tpdsUrl and webRTCUrl, is mapped from JSON, but parseEnhancedTokenInfo
	 * neither compares nor stores it.
	 */
	@SerializedName("label")
	@Expose
	private String label;
	@SerializedName("PSIP")
	@Expose
	private String psIP;
	@SerializedName("PSPort")
	@Expose
	private Integer psPort;
	@SerializedName("MSGPipeIP")
	@Expose
	private String msgPipeIP;
	@SerializedName("MSGPipePort")
	@Expose
	private Integer msgPipePort;
	@SerializedName("TokenIP")
	@Expose
	private String tokenIP;
	@SerializedName("TokenPort")
	@Expose
	private Integer tokenPort;
	@SerializedName("BlobIP")
	@Expose
	private String blobIP;
	@SerializedName("BlobPort")
	@Expose
	private Integer blobPort;
	@SerializedName("AlertUrl")
	@Expose
	private String alertUrl;
	@SerializedName("UserUrl")
	@Expose
	private String userUrl;
	@SerializedName("TPCUrl")
	@Expose
	private String tpcUrl;
	@SerializedName("TVUMe")
	@Expose
	private String tvuMeUrl;
	@SerializedName("TPDS")
	@Expose
	private String tpdsUrl;
	@SerializedName("WebRTC")
	@Expose
	private String webRTCUrl;
	@SerializedName("uniformapi")
	@Expose
	private String uniformapi;
	@SerializedName("newuserservice")
	@Expose
	private String newuserservice;
	//meeting
	@SerializedName("channel")
	@Expose
	private String meetingChannel;
	/**
	 * The meeting channel above and meetingToken are only held here, and the preferences update
	 * ignores both.
	 */
	@SerializedName("meetingToken")
	@Expose
	private String meetingToken;

	/**
	 * Steps run in order: parse, read current values, compare, then write. pairCallback may be
	 * null, and every call to it is guarded.
	 */
	public static void parseEnhancedTokenInfo(Context mContext, SharedPreferences sp, String jsonString, TVUPairCallback pairCallback) {
		// A null or empty string returns at once with no callback at all, unlike a parse failure.
		if (TextUtils.isEmpty(jsonString)) return;
		SuperTokenInfo tokenInfo = null;
		// A JsonSyntaxException leaves tokenInfo null, and so does a JSON literal null. Both reach
		// the server error branch below.
		try {
			tokenInfo = new Gson().fromJson(jsonString, SuperTokenInfo.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		if (tokenInfo == null) {
			if (pairCallback != null)
				pairCallback.onPopResultInfo(mContext.getString(R.string.str_server_error));
			return;
		}
		// Each default applies only when the key was never stored, so a first run compares against
		// these values.
		String currentPsIP = sp.getString("PEER_SERVICE_IP", "transport.service.example");
		int currentPsPort = sp.getInt("PEER_SERVICE_PORT", 3970);
		String currentMsgPipeIP = sp.getString("MSG_PIPE_IP", "msgpipe.service.example");
		int currentMsgPipePort = sp.getInt("MSG_PIPE_PORT", 443);
		String currentTokenIP = sp.getString("TOKEN_IP", "token.service.example");
		int currentTokenPort = sp.getInt("TOKEN_PORT", 80);
		String currentBlobIP = sp.getString("BLOB_IP", "blob.service.example");
		int currentBlobPort = sp.getInt("BLOB_PORT", 443);
		String currentAlertUrl = sp.getString("ALERT_URL", "https://cc-ms.service.example/cc/newAlertPage.jsp");
		String currentUserServiceUrl = sp.getString("USER_SERVICE_URL", "http://userservice.service.example/userservice");
		String currentTpcUrl = sp.getString("TPC_URL", "https://tpsvc.service.example/tp/tr/TransferServlet");
		// The two optional URLs fall back to string resources instead of literals.
		String currentUniformapi = sp.getString("UNIFORMAPI_URL", mContext.getString(R.string.release_url_uniformapi));
		String currentNewUserServiceUrl = sp.getString("NEW_USER_SERVICE_URL", mContext.getString(R.string.release_url_newuserservice));

		// The TPC URL is normalized before both the comparison and the write. The stored form is
		// therefore always the normalized one, and an equal URL is not seen as a change.
		String tpcUrlFormat = AppConfig.normalizeUrl(tokenInfo.getTpcUrl());

		// Every compared host, URL and port must be present in the JSON, since the strings are
		// dereferenced and the Integer ports unboxed here. A port of 443 in the JSON compares
		// equal by value to a stored 443. uniformapi and newuserservice count as changed only when
		// they are non-empty and different.
		if (!tokenInfo.getPsIP().equals(currentPsIP) ||
				tokenInfo.getPsPort() != currentPsPort ||
				!tokenInfo.getMsgPipeIP().equals(currentMsgPipeIP) ||
				tokenInfo.getMsgPipePort() != currentMsgPipePort ||
				!tokenInfo.getTokenIP().equals(currentTokenIP) ||
				tokenInfo.getTokenPort() != currentTokenPort ||
				!tokenInfo.getBlobIP().equals(currentBlobIP) ||
				tokenInfo.getBlobPort() != currentBlobPort ||
				!tokenInfo.getAlertUrl().equals(currentAlertUrl) ||
				!tokenInfo.getUserUrl().equals(currentUserServiceUrl) ||
				!tpcUrlFormat.equals(currentTpcUrl) ||
				(!TextUtils.isEmpty(tokenInfo.getNewuserservice()) && !tokenInfo.getNewuserservice().equals(currentNewUserServiceUrl)) ||
				(!TextUtils.isEmpty(tokenInfo.getUniformapi()) && !tokenInfo.getUniformapi().equals(currentUniformapi))
				) {
			// All values are rewritten together, not only the changed ones. An empty uniformapi or
			// newuserservice keeps the current value, and apply saves in the background.
			sp.edit().putString("MODE", "Custom")
					.putString("PEER_SERVICE_IP", tokenInfo.getPsIP())
					.putInt("PEER_SERVICE_PORT", tokenInfo.getPsPort())
					.putString("MSG_PIPE_IP", tokenInfo.getMsgPipeIP())
					.putInt("MSG_PIPE_PORT", tokenInfo.getMsgPipePort())
					.putString("TOKEN_IP", tokenInfo.getTokenIP())
					.putInt("TOKEN_PORT", tokenInfo.getTokenPort())
					.putString("BLOB_IP", tokenInfo.getBlobIP())
					.putInt("BLOB_PORT", tokenInfo.getBlobPort())
					.putString("ALERT_URL", tokenInfo.getAlertUrl())
					.putString("USER_SERVICE_URL", tokenInfo.getUserUrl())
					.putString("TPC_URL", tpcUrlFormat)
					.putString("UNIFORMAPI_URL", TextUtils.isEmpty(tokenInfo.getUniformapi()) ? currentUniformapi : tokenInfo.getUniformapi())
					.putString("NEW_USER_SERVICE_URL", TextUtils.isEmpty(tokenInfo.getNewuserservice()) ? currentNewUserServiceUrl : tokenInfo.getNewuserservice())
					.apply();
			// Fires only after a write, so identical settings give no callback.
			if (pairCallback != null)
				pairCallback.onConfigureChanged(mContext.getString(R.string.str_restart));
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPsIP() {
		return psIP;
	}

	public void setPsIP(String psIP) {
		this.psIP = psIP;
	}

	/**
	 * Integer, and null when PSPort is absent from the JSON.
	 */
	public Integer getPsPort() {
		return psPort;
	}

	public void setPsPort(Integer psPort) {
		this.psPort = psPort;
	}

	public String getMsgPipeIP() {
		return msgPipeIP;
	}

	public void setMsgPipeIP(String msgPipeIP) {
		this.msgPipeIP = msgPipeIP;
	}

	public Integer getMsgPipePort() {
		return msgPipePort;
	}

	public void setMsgPipePort(Integer msgPipePort) {
		this.msgPipePort = msgPipePort;
	}

	public String getTokenIP() {
		return tokenIP;
	}

	public void setTokenIP(String tokenIP) {
		this.tokenIP = tokenIP;
	}

	public Integer getTokenPort() {
		return tokenPort;
	}

	public void setTokenPort(Integer tokenPort) {
		this.tokenPort = tokenPort;
	}

	public String getBlobIP() {
		return blobIP;
	}

	public void setBlobIP(String blobIP) {
		this.blobIP = blobIP;
	}

	public Integer getBlobPort() {
		return blobPort;
	}

	public void setBlobPort(Integer blobPort) {
		this.blobPort = blobPort;
	}

	public String getAlertUrl() {
		return alertUrl;
	}

	public void setAlertUrl(String alertUrl) {
		this.alertUrl = alertUrl;
	}

	public String getUserUrl() {
		return userUrl;
	}

	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}

	public String getTpcUrl() {
		return tpcUrl;
	}

	public void setTpcUrl(String tpcUrl) {
		this.tpcUrl = tpcUrl;
	}

	public String getTvuMeUrl() {
		return tvuMeUrl;
	}

	public void setTvuMeUrl(String tvuMeUrl) {
		this.tvuMeUrl = tvuMeUrl;
	}

	public String getTpdsUrl() {
		return tpdsUrl;
	}

	public void setTpdsUrl(String tpdsUrl) {
		this.tpdsUrl = tpdsUrl;
	}

	public String getWebRTCUrl() {
		return webRTCUrl;
	}

	public void setWebRTCUrl(String webRTCUrl) {
		this.webRTCUrl = webRTCUrl;
	}

	public String getUniformapi() {
		return uniformapi;
	}

	public void setUniformapi(String uniformapi) {
		this.uniformapi = uniformapi;
	}

	public String getNewuserservice() {
		return newuserservice;
	}

	public void setNewuserservice(String newuserservice) {
		this.newuserservice = newuserservice;
	}

	public String getMeetingChannel() {
		return meetingChannel;
	}

	public void setMeetingChannel(String meetingChannel) {
		this.meetingChannel = meetingChannel;
	}

	public String getMeetingToken() {
		return meetingToken;
	}

	public void setMeetingToken(String meetingToken) {
		this.meetingToken = meetingToken;
	}
}
