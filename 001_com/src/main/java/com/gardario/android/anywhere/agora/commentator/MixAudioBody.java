/*
 * Request body pairing an Integer rtilCode with a String partyCode. The @SerializedName keys fix
 * the JSON names, so renaming the Java fields does not change what is sent.
 */
package com.gardario.android.anywhere.agora.commentator;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MixAudioBody {
    @SerializedName("rtilCode")
    @Expose
    private Integer rtilCode;
    @SerializedName("partyCode")
    @Expose
    private String partyCode;

    public MixAudioBody() {
    }

    public Integer getRtilCode() {
        return rtilCode;
    }

    public void setRtilCode(Integer rtilCode) {
        this.rtilCode = rtilCode;
    }

    public String getPartyCode() {
        return partyCode;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

    /**
     * partyCode is printed in single quotes and rtilCode is not, so a null partyCode appears as
     * 'null'.
     */
    @Override
    public String toString() {
        return "MixAudioBody{" +
                "rtilCode=" + rtilCode +
                ", partyCode='" + partyCode + '\'' +
                '}';
    }
}
