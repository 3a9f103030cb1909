/*
 * Sends a blocking JSON POST over HttpURLConnection and returns the response text. postJson opens
 * the connection through openHttpConnection, writes the UTF-8 body, requires status 200, then
 * reads the reply through readBody, which takes its charset from getResponseCharset. The status of
 * the latest response is kept in the shared static lastResponseCode. Every failure leaves postJson
 * unchecked through sneakyThrow.
 */
package com.gardario.android.anywhere.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class HttpPostUtils {

    private static final String TAG = "j";

    /**
     * Stays -1 until a response code is first read. It is set before the 200 check, so it also
     * holds error statuses, and all callers share it.
     */
    public static int lastResponseCode = -1;

    // Returns best charset found in the Content-Type header, or UTF-8 by default
    private static String getResponseCharset(URLConnection connection) {
        String contentType = connection.getHeaderField("Content-Type");
        if (contentType != null) {
            int charsetStart = contentType.indexOf("charset=");
            if (charsetStart >= 0) {
                // Returns everything after "charset=", e.g. "application/json; charset=utf-8"
                // yields "utf-8".
                return contentType.substring(charsetStart + 8);
            }
        }
        return "UTF-8";
    }

    // Reads and returns the body of an HTTP response, up to max length, as a CharSequence.
    private static CharSequence readBody(URLConnection connection, int maxLength)
            throws IOException {
        String charset = getResponseCharset(connection);
        StringBuilder result = new StringBuilder();
        try (Reader in = new InputStreamReader(connection.getInputStream(), charset)) {
            char[] buffer = new char[1024];
            int charsRead;
            // The length check runs before each read, so the result can pass maxLength by up to
            // 1023 chars. The loop also ends at end of stream, when read returns -1.
            while (result.length() < maxLength && (charsRead = in.read(buffer)) > 0) {
                result.append(buffer, 0, charsRead);
            }
        }
        return result;
    }

    // Opens a connection for the URL and fails unless it is an HTTP connection.
    private static HttpURLConnection openHttpConnection(URL url)
            throws IOException {

        URLConnection urlConnection;
        try {
            urlConnection = url.openConnection();
        } catch (NullPointerException npe) {
            LogUtils.warn(TAG, "Bad URI? " + url);
            // Wraps the null pointer as an IOException so callers see one failure type.
            throw new IOException(npe);
        }

        if (urlConnection instanceof HttpURLConnection) {
            return (HttpURLConnection) urlConnection;
        }
        // Non-HTTP schemes such as file URLs end here.
        throw new IOException();
    }

    // Posts the JSON body and returns the response text; failures are rethrown unchecked.
    public static CharSequence postJson(String requestUrl, String postData) {
        URL url;
        try {
            url = new URL(requestUrl);
            LogUtils.debug(TAG, "doPost: " + requestUrl + ", " + postData);
            HttpURLConnection connection = openHttpConnection(url);
            // Timeouts, method and headers must be set before connect, which fixes the request.
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            try (OutputStream os = new BufferedOutputStream(connection.getOutputStream())) {
                os.write(postData.getBytes("UTF-8"));
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }

            try {
                lastResponseCode = connection.getResponseCode();

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 becomes an IOException carrying the code and
                    // message; the finally block still disconnects.
                    throw new IOException(connection.getResponseCode() + " " +
                            connection.getResponseMessage());
                }
                return readBody(connection, 10240);
            } finally {
                connection.disconnect();
            }
        } catch (Throwable e) {
            // Catches everything, including MalformedURLException, and rethrows it unchanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
