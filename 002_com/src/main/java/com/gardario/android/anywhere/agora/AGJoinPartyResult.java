/*
 * Models the JSON reply to a Partyline join request and parses it with Gson. AGJoinPartyResult
 * holds the error fields and a JoinPartylineResult, which nests Status, Behavior, JoinQuality and
 * ExternalJoinInfo. ExternalJoinInfo holds a list of ExternalPartyInfo, and each of those wraps a
 * JoinInfo. Gson fills all the nested objects in one pass by their @SerializedName keys, so a Java
 * field name can change freely, but its annotation must match the server key. Two Status fields,
 * privateConversation and shareScreen, hold JSON text inside a string. They are parsed into
 * PrivateConversation or ShareScreen only when their getters call the shared static parseJsonInfo.
 */
package com.gardario.android.anywhere.agora;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Join Partyline results interface
 */
public class AGJoinPartyResult {

    /**
     * errorCode and errorInfo are kept as plain strings and nothing in this class reads them, so
     * callers judge success from their values.
     */
    @SerializedName("errorCode")
    @Expose
    private String errorCode;
    @SerializedName("errorInfo")
    @Expose
    private String errorInfo;
    /**
     * Filled from the key "result". It stays null when the reply has no such key, so callers must
     * check it before reaching into status or behavior.
     */
    @SerializedName("result")
    @Expose
    private JoinPartylineResult joinPartylineResult;

    /**
     * Parse the json information of various interface classes, which can be directly converted into entity objects
     *
     * @param jsonInfo json data
     * @param klass    target class
     * @param <T>      specific class types
     * @return Specific class entity object
     */
    public static <T> T parseJsonInfo(String jsonInfo, Class<T> klass) {
        // A new Gson with default settings is built on each call, so @Expose has no effect here
        // and every field whose key matches is filled. A null jsonInfo returns null. Malformed
        // input makes Gson throw JsonSyntaxException, which this method does not catch. The method
        // is generic and works for any target class, not only the ones in this file.
        return new Gson().fromJson(jsonInfo, klass);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public JoinPartylineResult getJoinPartylineResult() {
        return joinPartylineResult;
    }

    public void setJoinPartylineResult(JoinPartylineResult joinPartylineResult) {
        this.joinPartylineResult = joinPartylineResult;
    }

    /**
     * Per-join settings taken from the "behavior" object. Every flag is the raw string the server
     * sent, so callers compare text rather than booleans.
     */
    public static class Behavior {

        @SerializedName("talkBack")
        @Expose
        private String talkBack; // Forced talk back
        @SerializedName("noCamera")
        @Expose
        private String noCamera; // Not allowed to use local cameras
        @SerializedName("nickName")
        @Expose
        private String nickName; // Forced local nickname
        @SerializedName("noAudio")
        @Expose
        private String noAudio;  // Local audio is not allowed
        @SerializedName("mute")
        @Expose
        private String mute;     // socket mute
        @SerializedName("useCamera")
        @Expose
        private String useCamera; // Force the use of local cameras

        public String getTalkBack() {
            return talkBack;
        }

        public void setTalkBack(String talkBack) {
            this.talkBack = talkBack;
        }

        public String getNoCamera() {
            return noCamera;
        }

        public void setNoCamera(String noCamera) {
            this.noCamera = noCamera;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getNoAudio() {
            return noAudio;
        }

        public void setNoAudio(String noAudio) {
            this.noAudio = noAudio;
        }

        public String getMute() {
            return mute;
        }

        public void setMute(String mute) {
            this.mute = mute;
        }

        public String getUseCamera() {
            return useCamera;
        }

        public void setUseCamera(String useCamera) {
            this.useCamera = useCamera;
        }

        /**
         * Lists all six Behavior values, including any that are null.
         */
        @Override
        public String toString() {
            return "Behavior{" +
                    "talkBack='" + talkBack + '\'' +
                    ", noCamera='" + noCamera + '\'' +
                    ", nickName='" + nickName + '\'' +
                    ", noAudio='" + noAudio + '\'' +
                    ", mute='" + mute + '\'' +
                    ", useCamera='" + useCamera + '\'' +
                    '}';
        }
    }

    /**
     * State of the Partyline as reported at join time. Most fields are raw strings.
     * privateConversation and shareScreen hold JSON text that their getters decode on demand,
     * while the two lists are decoded directly by Gson.
     */
    public static class Status {

        /**
         * No setter exists for this field or for shareScreen, so they are filled only by Gson and
         * read only through their decoding getters.
         */
        @SerializedName("privateConversation")
        @Expose
        private String privateConversation; // json, Private conversation group created
        @SerializedName("managerRtil")
        @Expose
        private String managerRtil; // Manager RTILcode
        @SerializedName("speaker")
        @Expose
        private String speaker; // Speaker RTILcode
        @SerializedName("questionSpeaker")
        @Expose
        private String questionSpeaker; // Question speaker RTILcode
        @SerializedName("shareScreen")
        @Expose
        private String shareScreen; // Apply for screenshots
        /**
         * The JSON key is "output", not outputUid. Changing the annotation would leave this field
         * null without any error.
         */
        @SerializedName("output")
        @Expose
        private String outputUid; // Set Output RTILcode
        @SerializedName("externalOutput")
        @Expose
        private String externalOutput; // External source Muted
        @SerializedName("externalOutputParty")
        @Expose
        private String externalOutputParty; // Joined Partyline (external devices)
        @SerializedName("outputSource")
        @Expose
        private String outputSource; // Output Source
        @SerializedName("talkBack")
        @Expose
        private String talkBack; // Talk Back List (All)
        @SerializedName("freeTalk")
        @Expose
        private String freeTalk; // All Talking
        @SerializedName("privateTextChat")
        @Expose
        private String privateTextChat; // Private paging group created
        @SerializedName("publicTextChat")
        @Expose
        private String publicTextChat; // Public paging turned on
        /**
         * Filled from the key "allOutput". Gson leaves the list null, not empty, when the key is
         * missing.
         */
        @SerializedName("allOutput")
        @Expose
        private List<OutputSourceBean> outputSourceList; // All method of output
        @SerializedName("talkBackList")
        @Expose
        private List<TalkBackBean> talkBackList; // Forced talk back list

        /**
         * Decodes the stored text on every call, so each call returns a new object. A null field
         * yields null. A malformed string is caught, its stack trace is printed and null is
         * returned, so callers see the same null for missing data and broken data.
         */
        public PrivateConversation getPrivateConversation() {
            try {
                return parseJsonInfo(privateConversation, PrivateConversation.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Uses the same decode-on-demand steps as getPrivateConversation, with the same null
         * result for absent or malformed text.
         */
        public ShareScreen getShareScreen() {
            try {
                return parseJsonInfo(shareScreen, ShareScreen.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            return null;
        }

        public String getManagerRtil() {
            return managerRtil;
        }

        public void setManagerRtil(String managerRtil) {
            this.managerRtil = managerRtil;
        }

        public String getSpeaker() {
            return speaker;
        }

        public void setSpeaker(String speaker) {
            this.speaker = speaker;
        }

        public String getQuestionSpeaker() {
            return questionSpeaker;
        }

        public void setQuestionSpeaker(String questionSpeaker) {
            this.questionSpeaker = questionSpeaker;
        }

        /**
         * The getter and setter keep the Java name outputUid even though the value comes from the
         * key "output".
         */
        public String getOutputUid() {
            return outputUid;
        }

        public void setOutputUid(String outputUid) {
            this.outputUid = outputUid;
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

        public String getOutputSource() {
            return outputSource;
        }

        public void setOutputSource(String outputSource) {
            this.outputSource = outputSource;
        }

        public String getTalkBack() {
            return talkBack;
        }

        public void setTalkBack(String talkBack) {
            this.talkBack = talkBack;
        }

        public String getFreeTalk() {
            return freeTalk;
        }

        public void setFreeTalk(String freeTalk) {
            this.freeTalk = freeTalk;
        }

        public String getPrivateTextChat() {
            return privateTextChat;
        }

        public void setPrivateTextChat(String privateTextChat) {
            this.privateTextChat = privateTextChat;
        }

        public String getPublicTextChat() {
            return publicTextChat;
        }

        public void setPublicTextChat(String publicTextChat) {
            this.publicTextChat = publicTextChat;
        }

        public List<TalkBackBean> getTalkBackList() {
            return talkBackList;
        }

        public void setTalkBackList(List<TalkBackBean> talkBackList) {
            this.talkBackList = talkBackList;
        }

        public List<OutputSourceBean> getOutputSourceList() {
            return outputSourceList;
        }

        public void setOutputSourceList(List<OutputSourceBean> outputSourceList) {
            this.outputSourceList = outputSourceList;
        }

        @Override
        public String toString() {
            // Prints only privateConversation, as its raw JSON text, and managerRtil; the other
            // Status fields do not appear in this output.
            return "Status{" +
                    "privateConversation='" + privateConversation + '\'' +
                    ", managerRtil='" + managerRtil + '\'' +
                    '}';
        }
    }

    /**
     * Target type for the JSON text held in Status.privateConversation; here it is built through
     * getPrivateConversation.
     */
    public static class PrivateConversation {
        @SerializedName("crewRtilCode")
        @Expose
        private String crewRtilCode;
        @SerializedName("rtilCode")
        @Expose
        private String rtilCode;

        public String getCrewRtilCode() {
            return crewRtilCode;
        }

        public void setCrewRtilCode(String crewRtilCode) {
            this.crewRtilCode = crewRtilCode;
        }

        public String getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(String rtilCode) {
            this.rtilCode = rtilCode;
        }

        @Override
        public String toString() {
            return "PrivateConversation{" +
                    "crewRtilCode=" + crewRtilCode +
                    ", rtilCode=" + rtilCode +
                    '}';
        }
    }

    /**
     * Target type for the JSON text held in Status.shareScreen, produced by getShareScreen.
     */
    public static class ShareScreen {
        @SerializedName("rtilCode")
        @Expose
        private String rtilCode; // RTILCode　applying for screenshot
        @SerializedName("initiator")
        @Expose
        private String initiator; // Originator of screenshot(self, gm)
        @SerializedName("nickName")
        @Expose
        private String nickName; // Nicknames of screenshot applicants

        public String getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(String rtilCode) {
            this.rtilCode = rtilCode;
        }

        public String getInitiator() {
            return initiator;
        }

        public void setInitiator(String initiator) {
            this.initiator = initiator;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        @Override
        public String toString() {
            return "ShareScreen{" +
                    "rtilCode='" + rtilCode + '\'' +
                    ", initiator='" + initiator + '\'' +
                    ", nickName='" + nickName + '\'' +
                    '}';
        }
    }

    /**
     * One entry of the "allOutput" list in Status.
     */
    public static class OutputSourceBean {
        @SerializedName("partyCode")
        @Expose
        private String partyCode; // This attribute is visible when it is disconnected from the local machine　RT: rt;PGM: pgm
        /**
         * Unlike the string codes elsewhere, this is a boxed Integer. A JSON number or numeric
         * string is read into it, and a missing key leaves it null. A non-numeric value makes Gson
         * throw JsonSyntaxException for the whole reply.
         */
        @SerializedName("rtilCode")
        @Expose
        private Integer rtilCode; // Partyline RTILcode,possible
        @SerializedName("sourceType")
        @Expose
        private String sourceType; // Output types　talkBack，share，pip
        @SerializedName("nickName")
        @Expose
        private String nickName; // Partyline nicknames

        public String getPartyCode() {
            return partyCode;
        }

        public void setPartyCode(String partyCode) {
            this.partyCode = partyCode;
        }

        public Integer getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(Integer rtilCode) {
            this.rtilCode = rtilCode;
        }

        public String getSourceType() {
            return sourceType;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        /**
         * nickName is not included in this text.
         */
        @Override
        public String toString() {
            return "OutputSourceBean{" +
                    "partyCode='" + partyCode + '\'' +
                    ", rtilCode=" + rtilCode +
                    ", sourceType='" + sourceType + '\'' +
                    '}';
        }
    }

    /**
     * One entry of "talkBackList". It carries only a numeric code, which follows the same Integer
     * parsing rules as OutputSourceBean.rtilCode.
     */
    public static class TalkBackBean {
        @SerializedName("rtilCode")
        @Expose
        private Integer rtilCode;

        public Integer getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(Integer rtilCode) {
            this.rtilCode = rtilCode;
        }

        @Override
        public String toString() {
            return "TalkBackBean{" +
                    "rtilCode=" + rtilCode +
                    '}';
        }
    }

    /**
     * The payload under "result". Its nested objects are decoded directly by Gson, unlike the
     * string-held JSON in Status.
     */
    public static class JoinPartylineResult {

        @SerializedName("tokenCode")
        @Expose
        private String tokenCode; // App certification
        @SerializedName("realPartyCode")
        @Expose
        private String realPartyCode; // Party Room Code
        @SerializedName("rtilCode")
        @Expose
        private String rtilCode; // The RTILcode assigned upon entry
        @SerializedName("appId")
        @Expose
        private String appId;
        @SerializedName("outputRtilCode")
        @Expose
        private String outputRtilCode;
        /**
         * Null when the reply has no "status" key. Its privateConversation and shareScreen still
         * need their getters to decode them.
         */
        @SerializedName("status")
        @Expose
        private Status status; // Joining status
        /**
         * Null when the reply has no "behavior" key, so callers must check it before reading any
         * flag.
         */
        @SerializedName("behavior")
        @Expose
        private Behavior behavior; // joining Actions
        @SerializedName("channelProfile")
        @Expose
        private String channelProfile;
        @SerializedName("resolution")
        @Expose
        private String resolution;
        /**
         * The JSON key "channelMode" is stored as galleryMode and printed as channelMode by
         * toString, so search for both names when tracing this value.
         */
        @SerializedName("channelMode")
        @Expose
        private String galleryMode;
        /**
         * Held as a string, so the numeric codes listed beside the key arrive as text and must be
         * compared as strings or parsed first.
         */
        @SerializedName("role") //Live streamer:1,Player:2,Connecting Port:3,External sharing:4
        @Expose
        private String role;
        @SerializedName("joinQuality")
        @Expose
        private JoinQuality joinQuality;
        /**
         * The path to each external party's join data is externalJoinInfo, then its
         * externalPartyInfo list, then each element's JoinInfo; any step may be null.
         */
        @SerializedName("externalJoinInfo")
        @Expose //  External sharing joining information
        private ExternalJoinInfo externalJoinInfo;
        @SerializedName("parentCode")
        @Expose
        private String parentCode; // subpartyline
        @SerializedName("lockName")
        @Expose
        private String lockName; // Lock Partyline

        public String getTokenCode() {
            return tokenCode;
        }

        public void setTokenCode(String tokenCode) {
            this.tokenCode = tokenCode;
        }

        public String getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(String rtilCode) {
            this.rtilCode = rtilCode;
        }

        public String getRealPartyCode() {
            return realPartyCode;
        }

        public void setRealPartyCode(String realPartyCode) {
            this.realPartyCode = realPartyCode;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getOutputRtilCode() {
            return outputRtilCode;
        }

        public void setOutputRtilCode(String outputRtilCode) {
            this.outputRtilCode = outputRtilCode;
        }

        public Status getStatus() {
            return status;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public Behavior getBehavior() {
            return behavior;
        }

        public void setBehavior(Behavior behavior) {
            this.behavior = behavior;
        }

        public String getChannelProfile() {
            return channelProfile;
        }

        public void setChannelProfile(String channelProfile) {
            this.channelProfile = channelProfile;
        }

        public String getResolution() {
            return resolution;
        }

        public void setResolution(String resolution) {
            this.resolution = resolution;
        }

        public String getGalleryMode() {
            return galleryMode;
        }

        public void setGalleryMode(String galleryMode) {
            this.galleryMode = galleryMode;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public JoinQuality getJoinQuality() {
            return joinQuality;
        }

        public void setJoinQuality(JoinQuality joinQuality) {
            this.joinQuality = joinQuality;
        }

        public ExternalJoinInfo getExternalJoinInfo() {
            return externalJoinInfo;
        }

        public void setExternalJoinInfo(ExternalJoinInfo externalJoinInfo) {
            this.externalJoinInfo = externalJoinInfo;
        }

        public String getParentCode() {
            return parentCode;
        }

        public void setParentCode(String parentCode) {
            this.parentCode = parentCode;
        }

        public String getLockName() {
            return lockName;
        }

        public void setLockName(String lockName) {
            this.lockName = lockName;
        }

        /**
         * Includes status through Status.toString. It leaves out behavior, role, joinQuality,
         * externalJoinInfo, parentCode and lockName.
         */
        @Override
        public String toString() {
            return "JoinPartylineResult{" +
                    "tokenCode='" + tokenCode + '\'' +
                    ", realPartyCode='" + realPartyCode + '\'' +
                    ", rtilCode='" + rtilCode + '\'' +
                    ", appId='" + appId + '\'' +
                    ", outputRtilCode='" + outputRtilCode + '\'' +
                    ", status=" + status +
                    ", channelProfile='" + channelProfile + '\'' +
                    ", resolution='" + resolution + '\'' +
                    ", channelMode='" + galleryMode + '\'' +
                    '}';
        }
    }


    /**
     * Video settings read from "joinQuality". All four values stay strings, so callers must parse
     * them to numbers themselves and handle null for any absent key.
     */
    public static class JoinQuality {

        @SerializedName("width")
        @Expose
        private String width;
        @SerializedName("height")
        @Expose
        private String height;
        @SerializedName("bitrate")
        @Expose
        private String bitrate;
        @SerializedName("fps")
        @Expose
        private String fps;

        public String getWidth() {
            return width;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }

        public String getBitrate() {
            return bitrate;
        }

        public void setBitrate(String bitrate) {
            this.bitrate = bitrate;
        }

        public String getFps() {
            return fps;
        }

        public void setFps(String fps) {
            this.fps = fps;
        }

        @Override
        public String toString() {
            return "JoinQuality{" +
                    "width='" + width + '\'' +
                    ", height='" + height + '\'' +
                    ", bitrate='" + bitrate + '\'' +
                    ", fps='" + fps + '\'' +
                    '}';
        }
    }

    /**
     * Holds the same four keys as the start of JoinPartylineResult, but for an external party. It
     * is reached through ExternalJoinInfo and then ExternalPartyInfo.
     */
    public static class JoinInfo {

        @SerializedName("tokenCode")
        @Expose
        private String tokenCode;
        @SerializedName("realPartyCode")
        @Expose
        private String realPartyCode;
        @SerializedName("rtilCode")
        @Expose
        private String rtilCode;
        @SerializedName("appId")
        @Expose
        private String appId;

        public String getTokenCode() {
            return tokenCode;
        }

        public void setTokenCode(String tokenCode) {
            this.tokenCode = tokenCode;
        }

        public String getRealPartyCode() {
            return realPartyCode;
        }

        public void setRealPartyCode(String realPartyCode) {
            this.realPartyCode = realPartyCode;
        }

        public String getRtilCode() {
            return rtilCode;
        }

        public void setRtilCode(String rtilCode) {
            this.rtilCode = rtilCode;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        @Override
        public String toString() {
            return "JoinInfo{" +
                    "tokenCode='" + tokenCode + '\'' +
                    ", realPartyCode='" + realPartyCode + '\'' +
                    ", rtilCode='" + rtilCode + '\'' +
                    ", appId='" + appId + '\'' +
                    '}';
        }
    }

    /**
     * A wrapper whose only content is the "externalPartyInfo" list. The wrapper and the list can
     * each be null when their keys are absent.
     */
    public static class ExternalJoinInfo {

        @SerializedName("externalPartyInfo")
        @Expose
        private List<ExternalPartyInfo> externalPartyInfo;

        public List<ExternalPartyInfo> getExternalPartyInfo() {
            return externalPartyInfo;
        }

        public void setExternalPartyInfo(List<ExternalPartyInfo> externalPartyInfo) {
            this.externalPartyInfo = externalPartyInfo;
        }

    }

    /**
     * One element of the externalPartyInfo list; its JoinInfo comes from the key "joinInfo" and is
     * null when that key is missing.
     */
    public static class ExternalPartyInfo {

        @SerializedName("joinInfo")
        @Expose
        private JoinInfo joinInfo;

        public JoinInfo getJoinInfo() {
            return joinInfo;
        }

        public void setJoinInfo(JoinInfo joinInfo) {
            this.joinInfo = joinInfo;
        }
    }
}
