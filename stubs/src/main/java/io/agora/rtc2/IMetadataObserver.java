// Stand-in for the Agora RTC 4.x SDK type io.agora.rtc2.IMetadataObserver, written from the project's callers.
package io.agora.rtc2;

/** Asked for metadata to send with each pushed video frame; told of metadata sent by others. */
public interface IMetadataObserver {
    int getMaxMetadataSize();

    byte[] onReadyToSendMetadata(long timeStampMs, int sourceType);

    void onMetadataReceived(byte[] buffer, int uid, long timeStampMs);
}
