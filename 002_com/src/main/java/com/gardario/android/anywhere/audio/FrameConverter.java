/*
 * Converts one frame's bytes from a source buffer into a destination buffer.
 */
package com.gardario.android.anywhere.audio;

public interface FrameConverter {
    void convert(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int targetHeight, int targetFormat);
}
