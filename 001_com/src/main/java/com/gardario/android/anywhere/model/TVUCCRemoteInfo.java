/*
 * Models the JSON messages exchanged with one fixed remote peer over the engine's message pipe,
 * and builds the outgoing ones. fromJson parses incoming text into a TVUCCRemoteInfo. The caller's
 * Type decides what class the Content member is built as, such as the nested Content bean with its
 * member, group, output and meeting fields. The resolution and reset messages are put together by
 * string concatenation in the same envelope shape (From, To, Date, ContentType, Data, DataType).
 * They are written through the engine instance from TVUEngine.getInstance(), using a constant peer
 * ID and message type. getTvuccRemoteActionByType turns a numeric action code into a display
 * label.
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
 * Generic envelope for a message from the remote side; T is the class the "Content" object is read
 * into, and the Type passed to fromJson fixes it. The static helpers send to the same fixed peer
 * and look up action labels, so they are used without creating an instance.
 */
public final class TVUCCRemoteInfo<T> {

   //TVUCC remote peerID is constant

    private static final String TVUCC_REMOTE_PEER_ID = "0000000100000021";

    /**
     * Message type number passed with every write to the pipe by both send methods. The resolution
     * and reset envelopes share it, and only DataType inside the JSON tells them apart.
     */
    private static final int TVUCC_REMOTE_MSG_TYPE = 53;

    /**
     * DataType value written into the resolution envelope; the receiver sees it in the JSON text,
     * not in the pipe message type.
     */
    private static final int TYPE_SEND_MSGPIPE_RESOLUTION = 101;

    /**
     * DataType value written into the reset envelope. Apart from Data, it is the only field that
     * differs from the resolution message.
     */
    private static final int TYPE_SEND_MSGPIPE_RESET = 102;

    public static <T> TVUCCRemoteInfo<T> fromJson(String jsonString, Type type) {
        return new Gson().fromJson(jsonString, type);
    }

    /**
     * @param bgWidth
     * @param bgHeight
     * @param width
     * @param height
     * @param isAuto
     * send resolution & mode to msgPipe
     */
    public static void sendResolutionToMsgPipe(int bgWidth, int bgHeight, int width, int height, boolean isAuto) {
        // From is the engine's own peer ID, To is a one-element array holding the fixed peer, and
        // Date is the current epoch milliseconds. The five arguments are ints and a boolean, so
        // they appear as bare JSON numbers and true/false. Example: 1920, 1080, 1280, 720, true
        // gives
        // "Data":{"bgWidth":1920,"bgHeight":1080,"width":1280,"height":720,"isAuto":true},"DataType":101.
        String json =
                "{\"From\":\"" + TVUEngine.getInstance().native_get_peerID()
                + "\",\"To\":[\"" + TVUCC_REMOTE_PEER_ID + "\"],\"Date\":"
                + System.currentTimeMillis() + ",\"ContentType\":\"text/plain\",\"Data\":{\"bgWidth\":" + bgWidth
                + ",\"bgHeight\":" + bgHeight + ",\"width\":" + width + ",\"height\":" + height + ",\"isAuto\":" + isAuto +
                "},\"DataType\":" + TYPE_SEND_MSGPIPE_RESOLUTION + "}";

        // Addressed to the same peer as the To field, with the message type shared by both send
        // methods. This method returns nothing and ignores any result of the write.
        TVUEngine.getInstance().native_write_msg_pipe(TVUCC_REMOTE_PEER_ID, TVUCC_REMOTE_MSG_TYPE, json);
    }

    /**
     * reset push
     */
    public static void sendResetToMsgPipe() {
        // Same envelope as the resolution message, but Data is the JSON string "reset" instead of
        // an object. The char literals are appended to a String already on the left, so they add
        // quote characters rather than their numeric code, giving "Data":"reset","DataType":102.
        String json =
                "{\"From\":\"" + TVUEngine.getInstance().native_get_peerID()
                + "\",\"To\":[\"" + TVUCC_REMOTE_PEER_ID + "\"],\"Date\":"
                + System.currentTimeMillis() + ",\"ContentType\":\"text/plain\",\"Data\":" + '"' + "reset" + '"' +
                ",\"DataType\":" + TYPE_SEND_MSGPIPE_RESET + "}";

        // Uses the same pipe, peer and message type as the resolution message, so what this method
        // sends differs only in Data and DataType.
        TVUEngine.getInstance().native_write_msg_pipe(TVUCC_REMOTE_PEER_ID, TVUCC_REMOTE_MSG_TYPE, json);
    }

    /**
     * Maps a numeric action code to a label for display. The listed codes from 120 to 140 read
     * localized strings through context, so context must be non-null for them; the codes from 141
     * upward return fixed English text and never touch context. A code without a case, such as
     * 126, 135 or 165, leaves content unchanged and returns an empty string.
     */
    public static String getTvuccRemoteActionByType(Context context, int type) {
        // Default for unlisted codes, so callers get an empty string rather than null.
        String content = "";
        switch (type) {
            // The cases are not in numeric order; a new code needs its own case value, and
            // repeating an existing value does not compile.
            case 127:
                content = context.getString(R.string.str_tvucc_remote_stop_push);
                break;
            case 128:
                content = context.getString(R.string.str_tvucc_remote_auto_pan);
                break;
            case 124:
                content = context.getString(R.string.str_tvucc_remote_manual_pan);
                break;
            case 125:
                content = context.getString(R.string.str_tvucc_remote_reset);
                break;
            case 121:
                content = context.getString(R.string.str_tvucc_remote_zoom);
                break;
            case 120:
                content = context.getString(R.string.str_tvucc_remote_focus);
                break;
            case 122:
                content = context.getString(R.string.str_tvucc_remote_exposure);
                break;
            case 123:
                content = context.getString(R.string.str_tvucc_remote_crop);
                break;
            case 136:
                content = context.getString(R.string.str_tvucc_remote_join_meeting);
                break;
            case 137:

                content = context.getString(R.string.str_tvucc_remote_leave_meeting);
                break;
            case 139:
                content = context.getString(R.string.str_tvucc_remote_show_safe_zone);
                break;
            case 138:
                content = context.getString(R.string.str_tvucc_remote_hide_safe_zone);
                break;
            case 140:
                content = context.getString(R.string.str_tvucc_remote_change_pgm_source);
                break;
            // From here on the labels are English literals rather than resources, so they are not
            // localized and need no context.
            case 161:
                content = "video quality";
                break;
            case 160:
                content = "cancel output";
                break;
            case 158:
                content = "share screen";
                break;
            case 159:
                content = "cancel share screen";
                break;
            case 157:
                content = "set behaviors";
                break;
            case 155:
                content = "set questioner speaker";
                break;
            case 153:
                content = "set speaker";
                break;
            case 151:
                content = "set questioner";
                break;
            case 156:
                content = "cancel questioner speaker";
                break;
            case 154:
                content = "cancel speaker";
                break;
            case 152:
                content = "cancel questioner";
                break;
            case 150:
                content = "raise hand";
                break;
            case 149:
                content = "deny raise hand";
                break;
            case 148:
                content = "host end party";
                break;
            case 147:
                content = "change name";
                break;
            case 146:
                content = "switch party";
                break;
            case 145:
                content = "remove participant from partyline";
                break;
            case 143:
                content = "manager mute audio";
                break;
            case 144:
                content = "cancel manager mute audio";
                break;
            // 171 to 174 follow the same literal-label path as the 14x and 15x codes; 162 to 170
            // have no case and fall to the empty default.
            case 171:
                content = "manager noCamera";
                break;
            case 172:
                content = "cancel manager noCamera";
                break;
            case 141:
                content = "start private conversation";
                break;
            case 142:
                content = "cancel private conversation";
                break;
            case 173:
                content = "set role";
                break;
            case 174:
                content = "cancel set role";
                break;
        }

        return content;
    }

    /**
     * Takes a JSON string value, as in the reset message's form.
     */
    @SerializedName("Data")
    @Expose
    private String data;
    /**
     * Boxed, so a missing "DataType" key leaves null rather than 0, and callers must check before
     * unboxing.
     */
    @SerializedName("DataType")
    @Expose
    private Integer dataType;
    /**
     * Stays null when the message has no "Content" key; its class is fixed at parse time by
     * fromJson's Type argument.
     */
    @SerializedName("Content")
    @Expose
    private T content;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Integer getDataType() {
        return dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    /**
     * Read from Content's "groupSettings" key. Despite the plural key, the JSON value must be a
     * single object, not an array, because the field holds one GroupSetting.
     */
    public static class GroupSetting {
        @SerializedName("subPartyCode")
        @Expose
        private String subPartyCode;

        public String getSubPartyCode() {
            return subPartyCode;
        }

        public void setSubPartyCode(String subPartyCode) {
            this.subPartyCode = subPartyCode;
        }
    }

    /**
     * Read from Content's "memberSettings" key, also as a single object. Its rtilCode is a
     * separate field from Content's, since Gson matches keys per class.
     */
    public static class MemberSetting {
        @SerializedName("subPartyCode")
        @Expose
        private String subPartyCode;
        @SerializedName("rtilCode")
        @Expose
        private Integer rtilCode;
        @SerializedName("subOperateType")
        @Expose
        private String subOperateType;

        public String getSubPartyCode() {
            return subPartyCode;
        }

        public void setSubPartyCode(String subPartyCode) {
            this.subPartyCode = subPartyCode;
        }

        public Integer getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(Integer rtilCode) {
            this.rtilCode = rtilCode;
        }

        public String getSubOperateType() {
            return subOperateType;
        }

        public void setSubOperateType(String subOperateType) {
            this.subOperateType = subOperateType;
        }
    }

    public static class Content {

        @SerializedName("enable")
        @Expose
        private Integer enable;

        @SerializedName("memberSettings")
        @Expose
        private MemberSetting memberSetting;
        @SerializedName("groupSettings")
        @Expose
        private GroupSetting groupSetting;

        public Integer getEnable() {
            return enable;
        }

        public void setEnable(Integer enable) {
            this.enable = enable;
        }

        public MemberSetting getMemberSetting() {
            return memberSetting;
        }

        public void setMemberSetting(MemberSetting memberSetting) {
            this.memberSetting = memberSetting;
        }

        public GroupSetting getGroupSetting() {
            return groupSetting;
        }

        public void setGroupSetting(GroupSetting groupSetting) {
            this.groupSetting = groupSetting;
        }

        @SerializedName("pgmChangeInfo")
        @Expose
        private PgmChangeInfoBean pgmChangeInfo;

        public PgmChangeInfoBean getPgmChangeInfo() {
            return pgmChangeInfo;
        }

        public void setPgmChangeInfo(PgmChangeInfoBean pgmChangeInfo) {
            this.pgmChangeInfo = pgmChangeInfo;
        }

        @SerializedName("deviceName")
        @Expose
        private String deviceName;
        @SerializedName("isVertical")
        @Expose
        private Integer isVertical;
        @SerializedName("degree")
        @Expose
        private Integer degree;
        @SerializedName("action")
        @Expose
        private String action;
        @SerializedName("key")
        @Expose
        private String key;
        @SerializedName("value")
        @Expose
        private String value;
        @SerializedName("timestamp")
        @Expose
        private String timestamp;
        /**
         * "isOpen", "isReset" and "isSend" are stored as Integer status values, not booleans, so
         * the JSON must carry numbers for them; a true/false value does not parse into an Integer.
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
         * point and level start as null and stay null when their keys are absent, so callers must
         * check before iterating.
         */
        @SerializedName("point")
        @Expose
        private List<Double> point = null;
        @SerializedName("level")
        @Expose
        private List<Double> level = null;
        /**
         * The "channel" key lands in meetingChannel, and "slot" below lands in meetingSlot.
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
        @SerializedName("rtilCode")  //pgm rtil code
        @Expose
        private Integer rtilCodePgm;
        @SerializedName("partyCode")
        @Expose
        private String partyCode;
        @SerializedName("crewRtilCode")
        @Expose
        private Integer crewRtilCode;
        @SerializedName("resolution")
        @Expose
        private String resolution;
        @SerializedName("fps")
        @Expose
        private Integer fps;
        @SerializedName("bitrate")
        @Expose
        private Integer bitrate;
        @SerializedName("channelProfile")
        @Expose
        private String channelProfile;
        @SerializedName("nickName")
        @Expose
        private String nickName;
        /**
         * The "channelMode" key is stored as galleryMode; further down, "role" and "name" are
         * stored as galleryRole and roleName.
         */
        @SerializedName("channelMode")
        @Expose
        private String galleryMode;
        @SerializedName("position")
        @Expose
        private Integer position;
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
         * The single "behavior" object and the "behaviors" list are separate fields, and each is
         * null when its key is absent.
         */
        @SerializedName("behavior")
        @Expose
        private BehaviorBean behaviorBean;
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
        @SerializedName("backupRtilCodes")
        @Expose
        private List<Integer> backupRtilCodes;
        @SerializedName("pbpInfo")
        @Expose
        private AGJoinPartyResult.PbpInfo pbpInfo;
        /**
         * Kept as the raw string from "operateType"; getTalkType returns it unchanged and
         * getOperateType parses it.
         */
        @SerializedName("operateType")
        @Expose
        private String operateType;
        /**
         * Primitive, so a missing "output" key reads as 0, the same as an explicit 0. Neither
         * output nor outputSource has a setter; only deserialization fills them.
         */
        @SerializedName("output")
        @Expose
        private int output;
        @SerializedName("outputSource")
        @Expose
        private String outputSource;
        @SerializedName("operationType")
        @Expose
        private Integer operationType;
        @SerializedName("buttonType")
        @Expose
        private Integer buttonType;
        @SerializedName("outputType")
        @Expose
        private String outputType;
        @SerializedName("mute")
        @Expose
        private Integer mute;
        /**
         * Holds JSON text embedded as a string value. getShareScreen parses it; there is no direct
         * getter or setter.
         */
        @SerializedName("shareMsg")
        @Expose
        private String shareMsg;

        public Integer getButtonType() {
            return buttonType;
        }

        public void setButtonType(Integer buttonType) {
            this.buttonType = buttonType;
        }

        public Integer getOperationType() {
            return operationType;
        }

        public void setOperationType(Integer operationType) {
            this.operationType = operationType;
        }

        public int getOutput() {
            return output;
        }

        public String getOutputSource() {
            return outputSource;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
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

        public Integer getFps() {
            return fps;
        }

        public void setFps(Integer fps) {
            this.fps = fps;
        }

        public Integer getBitrate() {
            return bitrate;
        }

        public void setBitrate(Integer bitrate) {
            this.bitrate = bitrate;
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

        public BehaviorBean getBehaviorBean() {
            return behaviorBean;
        }

        public void setBehaviorBean(BehaviorBean behaviorBean) {
            this.behaviorBean = behaviorBean;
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

        public List<Integer> getBackupRtilCodes() {
            return backupRtilCodes;
        }

        public void setBackupRtilCodes(List<Integer> backupRtilCodes) {
            this.backupRtilCodes = backupRtilCodes;
        }

        public AGJoinPartyResult.PbpInfo getPbpInfo() {
            return pbpInfo;
        }

        public void setPbpInfo(AGJoinPartyResult.PbpInfo pbpInfo) {
            this.pbpInfo = pbpInfo;
        }

        /**
         * Returns the unparsed operateType string, so values that getOperateType turns into 0 can
         * still be seen here.
         */
        public String getTalkType() {
            return operateType;
        }

        /**
         * Parses operateType on every call. "2" yields 2, while null, empty or non-numeric text
         * makes parseInt throw NumberFormatException, which is printed and turns into 0. The
         * result is therefore never null despite the Integer return type, and 0 also covers a real
         * "0".
         */
        public Integer getOperateType() {
            int type = 0;
            try {
                type = Integer.parseInt(operateType);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return type;
        }

        public void setOperateType(String operateType) {
            this.operateType = operateType;
        }


        public String getOutputType() {
            return outputType;
        }

        public void setOutputType(String outputType) {
            this.outputType = outputType;
        }

        public Integer getMute() {
            return mute;
        }

        public void setMute(Integer mute) {
            this.mute = mute;
        }

        /**
         * Parses shareMsg on each call through AGJoinPartyResult.parseJsonInfo. If that throws
         * JsonSyntaxException, the trace is printed and null is returned, so callers must handle
         * null; other exception types are not caught here.
         */
        public AGJoinPartyResult.ShareScreen getShareScreen() {
            AGJoinPartyResult.ShareScreen shareScreen = null;
            try {
                shareScreen = AGJoinPartyResult.parseJsonInfo(shareMsg, AGJoinPartyResult.ShareScreen.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            return shareScreen;
        }

        /**
         * Returned boxed; unboxing it directly in a comparison throws NullPointerException when
         * the message had no "isVertical" key.
         */
        public Integer getIsVertical() {
            return isVertical;
        }

        public void setIsVertical(Integer isVertical) {
            this.isVertical = isVertical;
        }

        public Integer getDegree() {
            return degree;
        }

        public void setDegree(Integer degree) {
            this.degree = degree;
        }

        /**
         * Returns the "deviceName" value unchanged, or null when the key was absent.
         */
        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }


    }
}
