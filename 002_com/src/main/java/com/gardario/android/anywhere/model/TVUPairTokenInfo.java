/*
 * Gson model of a pairing reply, made of an error code and its text, with helpers that map the
 * reply's code to a localized message and parse JSON into any class.
 */
package com.gardario.android.anywhere.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.gardario.android.anywhere.R;

public class TVUPairTokenInfo {

    /**
     * Maps a raw reply to a message. Empty input, unparsable JSON or a missing errorCode all give
     * connection failed; otherwise each known code has its own text and any other code gives
     * unknown exception. For example, 0x02 gives already paired, and 0x03 and 0x80100003 share the
     * exception text.
     */
    public static String parseQRCodeErrorInfo(Context context, String result) {
        String resultInfo = context.getString(R.string.str_connection_failed);
        if (TextUtils.isEmpty(result)) {
            return resultInfo;
        }
        TVUPairTokenInfo pairTokenInfo = null;
        try {
            Gson gson = new Gson();
            pairTokenInfo = gson.fromJson(result, TVUPairTokenInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (pairTokenInfo != null && !TextUtils.isEmpty(pairTokenInfo.getErrorCode())) {
            // Codes are matched as exact strings, so 0x1 or 0X01 falls to the default case.
            switch (pairTokenInfo.getErrorCode()) {
                case "0x0":
                    resultInfo = context.getString(R.string.str_info_success);
                    break;
                case "0x01":
                    resultInfo = context.getString(R.string.str_info_token_invalid);
                    break;
                case "0x02":
                    resultInfo = context.getString(R.string.str_info_already_paired);
                    break;
                case "0x03":
                case "0x80100003":
                    resultInfo = context.getString(R.string.str_info_exception);
                    break;
                case "0x04":
                    resultInfo = context.getString(R.string.str_info_parameter_error);
                    break;
                case "0x05":
                    resultInfo = context.getString(R.string.str_info_request_repeated);
                    break;
                default:
                    resultInfo = context.getString(R.string.str_info_unknown_exception);
                    break;
            }
        }
        return resultInfo;
    }

    /**
     * Unlike parseQRCodeErrorInfo, this does not catch JsonSyntaxException, so malformed input
     * throws to the caller.
     */
    public static <T> T parseJsonInfo(String result, Class<T> classOfT) {
        Gson gson = new Gson();
        return gson.fromJson(result, classOfT);
    }

    @SerializedName("errorCode")
    @Expose
    private String errorCode;
    /**
     * Here errorInfo is plain text, whereas TVUCCTokenInfo reads a settings object under the same
     * key.
     */
    @SerializedName("errorInfo")
    @Expose
    private String errorInfo;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

}
