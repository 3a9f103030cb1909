/*
 * Reads scanned QR text and hands payloads it recognises to PackWifiConnector. Text starting with
 * "WIFI" is passed whole with kind "20". Text starting with "****" loses that prefix, is parsed as
 * JSON and is passed on only when its FN field is "10". Helpers read single JSON fields and build
 * a tag from a serial number.
 */
package app.wifi.pack;

import app.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeParser {
    /**
     * Reset at the start of each parseAndConnect call and set to true by a connect attempt,
     * so parseAndConnect returns whether that call attempted a connection.
     */
    public static boolean connected = false;
    private static String packTag;
    public static boolean parseAndConnect(String qrCodeData){

        LogUtil.logDebugWithTag("TVUParseQRCode","ParseAndConnect: " + qrCodeData);
        connected = false;
        // qrCodeData must be non-null, as startsWith is called on it directly.
        if(qrCodeData.startsWith("WIFI")){
            LogUtil.logInfo("TVUParseQRCode","Qrcode start with WIFI:T:WPA2;");
            connected = true;
            PackWifiConnector.getInstance().processPackConnect(qrCodeData,"20");
        }
        else if(qrCodeData.startsWith("****")){
            LogUtil.logInfo("TVUParseQRCode","Qrcode start with ****");
            // Drops the four-character prefix, e.g. "****{\"FN\":\"10\"}" becomes
            // "{\"FN\":\"10\"}".
            String stripedData = qrCodeData.substring(4,qrCodeData.length());
            // extractFn returns "OTHERKIND" for invalid JSON or a missing FN, so the switch never
            // sees null.
            String qrKind = extractFn(stripedData);
            switch(qrKind){
                case "10":
                    connected = true;
                    PackWifiConnector.getInstance().processPackConnect(stripedData,qrKind);
                    break;
                // Any other kind leaves connected false and nothing is sent.
                default:
                    break;
            }
        }
        return connected;
    }

    public static String extractFn(String ssidJson){
        String oper = null;
        try {
            JSONObject obj = new JSONObject(ssidJson);
             oper = obj.getString("FN");

        } catch (JSONException e) {

            LogUtil.logDebugWithTag("TVUParseQRCode",e.toString());
            e.printStackTrace();
        }
        return oper == null? "OTHERKIND": oper;
    }

    public static String extractJsonField(String jsonString, String fieldName){
        String oper = null;
        try {
            JSONObject obj = new JSONObject(jsonString);
            oper = obj.getString(fieldName);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Null when the text is not a JSON object or the field is absent, since getString throws
        // in both cases.
        return oper;
    }

    public static String buildPackTag(String packSN) {

        // Keeps the last four characters, e.g. "ABC12345" gives "TVUPACK_2345"; a serial shorter
        // than four characters throws StringIndexOutOfBoundsException.
        packTag = "TVUPACK_" + packSN.substring(packSN.length() - 4, packSN.length());
        return packTag;
    }
}
