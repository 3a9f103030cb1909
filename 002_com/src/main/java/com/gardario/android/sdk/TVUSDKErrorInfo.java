package com.gardario.android.sdk;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Response of the user service API
 */
public final class TVUSDKErrorInfo {

    @SerializedName("result")
    @Expose
    private String result;

    @SerializedName("errorInfo")
    @Expose
    private String errorInfo;

    @SerializedName("errorCode")
    @Expose
    private String errorCode;

    static TVUSDKErrorInfo fromJson(String json) {
        return new Gson().fromJson(json, TVUSDKErrorInfo.class);
    }

    /**
     * @return The result
     */
    String getResult() {
        return result;
    }

    /**
     * @param result The result
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * @return The errorInfo
     */
    String getErrorInfo() {
        return errorInfo;
    }

    /**
     * @param errorInfo The errorInfo
     */
    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    /**
     * @return The errorCode
     */
    String getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode The errorCode
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
