/*
 * Gson-mapped model for one party-line entry in a list response, with one field per JSON key,
 * plain getters and setters, and a nested PartyBasicStatus object. PartyLinePageResult holds an
 * ArrayList of these beans for one page of results.
 */
package com.gardario.android.anywhere.agora.createparty.responsebean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PartyLineListBean {
    /**
     * 	序号
     */
    @SerializedName("id")
    @Expose
    private long id;
    /**
     *	PartyLine的Code码
     */
    @SerializedName("partyCode")
    @Expose
    private long partyCode;
    /**
     * 	app类型
     */
    @SerializedName("appType")
    @Expose
    private int appType;
    /**
     * Object fields such as this one stay null when their key is missing from the response.
     */
    @SerializedName("title")
    @Expose
    private String title;
    /**
     * 	  描述
     */
    @SerializedName("desc")
    @Expose
    private String desc;
    /**
     * 系统类型
     */
    @SerializedName("platform")
    @Expose
    private String platform;
    /**
     * Kept as a String exactly as received; nothing in this class interprets it.
     */
    @SerializedName("refId")
    @Expose
    private String refId;
    /**
     * 创建该条数据的用户id.
     */
    @SerializedName("createUserId")
    @Expose
    private String createUserId;
    /**
     * 	party状态
     */
    @SerializedName("state")
    @Expose
    private String state;
    /**
     * 	(Party)实例类型
     */
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * 备注.
     */
    @SerializedName("remark")
    @Expose
    private String remark;
    /**
     * party line开始时间.
     */
    @SerializedName("startPartyTime")
    @Expose
    private long startPartyTime;
    /**
     * party line结束时间.
     */
    @SerializedName("endPartyTime")
    @Expose
    private long endPartyTime;
    /**
     * 创建时间.
     */
    @SerializedName("createTime")
    @Expose
    private long createTime;
    /**
     * 更新时间
     */
    @SerializedName("updateTime")
    @Expose
    private long updateTime;
    /**
     * 	删除标志
     */
    @SerializedName("deleteFalg")
    @Expose
    private boolean deleteFalg;
    /**
     * Primitive long, so a missing "rtilCode" key leaves 0 rather than null, and the same holds
     * for every numeric field here.
     */
    @SerializedName("rtilCode")
    @Expose
    private long rtilCode;
    /**
     * 	token码.
     */
    @SerializedName("tokenCode")
    @Expose
    private String tokenCode;
    /**
     * 	appId
     */
    @SerializedName("appId")
    @Expose
    private String appId;
    /**
     * Primitive boolean, so a missing key reads as false, as with deleteFalg and hasCopy.
     */
    @SerializedName("lockName")
    @Expose
    private boolean lockName;
    /**
     * 	是否有副本
     */
    @SerializedName("hasCopy")
    @Expose
    private boolean hasCopy;
    /**
     * 	code码
     */
    @SerializedName("code")
    @Expose
    private String code;

    /**
     * Parsed as its own object, so its int hasCopy is separate from this bean's boolean hasCopy
     * even though both use the key "hasCopy".
     */
    @SerializedName("partyBasicStatus")
    @Expose
    private PartyBasicStatus partyBasicStatus;


    /**
     * Returns null when the response has no "partyBasicStatus" object.
     */
    public PartyBasicStatus getPartyBasicStatus() {
        return partyBasicStatus;
    }

    public void setPartyBasicStatus(PartyBasicStatus partyBasicStatus) {
        this.partyBasicStatus = partyBasicStatus;
    }



    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(long partyCode) {
        this.partyCode = partyCode;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getStartPartyTime() {
        return startPartyTime;
    }

    public void setStartPartyTime(long startPartyTime) {
        this.startPartyTime = startPartyTime;
    }

    public long getEndPartyTime() {
        return endPartyTime;
    }

    public void setEndPartyTime(long endPartyTime) {
        this.endPartyTime = endPartyTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * The accessor follows the field's spelling, which matches the JSON key "deleteFalg".
     */
    public boolean isDeleteFalg() {
        return deleteFalg;
    }

    public void setDeleteFalg(boolean deleteFalg) {
        this.deleteFalg = deleteFalg;
    }

    public long getRtilCode() {
        return rtilCode;
    }

    public void setRtilCode(long rtilCode) {
        this.rtilCode = rtilCode;
    }

    public String getTokenCode() {
        return tokenCode;
    }

    public void setTokenCode(String tokenCode) {
        this.tokenCode = tokenCode;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isLockName() {
        return lockName;
    }

    public void setLockName(boolean lockName) {
        this.lockName = lockName;
    }

    /**
     * Reports this bean's boolean hasCopy, not the int flag inside partyBasicStatus.
     */
    public boolean isHasCopy() {
        return hasCopy;
    }

    public void setHasCopy(boolean hasCopy) {
        this.hasCopy = hasCopy;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Prints every field, wrapping String values in single quotes and showing nulls as null.
     * PartyBasicStatus defines no toString, so the nested object prints as Object's class name and
     * hash code.
     */
    @Override
    public String toString() {
        return "PartyLineListBean{" +
                "id=" + id +
                ", partyCode=" + partyCode +
                ", appType=" + appType +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", platform='" + platform + '\'' +
                ", refId='" + refId + '\'' +
                ", createUserId='" + createUserId + '\'' +
                ", state='" + state + '\'' +
                ", type='" + type + '\'' +
                ", remark='" + remark + '\'' +
                ", startPartyTime=" + startPartyTime +
                ", endPartyTime=" + endPartyTime +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", deleteFalg=" + deleteFalg +
                ", rtilCode=" + rtilCode +
                ", tokenCode='" + tokenCode + '\'' +
                ", appId='" + appId + '\'' +
                ", lockName=" + lockName +
                ", hasCopy=" + hasCopy +
                ", code='" + code + '\'' +
                ", partyBasicStatus=" + partyBasicStatus +
                '}';
    }
}
