/*
 * Holds the callback contract and the two Gson models for the push-stream server's JSON replies.
 * AccessResponse reads the session request's reply, including the result used as the session.
 * ErrorResponse reads the push request's reply, which carries only an error code and text. Each
 * parse call builds a new Gson instance.
 */
package com.gardario.android.anywhere.stream;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("SpellCheckingInspection")
public final class PushStreamService {

    /**
     * Receives one human-readable outcome text per push request; PushStreamClient calls it from
     * its executor thread, not the main thread.
     */
    public interface Callback {
        void onResult(String message);
    }

    public static final class AccessResponse {

        /**
         * Filled by Gson from the "result" key; on a successful access reply it holds the session
         * string sent in the next request.
         */
        @SuppressWarnings("unused")
        @SerializedName("result")
        @Expose
        private String result;

        @SuppressWarnings("unused")
        @SerializedName("errorInfo")
        @Expose
        private String errorInfo;

        @SuppressWarnings("unused")
        @SerializedName("errorCode")
        @Expose
        private String errorCode;

        public String getResult() {
            return result;
        }

        public String getErrorInfo() {
            return errorInfo;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public static AccessResponse parse(String response) {
            return new Gson().fromJson(response, PushStreamService.AccessResponse.class);
        }
    }

    public static final class ErrorResponse {

        @SerializedName("errorInfo")
        @Expose
        private String errorInfo;

        @SerializedName("errorCode")
        @Expose
        private String errorCode;

        public String getErrorInfo() {
            return errorInfo;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public static ErrorResponse parse(String response) {
            return new Gson().fromJson(response, PushStreamService.ErrorResponse.class);
        }
    }
}
