/*
 * Payload of HttpInterface.getEventId, describing the event tied to a party rid. Gson fills the
 * fields from the JSON keys named in @SerializedName, and toString lists every field for logging.
 * The id field is what a caller would pass on to getEventState and getGroupTalkMark, which take an
 * eventId. Every number field is boxed, so any of them can be null when the key is missing or JSON
 * null.
 */
package com.gardario.android.anywhere.agora.chat.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryEventIdResult {

    /**
     * Event identifier held as a String, matching the eventId path parameter of the state and
     * coordination endpoints.
     */
    @SerializedName("id")
    @Expose
    private String id;
    /**
     * Boxed Long, so auto-unboxing it into a long throws NullPointerException when the server
     * leaves it out.
     */
    @SerializedName("startTime")
    @Expose
    private Long startTime;
    @SerializedName("endTime")
    @Expose
    private Long endTime;
    /**
     * Declared as Object, so Gson builds generic types here: a JSON object becomes a map, an array
     * becomes a list, and a number becomes a Double.
     */
    @SerializedName("region")
    @Expose
    private Object region;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * Held as a Long here, while request bodies such as EndPartyLineBody and StartPushStreamBody
     * carry partyCode as a String. Callers must convert between the two, for example with
     * String.valueOf.
     */
    @SerializedName("partyCode")
    @Expose
    private Long partyCode;
    /**
     * Integer status code whose meaning is set by the server; it is null when absent.
     */
    @SerializedName("status")
    @Expose
    private Integer status;
    /**
     * Failure details arrive as untyped Object values and may be a string, a map or null depending
     * on the JSON.
     */
    @SerializedName("failedCase")
    @Expose
    private Object failedCase;
    @SerializedName("failedReason")
    @Expose
    private Object failedReason;
    /**
     * Task id of the audio mix, kept as received.
     */
    @SerializedName("audioMixTaskId")
    @Expose
    private String audioMixTaskId;
    @SerializedName("productionId")
    @Expose
    private Integer productionId;
    @SerializedName("programId")
    @Expose
    private Long programId;
    @SerializedName("record")
    @Expose
    private Integer record;
    @SerializedName("mainWindowType")
    @Expose
    private Integer mainWindowType;
    /**
     * Element type unknown, so Gson fills these lists with generic values; the explicit null
     * initializer leaves them null when the key is absent.
     */
    @SerializedName("receiverIds")
    @Expose
    private List<?> receiverIds = null;
    @SerializedName("receivers")
    @Expose
    private List<?> receivers = null;
    /**
     * The user id as returned with the event; nothing here checks it against the current user.
     */
    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("env")
    @Expose
    private String env;
    @SerializedName("platform")
    @Expose
    private Integer platform;
    /**
     * The rid the lookup was keyed on, echoed back by the server.
     */
    @SerializedName("rid")
    @Expose
    private String rid;
    /**
     * Also untyped, so callers must check the runtime type before casting.
     */
    @SerializedName("receiverName")
    @Expose
    private Object receiverName;
    @SerializedName("clientId")
    @Expose
    private Object clientId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Object getRegion() {
        return region;
    }

    public void setRegion(Object region) {
        this.region = region;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(Long partyCode) {
        this.partyCode = partyCode;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Object getFailedCase() {
        return failedCase;
    }

    public void setFailedCase(Object failedCase) {
        this.failedCase = failedCase;
    }

    public Object getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(Object failedReason) {
        this.failedReason = failedReason;
    }

    public String getAudioMixTaskId() {
        return audioMixTaskId;
    }

    public void setAudioMixTaskId(String audioMixTaskId) {
        this.audioMixTaskId = audioMixTaskId;
    }

    public Integer getProductionId() {
        return productionId;
    }

    public void setProductionId(Integer productionId) {
        this.productionId = productionId;
    }

    public Long getProgramId() {
        return programId;
    }

    public void setProgramId(Long programId) {
        this.programId = programId;
    }

    public Integer getRecord() {
        return record;
    }

    public void setRecord(Integer record) {
        this.record = record;
    }

    public Integer getMainWindowType() {
        return mainWindowType;
    }

    public void setMainWindowType(Integer mainWindowType) {
        this.mainWindowType = mainWindowType;
    }

    public List<?> getReceiverIds() {
        return receiverIds;
    }

    public void setReceiverIds(List<?> receiverIds) {
        this.receiverIds = receiverIds;
    }

    public List<?> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<?> receivers) {
        this.receivers = receivers;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public Object getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(Object receiverName) {
        this.receiverName = receiverName;
    }

    public Object getClientId() {
        return clientId;
    }

    public void setClientId(Object clientId) {
        this.clientId = clientId;
    }

    /**
     * Concatenates every field, printing null for missing ones, so the output can be logged
     * straight from a response.
     */
    @Override
    public String toString() {
        return "QueryEventIdResult{" +
                "id='" + id + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", region=" + region +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", partyCode=" + partyCode +
                ", status=" + status +
                ", failedCase=" + failedCase +
                ", failedReason=" + failedReason +
                ", audioMixTaskId='" + audioMixTaskId + '\'' +
                ", productionId=" + productionId +
                ", programId=" + programId +
                ", record=" + record +
                ", mainWindowType=" + mainWindowType +
                ", receiverIds=" + receiverIds +
                ", receivers=" + receivers +
                ", userId='" + userId + '\'' +
                ", env='" + env + '\'' +
                ", platform=" + platform +
                ", rid='" + rid + '\'' +
                ", receiverName=" + receiverName +
                ", clientId=" + clientId +
                '}';
    }
}
