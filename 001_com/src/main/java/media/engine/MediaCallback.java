/*
 * Callback contract for a media pipeline: raw and encoded frames, stream parameters, and stop and
 * error notices, each through its own method.
 */
package media.engine;

public interface MediaCallback {
    void onRawFrame(byte[] frameData, int length, int frameType);
    void onEncodedFrame(byte[] frameData, int size, int frameType, boolean isKeyFrame, String codecInfo);
    void onStreamInfo(int width, int height, int fps, double bitrate, String protocol, String configuration, int audioCodec, int sampleRate, byte[] data, int configOffset);
    void onStopped();
    void onError(String message);
}
