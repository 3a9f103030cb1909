/*
 * Sorts scanned QR text and hands the kinds it recognizes to WifiStateManager. Text starting with
 * "WIFI" is forwarded whole as kind "20". Text starting with "****" has that prefix stripped, and
 * its JSON "FN" field is read by getKind; only kind "10" is forwarded. parseAndConnect returns
 * whether it forwarded the text.
 */
package com.gardario.android.anywhere.tvuscan;

import com.gardario.android.anywhere.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeParser {
    /**
     * Static flag cleared at the start of each parseAndConnect call and set to true when that call
     * handles the code, so parseAndConnect returns whether this call handled it.
     */
    public static boolean handled = false;
    private static String packName;

    public static boolean parseAndConnect(String content) {
        LogUtils.error("TVUParseQRCode", "ParseAndConnect: " + content);
        handled = false;

        // content must not be null, or startsWith throws NullPointerException.
        if (content.startsWith("WIFI")) {

            LogUtils.debug("TVUParseQRCode", "Qrcode start with WIFI:T:WPA2;");
            handled = true;
            WifiStateManager.getInstance().handleQrResult(content, "20");

        } else if (content.startsWith("****")) {

            LogUtils.debug("TVUParseQRCode", "Qrcode start with ****");
            // Drops the four-character prefix, so "****{\"FN\":\"10\"}" becomes "{\"FN\":\"10\"}",
            // which is forwarded as kind "10".
            String contentSub = content.substring(4, content.length());
            String contentKind = getKind(contentSub);

            switch (contentKind) {

                case "10":
                    handled = true;
                    WifiStateManager.getInstance().handleQrResult(contentSub, contentKind);
                    break;

                case "ABCDEF":
                    break;

                default:
                    break;
            }
        }
        return handled;
    }

    public static String getKind(String json) {

        String kind = null;
        JSONObject object = null;
        try {
            object = new JSONObject(json);
            kind = object.getString("FN");
        } catch (JSONException e) {
            LogUtils.error("TVUParseQRCode", e.toString());
            e.printStackTrace();
        }
        // Invalid JSON or a missing "FN" key leaves kind null, which becomes "OTHERKIND" and is
        // never forwarded.
        if (kind == null)
            kind = "OTHERKIND";
        return kind;
    }

    public static String getJsonValue(String json, String key) {

        String value = null;
        JSONObject object = null;
        try {
            object = new JSONObject(json);
            value = object.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Null when the JSON is invalid or the key is missing.
        return value;

    }

    public static String buildPackName(String ssid) {
        // Uses the last four characters of ssid, so "HOME1234" gives "TVUPACK_1234"; the result is
        // also kept in packName. An ssid shorter than four characters throws
        // StringIndexOutOfBoundsException.
        return (packName = "TVUPACK_" + ssid.substring(ssid.length() - 4, ssid.length()));

    }
}
