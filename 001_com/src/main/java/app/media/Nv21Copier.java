/*
 * Cuts a dstWidth×dstHeight window at (dstX, dstY) out of a frame made of a full Y plane followed
 * by one interleaved chroma plane, and packs it into dst in the same layout.
 */
package app.media;

class Nv21Copier implements YuvCopier {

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
        copyRows(src, dstX + dstY * srcWidth, srcWidth, dst, 0, dstWidth, dstHeight, dstWidth);

        // Interleaved chroma rows hold two bytes for each horizontal pair, so an odd width is
        // rounded up: 641 gives 321 pairs and a 642-byte row.
        int srcAlignedWidth = (srcWidth + 1) >> 1;
        int dstAlignedWidth = (dstWidth + 1) >> 1;
        int srcYSize = srcWidth * srcHeight;
        // For example, a width of 320 after halving, dstY 100 and dstX 20 give
        // (100/2)*320*2 + (20/2)*2 = 32020.
        int srcChromaOffset = (dstY >> 1) * srcAlignedWidth * 2 + (dstX >> 1) * 2;
        int dstYSize = dstWidth * dstHeight;
        // Chroma has dstHeight/2 rows, rounded down.
        int chromaHeight = dstHeight >> 1;
        // interleaved VU chroma plane
        copyRows(src, srcYSize + srcChromaOffset,
                srcAlignedWidth * 2,
                dst, dstYSize,
                dstAlignedWidth * 2,
                chromaHeight,
                dstAlignedWidth * 2);
    }
}
