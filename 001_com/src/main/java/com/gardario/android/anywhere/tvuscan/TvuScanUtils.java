/*
 * Provides the HTTP POST used for token pairing, a soft-keyboard helper and the background task
 * that performs a pairing. PairTokenTask shows a progress dialog, waits for the engine's message
 * pipe, and posts a JSON body built from its parameters to the token_pair action through doPost.
 * It then turns the reply into a user message with PairResultParser. doPost opens the connection
 * through openHttpConnection and reads roughly the first ten thousand characters with
 * readResponse, whose charset comes from getCharset.
 */
package com.gardario.android.anywhere.tvuscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.util.LogUtil;
import app.wifi.pack.ScanCallback;

import com.gardario.android.anywhere.R;
import com.gardario.android.engine.TVUEngine;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP, keyboard and token pairing helpers.
 */
public final class TvuScanUtils {

  private static final String LOG_TAG = "a";
  /**
   * Lookups in this HashSet are case-sensitive, which is why some hosts appear in both upper and
   * lower case.
   */
  private static final Collection<String> SHORT_LINK_HOSTS = new HashSet<>(Arrays.asList(
          "amzn.to", "bit.ly", "bitly.com", "fb.me",
          "goo.gl", "is.gd", "j.mp", "lnkd.in", "ow.ly", "R.BEETAGG.COM",
          "r.beetagg.com", "SCN.BY", "su.pr", "t.co", "tinyurl.com", "tr.im"));


  /**
   * Takes everything after "charset=" up to the end of the header, so "application/json;
   * charset=ISO-8859-1" gives "ISO-8859-1"; with no header or no charset it falls back to UTF-8.
   */
  private static String getCharset(URLConnection connection) {
    String contentType = connection.getHeaderField("Content-Type");
    if (contentType != null) {
      int cs = contentType.indexOf("charset=");
      if (cs >= 0) {
        return contentType.substring(cs + "charset=".length());
      }
    }
    return "UTF-8";
  }

  /**
   * @param connection to read from
   * @param maxChars   maximum number of characters/bytes to read from the connection's input
   *                   stream. If there are more bytes than this, the remainder are ignored.
   * @return input from an HTTP connection's input stream
   * @throws IOException if the connection's input stream can't be read
   */
  private static CharSequence readResponse(URLConnection connection,
                                           int maxChars) throws IOException {
    StringBuilder response = new StringBuilder();
    Reader in = null;
    try {
      String cs = getCharset(connection);
      in = new InputStreamReader(connection.getInputStream(), cs);
      char[] buffer = new char[1024];
      int charsRead;
      // The limit is checked before each read, so the result can pass maxChars by up to one
      // buffer. For example, with a limit of 10240 and 10000 characters read, one more read may
      // add 1024 to make 11024. A read returning zero or end of stream also ends the loop.
      while (response.length() < maxChars && (charsRead = in.read(buffer)) > 0) {
        response.append(buffer, 0, charsRead);
      }
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        } catch (NullPointerException ignored) {
        }
      }
    }
    return response;
  }

  /**
   * Returns the connection for the given URL as an {@link java.net.HttpURLConnection}.
   *
   * @param uri URI to connect to
   * @return instance of {@link java.net.HttpURLConnection}
   * @throws IOException if the connection can't be opened or isn't an HTTP connection
   */
  private static HttpURLConnection openHttpConnection(URL uri) throws IOException {
    URLConnection urlConnection;
    try {
      urlConnection = uri.openConnection();
    } catch (NullPointerException e) {
      LogUtil.logError(LOG_TAG, "Bad URI? " + uri);
      throw new IOException(e);
    }
    // Non-HTTP schemes yield a different connection type, so they are rejected here with an
    // IOException.
    if (!(urlConnection instanceof HttpURLConnection)) {
      throw new IOException();
    }
    return (HttpURLConnection) urlConnection;
  }

  public static CharSequence doPost(String url, String jsonBody) throws IOException {
    // Used for both the connect and the read timeout, in milliseconds, so each waits up to 12
    // seconds.
    final int NET_TIME_OUT = 12000;
    URL uri = new URL(url);
    LogUtil.logDebugWithTag(LOG_TAG, "doPost: " + url + ", " + jsonBody);
    HttpURLConnection conn = openHttpConnection(uri);
    LogUtil.logDebugWithTag(LOG_TAG, "doPost: ");
    conn.setReadTimeout(NET_TIME_OUT);
    conn.setConnectTimeout(NET_TIME_OUT);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    conn.setDoInput(true);
    conn.setDoOutput(true);

    try {
      conn.connect();

      // The body is written as UTF-8 to match the Content-Type header, and the stream is closed
      // before the response code is read.
      OutputStream os = new BufferedOutputStream(conn.getOutputStream());
      try {
        os.write(jsonBody.getBytes("UTF-8"));
      } finally {
        os.close();
      }

      int responseCode = conn.getResponseCode();
      // Any status other than 200 throws, so callers never receive the body of an error reply; the
      // finally block disconnects in every case.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
      }
      CharSequence content = readResponse(conn, 1024 * 10); // Don't read more than ~10K
      return content;
    } finally {
      conn.disconnect();
    }
  }

  public static void hideKeyboard(Context context) {
    // The context must be an Activity or this cast throws; when nothing has focus, a null window
    // token is passed.
    Activity activity = (Activity) context;
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm.isActive()) {
      imm.hideSoftInputFromWindow(activity.getCurrentFocus() == null ? null : activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS/*2*/);
    }
  }

  /**
   * The execute parameters are, in order: the server base URL, JSON object text for the body, the
   * token code, the phone and the description; the last three are sent as empty strings when
   * empty.
   */
  public static class PairTokenTask extends AsyncTask<CharSequence, Void, CharSequence> {
    /**
     * Held weakly so the task does not keep the screen alive; if the context has been collected,
     * onPostExecute shows nothing.
     */
    private WeakReference<Context> contextRef;
    private CharSequence result;
    private ScanCallback callback;
    private ProgressDialog progressDialog;
    private JSONObject requestBody;

    public PairTokenTask(Context context, ScanCallback callback) {
      contextRef = new WeakReference<>(context);
      this.callback = callback;
      // Preset so that a failed POST or malformed body text still returns this; it carries no
      // errorCode, so PairResultParser maps it to the connection-failed message.
      this.result = "{errorInfo:\"" + context.getString(R.string.str_connection_failed) + "\"}";
    }

    @Override
    protected void onPreExecute() {
      // The dialog appears only for the capture screen; it can be cancelled with back but not by
      // touching outside it.
      if (contextRef.get() instanceof TVUCaptureActivity) {
        progressDialog = ProgressDialog.show(contextRef.get(),
                null, contextRef.get().getString(R.string.token_is_ongoing),
                true, true, null);
        progressDialog.setCanceledOnTouchOutside(false);
      }
    }

    @Override
    protected CharSequence doInBackground(CharSequence... params) {
      int count = 0;
      // Polls the engine once a second; after ten failed checks, about ten seconds, it returns
      // null so that onPostExecute can report the pipe state.
      while (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        count++;
        if (count == 10) {
          return null;
        }
      }

      String url = params[0] + "/token_pair.action";


      try {
        requestBody = new JSONObject(params[1].toString());
        requestBody.put("tokenCode.code", TextUtils.isEmpty(params[2]) ? "" : params[2]);
        requestBody.put("tokenDevice.phone", TextUtils.isEmpty(params[3]) ? "" : params[3]);
        requestBody.put("tokenDevice.description", TextUtils.isEmpty(params[4]) ? "" : params[4]);

        String outputInfoMsg = "doInBackground: url = " + url + ",body = " + requestBody.toString();
        LogUtil.logInfo(LOG_TAG, outputInfoMsg);
        // onScanFailed is used here to pass along request details and later the raw result, not
        // only failures.
        if (callback != null) {
          callback.onScanFailed("PairCode url = " + url + ",body = " + requestBody.toString());
        }

        result = doPost(url, requestBody.toString());
      } catch (IOException e) {
        if (callback != null) {
          callback.onScanFailed("PairCode exception = " + e.getMessage());
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return result;
    }

    @Override
    protected void onPostExecute(CharSequence result) {
      // Dismissed before the context check, so the dialog closes even when the screen has gone.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      LogUtil.logInfo(LOG_TAG, "onPostExecute: result= " + result);

      Context context = contextRef.get();
      if (context == null) {
        return;
      }

      // Null comes only from the pipe timeout. If the pipe has come up since, the connection-failed
      // text is shown instead.
      if (result == null) {
        if (!TVUEngine.getInstance().IsMsgPipeConnectSuccess()) {
          Toast.makeText(context, context.getString(R.string.msgpipe_disconnected), Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(context, context.getString(R.string.str_connection_failed), Toast.LENGTH_SHORT).show();
        }
        return;
      }
      if (callback != null) {
        callback.onScanFailed("PairCode Result = " + result);
      }

      String msg = PairResultParser.toMessage(context, result.toString());


      // With a callback the parsed message goes to onScanned; without one it is shown as a short
      // toast.
      if (callback != null) {
        callback.onScanned(msg);
      } else {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
