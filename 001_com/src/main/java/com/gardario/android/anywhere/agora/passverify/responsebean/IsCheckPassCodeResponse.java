/*
 * Gson model for the response to the need-pass-code check: errorCode, errorInfo and a nested
 * result that holds inviteMode. PassCodeCheckRequest compares errorCode with 0x0 and then
 * inviteMode with 3.
 */
package com.gardario.android.anywhere.agora.passverify.responsebean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IsCheckPassCodeResponse {

    @SerializedName("errorInfo")
    @Expose
    private String errorInfo;
    @SerializedName("errorCode")
    @Expose
    private String errorCode;
    @SerializedName("result")
    @Expose
    private result result;

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public IsCheckPassCodeResponse.result getResult() {
        return result;
    }

    public void setResult(IsCheckPassCodeResponse.result result) {
        this.result = result;
    }

    public static class result {

        @SerializedName("inviteMode")
        @Expose
        private int inviteMode;

        public int getInviteMode() {
            return inviteMode;
        }

        public void setInviteMode(int inviteMode) {
            this.inviteMode = inviteMode;
        }
    }
}
