/*
 * Nested response model with three levels. The top level holds an eventId and two Integer flags,
 * onAir and allGroupTalk, plus a list of GroupSettingsBean. Each GroupSettingsBean holds a
 * groupTalk flag, a Long partyCode and a list of GroupMemberSettingsBean. Each
 * GroupMemberSettingsBean holds an rtilCode with talk, talkBack and talkMix values. Every field is
 * a wrapper type or a list, so a key missing from the JSON leaves it null. Callers must null-check
 * before unboxing or iterating.
 */
package com.gardario.android.anywhere.agora.commentator;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QueryGroupTalkMarkResult {

    @SerializedName("eventId")
    @Expose
    private String eventId;
    /**
     * This is an Integer, not an int, so it is null when the key is absent. Assigning it straight
     * to an int then throws NullPointerException.
     */
    @SerializedName("onAir")
    @Expose
    private Integer onAir;
    @SerializedName("allGroupTalk")
    @Expose
    private Integer allGroupTalk;
    /**
     * The getter hands back this same list instance and the setter stores the caller's reference.
     * Changes made through either side are therefore shared.
     */
    @SerializedName("groupSettings")
    @Expose
    private List<GroupSettingsBean> groupSettings;

    public QueryGroupTalkMarkResult() {
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public Integer getOnAir() {
        return onAir;
    }

    public void setOnAir(Integer onAir) {
        this.onAir = onAir;
    }

    public Integer getAllGroupTalk() {
        return allGroupTalk;
    }

    public void setAllGroupTalk(Integer allGroupTalk) {
        this.allGroupTalk = allGroupTalk;
    }

    public List<GroupSettingsBean> getGroupSettings() {
        return groupSettings;
    }

    public void setGroupSettings(List<GroupSettingsBean> groupSettings) {
        this.groupSettings = groupSettings;
    }

    @Override
    public String toString() {
        // groupSettings is printed through List.toString, which calls each
        // GroupSettingsBean.toString and then each member's toString, so the whole tree is printed
        // on one line.
        return "QueryGroupTalkMarkResult{" +
                "eventId='" + eventId + '\'' +
                ", onAir=" + onAir +
                ", allGroupTalk=" + allGroupTalk +
                ", groupSettings=" + groupSettings +
                '}';
    }

    /**
     * Declared static, so Gson or a caller can create it without an enclosing
     * QueryGroupTalkMarkResult instance.
     */
    public static class GroupSettingsBean {

        @SerializedName("groupTalk")
        @Expose
        private Integer groupTalk;
        @SerializedName("groupMemberSettings")
        @Expose
        private List<GroupMemberSettingsBean> groupMemberSettings;
        /**
         * Typed Long here, while MixAudioBody carries partyCode as a String. Moving a value
         * between the two needs String.valueOf or Long.parseLong.
         */
        @SerializedName("partyCode")
        @Expose
        private Long partyCode;

        public Integer getGroupTalk() {
            return groupTalk;
        }

        public void setGroupTalk(Integer groupTalk) {
            this.groupTalk = groupTalk;
        }

        public List<GroupMemberSettingsBean> getGroupMemberSettings() {
            return groupMemberSettings;
        }

        public void setGroupMemberSettings(List<GroupMemberSettingsBean> groupMemberSettings) {
            this.groupMemberSettings = groupMemberSettings;
        }

        public Long getPartyCode() {
            return partyCode;
        }

        public void setPartyCode(Long partyCode) {
            this.partyCode = partyCode;
        }

        @Override
        public String toString() {
            return "GroupSettingsBean{" +
                    "groupTalk=" + groupTalk +
                    ", groupMemberSettings=" + groupMemberSettings +
                    ", partyCode=" + partyCode +
                    '}';
        }

        /**
         * One entry per participant, keyed by the same rtilCode name that MixAudioBody uses. All
         * three talk values are nullable Integers.
         */
        public static class GroupMemberSettingsBean {

            @SerializedName("rtilCode")
            @Expose
            private Integer rtilCode;
            @SerializedName("talk")
            @Expose
            private Integer talk;
            @SerializedName("talkBack")
            @Expose
            private Integer talkBack;
            @SerializedName("talkMix")
            @Expose
            private Integer talkMix;

            public Integer getRtilCode() {
                return rtilCode;
            }

            public void setRtilCode(Integer rtilCode) {
                this.rtilCode = rtilCode;
            }

            public Integer getTalk() {
                return talk;
            }

            public void setTalk(Integer talk) {
                this.talk = talk;
            }

            public Integer getTalkBack() {
                return talkBack;
            }

            public void setTalkBack(Integer talkBack) {
                this.talkBack = talkBack;
            }

            public Integer getTalkMix() {
                return talkMix;
            }

            public void setTalkMix(Integer talkMix) {
                this.talkMix = talkMix;
            }

            @Override
            public String toString() {
                return "GroupMemberSettingsBean{" +
                        "rtilCode=" + rtilCode +
                        ", talk=" + talk +
                        ", talkBack=" + talkBack +
                        ", talkMix=" + talkMix +
                        '}';
            }
        }
    }
}
