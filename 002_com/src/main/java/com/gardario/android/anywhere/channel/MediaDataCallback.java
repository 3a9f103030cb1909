/*
 * Receives video and audio byte arrays with two timing values each, plus frame size, rotation and
 * camera-facing changes.
 */
package com.gardario.android.anywhere.channel;

public interface MediaDataCallback {
    void onVideoData(byte[] data, double timestamp, double compositionTime);

    void onAudioData(byte[] data, double timestamp, double compositionTime);

    void onFrameSizeChanged(int width, int height, int rotation, int cameraFacing);
}
