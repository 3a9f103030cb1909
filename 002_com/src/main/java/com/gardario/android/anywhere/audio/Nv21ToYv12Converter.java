package com.gardario.android.anywhere.audio;

class Nv21ToYv12Converter implements FrameConverter {

    // Copies the cropped luma plane, then the cropped region of each of the two half-size chroma planes.
    @Override
    public void convert(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int targetHeight, int targetFormat) {
        // targetHeight is added to each row start and targetFormat multiplies the stride, so they
        // act as the crop's column and row offsets.
        copyRows(src, targetHeight + srcWidth * targetFormat, srcWidth, dst, 0, dstWidth, dstHeight, dstWidth);
        int srcChromaStride = (srcWidth + 1) >> 1;
        int dstChromaStride = (dstWidth + 1) >> 1;
        int srcLumaSize = srcWidth * srcHeight;
        // Chroma is half-size, so the crop offset is halved. For example, a 640-wide source with
        // offsets (10, 20) gives (320*20 + 10)/2 = 3205.
        int chromaOffset = (srcChromaStride * targetFormat + targetHeight) / 2;
        int dstLumaSize = dstWidth * dstHeight;
        int chromaRows = dstHeight >> 1;
        copyRows(src, srcLumaSize + chromaOffset, srcChromaStride, dst, dstLumaSize, dstChromaStride, chromaRows, dstChromaStride);
        // The second chroma plane starts a quarter-luma past the first. For 640x480 that is
        // 307200*5/4 = 384000, which is exact only for even dimensions.
        copyRows(src, srcLumaSize * 5 / 4 + chromaOffset, srcChromaStride, dst, dstLumaSize * 5 / 4, dstChromaStride, chromaRows, dstChromaStride);
    }

    private void copyRows(byte[] src, int srcOffset, int srcStep, byte[] dst, int dstOffset, int dstStep, int height, int width) {
        for (int i = 0; i < height; i++) {
            System.arraycopy(src, srcOffset, dst, dstOffset, width);
            srcOffset += srcStep;
            dstOffset += dstStep;
        }
    }
}
