/*
 * Cuts a dstWidth×dstHeight window at (dstX, dstY) out of a planar frame laid out as a full Y
 * plane, then a quarter-size U plane, then a quarter-size V plane. It packs the window into dst in
 * the same layout, one row copy at a time for each plane.
 */
package app.media;

class I420Copier implements YuvCopier {

    private void copyRows(byte[] src, int srcOffset, int srcStride,
                          byte[] dst, int dstOffset, int dstStride,
                          int rows, int rowLen) {
        int srcIndex = srcOffset;
        int dstIndex = dstOffset;
        for (int i = 0; i < rows; i++) {
            System.arraycopy(src, srcIndex, dst, dstIndex, rowLen);
            srcIndex += srcStride;
            dstIndex += dstStride;
        }
    }

    @Override
    public void copy(byte[] src, int srcWidth, int srcHeight,
                     byte[] dst, int dstWidth, int dstHeight,
                     int dstX, int dstY) {
        // Example: a 1280×720 source with the window at (100, 50) starts Y at 64100, U at 921600 +
        // 16050 = 937650 and V at 921600 + 230400 + 16050 = 1168050.
        copyRows(src, dstX + dstY * srcWidth, srcWidth, dst, 0, dstWidth, dstHeight, dstWidth);
        // Then dstHeight/2 rows of dstWidth/2 bytes from each of the source U and V planes,
        // at offset (srcWidth/2)*(dstY/2) + dstX/2.
        int srcChromaStride = srcWidth >> 1;
        // An odd dstX or dstY is halved with truncation, so its chroma comes from the even
        // position just before it.
        int srcChromaOffset = srcChromaStride * (dstY >> 1) + (dstX >> 1);
        int srcUSize = srcChromaStride * (srcHeight >> 1);
        int dstChromaStride = dstWidth >> 1;
        int dstUSize = dstChromaStride * (dstHeight >> 1);
        copyRows(src, srcWidth * srcHeight + srcChromaOffset, srcChromaStride,
                dst, dstWidth * dstHeight,
                dstChromaStride,
                dstHeight >> 1,
                dstChromaStride);
        copyRows(src, srcWidth * srcHeight + srcUSize + srcChromaOffset, srcChromaStride,
                dst, dstWidth * dstHeight + dstUSize,
                dstChromaStride,
                dstHeight >> 1,
                dstChromaStride);
    }
}
