/*
 * Describes one online member of a party, as an element of the lists in the map returned by the
 * online-members call.
 */
package com.gardario.android.anywhere.agora.chat.models;

public class ListOnlineMembers {
    //成员name
    private String nickName;
    //公司
    private String organization;
    //成员rtil_code
    private int rtilCode;
    /**
     * Role as an int; RtmConstants names -1 for ignore and 1 to 6 for host, participant,
     * questioner, speaker, question speaker and share screen.
     */
    private int role;
    private boolean excludeSpeakerCandidate;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public int getRtilCode() {
        return rtilCode;
    }

    public void setRtilCode(int rtilCode) {
        this.rtilCode = rtilCode;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public boolean isExcludeSpeakerCandidate() {
        return excludeSpeakerCandidate;
    }

    public void setExcludeSpeakerCandidate(boolean excludeSpeakerCandidate) {
        this.excludeSpeakerCandidate = excludeSpeakerCandidate;
    }
}
