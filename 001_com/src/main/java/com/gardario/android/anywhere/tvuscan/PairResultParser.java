/*
 * Turns the raw JSON text of a token-pairing reply into a localized message for the user, reading
 * only its errorCode field with Gson.
 */
package com.gardario.android.anywhere.tvuscan;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.gardario.android.anywhere.R;

@SuppressWarnings("SpellCheckingInspection")
class PairResultParser {

    @SuppressWarnings("unused")
    @SerializedName("errorCode")
    @Expose
    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Falls back to the connection-failed text when the reply is empty, is not valid JSON, or has
     * no errorCode. A recognized code picks its own string resource, two codes share the exception
     * text, and any other code gives the unknown-exception text. For example, errorCode "0x0"
     * yields the success string. Codes match only as exact strings, so "0X0" or "0x00" fall to the
     * default.
     */
    static String toMessage(Context context, String result) {
        String message = context.getString(R.string.str_connection_failed);
        if (TextUtils.isEmpty(result)) return message;

        PairResultParser parser = null;
        try {
            parser = new Gson().fromJson(result, PairResultParser.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (parser == null || TextUtils.isEmpty(parser.getErrorCode())) return message;

        switch (parser.getErrorCode()) {
            case "0x80100003":
            case "0x03":
                return context.getString(R.string.str_info_exception);
            case "0x0":
                return context.getString(R.string.str_info_success);
            case "0x01":
                return context.getString(R.string.str_info_token_invalid);
            case "0x04":
                return context.getString(R.string.str_info_parameter_error);
            case "0x02":
                return context.getString(R.string.str_info_already_paired);
            case "0x05":
                return context.getString(R.string.str_info_request_repeated);
            default:
                return context.getString(R.string.str_info_unknown_exception);
        }
    }
}
