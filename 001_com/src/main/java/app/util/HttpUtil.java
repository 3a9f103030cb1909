/*
 * Sends a JSON POST over HttpURLConnection and returns the start of the reply. doPost sets
 * timeouts and headers from PeerIds, writes the body and checks the status. It then reads the
 * reply through readBody, which decodes it with the charset that readCharset takes from
 * Content-Type. The status of the latest post that got a reply is kept in a static field shared by
 * all callers.
 */
package app.util;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import app.peer.PeerIds;

public final class HttpUtil {
    private static final String TAG = "l";
    /**
     * Stays -1 until a post receives a status. A non-200 status is stored here before the
     * exception is thrown.
     */
    public static        int    lastResponseCode = -1;

    private static String readCharset(URLConnection connection) {
        String contentType = connection.getHeaderField("Content-Type");
        if (contentType != null) {
            int charsetIndex = contentType.indexOf("charset=");
            if (charsetIndex >= 0) {
                // Takes everything after "charset=" up to the end of the header. With no header,
                // or no charset in it, UTF-8 is used.
                return contentType.substring(charsetIndex + "charset=".length());
            }
        }
        return "UTF-8";
    }

    private static CharSequence readBody(URLConnection connection, int maxlen) throws IOException {
        String charset = readCharset(connection);
        StringBuilder builder = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), charset)) {
            char[] buffer = new char[1024];
            // The limit is checked before each read, so the result can pass maxlen by up to 1023
            // chars. With 1000-char reads and maxlen 10240, reading stops at 11000.
            while (builder.length() < maxlen) {
                int read = reader.read(buffer);
                if (read <= 0) {
                    break;
                }
                builder.append(buffer, 0, read);
            }
            return builder;
        }
    }

    private static HttpURLConnection openHttpConnection(URL url) throws IOException {
        java.net.URLConnection urlConnection;
        try {
            urlConnection = url.openConnection();
        } catch (NullPointerException npe) {
            LogUtil.logWarn(TAG, "Bad URI? " + url);
            throw new IOException(npe);
        }
        // A URL whose scheme is not HTTP or HTTPS, such as file:, fails here with an IOException
        // that has no message.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException();
        }
        return (HttpURLConnection) urlConnection;
    }

    /**
     * Throws IOException for a malformed URL, a failed connection and non-200 replies.
     */
    public static CharSequence doPost(String uri, String body) throws IOException {
        URL url = new URL(uri);
        LogUtil.logDebugWithTag(TAG, "doPost: " + uri + ", " + body);
        HttpURLConnection connection = openHttpConnection(url);
        connection.setReadTimeout(15000);
        connection.setConnectTimeout(15000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        String sid = PeerIds.getDefaultKey();
        if (!TextUtils.isEmpty(sid)) {
            connection.setRequestProperty("sid", sid);
        }
        String peerId = PeerIds.getDefaultId();
        if (!TextUtils.isEmpty(peerId)) {
            // addRequestProperty is used rather than set, so a default id and an override id are
            // both sent as separate Cookie values.
            connection.addRequestProperty("Cookie", peerId);
        }
        String overridePeerId = PeerIds.getOverridePeerId();
        if (!TextUtils.isEmpty(overridePeerId)) {
            connection.addRequestProperty("Cookie", overridePeerId);
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        try {
            connection.connect();

            // Closing the stream finishes the body before the status is read.
            try (OutputStream os = new BufferedOutputStream(connection.getOutputStream())) {
                os.write(body.getBytes("UTF-8"));
            }

            lastResponseCode = connection.getResponseCode();
            if (connection.getResponseCode() != 200) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            return readBody(connection, 10240);
        } finally {
            // Runs whether the exchange in the try block succeeds or throws.
            connection.disconnect();
        }
    }
}
