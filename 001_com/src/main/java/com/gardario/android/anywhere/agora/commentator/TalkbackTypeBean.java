/*
 * Holds three nullable Boolean flags (callAll, callHost, callPip), each mapped to a JSON key of
 * the same name. A flag absent from the JSON stays null, so Boolean.TRUE.equals(getCallAll())
 * reads a flag without risking a NullPointerException from unboxing.
 */
package com.gardario.android.anywhere.agora.commentator;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TalkbackTypeBean {

    @SerializedName("callAll")
    @Expose
    private Boolean callAll;
    @SerializedName("callHost")
    @Expose
    private Boolean callHost;
    @SerializedName("callPip")
    @Expose
    private Boolean callPip;

    public Boolean getCallAll() {
        return callAll;
    }

    public void setCallAll(Boolean callAll) {
        this.callAll = callAll;
    }

    public Boolean getCallHost() {
        return callHost;
    }

    public void setCallHost(Boolean callHost) {
        this.callHost = callHost;
    }

    public Boolean getCallPip() {
        return callPip;
    }

    public void setCallPip(Boolean callPip) {
        this.callPip = callPip;
    }

    @Override
    public String toString() {
        // Prints null for any flag that was never set.
        return "TalkbackTypeBean{" +
                "callAll=" + callAll +
                ", callHost=" + callHost +
                ", callPip=" + callPip +
                '}';
    }
}
