/*
 * Maps a JSON payload of service endpoints onto Gson fields and, in parseEnhancedTokenInfo,
 * reconciles it with the endpoints stored in SharedPreferences. The static method parses the
 * payload and reads each stored value with a fallback default. If any compared endpoint differs,
 * it writes the whole set back in one editor batch and tells the listener through
 * onConfigureChanged. A parse failure goes to the listener through onPopResultInfo instead, and an
 * empty payload does nothing; the remaining fields are reached only through getters and setters.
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

public final class SuperTokenInfo {

    @SerializedName("PSIP")
    @Expose
    private String psIP;
    /**
     * Ports are boxed Integers so that a missing key stays null; parseEnhancedTokenInfo unboxes
     * them when it compares them with the stored int values.
     */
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
    /**
     * tvuMeUrl, tpdsUrl and webRTCUrl, like label and the two meeting fields, are neither compared
     * nor stored by parseEnhancedTokenInfo; callers reach them only through the getters.
     */
    @SerializedName("TVUMe")
    @Expose
    private String tvuMeUrl;
    @SerializedName("TPDS")
    @Expose
    private String tpdsUrl;
    @SerializedName("WebRTC")
    @Expose
    private String webRTCUrl;
    @SerializedName("label")
    @Expose
    private String label;
    /**
     * uniformapi and newuserservice are optional: when empty they are left out of the change
     * check, and the stored value is written back unchanged.
     */
    @SerializedName("uniformapi")
    @Expose
    private String uniformapi;
    @SerializedName("newuserservice")
    @Expose
    private String newuserservice;
    @SerializedName("channel")
    @Expose
    private String meetingChannel;
    @SerializedName("meetingToken")
    @Expose
    private String meetingToken;

    /**
     * settingsSP must be the preferences file that holds the endpoint keys read below, and context
     * resolves the string resources. listener may be null, and then both errors and changes pass
     * silently apart from the stored write.
     */
    public static void parseEnhancedTokenInfo(Context context, SharedPreferences settingsSP, String payload, TVUPairCallback listener) {
        // A null or empty payload returns without touching the preferences or the listener.
        if (TextUtils.isEmpty(payload)) {
            return;
        }
        SuperTokenInfo superTokenInfo = null;
        // Only JsonSyntaxException is caught; it is printed and leaves superTokenInfo null, which
        // the next check turns into a server-error message.
        try {
            superTokenInfo = new Gson().fromJson(payload, SuperTokenInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        // Also reached when the payload parses to null, for example the JSON literal null.
        if (null == superTokenInfo) {
            if (null != listener) {
                listener.onPopResultInfo(context.getString(R.string.str_server_error));
            }
            return;
        }
        // Each read falls back to a default when its key has never been written, so a fresh
        // install compares the payload against these defaults. For example, if PEER_SERVICE_PORT
        // is unset and PSPort is 3970, that port counts as unchanged.
        String psIPCurrent = settingsSP.getString("PEER_SERVICE_IP", "transport.example");
        int psPortCurrent = settingsSP.getInt("PEER_SERVICE_PORT", 3970);
        String msgPipeIPCurrent = settingsSP.getString("MSG_PIPE_IP", "msgpipe.example");
        int msgPipePortCurrent = settingsSP.getInt("MSG_PIPE_PORT", 443);
        String tokenIPCurrent = settingsSP.getString("TOKEN_IP", "token.example");
        int tokenPortCurrent = settingsSP.getInt("TOKEN_PORT", 80);
        String blobIPCurrent = settingsSP.getString("BLOB_IP", "blob.example");
        int blobPortCurrent = settingsSP.getInt("BLOB_PORT", 80);
        String alertUrlCurrent = settingsSP.getString("ALERT_URL", "https://alerts.example/alert/newAlertPage.jsp");
        String userUrlCurrent = settingsSP.getString("USER_SERVICE_URL", "http://userservice.example/userservice");
        String tpcUrlCurrent = settingsSP.getString("TPC_URL", "http://transfer.example/tp/tr/TransferServlet");
        // The two optional URLs default to release values taken from string resources rather than
        // literals.
        String uniformapiUrlCurrent = settingsSP.getString("UNIFORMAPI_URL", context.getString(R.string.release_url_uniformapi));
        String newuserserviceUrlCurrent = settingsSP.getString("NEW_USER_SERVICE_URL", context.getString(R.string.release_url_newuserservice));
        // compare all parameters with that in use
        if (!superTokenInfo.getPsIP().equals(psIPCurrent)
                || superTokenInfo.getPsPort() != psPortCurrent
                || !superTokenInfo.getMsgPipeIP().equals(msgPipeIPCurrent)
                || superTokenInfo.getMsgPipePort() != msgPipePortCurrent
                || !superTokenInfo.getTokenIP().equals(tokenIPCurrent)
                || superTokenInfo.getTokenPort() != tokenPortCurrent
                || !superTokenInfo.getBlobIP().equals(blobIPCurrent)
                || superTokenInfo.getBlobPort() != blobPortCurrent
                || !superTokenInfo.getAlertUrl().equals(alertUrlCurrent)
                || !superTokenInfo.getUserUrl().equals(userUrlCurrent)
                || !superTokenInfo.getTpcUrl().equals(tpcUrlCurrent)
                || (!TextUtils.isEmpty(superTokenInfo.getNewuserservice()) && !superTokenInfo.getNewuserservice().equals(newuserserviceUrlCurrent))
                || (!TextUtils.isEmpty(superTokenInfo.getUniformapi()) && !superTokenInfo.getUniformapi().equals(uniformapiUrlCurrent))) {
            // services have been changed, apply all these parameters immediately
            SharedPreferences.Editor editor = settingsSP.edit();
            // Reached when any one compared value differs: a TokenPort of 8080 against a stored 80
            // rewrites all fourteen keys, not just TOKEN_PORT, and MODE is set to Custom alongside
            // them. The comparison above calls equals on the eleven core fields and unboxes their
            // ports, so the payload must carry all of them. apply() updates the in-memory
            // preferences at once and writes to disk in the background.
            editor
                    .putString("MODE", "Custom")
                    .putString("PEER_SERVICE_IP", superTokenInfo.getPsIP())
                    .putInt("PEER_SERVICE_PORT", superTokenInfo.getPsPort())
                    .putString("MSG_PIPE_IP", superTokenInfo.getMsgPipeIP())
                    .putInt("MSG_PIPE_PORT", superTokenInfo.getMsgPipePort())
                    .putString("TOKEN_IP", superTokenInfo.getTokenIP())
                    .putInt("TOKEN_PORT", superTokenInfo.getTokenPort())
                    .putString("BLOB_IP", superTokenInfo.getBlobIP())
                    .putInt("BLOB_PORT", superTokenInfo.getBlobPort())
                    .putString("ALERT_URL", superTokenInfo.getAlertUrl())
                    .putString("USER_SERVICE_URL", superTokenInfo.getUserUrl())
                    .putString("TPC_URL", superTokenInfo.getTpcUrl())
                    .putString("UNIFORMAPI_URL", TextUtils.isEmpty(superTokenInfo.getUniformapi()) ? uniformapiUrlCurrent : superTokenInfo.getUniformapi())
                    .putString("NEW_USER_SERVICE_URL", TextUtils.isEmpty(superTokenInfo.getNewuserservice()) ? newuserserviceUrlCurrent : superTokenInfo.getNewuserservice())
                    .apply();
            // Fires only when something was written; an unchanged payload produces no callback at
            // all, and the listener receives the str_restart text.
            if (listener != null) {
                listener.onConfigureChanged(context.getString(R.string.str_restart));
            }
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
