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
        // Luma rows are read with the full source width as stride.
        copyRows(src, dstX + dstY * srcWidth, srcWidth, dst, 0, dstWidth, dstHeight, dstWidth);
        // Then dstHeight/2 rows of dstWidth bytes from after the source Y plane, at offset
        // srcWidth*dstY/2 + dstX.
        copyRows(src, srcWidth * srcHeight + (srcWidth * dstY / 2 + dstX), srcWidth,
                dst, dstWidth * dstHeight,
                dstWidth,
                dstHeight >> 1,
                dstWidth);
    }
}
