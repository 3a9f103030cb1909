/*
 * Sends a pairing request over HTTP and reports the server's answer. PairTask waits in the
 * background for the engine's message pipe, then builds a JSON body from the caller's base JSON
 * plus code, phone and description. It posts the body to the base URL plus "/token_pair.action"
 * through doPost, which rejects non-200 replies and reads the response text. On the UI thread,
 * PairResult.getMessage turns the reply into a message that goes to the callback or a toast.
 */
package com.gardario.android.anywhere.tvuscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gardario.android.anywhere.R;
import com.gardario.android.anywhere.util.LogUtils;
import com.gardario.android.engine.TVUEngine;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingClient {

	private static final String TAG = "d";

	static {
		new HashSet<String>(Arrays.asList("amzn.to", "bit.ly", "bitly.com", "fb.me", "goo.gl", "is.gd", "j.mp",
				"lnkd.in", "ow.ly", "R.BEETAGG.COM", "r.beetagg.com", "SCN.BY", "su.pr", "t.co", "tinyurl.com", "tr.im"));
	}

	/**
	 * Run with five params in this order: base URL, base JSON object text, token code, phone and
	 * description.
	 */
	public static class PairTask extends AsyncTask<CharSequence, Void, CharSequence> {
		/**
		 * Held weakly so the request does not keep the activity alive. onPostExecute drops the
		 * result if the context is gone.
		 */
		private WeakReference<Context> contextRef;
		private CharSequence result;
		private JSONObject body;
		private PairCallback callback;
		private ProgressDialog progressDialog;

		public PairTask(Context context, PairCallback callback) {
			this.contextRef = new WeakReference<>(context);
			this.callback = callback;
			// Default reply when the post fails. It has no errorCode field, so
			// PairResult.getMessage turns it into the connection-failed text.
			this.result = "{errorInfo:\""+context.getString(R.string.str_connection_failed)+"\"}";
		}

		@Override
		protected void onPreExecute() {
			// A progress dialog is shown only for a TVUCaptureActivity. It can be cancelled, but
			// not by touching outside it.
			if (this.contextRef.get() instanceof TVUCaptureActivity) {
				progressDialog = ProgressDialog.show(contextRef.get(), null, contextRef.get().getString(R.string.token_is_ongoing), true, true, null);
				progressDialog.setCanceledOnTouchOutside(false);
			}
		}

		@Override
		protected CharSequence doInBackground(CharSequence... params) {

			// Wait for the message pipe to connect, giving up after ten tries.
			int delayCount = 0;
			// Polls once a second, and an interrupt is swallowed and counted as a normal tick.
			// After ten failed checks, about ten seconds, it returns null instead of a reply.
			while(!TVUEngine.getInstance().IsMsgPipeConnectSuccess()){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++delayCount == 10){
					return null;
				}
			}
			String url = params[0] + "/token_pair.action";
			try {
				body = new JSONObject(params[1].toString());
				// A null or empty value is sent as an empty string, so all three keys are always
				// present.
				body.put("tokenCode.code", TextUtils.isEmpty(params[2]) ? "" : params[2]);
				body.put("tokenDevice.phone", TextUtils.isEmpty(params[3]) ? "" : params[3]);
				body.put("tokenDevice.description", TextUtils.isEmpty(params[4]) ? "" : params[4]);
				LogUtils.debug(TAG, "doInBackground: url = "+url+",body = "+body.toString());
				if(callback != null) callback.onLog("PairCode url = "+url+",body = "+body.toString());
				// If the post throws an IOException, or the JSON cannot be built, result keeps the
				// default failure JSON from the constructor.
				this.result = doPost(url, body.toString());
			} catch (IOException ioe) {
				if(callback != null) callback.onLog("PairCode exception = "+ioe.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(CharSequence result) {

			// The dialog is dismissed before the context check, so it is not left showing when the
			// activity is gone.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			LogUtils.debug(TAG, "onPostExecute: result= "+result);

			Context context = contextRef.get();
			if (context == null) {
				return;
			}

			// Null means the pipe wait timed out. If the pipe is up by now, the connection-failed text is shown.
			if (result == null) {
				if(!TVUEngine.getInstance().IsMsgPipeConnectSuccess()){
					Toast.makeText(context, context.getString(R.string.msgpipe_disconnected), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, context.getString(R.string.str_connection_failed), Toast.LENGTH_SHORT).show();
				}
			} else {
				if(callback != null) callback.onLog("PairCode Result = "+result);
				String errorInfo = PairResult.getMessage(context, result.toString());
				// With a callback the message goes only to it. Without one, it is shown as a
				// toast.
				if(callback != null) callback.onResult(errorInfo);
				else {
					Toast.makeText(context, errorInfo, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Throws IOException for a URL that is not HTTP, a network failure or a non-200 status. The
	 * finally disconnects the connection on every path.
	 */
	public static CharSequence doPost(String url, String body) throws IOException {
		URL pairUrl = new URL(url);
		LogUtils.error(TAG, "doPost: "+url+", "+body);
		HttpURLConnection connection = openHttpConnection(pairUrl);
		LogUtils.error(TAG, "doPost: ");
		// Read and connect each time out after 12 seconds.
		connection.setReadTimeout(12000);
		connection.setConnectTimeout(12000);
		// For POST only - START
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		try {
			connection.connect();
			BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
			try {
				// The body is encoded as UTF-8 to match the declared Content-Type.
				outputStream.write(body.getBytes("UTF-8"));
			} finally {
				outputStream.close();
			}
			// For POST only - END
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			return readResponse(connection, 10240);
		} finally {
			connection.disconnect();
		}
	}

	private static String getCharset(URLConnection connection) {
		String contentType = connection.getHeaderField("Content-Type");
		if (contentType != null) {
			int charsetStart = contentType.indexOf("charset=");
			if (charsetStart >= 0) {
				// Takes everything after "charset=", so "application/json; charset=utf-8" gives
				// "utf-8". Without the header or the parameter, UTF-8 is used.
				return contentType.substring(charsetStart + 8);
			}
		}
		return "UTF-8";
	}

	private static CharSequence readResponse(URLConnection connection, int maxChars) throws IOException {
		String charset = getCharset(connection);
		StringBuilder out = new StringBuilder();
		Reader in = null;
		try {
			in = new InputStreamReader(connection.getInputStream(), charset);
			char[] buffer = new char[1024];
			// The limit is checked only before each read of up to 1024 chars, so the text can pass
			// maxChars. For example, after 10239 chars one more full read ends at 11263. A read
			// returning -1 also ends the loop.
			while (out.length() < maxChars) {
				int bytesRead = in.read(buffer);
				if (bytesRead <= 0) {
					break;
				}
				out.append(buffer, 0, bytesRead);
			}
		} finally {
			if (in != null) {
				try {
					// Errors on close are ignored, so they cannot replace the text already read or
					// an earlier exception.
					in.close();
				} catch (IOException | NullPointerException ioe) {
					// continue
				}
			}
		}
		return out;
	}

	private static HttpURLConnection openHttpConnection(URL url) throws IOException {
		URLConnection urlConnection;
		try {
			urlConnection = url.openConnection();
		} catch (NullPointerException e) {
			// Translate to an IOException
			LogUtils.warn(TAG, "Bad URI? " + url);
			throw new IOException(e);
		}
		// A URL whose connection is not HTTP, such as a file URL, is rejected with a bare
		// IOException.
		if (!(urlConnection instanceof HttpURLConnection)) {
			throw new IOException();
		}
		return (HttpURLConnection) urlConnection;
	}

	/**
	 * Hides the on-screen keyboard, if possible.
	 *
	 * @param context The {@link Activity} in which a soft keyboard might be visible.
	 */
	public static void hideKeyboard(Context context) {
		// context must be an Activity, or this cast throws ClassCastException.
		Activity activity = (Activity) context;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			// When no view has focus, a null token is passed.
			imm.hideSoftInputFromWindow(activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
