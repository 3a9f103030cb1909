package com.gardario.android.anywhere.util;

/**
 * This class contains:
 * <p>
 * 1. The data buffers used in image process procedures.
 * <p>
 * 2. Some members presenting the indexes and conditions.
 */
public class RawFrame {
    /**
     * Input yuv/rgb data buffer.
     */
    public byte[] inputBuffer;
    /**
     * Save converted input data.
     */
    public byte[] convertBuffer;
    /**
     * Buffer for crop.
     */
    public byte[] cropBuffer;

    /**
     * The buffer which has the newest data, initialized as inputBuffer.
     */
    public byte[] inUseBuffer;

    /**
     * The timestamp of the frame.
     */
    public long timestamp;
    /**
     * Frame source type.
     */
    public int type;

    /**
     * Data color format: 0 = YV12, 1 = I420, 2 = NV21, 3 = NV12.
     */
    public int colorFormat;

    /**
     * The width of the frame.
     */
    public int frameWidth;

    /**
     * The height of the frame.
     */
    public int frameHeight;

    /**
     * Extra frame flags.
     */
    public int flags;

    /**
     * Single-element marker for pooled frames; 0 while the frame holds queued data.
     */
    public byte[] busyFlag;

    /**
     * Reports buffer lengths rather than contents, with 0 for a null buffer. The flags and
     * busyFlag fields are not included, so two frames differing only there print the same.
     */
    @Override
    public String toString() {
        return "tvuRawFrame{" +
                "inputbuff=" + (inputBuffer == null ? 0 : inputBuffer.length) +
                ", convertbuff=" + (convertBuffer == null ? 0 : convertBuffer.length) +
                ", cropbuff=" + (cropBuffer == null ? 0 : cropBuffer.length) +
                ", inUseBuff=" + (inUseBuffer == null ? 0 : inUseBuffer.length) +
                ", timestamp=" + timestamp +
                ", type=" + type +
                ", colorFormat=" + colorFormat +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                '}';
    }
}
