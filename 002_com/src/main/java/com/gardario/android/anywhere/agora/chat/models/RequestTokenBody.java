/*
 * Request body naming a party code and user identifier; HttpInterface sends it both to fetch the
 * chat token and to check whether a channel has unread messages.
 */
package com.gardario.android.anywhere.agora.chat.models;

public class RequestTokenBody {
    //会议code
    private String partyCode;
    //用户标识符
    private int rtilCode;

    public RequestTokenBody(String partyCode, int rtilCode) {
        this.partyCode = partyCode;
        this.rtilCode = rtilCode;
    }

    public String getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

    public int getRtilCode() {
        return rtilCode;
    }

    public void setRtilCode(int rtilCode) {
        this.rtilCode = rtilCode;
    }
}
