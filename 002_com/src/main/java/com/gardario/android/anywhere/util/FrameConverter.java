/*
 * Converts, crops, mirrors, flips and rotates 4:2:0 YUV frames held in a RawFrame, leaving most
 * pixel work to the TVUEngine singleton and doing the buffer bookkeeping here. A conversion reads
 * frame.inUseBuffer and writes into the frame's cropBuffer or convertBuffer, or into a fresh array
 * when that buffer is the source or has the wrong length. It then points inUseBuffer at the result
 * and updates colorFormat. Rejected input is logged and the method returns before inUseBuffer or
 * colorFormat change, so callers should read both after each call. setSize must run before
 * yv12ToYuv420Planar, whose shared swap buffer is sized from it.
 */
package com.gardario.android.anywhere.util;

import com.gardario.android.anywhere.audio.Rotation;
import com.gardario.android.engine.TVUEngine;

/**
 * Color format codes used in {@link RawFrame#colorFormat}: 0 = YV12, 1 = I420, 2 = NV21, 3 = NV12.
 */
public class FrameConverter {
    private static final String TAG = "d";
    /**
     * Created eagerly; with the constructor private, every caller shares this object and so its
     * width, height and tempBuffer.
     */
    public static FrameConverter instance = new FrameConverter();
    /**
     * Image width and height.
     */
    private int width, height;
    /**
     * Holds one chroma plane while yv12ToYuv420Planar swaps planes; it is allocated once at
     * width*height/4 bytes and never resized, so later frames must not have larger chroma planes.
     */
    private byte[] tempBuffer;


    public static FrameConverter getInstance() {
        return instance;
    }

    private FrameConverter() {
    }

    /**
     * Split UV Plane (by copy way)
     *
     * @param input  nv21 raw data
     * @param output A client provided array to save output. Can't be the same array as the
     *               rawdata.
     */
    private void splitUvPlanes(byte[] input, byte[] output) {
        // The input is an NV21 frame of W*H*3/2 bytes, so two thirds of its length is the Y plane
        // size, and the second planar chroma plane starts a quarter of that later. Example: a 4x4
        // frame has 24 bytes, so outputUIndex is 16 and outputVIndex is 20; bytes 16, 18, 20 and
        // 22 go to output 20..23, and bytes 17, 19, 21 and 23 go to output 16..19.
        int inputSize = input.length;
        int outputUIndex = inputSize * 2 / 3;
        int outputVIndex = outputUIndex * 5 / 4;
        System.arraycopy(input, 0, output, 0, outputUIndex);
        int uIndex = outputUIndex;
        int vIndex = outputVIndex;
        // Odd offsets of the interleaved chroma (U) fill the first plane and even offsets (V) fill
        // the second.
        for (int inputIndex = outputUIndex; inputIndex < inputSize; inputIndex += 2) {
            output[vIndex++] = input[inputIndex];
        }
        for (int inputIndex = outputUIndex + 1; inputIndex < inputSize; inputIndex += 2) {
            output[uIndex++] = input[inputIndex];
        }
        // Copies the planar result back over the input, so both arrays hold it; nv21ToYuv420Planar
        // depends on this because in either branch it ends with inUseBuffer pointing at the input
        // array.
        System.arraycopy(output, 0, input, 0, inputSize);
    }

    /**
     * Sets the image size used to allocate the YV12 swap buffer.
     *
     * @param w       Set the width of the image
     * @param h       Set the height of the image
     * @param byteNum Ignored
     * @param bufNum  Ignored
     */
    public void setSize(int w, int h, int byteNum, int bufNum) {
        // Only the size is kept; it sizes tempBuffer on the first yv12ToYuv420Planar call, and
        // since that buffer is never reallocated, calls made after that have no effect on it.
        this.width = w;
        this.height = h;
    }

    /**
     * Convert the frame into I420.
     *
     * @param frame      RawFrame
     * @param cropX      Crop start point x
     * @param cropY      Crop start point y
     * @param cropWidth  Crop width
     * @param cropHeight Crop height
     * @param degree     Rotation in degrees
     * @param mode       Conversion mode passed to the engine
     */
    public void convertToI420(RawFrame frame, int cropX, int cropY, int cropWidth, int cropHeight,
                              int degree, int mode) {
        // A negative crop origin is rejected and the frame stays as it was.
        if (cropX < 0 || cropY < 0) {
            LogUtils.error(TAG, "convertToI420: cropX or cropY < 0");
            return;
        }

        // Data that is already I420, uncropped and unrotated needs no engine call, so the frame is
        // left as is.
        if (frame.colorFormat == 1 && cropWidth == frame.frameWidth
                && cropHeight == frame.frameHeight && degree == Rotation.Rotate0.getDegrees()) {
            LogUtils.error(TAG, "convertToI420: No need to convert");
            return;
        }

        byte[] srcBuff = frame.inUseBuffer;
        if (srcBuff == null) {
            LogUtils.error(TAG, "convertToI420: source buff = null!");
            return;
        }

        // A crop larger than the frame in either dimension is rejected before any buffer is
        // allocated.
        if (frame.frameHeight < cropHeight || frame.frameWidth < cropWidth) {
            LogUtils.error(TAG, "convertToI420: cropW=" + cropWidth + ",cropH=" + cropHeight + ",srcW="
                    + frame.frameWidth + ",srcH=" + frame.frameHeight);
            return;
        }

        // A crop size that differs from the frame size takes the crop path into cropBuffer; an
        // equal size converts or rotates the whole frame into convertBuffer.
        if (frame.frameHeight != cropHeight || frame.frameWidth != cropWidth) {
            // crop then convert
            if (frame.cropBuffer == null
                    || frame.cropBuffer.length != (cropWidth * cropHeight * 3) >> 1) {
                LogUtils.error(TAG, "convertToI420: crop buff = null or has wrong size, new one !");
                // cropBuffer must hold an I420 image of the crop size, W*H*3/2 bytes; for a
                // 640x480 crop that is 640*480*3 >> 1 = 460800, and an array of any other length
                // is replaced.
                frame.cropBuffer = new byte[(cropWidth * cropHeight * 3) >> 1];
            }

            // When cropBuffer is already the source, as after an earlier crop of the same size,
            // the engine would read and write one array, so it writes to a new array that then
            // becomes cropBuffer.
            if (frame.inUseBuffer == frame.cropBuffer) {
                LogUtils.warn(TAG, "convertToI420: crop buff is the source buff! Use a temp array.");
                byte[] cropTempBuffer = new byte[frame.inUseBuffer.length];
                TVUEngine.getInstance()
                        .ConvertToI420(frame.inUseBuffer, cropTempBuffer, cropX, cropY, frame.frameWidth,
                                frame.frameHeight, cropWidth, cropHeight, degree, mode);
                frame.cropBuffer = cropTempBuffer;
            } else {
                TVUEngine.getInstance()
                        .ConvertToI420(frame.inUseBuffer, frame.cropBuffer, cropX, cropY, frame.frameWidth,
                                frame.frameHeight, cropWidth, cropHeight, degree, mode);
            }
            frame.inUseBuffer = frame.cropBuffer;

        } else {
            // convert only
            if (frame.convertBuffer == null || frame.convertBuffer.length != srcBuff.length) {
                LogUtils.error(TAG,
                        "convertToI420: convert buff = null or has wrong size, new one !");
                // The whole-frame output reuses the source length, which fits because every 4:2:0
                // layout here, I420 included, takes W*H*3/2 bytes.
                frame.convertBuffer = new byte[frame.inUseBuffer.length];
            }

            // Same aliasing guard as the crop path: a fresh array keeps the engine from reading
            // and writing one buffer, and it then replaces convertBuffer.
            if (frame.inUseBuffer == frame.convertBuffer) {
                LogUtils.warn(TAG,
                        "convertToI420: convert buff is the source buff! Use a temp array.");
                byte[] tempBuffer = new byte[frame.inUseBuffer.length];
                TVUEngine.getInstance()
                        .ConvertToI420(frame.inUseBuffer, tempBuffer, cropX, cropY, frame.frameWidth,
                                frame.frameHeight, cropWidth, cropHeight, degree, mode);
                frame.convertBuffer = tempBuffer;
            } else {
                TVUEngine.getInstance()
                        .ConvertToI420(frame.inUseBuffer, frame.convertBuffer, cropX, cropY,
                                frame.frameWidth, frame.frameHeight, cropWidth, cropHeight, degree,
                                mode);
            }
            frame.inUseBuffer = frame.convertBuffer;
        }

        // Both paths end here, so the frame now describes I420 data of the crop size; the cases
        // that could not be converted returned earlier and keep their old fields.
        frame.colorFormat = 1;
        frame.frameWidth = cropWidth;
        frame.frameHeight = cropHeight;
    }

    /**
     * Swaps each pair of chroma bytes in place, turning NV12 into NV21 and back.
     *
     * @param in     The raw semi-planar data.
     * @param width  The image width.
     * @param height The image height.
     */
    public void nv12ToNv21(byte[] in, int width, int height) {
        if (in == null) {
            LogUtils.error(TAG, "nv12ToNV21 : data == null!");
            return;
        }

        // Everything after the W*H luma bytes is interleaved chroma, and swapping each byte pair
        // turns VU order into UV and back, so one routine serves both directions. Example: a 4x4
        // frame of 24 bytes swaps the pairs 16-17, 18-19, 20-21 and 22-23.
        int uvLength = in.length - width * height;
        int uvIndex = width * height;

        for (int i = uvIndex; i < uvLength + uvIndex; i += 2) {
            byte tu = in[i];
            in[i] = in[i + 1];
            in[i + 1] = tu;
        }
    }

    /**
     * Convert the input image into NV12.
     */
    public void convertI420ToNv12(RawFrame frame) {
        // Only I420 input is accepted; other codes leave the frame unchanged.
        if (frame.colorFormat != 1) {
            LogUtils.error(TAG, "convertI420ToNV12: wrong input color format");
            return;
        }

        byte[] srcBuff = frame.inUseBuffer;
        if (srcBuff == null) {
            LogUtils.error(TAG, "convertI420ToNV12: source buff = null!");
            return;
        }

        // I420 and NV12 take the same number of bytes, so convertBuffer is sized to the source and
        // reallocated only when its length differs.
        if (frame.convertBuffer == null || frame.convertBuffer.length != srcBuff.length) {
            LogUtils.error(TAG,
                    "convertI420ToNV12: convert buff = null or has wrong size, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        // If convertBuffer is the source array, the engine writes to a fresh array instead, which
        // then replaces convertBuffer.
        if (frame.inUseBuffer == frame.convertBuffer) {
            LogUtils.warn(TAG,
                    "convertI420ToNV12: convert buff is the source buff! Use a temp array.");
            byte[] tempBuffer = new byte[frame.inUseBuffer.length];
            TVUEngine.getInstance().ConvertI420ToNV12(frame.inUseBuffer, tempBuffer, frame.frameWidth,
                    frame.frameHeight);
            frame.convertBuffer = tempBuffer;
        } else {
            TVUEngine.getInstance()
                    .ConvertI420ToNV12(frame.inUseBuffer, frame.convertBuffer, frame.frameWidth,
                            frame.frameHeight);
        }
        // The result becomes current, and the code moves from 1 (I420) to 3 (NV12).
        frame.inUseBuffer = frame.convertBuffer;
        frame.colorFormat = 3;
    }

    /**
     * Convert the input image into I420.
     */
    public void convertNv21ToI420(RawFrame frame) {
        // Follows convertI420ToNv12, with NV21 (code 2) as the only accepted input and I420 (code
        // 1) as the output; the same buffer sizing and aliasing rules apply.
        if (frame.colorFormat != 2) {
            LogUtils.error(TAG, "convertNV21ToI420: wrong input color format");
            return;
        }

        byte[] srcBuff = frame.inUseBuffer;
        if (srcBuff == null) {
            LogUtils.error(TAG, "convertNV21ToI420: source buff = null!");
            return;
        }

        if (frame.convertBuffer == null || frame.convertBuffer.length != srcBuff.length) {
            LogUtils.error(TAG,
                    "convertNV21ToI420: convert buff = null or has wrong size, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        if (frame.inUseBuffer == frame.convertBuffer) {
            LogUtils.warn(TAG,
                    "convertNV21ToI420: convert buff is the source buff! Use a temp array.");
            byte[] tempBuffer = new byte[frame.inUseBuffer.length];
            TVUEngine.getInstance()
                    .ConvertNV21ToI420(frame.inUseBuffer, tempBuffer, frame.frameWidth,
                            frame.frameHeight);
            frame.convertBuffer = tempBuffer;
        } else {
            TVUEngine.getInstance()
                    .ConvertNV21ToI420(frame.inUseBuffer, frame.convertBuffer, frame.frameWidth,
                            frame.frameHeight);
        }
        frame.inUseBuffer = frame.convertBuffer;
        frame.colorFormat = 1;
    }

    /**
     * Convert the input image into NV12.
     */
    public void convertNv21ToNv12(RawFrame frame) {
        // There is no format check: the chroma bytes are swapped in place with nv12ToNv21, so no
        // second buffer is used and inUseBuffer keeps its array.
        byte[] srcBuff = frame.inUseBuffer;
        if (srcBuff == null) {
            LogUtils.error(TAG, "convertNV21ToNV12: source buff = null!");
            return;
        }

        nv12ToNv21(srcBuff, frame.frameWidth, frame.frameHeight);

        // Codes 2 and 3 are toggled to match the swapped chroma order; other codes are left as
        // they are, although their bytes were swapped.
        if (frame.colorFormat == 2) {
            frame.colorFormat = 3;
        } else if (frame.colorFormat == 3) {
            frame.colorFormat = 2;
        }
    }

    /**
     * YV12 is a 4:2:0 YCrCb planar format comprised of a WxH Y plane followed by (W/2)x(H/2) Cr
     * and Cb planes. This format assumes
     * <p>
     * an even width and height is used.
     * <p>
     * U and V are swapped.
     */
    public void yv12ToYuv420Planar(RawFrame frame) {
        // There is no format check; the planes are swapped in place inside inUseBuffer, so the
        // frame keeps its array.
        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "yv12toYUV420Planar: source buff = null!");
            return;
        }
        if (tempBuffer == null) {
            tempBuffer = new byte[(width * height) >> 2];
        }

        // uIndex is the Y plane size and so the start of the first chroma plane; vIndex is a
        // quarter plane later. Example: a 4x4 frame gives uIndex 16, vIndex 20 and 4 bytes per
        // plane.
        int uIndex = frame.frameWidth * frame.frameHeight;
        int vIndex = uIndex + (uIndex >> 2);

        // Three copies swap the two chroma planes through tempBuffer: the first plane goes out,
        // the second plane moves into the first slot, and the saved plane goes into the second
        // slot.
        System.arraycopy(frame.inUseBuffer, uIndex, tempBuffer, 0, (uIndex >> 2));
        System.arraycopy(frame.inUseBuffer, vIndex, frame.inUseBuffer, uIndex, (uIndex >> 2));
        System.arraycopy(tempBuffer, 0, frame.inUseBuffer, vIndex, (uIndex >> 2));

        // With the chroma planes swapped, the data is in I420 order.
        frame.colorFormat = 1;
    }

    /**
     * NV21 is a 4:2:0 semi-planar format comprised of a WxH Y plane.
     */
    public void nv21ToYuv420Planar(RawFrame frame) {
        // There is no format check: the data is taken as NV21 of W*H*3/2 bytes and split into
        // planar chroma by splitUvPlanes.
        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "nv21toYUV420Planar: source buff = null!");
            return;
        }
        if (frame.convertBuffer == null || frame.convertBuffer.length != frame.inUseBuffer.length) {
            LogUtils.error(TAG,
                    "nv21toYUV420Planar: convert buff = null or has wrong size, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        // When convertBuffer is the source, splitUvPlanes works from it into a fresh scratch array
        // and copies the result back into it, so the scratch array is then dropped.
        if (frame.inUseBuffer == frame.convertBuffer) {
            LogUtils.warn(TAG,
                    "nv21toYUV420Planar: convert buff is the source buff! Use a temp array.");
            byte[] tempBuffer = new byte[frame.convertBuffer.length];
            splitUvPlanes(frame.convertBuffer, tempBuffer);
            frame.inUseBuffer = frame.convertBuffer;
        } else {
            // The result lands in convertBuffer and, through the copy-back in splitUvPlanes, in
            // inUseBuffer too, so inUseBuffer needs no reassignment.
            splitUvPlanes(frame.inUseBuffer, frame.convertBuffer);
        }
        frame.colorFormat = 1;
    }

    /**
     * Mirror an I420 or YV12 image horizontally.
     */
    public void i420Mirror(RawFrame frame) {
        // Accepts YV12 (code 0) or I420 (code 1); the last engine argument tells the engine which
        // of the two it gets.
        if (frame.colorFormat != 1
                && frame.colorFormat != 0) {
            LogUtils.debug(TAG, "I420Mirror: not i420 or yv12 data!");
            return;
        }

        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "I420Mirror: source buff = null!");
            return;
        }

        if (frame.convertBuffer == null) {
            LogUtils.error(TAG, "I420Mirror: convert buff = null, new one!");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        // The output array is convertBuffer only when that is a separate array of the source
        // length; otherwise a fresh array is used and convertBuffer keeps its old array. The
        // mirror, flip and rotate methods below pick their output the same way.
        byte[] tempBuffer = null;
        if (frame.convertBuffer == frame.inUseBuffer) {
            LogUtils.info(TAG, "I420Mirror: convert buff is the source buff! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else if (frame.convertBuffer.length != frame.inUseBuffer.length) {
            LogUtils.info(TAG, "I420Mirror: convert buff is used before! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else {
            tempBuffer = frame.convertBuffer;
        }

        int ret = TVUEngine.getInstance().I420Mirror(frame.inUseBuffer, tempBuffer,
                frame.frameWidth, frame.frameHeight, frame.colorFormat == 0);

        // A negative engine result leaves inUseBuffer and colorFormat as they were; on success the
        // output becomes current as I420.
        if (ret >= 0) {
            frame.inUseBuffer = tempBuffer;
            frame.colorFormat = 1;
        } else {
            LogUtils.error(TAG, "I420Mirror: mirror failed!");
        }
    }

    /**
     * Mirror an nv12 or nv21 image horizontally, and change to I420.
     */
    public void yuv420spToI420Mirror2(RawFrame frame) {
        // Accepts NV21 (code 2) or NV12 (code 3) and leaves anything else unchanged.
        if (frame.colorFormat != 2
                && frame.colorFormat != 3) {
            LogUtils.debug(TAG, "yuv420spToI420Mirror: not yuv420sp data!");
            return;
        }

        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "yuv420spToI420Mirror: source buff = null!");
            return;
        }

        if (frame.convertBuffer == null) {
            LogUtils.error(TAG, "yuv420spToI420Mirror: convert buff = null, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        byte[] tempBuffer = null;
        if (frame.convertBuffer == frame.inUseBuffer) {
            LogUtils.warn(TAG,
                    "yuv420spToI420Mirror: convert buff is the source buff! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else if (frame.convertBuffer.length != frame.inUseBuffer.length) {
            LogUtils.info(TAG,
                    "yuv420spToI420Mirror: convert buff is used before! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else {
            tempBuffer = frame.convertBuffer;
        }

        // 17 = ImageFormat.NV21, 35 = ImageFormat.YUV_420_888
        int colorFormat = frame.colorFormat == 2
                ? 17
                : 35;
        // The engine gets a platform format constant rather than this class's code, chosen above
        // from the two accepted inputs.
        int ret = TVUEngine.getInstance().yuv420spToI420Mirror(frame.inUseBuffer, tempBuffer,
                frame.frameWidth, frame.frameHeight, colorFormat);

        // Only a non-negative result switches the frame to the mirrored I420 data.
        if (ret >= 0) {
            frame.inUseBuffer = tempBuffer;
            frame.colorFormat = 1;
        } else {
            LogUtils.error(TAG, "yuv420spToI420Mirror: mirror failed!");
        }
    }

    /**
     * Mirror an nv12 or nv21 image horizontally, and change to NV12.
     */
    public void yuv420spToNv12Mirror(RawFrame frame) {
        // Same input rule and output choice as yuv420spToI420Mirror2, but the output stays
        // semi-planar.
        if (frame.colorFormat != 2
                && frame.colorFormat != 3) {
            LogUtils.debug(TAG, "yuv420spToNV12Mirror: not yuv420sp data!");
            return;
        }

        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "yuv420spToNV12Mirror: source buff = null!");
            return;
        }

        if (frame.convertBuffer == null) {
            LogUtils.error(TAG, "yuv420spToNV12Mirror: convert buff = null, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        byte[] tempBuffer = null;
        if (frame.convertBuffer == frame.inUseBuffer) {
            LogUtils.info(TAG,
                    "yuv420spToNV12Mirror: convert buff is the source buff! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else if (frame.convertBuffer.length != frame.inUseBuffer.length) {
            LogUtils.info(TAG,
                    "yuv420spToNV12Mirror: convert buff is used before! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else {
            tempBuffer = frame.convertBuffer;
        }

        // The boolean is true for NV21 input; the output is marked NV12 either way.
        int ret = TVUEngine.getInstance().yuv420spMirror(frame.inUseBuffer, tempBuffer,
                frame.frameWidth, frame.frameHeight, frame.colorFormat == 2);

        // A negative result leaves the frame as it was.
        if (ret >= 0) {
            frame.inUseBuffer = tempBuffer;
            frame.colorFormat = 3;
        } else {
            LogUtils.error(TAG, "yuv420spToNV12Mirror: mirror failed!");
        }
    }

    /**
     * Rotate an image and change its color format to nv12.
     */
    public void yuvRotateToNv12(RawFrame frame, int rotate) {
        // Accepts any code; the format is mapped to a platform constant below for the engine.
        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "yuvRotateToNV12: source buff = null!");
            return;
        }

        if (frame.convertBuffer == null) {
            LogUtils.error(TAG, "yuvRotateToNV12: convert buff = null, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        byte[] tempBuffer = null;
        if (frame.convertBuffer == frame.inUseBuffer) {
            LogUtils.info(TAG,
                    "yuvRotateToNV12: convert buff is the source buff! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else if (frame.convertBuffer.length != frame.inUseBuffer.length) {
            LogUtils.info(TAG,
                    "yuvRotateToNV12: convert buff is used before! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else {
            tempBuffer = frame.convertBuffer;
        }

        // Code 1 (I420) and any unknown code both reach the engine as 1, since only codes 0, 2 and
        // 3 are remapped.
        int colorFormat = 1;
        if (frame.colorFormat == 0) {
            colorFormat = 842094169; // ImageFormat.YV12
        } else if (frame.colorFormat == 2) {
            colorFormat = 17; // ImageFormat.NV21
        } else if (frame.colorFormat == 3) {
            colorFormat = 35; // ImageFormat.YUV_420_888
        }

        // The engine result is not read here, so past the null check the frame always ends on
        // tempBuffer as NV12.
        TVUEngine.getInstance()
                .yuvRotateToNV12(frame.inUseBuffer, tempBuffer, frame.frameWidth, frame.frameHeight,
                        rotate, colorFormat);

        frame.inUseBuffer = tempBuffer;
        frame.colorFormat = 3;
    }

    /**
     * Flip an image (vertically) and change its color format into NV12.
     */
    public void yuvInvertToNv12(RawFrame frame) {
        // Any code is accepted at first; unsupported codes are caught only after the output array
        // is chosen, so convertBuffer may have been allocated by then.
        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "yuvInvertToNV12: source buff = null!");
            return;
        }

        if (frame.convertBuffer == null) {
            LogUtils.error(TAG, "yuvInvertToNV12: convert buff = null, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        byte[] tempBuffer = null;
        if (frame.convertBuffer == frame.inUseBuffer) {
            LogUtils.info(TAG, "yuvInvertToNV12: convert buff is the source buff! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else if (frame.convertBuffer.length != frame.inUseBuffer.length) {
            LogUtils.info(TAG, "yuvInvertToNV12: convert buff is used before! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else {
            tempBuffer = frame.convertBuffer;
        }

        // Planar input (YV12 or I420) and semi-planar input (NV21 or NV12) go to different engine
        // calls; the boolean flags YV12 or NV21 respectively.
        if (frame.colorFormat == 1
                || frame.colorFormat == 0) {
            TVUEngine.getInstance().yuv420InvertToNV12(frame.inUseBuffer, tempBuffer, frame.frameWidth,
                    frame.frameHeight, frame.colorFormat == 0);
        } else if (frame.colorFormat == 2
                || frame.colorFormat == 3) {
            TVUEngine.getInstance().yuv420spInvert(frame.inUseBuffer, tempBuffer, frame.frameWidth,
                    frame.frameHeight, frame.colorFormat == 2);
        } else {
            // Any other code returns here, before inUseBuffer and colorFormat change.
            return;
        }

        frame.inUseBuffer = tempBuffer;
        // Either path marks the result NV12 (code 3).
        frame.colorFormat = 3;
    }

    /**
     * Flip an image (vertically) and change its color format into I420.
     */
    public void yuv420InvertToI420(RawFrame frame) {
        // Accepts YV12 or I420 only; the flipped output is marked I420 whatever the input.
        if (frame.colorFormat != 1
                && frame.colorFormat != 0) {
            LogUtils.debug(TAG, "yuv420InvertToI420: not i420 or yv12 data!");
            return;
        }

        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "yuv420InvertToI420: source buff = null!");
            return;
        }

        if (frame.convertBuffer == null) {
            LogUtils.error(TAG, "yuv420InvertToI420: convert buff = null, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        byte[] tempBuffer = null;
        if (frame.convertBuffer == frame.inUseBuffer) {
            LogUtils.info(TAG,
                    "yuv420InvertToI420: convert buff is the source buff! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else if (frame.convertBuffer.length != frame.inUseBuffer.length) {
            LogUtils.info(TAG,
                    "yuv420InvertToI420: convert buff is used before! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else {
            tempBuffer = frame.convertBuffer;
        }

        // The boolean is true for YV12 input; the engine result is not read, so the frame is
        // switched to the output regardless.
        TVUEngine.getInstance().yuv420Invert(frame.inUseBuffer, tempBuffer, frame.frameWidth,
                frame.frameHeight, frame.colorFormat == 0);

        frame.inUseBuffer = tempBuffer;
        frame.colorFormat = 1;
    }

    /**
     * Flip an image (vertically) and change its color format into I420.
     */
    public void yuv420spInvertToI420(RawFrame frame) {
        // Accepts NV12 or NV21 only; the boolean passed to the engine is true for NV21, and the
        // output is marked I420.
        if (frame.colorFormat != 3
                && frame.colorFormat != 2) {
            LogUtils.debug(TAG, "yuv420spInvertToI420: not 420sp data!");
            return;
        }

        if (frame.inUseBuffer == null) {
            LogUtils.error(TAG, "yuv420spInvertToI420: source buff = null!");
            return;
        }

        if (frame.convertBuffer == null) {
            LogUtils.error(TAG, "yuv420spInvertToI420: convert buff = null, new one !");
            frame.convertBuffer = new byte[frame.inUseBuffer.length];
        }

        byte[] tempBuffer = null;
        if (frame.convertBuffer == frame.inUseBuffer) {
            LogUtils.info(TAG,
                    "yuv420spInvertToI420: convert buff is the source buff! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else if (frame.convertBuffer.length != frame.inUseBuffer.length) {
            LogUtils.info(TAG,
                    "yuv420spInvertToI420: convert buff is used before! Use a temp array.");
            tempBuffer = new byte[frame.inUseBuffer.length];
        } else {
            tempBuffer = frame.convertBuffer;
        }

        TVUEngine.getInstance().yuv420spInvertToI420(frame.inUseBuffer, tempBuffer, frame.frameWidth,
                frame.frameHeight, frame.colorFormat == 2);

        frame.inUseBuffer = tempBuffer;
        frame.colorFormat = 1;
    }
}
