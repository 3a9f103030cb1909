/*
 * Maps a JSON message carrying a production id, a user id and a nested newPgmSlot object with the
 * state of one slot. Gson binds every field by its @SerializedName name. No field here has
 * @Expose, so a Gson instance built to require that annotation would skip them all. All fields are
 * boxed types or references, so each is null when its key is missing, and the accessors pass
 * values through unchanged.
 */
package com.gardario.android.anywhere.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PgmChangeInfoBean {
    /**
     * Integer rather than int, so a missing productionId stays null and unboxing it throws.
     */
    @SerializedName("productionId")
    private Integer productionId;
    @SerializedName("userId")
    private String userId;
    /**
     * Stays null when the message has no newPgmSlot, and toString then prints null for it.
     */
    @SerializedName("newPgmSlot")
    private SlotBean newPgmSlot;

    public Integer getProductionId() {
        return productionId;
    }

    public void setProductionId(Integer productionId) {
        this.productionId = productionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public SlotBean getNewPgmSlot() {
        return newPgmSlot;
    }

    public void setNewPgmSlot(SlotBean newPgmSlot) {
        this.newPgmSlot = newPgmSlot;
    }

    @Override
    public String toString() {
        // Embeds SlotBean.toString for the nested slot.
        return "PgmChangeInfoBean{" +
                "productionId=" + productionId +
                ", userId='" + userId + '\'' +
                ", newPgmSlot=" + newPgmSlot +
                '}';
    }

    /**
     * A static nested class, so Gson can create it on its own. It mirrors one slot object field
     * for field.
     */
    public static class SlotBean {
        /**
         * The JSON name keeps its exact spelling and case, including the lowercase leading letter.
         * The accessors carry the same shape, as in getaSHMName.
         */
        @SerializedName("aSHMName")
        private String aSHMName;
        @SerializedName("audioIsOnPGM")
        private Boolean audioIsOnPGM;
        /**
         * Float, so any JSON number fits, and it is null when absent.
         */
        @SerializedName("currentVolume")
        private Float currentVolume;
        /**
         * Gson binds by field name, so the JSON key stays isEnabled even though the accessors are
         * getEnabled and setEnabled.
         */
        @SerializedName("isEnabled")
        private Boolean isEnabled;
        /**
         * The JSON key must match the sender's spelling letter for letter, or this field stays
         * null.
         */
        @SerializedName("isPreivewing")
        private Boolean isPreivewing;
        /**
         * Kept as a raw Integer, with no range checked here.
         */
        @SerializedName("liveState")
        private Integer liveState;
        @SerializedName("living")
        private Boolean living;
        @SerializedName("previewID")
        private String previewID;
        /**
         * ptzControl is a nullable Boolean, so test it with Boolean.TRUE.equals rather than
         * unboxing.
         */
        @SerializedName("ptzControl")
        private Boolean ptzControl;
        @SerializedName("rid")
        private String rid;
        @SerializedName("sharedMemoryName")
        private String sharedMemoryName;
        /**
         * sliderPosition is an Integer with no bounds applied here.
         */
        @SerializedName("sliderPosition")
        private Integer sliderPosition;
        @SerializedName("slotNo")
        private String slotNo;
        @SerializedName("sourceBitrate")
        private String sourceBitrate;
        @SerializedName("sourceFormat")
        private String sourceFormat;
        @SerializedName("sourceType")
        private Integer sourceType;
        /**
         * tId, tName and tType keep the same spelling in JSON. Their accessors are gettId, settId
         * and so on.
         */
        @SerializedName("tId")
        private String tId;
        @SerializedName("tName")
        private String tName;
        @SerializedName("tType")
        private Integer tType;
        @SerializedName("vSHMName")
        private String vSHMName;
        /**
         * Gson fills a List field with an ArrayList. The field is null when pips is absent, not an
         * empty list.
         */
        @SerializedName("pips")
        private List<String> pips;

        public String getaSHMName() {
            return aSHMName;
        }

        public void setaSHMName(String aSHMName) {
            this.aSHMName = aSHMName;
        }

        public Boolean getAudioIsOnPGM() {
            return audioIsOnPGM;
        }

        public void setAudioIsOnPGM(Boolean audioIsOnPGM) {
            this.audioIsOnPGM = audioIsOnPGM;
        }

        public Float getCurrentVolume() {
            return currentVolume;
        }

        public void setCurrentVolume(Float currentVolume) {
            this.currentVolume = currentVolume;
        }

        public Boolean getEnabled() {
            return isEnabled;
        }

        /**
         * Assigns the isEnabled field. The parameter name differs, but the field is the same.
         */
        public void setEnabled(Boolean enabled) {
            isEnabled = enabled;
        }

        public Boolean getPreivewing() {
            return isPreivewing;
        }

        public void setPreivewing(Boolean preivewing) {
            isPreivewing = preivewing;
        }

        public Integer getLiveState() {
            return liveState;
        }

        public void setLiveState(Integer liveState) {
            this.liveState = liveState;
        }

        public Boolean getLiving() {
            return living;
        }

        public void setLiving(Boolean living) {
            this.living = living;
        }

        public String getPreviewID() {
            return previewID;
        }

        public void setPreviewID(String previewID) {
            this.previewID = previewID;
        }

        public Boolean getPtzControl() {
            return ptzControl;
        }

        public void setPtzControl(Boolean ptzControl) {
            this.ptzControl = ptzControl;
        }

        public String getRid() {
            return rid;
        }

        public void setRid(String rid) {
            this.rid = rid;
        }

        public String getSharedMemoryName() {
            return sharedMemoryName;
        }

        public void setSharedMemoryName(String sharedMemoryName) {
            this.sharedMemoryName = sharedMemoryName;
        }

        public Integer getSliderPosition() {
            return sliderPosition;
        }

        public void setSliderPosition(Integer sliderPosition) {
            this.sliderPosition = sliderPosition;
        }

        public String getSlotNo() {
            return slotNo;
        }

        public void setSlotNo(String slotNo) {
            this.slotNo = slotNo;
        }

        public String getSourceBitrate() {
            return sourceBitrate;
        }

        public void setSourceBitrate(String sourceBitrate) {
            this.sourceBitrate = sourceBitrate;
        }

        public String getSourceFormat() {
            return sourceFormat;
        }

        public void setSourceFormat(String sourceFormat) {
            this.sourceFormat = sourceFormat;
        }

        public Integer getSourceType() {
            return sourceType;
        }

        public void setSourceType(Integer sourceType) {
            this.sourceType = sourceType;
        }

        public String gettId() {
            return tId;
        }

        public void settId(String tId) {
            this.tId = tId;
        }

        public String gettName() {
            return tName;
        }

        public void settName(String tName) {
            this.tName = tName;
        }

        public Integer gettType() {
            return tType;
        }

        public void settType(Integer tType) {
            this.tType = tType;
        }

        public String getvSHMName() {
            return vSHMName;
        }

        public void setvSHMName(String vSHMName) {
            this.vSHMName = vSHMName;
        }

        /**
         * Returns the stored list itself, so changes a caller makes show in this bean and in
         * toString.
         */
        public List<String> getPips() {
            return pips;
        }

        public void setPips(List<String> pips) {
            this.pips = pips;
        }

        @Override
        public String toString() {
            // Lists every slot field in declaration order. pips prints through List.toString, for
            // example [a, b].
            return "SlotBean{" +
                    "aSHMName='" + aSHMName + '\'' +
                    ", audioIsOnPGM=" + audioIsOnPGM +
                    ", currentVolume=" + currentVolume +
                    ", isEnabled=" + isEnabled +
                    ", isPreivewing=" + isPreivewing +
                    ", liveState=" + liveState +
                    ", living=" + living +
                    ", previewID='" + previewID + '\'' +
                    ", ptzControl=" + ptzControl +
                    ", rid='" + rid + '\'' +
                    ", sharedMemoryName='" + sharedMemoryName + '\'' +
                    ", sliderPosition=" + sliderPosition +
                    ", slotNo='" + slotNo + '\'' +
                    ", sourceBitrate='" + sourceBitrate + '\'' +
                    ", sourceFormat='" + sourceFormat + '\'' +
                    ", sourceType=" + sourceType +
                    ", tId='" + tId + '\'' +
                    ", tName='" + tName + '\'' +
                    ", tType=" + tType +
                    ", vSHMName='" + vSHMName + '\'' +
                    ", pips=" + pips +
                    '}';
        }
    }
}
