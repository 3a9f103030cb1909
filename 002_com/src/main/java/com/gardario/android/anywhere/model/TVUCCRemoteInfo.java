/*
 * Wraps messages exchanged with a fixed remote peer over the engine's message pipe: a Gson
 * envelope of Data, DataType and a typed Content payload, plus static helpers that send outgoing
 * messages. fromJson builds an envelope from text using a caller-supplied Type so that Gson can
 * fill the generic content, and the nested Content class carries the command fields.
 * sendResolutionToMsgPipe and sendResetToMsgPipe build JSON strings by hand and write them through
 * TVUEngine to one peer ID with one message type. getTvuccRemoteActionByType turns a numeric
 * action code into display text.
 */
package com.gardario.android.anywhere.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.agora.AGJoinPartyResult;
import com.gardario.android.engine.TVUEngine;

import java.lang.reflect.Type;
import java.util.List;

/**
 * T is the type of the content field, and Gson learns it only through the Type given to fromJson,
 * for example a TypeToken for TVUCCRemoteInfo<TVUCCRemoteInfo.Content>.
 */
public final class TVUCCRemoteInfo<T> {

    /**
     * Destination peer for both outgoing messages; it goes into the To array and is also passed to
     * native_write_msg_pipe.
     */
    private static final String TVUCC_REMOTE_PEER_ID = "0000000100000021";
    /**
     * Message type passed to native_write_msg_pipe for both outgoing messages; it is separate from
     * the DataType written inside the JSON.
     */
    private static final int TVUCC_REMOTE_MSG_TYPE = 53;
    private static final int TYPE_SEND_MSGPIPE_RESOLUTION = 101;        // resolution switched
    private static final int TYPE_SEND_MSGPIPE_RESET = 102;             // reset
    @SerializedName("Data")
    @Expose
    private String data;
    /**
     * An Integer rather than an int, so an envelope without DataType reads back as null.
     */
    @SerializedName("DataType")
    @Expose
    private Integer dataType;
    /**
     * Its runtime class depends on the Type given to fromJson; parsed with the raw class, Gson
     * would produce a generic map here instead of Content.
     */
    @SerializedName("Content")
    @Expose
    private T content;

    /**
     * No-argument constructor so that Gson can instantiate the envelope directly.
     */
    public TVUCCRemoteInfo() {

    }

    /**
     * Delegates to a new Gson, and type must describe the full parameterized envelope.
     * JsonSyntaxException from malformed text is not caught here and reaches the caller, while
     * null input or an empty document gives a null result.
     */
    public static <T> TVUCCRemoteInfo<T> fromJson(final String json, Type type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * Sends the current geometry as a DataType 101 message. With bgWidth 1920, bgHeight 1080,
     * dispWidth 1280, dispHeight 720 and true, Data becomes
     * {"bgWidth":1920,"bgHeight":1080,"width":1280,"height":720,"isAuto":true}.
     */
    public static void sendResolutionToMsgPipe(int bgWidth, int bgHeight, int dispWidth, int dispHeight, boolean manualOrAuto) {
        // The JSON is assembled by hand, so every separator and brace below must stay balanced;
        // Data here is a nested object, unlike in the reset message.
        StringBuilder sendMsgPipe = new StringBuilder();
        sendMsgPipe.append("{");
        // From carries this device's peer ID as the engine reports it at send time.
        sendMsgPipe.append("\"From\":\"").append(TVUEngine.getInstance().native_get_peerID()).append("\",");
        sendMsgPipe.append("\"To\":[\"").append(TVUCC_REMOTE_PEER_ID).append("\"],");
        // Date is the send time in epoch milliseconds, written as a bare number without quotes.
        sendMsgPipe.append("\"Date\":").append(System.currentTimeMillis()).append(",");
        sendMsgPipe.append("\"ContentType\":\"text/plain\",");
        sendMsgPipe.append("\"Data\":");
        sendMsgPipe.append("{");
        sendMsgPipe.append("\"bgWidth\":").append(bgWidth).append(",");
        sendMsgPipe.append("\"bgHeight\":").append(bgHeight).append(",");
        sendMsgPipe.append("\"width\":").append(dispWidth).append(",");
        sendMsgPipe.append("\"height\":").append(dispHeight).append(",");
        // Last member of the inner object, so it has no trailing comma; the boolean prints as true
        // or false, and the manualOrAuto argument is what goes out under isAuto.
        sendMsgPipe.append("\"isAuto\":").append(manualOrAuto);
        sendMsgPipe.append("},");
        // The receiver tells the two outgoing messages apart by this value: 101 here and 102 for
        // reset.
        sendMsgPipe.append("\"DataType\":").append(TYPE_SEND_MSGPIPE_RESOLUTION);
        sendMsgPipe.append("}");
        // The built string goes out unchanged as the payload of the native write, addressed to the
        // fixed peer with the fixed type.
        TVUEngine.getInstance().native_write_msg_pipe(TVUCC_REMOTE_PEER_ID, TVUCC_REMOTE_MSG_TYPE, sendMsgPipe.toString());
    }

    /**
     * Uses the same envelope as the resolution message, but Data is the plain string reset rather
     * than an object, and DataType is 102.
     */
    public static void sendResetToMsgPipe() {
        StringBuilder sendMsgPipe = new StringBuilder();
        sendMsgPipe.append("{");
        sendMsgPipe.append("\"From\":\"").append(TVUEngine.getInstance().native_get_peerID()).append("\",");
        sendMsgPipe.append("\"To\":[\"").append(TVUCC_REMOTE_PEER_ID).append("\"],");
        sendMsgPipe.append("\"Date\":").append(System.currentTimeMillis()).append(",");
        sendMsgPipe.append("\"ContentType\":\"text/plain\",");
        sendMsgPipe.append("\"Data\":\"reset\",");
        sendMsgPipe.append("\"DataType\":").append(TYPE_SEND_MSGPIPE_RESET);
        sendMsgPipe.append("}");
        TVUEngine.getInstance().native_write_msg_pipe(TVUCC_REMOTE_PEER_ID, TVUCC_REMOTE_MSG_TYPE, sendMsgPipe.toString());
    }

    /**
     * Maps an action code to display text. Codes 120 to 125, 127, 128 and 136 to 140 come from
     * localized string resources, while 141 to 161 and 171 to 174 are fixed English text. Every
     * other code, for example 126 or 165, yields an empty string, and context is used only for the
     * resource lookups.
     */
    public static String getTvuccRemoteActionByType(Context context, int actionType) {
        // The empty default is what the method returns for unknown codes, so callers can test for
        // an empty result.
        String actionName = "";
        switch (actionType) {
            // The cases are not in numeric order, and each one breaks, so none falls through to
            // the next.
            case 127:
                actionName = context.getString(R.string.str_tvucc_remote_stop_push);
                break;
            case 128:
                actionName = context.getString(R.string.str_tvucc_remote_auto_pan);
                break;
            case 125:
                actionName = context.getString(R.string.str_tvucc_remote_reset);
                break;
            case 124:
                actionName = context.getString(R.string.str_tvucc_remote_manual_pan);
                break;
            case 123:
                actionName = context.getString(R.string.str_tvucc_remote_crop);
                break;
            case 122:
                actionName = context.getString(R.string.str_tvucc_remote_exposure);
                break;
            case 121:
                actionName = context.getString(R.string.str_tvucc_remote_zoom);
                break;
            case 120:
                actionName = context.getString(R.string.str_tvucc_remote_focus);
                break;
            case 136:
                actionName = context.getString(R.string.str_tvucc_remote_join_meeting);
                break;
            case 137:
                actionName = context.getString(R.string.str_tvucc_remote_leave_meeting);
                break;
            case 138:
                actionName = context.getString(R.string.str_tvucc_remote_hide_safe_zone);
                break;
            case 139:
                actionName = context.getString(R.string.str_tvucc_remote_show_safe_zone);
                break;
            case 140:
                actionName = context.getString(R.string.str_tvucc_remote_change_pgm_source);
                break;
            // From here on the text is not localized and reads the same in every locale; 150, for
            // example, returns raise hand.
            case 141:
                actionName = "start private conversation";
                break;
            case 142:
                actionName = "cancel private conversation";
                break;
            case 143:
                actionName = "manager mute audio";
                break;
            case 144:
                actionName = "cancel manager mute audio";
                break;
            case 145:
                actionName = "remove participant from partyline";
                break;
            case 146:
                actionName = "switch party";
                break;
            case 147:
                actionName = "change name";
                break;
            case 148:
                actionName = "host end party";
                break;
            case 149:
                actionName = "deny raise hand";
                break;
            case 150:
                actionName = "raise hand";
                break;
            case 151:
                actionName = "set questioner";
                break;
            case 152:
                actionName = "cancel questioner";
                break;
            case 153:
                actionName = "set speaker";
                break;
            case 154:
                actionName = "cancel speaker";
                break;
            case 155:
                actionName = "set questioner speaker";
                break;
            case 156:
                actionName = "cancel questioner speaker";
                break;
            case 157:
                actionName = "set behaviors";
                break;
            case 158:
                actionName = "share screen";
                break;
            case 159:
                actionName = "cancel share screen";
                break;
            case 160:
                actionName = "cancel output";
                break;
            case 161:
                actionName = "video quality";
                break;
            // Codes 162 to 170 have no case and end in the default branch.
            case 171:
                actionName = "manager noCamera";
                break;
            case 172:
                actionName = "cancel manager noCamera";
                break;
            case 173:
                actionName = "set role";
                break;
            case 174:
                actionName = "cancel set role";
                break;
            default:
                break;
        }
        return actionName;
    }

    /**
     * Raw Data text from the envelope; null if the key was absent.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Null when DataType is missing, so callers check for null before unboxing it.
     */
    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns the instance Gson built for T; its class follows the Type passed to fromJson.
     */
    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }


    /**
     * Command payload used as T: one flat set of optional fields of which a given action fills
     * only some, and every reference field stays null unless its key is present.
     */
    public static class Content {
        @SerializedName("action")
        @Expose
        private String action;
        @SerializedName("timestamp")
        @Expose
        private String timestamp;
        /**
         * isOpen, isReset and isSend arrive as integers rather than booleans and are kept boxed,
         * so a missing flag is null.
         */
        @SerializedName("isOpen")
        @Expose
        private Integer openStatus;
        @SerializedName("isReset")
        @Expose
        private Integer resetStatus;
        @SerializedName("isSend")
        @Expose
        private Integer sendStatus;
        /**
         * point and level are numeric lists read as Double; because of the explicit null
         * initializer, an absent key leaves them null rather than empty.
         */
        @SerializedName("point")
        @Expose
        private List<Double> point = null;
        @SerializedName("level")
        @Expose
        private List<Double> level = null;
        /**
         * Several fields have names that differ from their keys: channel, slot, rtilCode,
         * channelMode, role and name map to meetingChannel, meetingSlot, rtilCodePgm, galleryMode,
         * galleryRole and roleName.
         */
        @SerializedName("channel")
        @Expose
        private String meetingChannel;
        @SerializedName("meetingToken")
        @Expose
        private String meetingToken;
        @SerializedName("userAccount")
        @Expose
        private String userAccount;
        @SerializedName("uid")
        @Expose
        private String uid;
        @SerializedName("slot")
        @Expose
        private Integer meetingSlot;
        @SerializedName("rtilCode")
        @Expose
        private Integer rtilCodePgm;
        @SerializedName("partyCode")
        @Expose
        private String partyCode;
        @SerializedName("crewRtilCode")
        @Expose
        private Integer crewRtilCode;
        @SerializedName("channelProfile")
        @Expose
        private String channelProfile;
        @SerializedName("resolution")
        @Expose
        private String resolution;
        @SerializedName("channelMode")
        @Expose
        private String galleryMode;
        @SerializedName("nickName")
        @Expose
        private String nickName;
        @SerializedName("shareMsg")
        @Expose
        private String shareMsg;                    // JSON, parsed by getShareScreen()
        @SerializedName("position")
        @Expose
        private Integer position;
        /**
         * Gson builds nested AGJoinPartyResult types from their own annotated fields, in the same
         * pass as the outer object.
         */
        @SerializedName("joinQuality")
        @Expose
        private AGJoinPartyResult.JoinQuality joinQuality;
        @SerializedName("externalOutput")
        @Expose
        private String externalOutput;
        @SerializedName("externalOutputParty")
        @Expose
        private String externalOutputParty;
        /**
         * behaviors arrives as a JSON array, and Gson turns each of its elements into a
         * BehaviorBean.
         */
        @SerializedName("behaviors")
        @Expose
        private List<BehaviorBean> behaviorItemList;
        @SerializedName("role")
        @Expose
        private String galleryRole;
        @SerializedName("name")
        @Expose
        private String roleName;
        @SerializedName("sourceType")
        @Expose
        private String sourceType;
        @SerializedName("allOutput")
        @Expose
        private List<AGJoinPartyResult.OutputSourceBean> allOutputList;
        @SerializedName("targetCode")
        @Expose
        private String targetCode;

        /**
         * Gson uses this constructor, so the null initializers of point and level apply before any
         * field is read.
         */
        public Content() {
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public Integer getOpenStatus() {
            return openStatus;
        }

        public void setOpenStatus(Integer openStatus) {
            this.openStatus = openStatus;
        }

        public Integer getResetStatus() {
            return resetStatus;
        }

        public void setResetStatus(Integer resetStatus) {
            this.resetStatus = resetStatus;
        }

        public Integer getSendStatus() {
            return sendStatus;
        }

        public void setSendStatus(Integer sendStatus) {
            this.sendStatus = sendStatus;
        }

        public List<Double> getPoint() {
            return point;
        }

        public void setPoint(List<Double> point) {
            this.point = point;
        }

        public List<Double> getLevel() {
            return level;
        }

        public void setLevel(List<Double> level) {
            this.level = level;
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

        public String getUserAccount() {
            return userAccount;
        }

        public void setUserAccount(String userAccount) {
            this.userAccount = userAccount;
        }

        public Integer getMeetingSlot() {
            return meetingSlot;
        }

        public void setMeetingSlot(Integer meetingSlot) {
            this.meetingSlot = meetingSlot;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public Integer getRtilCodePgm() {
            return rtilCodePgm;
        }

        public void setRtilCodePgm(Integer rtilCodePgm) {
            this.rtilCodePgm = rtilCodePgm;
        }

        public String getPartyCode() {
            return partyCode;
        }

        public void setPartyCode(String partyCode) {
            this.partyCode = partyCode;
        }

        public Integer getCrewRtilCode() {
            return crewRtilCode;
        }

        public void setCrewRtilCode(Integer crewRtilCode) {
            this.crewRtilCode = crewRtilCode;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public String getChannelProfile() {
            return channelProfile;
        }

        public void setChannelProfile(String channelProfile) {
            this.channelProfile = channelProfile;
        }

        public String getGalleryMode() {
            return galleryMode;
        }

        public void setGalleryMode(String galleryMode) {
            this.galleryMode = galleryMode;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public Integer getPosition() {
            return position;
        }

        public void setPosition(Integer position) {
            this.position = position;
        }

        public AGJoinPartyResult.JoinQuality getJoinQuality() {
            return joinQuality;
        }

        public void setJoinQuality(AGJoinPartyResult.JoinQuality joinQuality) {
            this.joinQuality = joinQuality;
        }

        public String getExternalOutput() {
            return externalOutput;
        }

        public void setExternalOutput(String externalOutput) {
            this.externalOutput = externalOutput;
        }

        public String getExternalOutputParty() {
            return externalOutputParty;
        }

        public void setExternalOutputParty(String externalOutputParty) {
            this.externalOutputParty = externalOutputParty;
        }

        public List<BehaviorBean> getBehaviorItemList() {
            return behaviorItemList;
        }

        public void setBehaviorItemList(List<BehaviorBean> behaviorItemList) {
            this.behaviorItemList = behaviorItemList;
        }

        public String getGalleryRole() {
            return galleryRole;
        }

        public void setGalleryRole(String galleryRole) {
            this.galleryRole = galleryRole;
        }

        public String getRoleName() {
            return roleName;
        }

        public String getSourceType() {
            return sourceType;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public void setRoleName(String roleName) {
            this.roleName = roleName;
        }

        public List<AGJoinPartyResult.OutputSourceBean> getAllOutputList() {
            return allOutputList;
        }

        public void setAllOutputList(List<AGJoinPartyResult.OutputSourceBean> allOutputList) {
            this.allOutputList = allOutputList;
        }

        public String getTargetCode() {
            return targetCode;
        }

        public void setTargetCode(String targetCode) {
            this.targetCode = targetCode;
        }

        /**
         * Parses shareMsg again on each call instead of caching the result. Only
         * JsonSyntaxException is caught, printed and turned into a null result; any other
         * exception from parseJsonInfo reaches the caller.
         */
        public AGJoinPartyResult.ShareScreen getShareScreen() {
            try {
                return AGJoinPartyResult.parseJsonInfo(this.shareMsg, AGJoinPartyResult.ShareScreen.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Reached only after a caught syntax error.
            return null;
        }
    }

}
