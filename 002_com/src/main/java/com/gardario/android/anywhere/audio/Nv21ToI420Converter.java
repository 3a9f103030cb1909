package com.gardario.android.anywhere.audio;

class Nv21ToI420Converter implements FrameConverter {

    // Copies the cropped luma plane, then the cropped region of the interleaved chroma plane.
    @Override
    public void convert(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int targetHeight, int targetFormat) {
        int srcStride = srcWidth;
        int dstStride = dstWidth;
        int ysize = srcStride * targetFormat;
        copyRows(src, targetHeight + ysize, srcStride, dst, 0, dstStride, dstHeight, dstWidth);
        // Interleaved chroma rows are srcWidth bytes long and there are half as many rows. So the
        // row offset ysize is halved, and dstStride bytes are copied per row.
        copyRows(src, srcWidth * srcHeight + ysize / 2 + targetHeight, srcStride, dst, dstWidth * dstHeight, dstStride, dstHeight >> 1, dstStride);
    }

    private void copyRows(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride, int rowCount, int copyLength) {
        for (int y = 0; y < rowCount; y++) {
            System.arraycopy(src, srcOffset, dst, dstOffset, copyLength);
            srcOffset += srcStride;
            dstOffset += dstStride;
        }
    }
}
