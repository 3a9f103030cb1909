package com.gardario.android.anywhere.audio;

class Nv21ToI420Converter implements FrameConverter {

    // Copies the cropped luma plane, then splits the cropped interleaved V/U plane into the U and V planes.
    @Override
    public void convert(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int targetHeight, int targetFormat) {
        int srcStride = srcWidth;
        int dstStride = dstWidth;
        int ysize = srcStride * targetFormat;
        copyRows(src, targetHeight + ysize, srcStride, dst, 0, dstStride, dstHeight, dstWidth);
        // Interleaved chroma rows are srcWidth bytes long and there are half as many rows. So the
        // row offset is halved and the column offset is rounded to a V/U pair.
        int chromaStart = srcWidth * srcHeight + srcStride * (targetFormat >> 1) + (targetHeight & ~1);
        int dstChromaStride = (dstWidth + 1) >> 1;
        int dstLumaSize = dstWidth * dstHeight;
        for (int row = 0; row < dstHeight >> 1; row++) {
            int s = chromaStart + row * srcStride;
            int d = row * dstChromaStride;
            for (int col = 0; col < dstChromaStride; col++) {
                dst[dstLumaSize + d + col] = src[s + 2 * col + 1];
                dst[dstLumaSize * 5 / 4 + d + col] = src[s + 2 * col];
            }
        }
    }

    private void copyRows(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride, int rowCount, int copyLength) {
        for (int y = 0; y < rowCount; y++) {
            System.arraycopy(src, srcOffset, dst, dstOffset, copyLength);
            srcOffset += srcStride;
            dstOffset += dstStride;
        }
    }
}
