/*
 * Request body for HttpInterface.sendEndPartyLine, which posts a command to the party command
 * endpoint. The caller sets only the party code, and the command name comes preset.
 */
package com.gardario.android.anywhere.agora.chat.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EndPartyLineBody {

    @SerializedName("partyCode")
    @Expose
    private String partyCode;

    @SerializedName("module")
    @Expose
    private String module;

    public EndPartyLineBody() {
        // Defaults the command name to endParty, so callers only need setPartyCode before sending.
        this.module = "endParty";
    }

    public String getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    @Override
    public String toString() {
        return "EndPartyLineBody{" +
                "partyCode='" + partyCode + '\'' +
                ", module='" + module + '\'' +
                '}';
    }
}
