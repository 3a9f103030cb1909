/*
 * Copies a planar YUV 4:2:0 image (a full Y plane, then quarter-size U and V planes) into a
 * position inside a larger frame with the same layout. copyYuv420 copies a whole scaledW×scaledH
 * source from its origin. copyYuvPlanes rounds every size and offset up to even, works out where
 * each plane starts in both buffers, and hands the row copies to copyPlane.
 */
package app.flags;

public class PlaneCopier {
    public static void copyYuv420(byte[] src, byte[] dst, int postionW, int posH, int destW, int destH,
                                  int scaledW, int scaledH) {
        int src_position_w = 0;
        int src_position_h = 0;
        copyYuvPlanes(src, scaledW, scaledH, dst, destW, destH, postionW, posH, src_position_w, src_position_h, scaledW, scaledH);
    }

    public static void copyYuvPlanes(byte[] src, int srcWidth, int srcHeight, byte[] dst, int dstWidth, int dstHeight, int dst_position_w, int dst_position_h, int src_position_w, int src_position_h, int crop_width, int crop_height) {

        // Rounding up to even (5 becomes 6, 6 stays 6) keeps luma offsets on chroma-sample
        // boundaries, so the halved values below are exact.
        dst_position_w = ((dst_position_w + 1) & ~1);
        dst_position_h = ((dst_position_h + 1) & ~1);

        dstWidth = ((dstWidth + 1) & ~1);
        dstHeight = ((dstHeight + 1) & ~1);

        srcWidth = ((srcWidth + 1) & ~1);
        srcHeight = ((srcHeight + 1) & ~1);

        src_position_w = ((src_position_w + 1) & ~1);
        src_position_h = ((src_position_h + 1) & ~1);

        crop_width = ((crop_width + 1) & ~1);
        crop_height = ((crop_height + 1) & ~1);


        int srcUvPosition;
        int srcVPosition;
        int dstYPosition = dst_position_h * dstWidth + dst_position_w;
        // Chroma rows are half as many and half as wide as luma rows. Example: a 640×480
        // destination with position (101, 50), rounded to (102, 50), gives a Y start of 32102, a U
        // start of 307200 + 8000 + 51 = 315251 and a V start of 315251 + 76800 = 392051.
        int dstUvPosition = dstWidth * dstHeight + dst_position_h * (dstWidth >> 1) / 2 + (dst_position_w >> 1);
        int dstVPosition = dstUvPosition + (dstWidth * dstHeight >> 2);

        int srcYPosition = src_position_h * srcWidth + src_position_w;
        srcUvPosition = srcWidth * srcHeight + src_position_h * (srcWidth >> 1) / 2 + (src_position_w >> 1);
        srcVPosition = srcUvPosition + (srcWidth * srcHeight >> 2);

        // copy y plane;
        copyPlane(src, dst, srcYPosition, srcWidth,
                dstYPosition, dstWidth, crop_height, crop_width);

        // From here the values describe the quarter-size chroma planes. Both buffers must hold the
        // rounded regions, or System.arraycopy throws.
        crop_width >>= 1;
        crop_height >>= 1;
        srcWidth >>= 1;
        dstWidth >>= 1;
        // copy u plane,
        copyPlane(src, dst, srcUvPosition, srcWidth,
                dstUvPosition, dstWidth, crop_height, crop_width);
        copyPlane(src, dst, srcVPosition, srcWidth,
                dstVPosition, dstWidth, crop_height, crop_width);
    }

    private static void copyPlane(byte[] src, byte[] dst, int srcPos, int srcWidth, int dstPos, int dstWidth, int height, int width) {
        for (int row = 0; row < height; row++) {
            System.arraycopy(src, srcPos + row * srcWidth, dst, dstPos + row * dstWidth, width);
        }
    }

}
