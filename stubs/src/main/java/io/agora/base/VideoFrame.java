// Stand-in for the Agora RTC 4.x SDK type io.agora.base.VideoFrame, written from the project's callers.
package io.agora.base;

/** A video frame pushed to the engine: its pixel buffer, rotation and timestamp. */
public class VideoFrame {
    /** Pixel data of a frame. */
    public interface Buffer {
        int getWidth();

        int getHeight();

        void release();
    }

    private final Buffer buffer;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
