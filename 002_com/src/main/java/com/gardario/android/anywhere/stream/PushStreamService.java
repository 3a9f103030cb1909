/*
 * Defines the result callback and the two Gson-mapped reply shapes used by the push session: a
 * session reply with result, errorInfo and errorCode, and an error reply with only the last two.
 */
package com.gardario.android.anywhere.stream;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class PushStreamService {

    /**
     * Receives a reply message, which is null when the reply carried no errorInfo.
     */
    public interface Callback {

        void onResult(String message);
    }

    public static final class SessionResponse {

        @SerializedName("result")
        @Expose
        private String result;

        @SerializedName("errorInfo")
        @Expose
        private String errorInfo;

        @SerializedName("errorCode")
        @Expose
        private String errorCode;

        public static SessionResponse fromJson(String json) {
            Gson gson = new Gson();
            return gson.fromJson(json, SessionResponse.class);
        }

        public String getResult() {
            return this.result;
        }

        public String getErrorInfo() {
            return this.errorInfo;
        }

        public String getErrorCode() {
            return this.errorCode;
        }
    }

    public static final class ErrorResponse {

        @SerializedName("errorInfo")
        @Expose
        private String errorInfo;

        @SerializedName("errorCode")
        @Expose
        private String errorCode;

        /**
         * Same mapping as SessionResponse.fromJson, for replies without a result field.
         */
        public static ErrorResponse fromJson(String json) {
            Gson gson = new Gson();
            return gson.fromJson(json, ErrorResponse.class);
        }

        public String getErrorInfo() {
            return this.errorInfo;
        }

        public String getErrorCode() {
            return this.errorCode;
        }
    }
}
