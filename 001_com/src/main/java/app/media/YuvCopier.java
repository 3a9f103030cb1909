package app.media;

/**
 * Interface of copying YUV data from source to dest.
 */
public interface YuvCopier {
    /**
     * Copy from source to dest.
     *
     * @param src Source data.
     * @param srcWidth Source width.
     * @param srcHeight Source height.
     * @param dst Dest data.
     * @param dstWidth Dest width.
     * @param dstHeight Dest height.
     * @param dstX X offset of the copied area in the source.
     * @param dstY Y offset of the copied area in the source.
     */
    void copy(byte[] src, int srcWidth, int srcHeight,
              byte[] dst, int dstWidth, int dstHeight,
              int dstX, int dstY);
}
