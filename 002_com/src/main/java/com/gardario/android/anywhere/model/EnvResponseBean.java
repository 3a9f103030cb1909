/*
 * Gson-mapped response holding an error code and error text, both as strings, plus a nested result
 * whose only value is the apiEnv string. Gson fills the fields by reflection through their
 * SerializedName keys, and a key absent from the JSON leaves its field null, so callers check the
 * result object before reading apiEnv from it.
 */
package com.gardario.android.anywhere.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnvResponseBean {

    @SerializedName("errorInfo")
    @Expose
    private String errorInfo;
    @SerializedName("errorCode")
    @Expose
    private String errorCode;
    @SerializedName("result")
    @Expose
    private EnvResult result;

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

    public EnvResult getResult() {
        return result;
    }

    public void setResult(EnvResult result) {
        this.result = result;
    }

    public static class EnvResult {

        @SerializedName("apiEnv")
        @Expose
        private String apiEnv;

        public String getApiEnv() {
            return apiEnv;
        }

        public void setApiEnv(String apiEnv) {
            this.apiEnv = apiEnv;
        }

    }
}
