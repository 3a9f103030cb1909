/*
 * Mutable holder for the fields of a join-party message: its type, join type, party and channel
 * codes, video settings, output, talk-back and chat flags, picture sources, and a nested
 * globalInfo block. Nearly every value is a string, stored with no parsing or validation, so
 * callers interpret it. The accessors only store and return fields, except setJoinType. That
 * method also writes the value into the static AGConstants.sJoinPartyType, so whichever bean last
 * had its join type set decides that process-wide value.
 */
package com.gardario.android.anywhere.agora;

import java.util.List;

/*
 * join party message bean class
 */
public class AGJoinPartyMessageBean {

    /**
     * Set by the one-argument constructor or by setMessageType, and null otherwise.
     */
    private String messageType;
    /**
     * Defaults to 0; this field initializer does not touch AGConstants.sJoinPartyType, because
     * only setJoinType writes it.
     */
    private int joinType = 0;
    private String title;

    private String partyCode;
    private String tokenCode;
    private String rtilCode;
    private String channelProfile;
    private String resolution;
    private String channelMode;
    private String outputRtilCode;
    private String privateRtilCode;
    private String crewRtilCode;
    private String managerRtilCode;
    private String realPartyCode;
    private String speakerRtilCode;
    private String questionSpeakerRtilCode;
    /**
     * A free string, with no allowed set of values enforced here.
     */
    private String role;
    private String shareScreenRtilCode;
    private String appId;
    /**
     * Width, height, bitrate and fps are strings, so numeric parsing and handling of bad numbers
     * fall to the caller.
     */
    private String videoWidth, videoHeight;
    private String videoBitrate, videoFps;
    private String externalOutput;
    private String externalOutputParty;
    private String outputSource;
    private String outputType;
    /**
     * Flags such as talk-back, free talk and text chat are strings, not booleans, so their on and
     * off spellings come from whoever fills the bean.
     */
    private String enableTalkBackFeature;
    private String localTalkBackStatus;
    private String freeTalk;
    private String publicTextChat;
    private String privateTextChat;
    private String logicId;
    /**
     * Reuses AGJoinPartyResult's PbpSource type, and the setter stores the caller's list by
     * reference.
     */
    private List<AGJoinPartyResult.PbpSource> pbpSourceList;
    private String globalControlMute;

    /**
     * A boxed Integer, so a missing value can stay null; unboxing it into an int while null throws
     * NullPointerException.
     */
    private Integer audioMatrix;
    /**
     * The field shares its name with the lowercase nested type globalInfo, and Java tells them
     * apart by context.
     */
    private globalInfo globalInfo;

    /**
     * Leaves every field null except joinType, which is 0.
     */
    public AGJoinPartyMessageBean() {
    }

    /**
     * Sets only messageType; everything else keeps the same defaults as the no-argument
     * constructor.
     */
    public AGJoinPartyMessageBean(String messageType) {
        this.messageType = messageType;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getGlobalControlMute() {
        return globalControlMute;
    }

    public void setGlobalControlMute(String globalControlMute) {
        this.globalControlMute = globalControlMute;
    }

    /**
     * Returns null when no matrix was set.
     */
    public Integer getAudioMatrix() {
        return audioMatrix;
    }

    public void setAudioMatrix(Integer audioMatrix) {
        this.audioMatrix = audioMatrix;
    }

    public AGJoinPartyMessageBean.globalInfo getGlobalInfo() {
        return globalInfo;
    }

    public void setGlobalInfo(AGJoinPartyMessageBean.globalInfo globalInfo) {
        this.globalInfo = globalInfo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Returns this bean's own value, which can differ from AGConstants.sJoinPartyType once another
     * bean's setJoinType has run.
     */
    public int getJoinType() {
        return joinType;
    }

    public void setJoinType(int joinType) {
        this.joinType = joinType;
        // The static is overwritten on every call, so setting the join type on a message that is
        // only being built still changes the process-wide value.
        AGConstants.sJoinPartyType = joinType;
    }

    public String getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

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

    public String getChannelMode() {
        return channelMode;
    }

    public void setChannelMode(String channelMode) {
        this.channelMode = channelMode;
    }

    public String getOutputRtilCode() {
        return outputRtilCode;
    }

    public void setOutputRtilCode(String outputRtilCode) {
        this.outputRtilCode = outputRtilCode;
    }

    public String getPrivateRtilCode() {
        return privateRtilCode;
    }

    public void setPrivateRtilCode(String privateRtilCode) {
        this.privateRtilCode = privateRtilCode;
    }

    public String getCrewRtilCode() {
        return crewRtilCode;
    }

    public void setCrewRtilCode(String crewRtilCode) {
        this.crewRtilCode = crewRtilCode;
    }

    public String getManagerRtilCode() {
        return managerRtilCode;
    }

    public void setManagerRtilCode(String managerRtilCode) {
        this.managerRtilCode = managerRtilCode;
    }

    public String getRealPartyCode() {
        return realPartyCode;
    }

    public void setRealPartyCode(String realPartyCode) {
        this.realPartyCode = realPartyCode;
    }

    public String getSpeakerRtilCode() {
        return speakerRtilCode;
    }

    public void setSpeakerRtilCode(String speakerRtilCode) {
        this.speakerRtilCode = speakerRtilCode;
    }

    public String getQuestionSpeakerRtilCode() {
        return questionSpeakerRtilCode;
    }

    public void setQuestionSpeakerRtilCode(String questionSpeakerRtilCode) {
        this.questionSpeakerRtilCode = questionSpeakerRtilCode;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getShareScreenRtilCode() {
        return shareScreenRtilCode;
    }

    public void setShareScreenRtilCode(String shareScreenRtilCode) {
        this.shareScreenRtilCode = shareScreenRtilCode;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(String videoWidth) {
        this.videoWidth = videoWidth;
    }

    public String getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(String videoHeight) {
        this.videoHeight = videoHeight;
    }

    public String getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(String videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public String getVideoFps() {
        return videoFps;
    }

    public void setVideoFps(String videoFps) {
        this.videoFps = videoFps;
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

    public String getEnableTalkBackFeature() {
        return enableTalkBackFeature;
    }

    public void setEnableTalkBackFeature(String enableTalkBackFeature) {
        this.enableTalkBackFeature = enableTalkBackFeature;
    }

    public String getLocalTalkBackStatus() {
        return localTalkBackStatus;
    }

    public void setLocalTalkBackStatus(String localTalkBackStatus) {
        this.localTalkBackStatus = localTalkBackStatus;
    }

    public String getFreeTalk() {
        return freeTalk;
    }

    public void setFreeTalk(String freeTalk) {
        this.freeTalk = freeTalk;
    }

    public String getPublicTextChat() {
        return publicTextChat;
    }

    public void setPublicTextChat(String publicTextChat) {
        this.publicTextChat = publicTextChat;
    }

    public String getPrivateTextChat() {
        return privateTextChat;
    }

    public void setPrivateTextChat(String privateTextChat) {
        this.privateTextChat = privateTextChat;
    }

    public String getLogicId() {
        return logicId;
    }

    public void setLogicId(String logicId) {
        this.logicId = logicId;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show up in this bean.
     */
    public List<AGJoinPartyResult.PbpSource> getPbpSourceList() {
        return pbpSourceList;
    }

    public void setPbpSourceList(List<AGJoinPartyResult.PbpSource> pbpSourceList) {
        this.pbpSourceList = pbpSourceList;
    }

    /**
     * Groups the global control and main-window join data, both typed from AGJoinPartyResult, with
     * an output timestamp.
     */
    public static class globalInfo {
        private AGJoinPartyResult.globalControl globalControl;
        private AGJoinPartyResult.mainWindowJoinVO mainWindowJoinVO;
        /**
         * A primitive long, so an unset timestamp reads as 0 rather than null.
         */
        private long outputTimestamp;

        public AGJoinPartyResult.globalControl getGlobalControl() {
            return globalControl;
        }

        public void setGlobalControl(AGJoinPartyResult.globalControl globalControl) {
            this.globalControl = globalControl;
        }

        public AGJoinPartyResult.mainWindowJoinVO getMainWindowJoinVO() {
            return mainWindowJoinVO;
        }

        public void setMainWindowJoinVO(AGJoinPartyResult.mainWindowJoinVO mainWindowJoinVO) {
            this.mainWindowJoinVO = mainWindowJoinVO;
        }

        public long getOutputTimestamp() {
            return outputTimestamp;
        }

        public void setOutputTimestamp(long outputTimestamp) {
            this.outputTimestamp = outputTimestamp;
        }
    }
}
