/*
 * Gson model holding a party code and an invite pass code under the JSON keys partyCode and
 * invitePassCode, the same keys sendCheckPassCode builds by hand in its JsonObject.
 */
package com.gardario.android.anywhere.agora.passverify.requestBody;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckInviteBody {

    @SerializedName("partyCode")
    @Expose
    private String partyCode;
    @SerializedName("invitePassCode")
    @Expose
    private String invitePassCode;

    public String getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

    public String getInvitePassCode() {
        return invitePassCode;
    }

    public void setInvitePassCode(String invitePassCode) {
        this.invitePassCode = invitePassCode;
    }

}
