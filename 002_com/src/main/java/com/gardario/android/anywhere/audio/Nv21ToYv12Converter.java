package com.gardario.android.anywhere.audio;

class Nv21ToYv12Converter implements FrameConverter {

    // Copies the cropped luma plane, then splits the cropped interleaved V/U plane into the two half-size chroma planes.
    @Override
    public void convert(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int targetHeight, int targetFormat) {
        // targetHeight is added to each row start and targetFormat multiplies the stride, so they
        // act as the crop's column and row offsets.
        copyRows(src, targetHeight + srcWidth * targetFormat, srcWidth, dst, 0, dstWidth, dstHeight, dstWidth);
        int srcChromaStride = (srcWidth + 1) & ~1;
        int dstChromaStride = (dstWidth + 1) >> 1;
        int srcLumaSize = srcWidth * srcHeight;
        // Chroma has half the rows and holds interleaved V/U pairs, so the row offset is halved and the
        // column offset is rounded to a pair. For example, a 640-wide source with offsets (10, 20) gives 640*10 + 10 = 6410.
        int chromaOffset = srcChromaStride * (targetFormat >> 1) + (targetHeight & ~1);
        int dstLumaSize = dstWidth * dstHeight;
        int chromaRows = dstHeight >> 1;
        // The destination's second chroma plane starts a quarter-luma past the first. For 640x480 that is
        // 307200*5/4 = 384000, which is exact only for even dimensions.
        for (int row = 0; row < chromaRows; row++) {
            int s = srcLumaSize + chromaOffset + row * srcChromaStride;
            int d = row * dstChromaStride;
            for (int col = 0; col < dstChromaStride; col++) {
                dst[dstLumaSize + d + col] = src[s + 2 * col];
                dst[dstLumaSize * 5 / 4 + d + col] = src[s + 2 * col + 1];
            }
        }
    }

    private void copyRows(byte[] src, int srcOffset, int srcStep, byte[] dst, int dstOffset, int dstStep, int height, int width) {
        for (int i = 0; i < height; i++) {
            System.arraycopy(src, srcOffset, dst, dstOffset, width);
            srcOffset += srcStep;
            dstOffset += dstStep;
        }
    }
}
