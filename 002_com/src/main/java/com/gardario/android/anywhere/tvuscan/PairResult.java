/*
 * Turns a pairing server's JSON reply into a localized message. Gson fills only the errorCode
 * field, and getMessage maps its value to a string resource.
 */
package com.gardario.android.anywhere.tvuscan;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.gardario.android.anywhere.R;

class PairResult {

	@SerializedName("errorCode")
	@Expose
	private String errorCode;

	public String getErrorCode() {
		return errorCode;
	}

	static String getMessage(Context context, String result) {

		String message = context.getString(R.string.str_connection_failed);

		// A null or empty reply, JSON that fails to parse, or a missing errorCode all keep the
		// connection-failed message.
		if(TextUtils.isEmpty(result)){
			return message;
		}

		PairResult pairResult = null;
		try{
			pairResult = new Gson().fromJson(result, PairResult.class);
		}catch (JsonSyntaxException e){
			e.printStackTrace();
		}

		if(pairResult !=null && ! TextUtils.isEmpty(pairResult.getErrorCode())){

			// Codes are matched as exact strings, so "0x1" does not match "0x01" and gets the
			// unknown-exception message.
			switch (pairResult.getErrorCode()){

				case "0x0":
					message = context.getString(R.string.str_info_success);
					break;

				case "0x01":
					message = context.getString(R.string.str_info_token_invalid);
					break;

				case "0x02":
					message = context.getString(R.string.str_info_already_paired);
					break;

				case "0x03":
				// Both of these codes map to the same exception message.
				case "0x80100003":
					message = context.getString(R.string.str_info_exception);
					break;

				case "0x04":
					message = context.getString(R.string.str_info_parameter_error);
					break;

				case "0x05":
					message = context.getString(R.string.str_info_request_repeated);
					break;

				default:
					message = context.getString(R.string.str_info_unknown_exception);
					break;
			}
		}

		return message;
	}
}
