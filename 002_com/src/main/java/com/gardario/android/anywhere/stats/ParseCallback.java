/*
 * Receives parser output: frame data flagged as key frame or not, raw data, completion, per-slot
 * status reports and text messages.
 */
package com.gardario.android.anywhere.stats;

public interface ParseCallback {
    void onFrameData(byte[] bytes, int len, int totalLength, boolean keyFrame);
    void onRawData(byte[] bytes, int len, int totalLength);
    void onFinished();

    void onStatus(int slotId, int status, int temp, double bitrateStat,
                  String connecting, String connected, int height, int widen,
                  byte[] bytes, int len);

    void onMessage(String message);
}
