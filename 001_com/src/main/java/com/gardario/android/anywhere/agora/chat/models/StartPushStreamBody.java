/*
 * Request body for HttpInterface.startPushStream. It carries the party code and a source type at
 * the top level and a nested ReceiverSourceBean naming the receiver and its tracks. Gson maps each
 * field to the JSON key in its @SerializedName.
 */
package com.gardario.android.anywhere.agora.chat.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StartPushStreamBody {

    /**
     * Party code as a String, although QueryEventIdResult returns it as a Long.
     */
    @Expose
    @SerializedName("partyCode")
    private String partyCode;
    @Expose
    @SerializedName("sourceType")
    private String sourceType;
    /**
     * Null by default, in which case Gson leaves receiverSource out unless serializeNulls is
     * enabled.
     */
    @Expose
    @SerializedName("receiverSource")
    private ReceiverSourceBean receiverSource;

    public String getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public ReceiverSourceBean getReceiverSource() {
        return receiverSource;
    }

    public void setReceiverSource(ReceiverSourceBean receiverSource) {
        this.receiverSource = receiverSource;
    }

    @Override
    public String toString() {
        return "StartPushStreamBody{" +
                "partyCode='" + partyCode + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", receiverSource=" + receiverSource +
                '}';
    }

    /**
     * Identifies the receiver to push from and which of its tracks to use; it has its own
     * sourceType independent of the outer one.
     */
    public static class ReceiverSourceBean {
        @Expose
        @SerializedName("receiverId")
        private String receiverId;
        @Expose
        @SerializedName("sourceType")
        private String sourceType;
        /**
         * Declared as List<?>, so Gson serializes each element by its runtime type; the list may
         * hold strings or numbers depending on what the caller builds.
         */
        @Expose
        @SerializedName("trackIds")
        private List<?> trackIds;

        public String getReceiverId() {
            return receiverId;
        }

        public void setReceiverId(String receiverId) {
            this.receiverId = receiverId;
        }

        public String getSourceType() {
            return sourceType;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public List<?> getTrackIds() {
            return trackIds;
        }

        public void setTrackIds(List<?> trackIds) {
            this.trackIds = trackIds;
        }

        /**
         * Prints the receiver id, source type and track list, so the nested body shows up in the
         * outer toString.
         */
        @Override
        public String toString() {
            return "ReceiverSourceBean{" +
                    "receiverId='" + receiverId + '\'' +
                    ", sourceType='" + sourceType + '\'' +
                    ", trackIds=" + trackIds +
                    '}';
        }
    }
}
