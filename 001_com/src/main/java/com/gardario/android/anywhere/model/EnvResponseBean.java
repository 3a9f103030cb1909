/*
 * Maps a JSON response with errorInfo, errorCode and a nested result object that carries five
 * string settings. Gson reads and writes the fields through their @SerializedName names. The
 * getters and setters only pass values through.
 */
package com.gardario.android.anywhere.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnvResponseBean {

    @SerializedName("errorInfo")
    @Expose
    private String errorInfo;
    /**
     * Held as a String. Gson also reads a JSON number here as its text, so callers compare codes
     * as strings.
     */
    @SerializedName("errorCode")
    @Expose
    private String errorCode;
    /**
     * Stays null when the response has no result object, so check it before reading any EnvResult
     * field.
     */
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

    /**
     * A static nested class, so Gson can build it without an outer EnvResponseBean instance. Each
     * field stays null when its key is absent.
     */
    public static class EnvResult {

        /**
         * apiEnv is the raw string from the response, and no check limits its values here.
         */
        @SerializedName("apiEnv")
        @Expose
        private String apiEnv;
        @SerializedName("tagKey")
        @Expose
        private String tagKey;
        @SerializedName("tagValue")
        @Expose
        private String tagValue;
        /**
         * The commentator pair is mapped the same way as tagKey and tagValue, through its own JSON
         * names.
         */
        @SerializedName("commentatorTagKey")
        @Expose
        private String commentatorTagKey;
        @SerializedName("commentatorTagValue")
        @Expose
        private String commentatorTagValue;

        /**
         *
         * @return
         * The apiEnv
         */
        public String getApiEnv() {
            return apiEnv;
        }

        /**
         *
         * @param apiEnv
         * The apiEnv
         */
        public void setApiEnv(String apiEnv) {
            this.apiEnv = apiEnv;
        }

        /**
         *
         * @return
         * The tagKey
         */
        public String getTagKey() {
            return tagKey;
        }

        /**
         *
         * @param tagKey
         * The tagKey
         */
        public void setTagKey(String tagKey) {
            this.tagKey = tagKey;
        }

        /**
         *
         * @return
         * The tagValue
         */
        public String getTagValue() {
            return tagValue;
        }

        /**
         *
         * @param tagValue
         * The tagValue
         */
        public void setTagValue(String tagValue) {
            this.tagValue = tagValue;
        }

        public String getCommentatorTagKey() {
            return commentatorTagKey;
        }

        public void setCommentatorTagKey(String commentatorTagKey) {
            this.commentatorTagKey = commentatorTagKey;
        }

        public String getCommentatorTagValue() {
            return commentatorTagValue;
        }

        public void setCommentatorTagValue(String commentatorTagValue) {
            this.commentatorTagValue = commentatorTagValue;
        }
    }

}
