/*
 * Converts YUV 4:2:0 frames between the YV12, NV21, NV12 and I420 layouts, and crops, rotates,
 * mirrors or inverts them. Most of the pixel work goes to TVUEngine native routines, and a few
 * plain-Java byte shuffles reorder the chroma data. Each method edits a RawFrame in place: it
 * reads inUseBuff, writes into the frame's reusable convertBuff or cropBuff (or a fresh array),
 * then points inUseBuff at the result and updates colorFormat, and the frame size after a
 * rotation. processFrame and processFrameWithRotation choose one flip, rotate or mirror step and
 * then force the frame into the target format. Order matters because each step reads the
 * colorFormat and inUseBuff that the previous step left, and the singleton holds one tempBuffer
 * shared by all frames.
 */
package app.util;

import android.graphics.ImageFormat;

import androidx.annotation.NonNull;

import app.media.Rotation;
import com.gardario.android.engine.TVUEngine;

public class FrameConverter {
    /**
     * Created eagerly, so getInstance never returns null. The field is public and not final, so
     * code elsewhere could reassign it.
     */
    public static FrameConverter instance = new FrameConverter();
    private static final String tag = FrameConverter.class.getSimpleName();

    /**
     * Scratch space for yv12ToYuv420Planar, one quarter of width*height bytes. It is kept between
     * calls and reallocated only when the frame size changes.
     */
    private byte[] tempBuffer;

    public static FrameConverter getInstance() {
        return instance;
    }

    private FrameConverter() {

    }

    /**
     * 将交错的UV分量拆分成两个平面，结果写回data
     * @param data 源数据
     * @param cont 临时缓存
     */
    private void deinterleaveUv(byte[] data, byte[] cont){
        // The input must be a 4:2:0 buffer of w*h*3/2 bytes, so two thirds of its length is the
        // luma size. cont is only scratch and must hold at least data.length bytes; the result
        // ends up back in data.
        int length = data.length;
        int offset = length * 2 / 3;

        // The luma bytes are copied too, so the final copy back over the whole length leaves the Y
        // plane unchanged.
        System.arraycopy(data, 0, cont, 0, offset);
        // The chroma area is one third of the buffer. Each planar half takes a sixth, which is a
        // quarter of the luma size, so the second plane starts at offset plus offset/4.
        int even = offset * 5 / 4;
        for (int i = offset; i < length; i += 2) {
            cont[even++] = data[i];
        }
        // For 4x2 pixels: length is 12 and offset is 8. Odd-indexed chroma bytes fill 8..9, and
        // even-indexed ones start at 8*5/4 = 10.
        int odd = offset;
        for (int i = offset + 1; i < length; i += 2) {
            cont[odd++] = data[i];
        }
        // The copy back makes the conversion appear in place to callers; cont keeps a duplicate of
        // the result.
        System.arraycopy(cont, 0, data, 0, length);
    }

    /**
     * 转成i420
     */
    public void rotateToUpright(@NonNull RawFrame src) {
        // Zero means no conversion. I420 and any unlisted format fall through with fmt 0, so such
        // frames are left untouched.
        int fmt = 0;
        switch (src.colorFormat) {
            case RawFrame.FMT_YV12: {
                fmt = ImageFormat.YV12;
                break;
            }
            case RawFrame.FMT_NV21:
                fmt = ImageFormat.NV21;
                break;
            case RawFrame.FMT_NV12:
                // The engine takes NV12 under the YUV_420_888 code; every other method in this
                // class uses the same mapping.
                fmt = ImageFormat.YUV_420_888;
                break;
        }

        if (fmt != 0){
            // Full-frame size with Rotate0, so only the layout changes to I420. Pixels are not
            // turned, and width and height are kept.
            convertToI420(src, 0, 0, src.frameWidth, src.frameHeight, Rotation.Rotate0.getDegrees(), fmt);
        }
    }

    /**
     * 转换为I420格式，旋转或者裁剪都会转换为I420
     */
    public void convertToI420(@NonNull RawFrame src, int cropX, int cropY, int cropWidth, int cropHeight, int rotation, int fmt) {
        // Negative offsets are rejected before anything else, so the frame is left exactly as it
        // was.
        if (cropX < 0 || cropY < 0){
            LogUtil.logDebugWithTag(tag, "convertToI420: cropX or cropY < 0");
            return;
        }

        //如果不是旋转，就不需要转换
        if(src.colorFormat == RawFrame.FMT_I420 && cropWidth == src.frameWidth
                && cropHeight == src.frameHeight && rotation == Rotation.Rotate0.getDegrees()) {
            // Returns early only when the frame is already I420, uncropped and unrotated. Any
            // other combination goes to the engine, even when the result equals the input.
            LogUtil.logDebugWithTag(tag, "convertToI420: No need to convert");
            return;
        }

        // Checked after the cheap early exits. A frame with no pixels keeps its format and size.
        if(src.inUseBuff == null) {
            LogUtil.logDebugWithTag(tag, "convertToI420: source buff = null!");
            return;
        }

        //裁剪或旋转
        if (src.frameHeight >= cropHeight && src.frameWidth >= cropWidth) {
            //仅旋转
            if (src.frameHeight == cropHeight && src.frameWidth == cropWidth) {
                //输出缓存，需要和输入大小一样
                if (src.convertBuff == null || src.convertBuff.length != src.inUseBuff.length) {
                    // The rotate-only path writes output of the same byte count as the input: a
                    // 4:2:0 frame turned 90 degrees keeps w*h*3/2 bytes.
                    LogUtil.logDebugWithTag(tag, "convertToI420: convert buff = null or has wrong size, new one !");
                    src.convertBuff = new byte[src.inUseBuff.length];
                }

                // After an earlier conversion, inUseBuff and convertBuff point at the same array,
                // so the engine would read and write one buffer. A fresh array breaks the alias.
                if (src.inUseBuff == src.convertBuff) {
                    LogUtil.logError(tag, "convertToI420: convert buff is the source buff! Use a temp array.");

                    byte[] convert_or_null = new byte[src.inUseBuff.length];

                    TVUEngine.getInstance().ConvertToI420(src.inUseBuff, convert_or_null, cropX, cropY,src.frameWidth, src.frameHeight,
                            cropWidth, cropHeight, rotation, fmt);

                    // The new array becomes convertBuff and then inUseBuff, so the two alias
                    // again. The next conversion on this frame takes this branch once more.
                    src.convertBuff = convert_or_null;
                } else {
                    TVUEngine.getInstance().ConvertToI420(src.inUseBuff, src.convertBuff, cropX, cropY,src.frameWidth, src.frameHeight,
                            cropWidth, cropHeight, rotation, fmt);
                }

                //修改缓空区
                src.inUseBuff = src.convertBuff;
            } else {
                //先裁剪，再旋转
                if (src.cropBuff == null || src.cropBuff.length != (cropWidth * cropHeight * 3 >> 1)) {
                    // The crop buffer is sized for an I420 crop. For 640x480 that is 640*480*3 >>
                    // 1 = 460800 bytes; multiplication binds tighter than the shift, so the
                    // unparenthesised test matches the allocation.
                    LogUtil.logDebugWithTag(tag, "convertToI420: crop buff = null or has wrong size, new one !");
                    src.cropBuff = new byte[(cropWidth * cropHeight * 3) >> 1];
                }

                if (src.inUseBuff == src.cropBuff) {
                    LogUtil.logError(tag, "convertToI420: crop buff is the source buff! Use a temp array.");

                    // This temporary array takes the length of the source, not the crop size.
                    byte[] crop_or_null = new byte[src.inUseBuff.length];

                    TVUEngine.getInstance().ConvertToI420(src.inUseBuff, crop_or_null, cropX, cropY,src.frameWidth,
                            src.frameHeight, cropWidth, cropHeight, rotation, fmt);

                    src.cropBuff = crop_or_null;
                } else {
                    TVUEngine.getInstance().ConvertToI420(src.inUseBuff, src.cropBuff, cropX, cropY,src.frameWidth,
                            src.frameHeight, cropWidth, cropHeight, rotation, fmt);
                }

                // inUseBuff now aliases cropBuff, so a later crop on the same frame goes through
                // the temporary-array branch.
                src.inUseBuff = src.cropBuff;
            }

            //将格式设置为i420
            src.colorFormat = RawFrame.FMT_I420;
            // Quarter turns swap the axes. A 640x480 crop rotated 90 becomes width 480 and height
            // 640; any other rotation value keeps the crop size.
            if (rotation == 90 || rotation == 270) {
                src.frameWidth = cropHeight;
                src.frameHeight = cropWidth;
            } else {
                src.frameWidth = cropWidth;
                src.frameHeight = cropHeight;
            }
        } else {
            // A crop larger than the frame in either direction is only logged. The buffer, format
            // and size stay as they were.
            LogUtil.logDebugWithTag(tag, "convertToI420: cropW=" + cropWidth + ",cropH=" + cropHeight + ",srcW=" + src.frameWidth + ",srcH=" + src.frameHeight);
        }
    }

    /**
     * nv12和nv21互转，nv12 -> nv21 和 nv21 -> nv12
     * @param data 数组
     * @param imageWidth 宽
     * @param imageHeight 高
     */
    public void nv12ToNv21(byte[] data, int imageWidth, int imageHeight) {
        if(data == null){
            LogUtil.logDebugWithTag(tag, "nv12ToNV21 : data == null!");
            return;
        }
        // The chroma bytes start right after the w*h luma bytes.
        int imageTotalSize = imageWidth * imageHeight;
        // Swaps each byte pair in the interleaved chroma area, so VUVU becomes UVUV and back. The
        // same call serves both directions. The loop runs to data.length, so any trailing bytes
        // past the chroma are swapped too.
        for(int i = imageTotalSize;i<data.length;i+=2){
            byte tmp = data[i];
            data[i] = data[i+1];
            data[i+1] = tmp;
        }
    }

    public void convertI420ToNv12(@NonNull RawFrame src) {
        // Only I420 input is accepted. Any other layout is logged and left as it is.
        if(src.colorFormat != RawFrame.FMT_I420){
            LogUtil.logDebugWithTag(tag, "convertI420ToNV12: wrong input color format");
            return;
        }

        if(src.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "convertI420ToNV12: source buff = null!");
            return;
        }

        //create convert buff
        if(src.convertBuff == null || src.convertBuff.length != src.inUseBuff.length){
            // The output has the same byte count as the input because both layouts are 4:2:0.
            LogUtil.logDebugWithTag(tag, "convertI420ToNV12: convert buff = null or has wrong size, new one !");
            src.convertBuff = new byte[src.inUseBuff.length];
        }

        // Same alias handling as in convertToI420: once a conversion has run, inUseBuff and
        // convertBuff refer to one array.
        if(src.inUseBuff == src.convertBuff) {
            LogUtil.logError(tag, "convertI420ToNV12: convert buff is the source buff! Use a temp array.");

            byte[] convert_or_null = new byte[src.inUseBuff.length];

            TVUEngine.getInstance().ConvertI420ToNV12(src.inUseBuff, convert_or_null, src.frameWidth, src.frameHeight);
            src.convertBuff = convert_or_null;
        } else {
            TVUEngine.getInstance().ConvertI420ToNV12(src.inUseBuff, src.convertBuff, src.frameWidth, src.frameHeight);
        }

        //修改缓空区
        src.inUseBuff = src.convertBuff;

        // The relabel happens whatever the engine returned, since the return value is not checked.
        src.colorFormat = RawFrame.FMT_NV12;
    }

    public void convertNv21ToI420(@NonNull RawFrame src) {
        // Rejects anything but NV21. Unlike rotateToUpright, this does not go through
        // convertToI420.
        if(src.colorFormat != RawFrame.FMT_NV21){
            LogUtil.logDebugWithTag(tag, "convertNV21ToI420: wrong input color format");
            return;
        }

        if(src.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "convertNV21ToI420: source buff = null!");
            return;
        }

        //create convert buff
        if(src.convertBuff == null || src.convertBuff.length != src.inUseBuff.length){
            LogUtil.logDebugWithTag(tag, "convertNV21ToI420: convert buff = null or has wrong size, new one !");
            src.convertBuff = new byte[src.inUseBuff.length];
        }

        // A fresh destination is used when the buffers alias, and it then replaces convertBuff.
        if(src.inUseBuff == src.convertBuff) {
            LogUtil.logError(tag, "convertNV21ToI420: convert buff is the source buff! Use a temp array.");

            byte[] convert_or_null = new byte[src.inUseBuff.length];

            TVUEngine.getInstance().ConvertNV21ToI420(src.inUseBuff, convert_or_null, src.frameWidth, src.frameHeight);
            src.convertBuff = convert_or_null;
        } else {
            TVUEngine.getInstance().ConvertNV21ToI420(src.inUseBuff, src.convertBuff, src.frameWidth, src.frameHeight);
        }

        //修改缓空区
        src.inUseBuff = src.convertBuff;

        // The frame size is unchanged; only the layout and the active buffer differ.
        src.colorFormat = RawFrame.FMT_I420;
    }

    public void convertYv12ToNv12(@NonNull RawFrame src) {
        // Only YV12 frames are converted here. mirrorFrame and processFrameWithRotation call this
        // only after checking for YV12.
        if(src.colorFormat != RawFrame.FMT_YV12){
            LogUtil.logDebugWithTag(tag, "convertYV12ToNV12: wrong input color format");
            return;
        }

        if(src.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "convertYV12ToNV12: source buff = null!");
            return;
        }

        //create convert buff
        if(src.convertBuff == null || src.convertBuff.length != src.inUseBuff.length){
            LogUtil.logDebugWithTag(tag, "convertYV12ToNV12: convert buff = null or has wrong size, new one !");
            src.convertBuff = new byte[src.inUseBuff.length];
        }

        if(src.inUseBuff == src.convertBuff) {
            LogUtil.logError(tag, "convertYV12ToNV12: convert buff is the source buff! Use a temp array.");

            byte[] convert_or_null = new byte[src.inUseBuff.length];

            TVUEngine.getInstance().ConvertYV12ToNV12(src.inUseBuff, convert_or_null, src.frameWidth, src.frameHeight);
            src.convertBuff = convert_or_null;
        } else {
            TVUEngine.getInstance().ConvertYV12ToNV12(src.inUseBuff, src.convertBuff, src.frameWidth, src.frameHeight);
        }

        //修改缓空区
        src.inUseBuff = src.convertBuff;

        // The engine result is not checked, so the frame is relabelled NV12 in every case.
        src.colorFormat = RawFrame.FMT_NV12;
    }

    public void convertNv21ToNv12(@NonNull RawFrame src){
        if(src.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "convertNV21ToNV12: source buff = null!");
            return;
        }

        // The byte swap runs whatever colorFormat says, but the label below changes only for the
        // two semi-planar formats.
        nv12ToNv21(src.inUseBuff, src.frameWidth, src.frameHeight);

        // For a frame labelled anything else, the bytes are still swapped while the label stays
        // the same.
        if (src.colorFormat == RawFrame.FMT_NV21) {
            src.colorFormat = RawFrame.FMT_NV12;
        } else if (src.colorFormat == RawFrame.FMT_NV12) {
            src.colorFormat = RawFrame.FMT_NV21;
        }
    }

    /**
     * 不需要开辟新的空间，耗时非常少
     */
    public void yv12ToYuv420Planar(@NonNull RawFrame src){
        if(src.inUseBuff == null) {
            LogUtil.logDebugWithTag(tag, "yv12toYUV420Planar: source buff = null!");
            return;
        }

        // Resized only when the quarter-plane size differs, so frames of one size reuse the same
        // array.
        if(tempBuffer == null || tempBuffer.length != (src.frameWidth * src.frameHeight>>2)){
            tempBuffer = new byte[src.frameWidth * src.frameHeight>>2];
        }

        // For 4x2 pixels ySize is 8 and uSize is 2: bytes 8..9 go to tempBuffer, bytes 10..11 move
        // to 8..9, and the saved pair lands at 10..11. The two chroma planes swap places.
        int ySize = src.frameWidth * src.frameHeight;
        int uSize = ySize >> 2;

        //将V（U）蓝色色分离出来，缓存复制
        System.arraycopy(src.inUseBuff, ySize , tempBuffer, 0, uSize);

        //将数组后面一半的U蓝色部分复制到前面一半
        System.arraycopy(src.inUseBuff, ySize + uSize, src.inUseBuff, ySize, uSize);

        //将V（U）蓝色数据复制到后一半
        System.arraycopy(tempBuffer, 0, src.inUseBuff, ySize + uSize, uSize);

        // Any frame with a buffer is relabelled I420 whatever its previous format, because the
        // swap itself never checks colorFormat.
        src.colorFormat = RawFrame.FMT_I420;
    }

    public void nv21ToYuv420Planar(@NonNull RawFrame src) {
        if(src.inUseBuff == null) {
            LogUtil.logDebugWithTag(tag, "nv21toYUV420Planar: source buff = null!");
            return;
        }

        //v色分量和u色分离
        //create convert buff
        if(src.convertBuff == null || src.convertBuff.length != src.inUseBuff.length){
            // For NV21 the odd-indexed chroma bytes go first in deinterleaveUv, which gives Y,
            // then U, then V.
            LogUtil.logDebugWithTag(tag, "nv21toYUV420Planar: convert buff = null or has wrong size, new one !");
            src.convertBuff = new byte[src.inUseBuff.length];
        }

        // When the buffers alias, a throwaway scratch array is used, and the result is written
        // back into the shared array.
        if (src.inUseBuff == src.convertBuff){
            LogUtil.logError(tag, "nv21toYUV420Planar: convert buff is the source buff! Use a temp array.");

            byte[] temp = new byte[src.convertBuff.length];
            deinterleaveUv(src.convertBuff, temp);

            // inUseBuff already refers to convertBuff here, so this assignment changes nothing.
            src.inUseBuff = src.convertBuff;
        } else {
            // convertBuff serves only as scratch; the planar result is written back into
            // inUseBuff, which stays the active buffer.
            deinterleaveUv(src.inUseBuff, src.convertBuff);
        }

        // Relabelled I420 without a colorFormat check, so only NV21 input gives correctly ordered
        // planes.
        src.colorFormat = RawFrame.FMT_I420;
    }

    //镜像
    public void mirrorI420(@NonNull RawFrame frame) {
        // YV12 is accepted because the engine is told the plane order through the last argument.
        if (frame.colorFormat != RawFrame.FMT_I420 && frame.colorFormat != RawFrame.FMT_YV12){
            LogUtil.logInfo(tag, "I420Mirror: not i420 or yv12 data!");
            return;
        }

        if (frame.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "I420Mirror: source buff = null!");
            return;
        }

        // A missing convertBuff is created at the source length; one of the wrong length is
        // handled below.
        if (frame.convertBuff == null){
            LogUtil.logDebugWithTag(tag, "I420Mirror: convert buff = null, new one!");
            frame.convertBuff = new byte[frame.inUseBuff.length];
        }

        // Unlike the conversion methods, a replacement array here is never stored in convertBuff.
        // After success, convertBuff still holds the previous source array, so the frame
        // alternates between two arrays.
        byte[] conv = frame.convertBuff;

        if (frame.inUseBuff == frame.convertBuff){
            LogUtil.logWarn(tag, "I420Mirror: convert buff is the source buff! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        } else if (frame.convertBuff.length != frame.inUseBuff.length){
            LogUtil.logWarn(tag, "I420Mirror: convert buff is used before! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        }

        // A negative result means failure; in that case the frame keeps its buffer and format.
        int rst = TVUEngine.getInstance().I420Mirror(frame.inUseBuff, conv, frame.frameWidth, frame.frameHeight,
                frame.colorFormat == RawFrame.FMT_YV12);

        // The output is always I420, even for YV12 input.
        if (rst >= 0){
            //修改缓空区
            frame.inUseBuff = conv;

            frame.colorFormat = RawFrame.FMT_I420;
        } else {
            LogUtil.logDebugWithTag(tag, "I420Mirror: mirror failed!");
        }
    }

    //生成镜像
    public void mirrorYuv420spToI420(@NonNull RawFrame frame) {
        // Only semi-planar input is accepted; planar frames go through mirrorI420 instead.
        if (frame.colorFormat != RawFrame.FMT_NV12 && frame.colorFormat != RawFrame.FMT_NV21){
            LogUtil.logInfo(tag, "yuv420spToI420Mirror: not yuv420sp data!");
            return;
        }

        if (frame.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "yuv420spToI420Mirror: source buff = null!");
            return;
        }

        if (frame.convertBuff == null){
            LogUtil.logDebugWithTag(tag, "yuv420spToI420Mirror: convert buff = null, new one !");
            frame.convertBuff = new byte[frame.inUseBuff.length];
        }

        // Same alternating-buffer scheme as mirrorI420: a replacement array goes only into
        // inUseBuff.
        byte[] conv = frame.convertBuff;

        if (frame.inUseBuff == frame.convertBuff){
            LogUtil.logError(tag, "yuv420spToI420Mirror: convert buff is the source buff! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        } else if (frame.convertBuff.length != frame.inUseBuff.length){
            LogUtil.logWarn(tag, "yuv420spToI420Mirror: convert buff is used before! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        }

        // The engine gets NV21 or the YUV_420_888 code for NV12, the same mapping used by
        // rotateToUpright.
        int rst = TVUEngine.getInstance().yuv420spToI420Mirror(frame.inUseBuff, conv, frame.frameWidth,
                frame.frameHeight, frame.colorFormat == RawFrame.FMT_NV21 ? ImageFormat.NV21 : ImageFormat.YUV_420_888);

        // On failure nothing changes, so the caller still sees NV12 or NV21.
        if (rst >= 0){
            //修改缓空区
            frame.inUseBuff = conv;

            frame.colorFormat = RawFrame.FMT_I420;
        } else {
            LogUtil.logDebugWithTag(tag, "yuv420spToI420Mirror: mirror failed!");
        }
    }

    public void mirrorYuv420spToNv12(@NonNull RawFrame frame) {
        if (frame.colorFormat != RawFrame.FMT_NV12 && frame.colorFormat != RawFrame.FMT_NV21){
            LogUtil.logInfo(tag, "yuv420spToNV12Mirror: not yuv420sp data!");
            return;
        }

        if (frame.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "yuv420spToNV12Mirror: source buff = null!");
            return;
        }

        if (frame.convertBuff == null){
            LogUtil.logDebugWithTag(tag, "yuv420spToNV12Mirror: convert buff = null, new one !");
            frame.convertBuff = new byte[frame.inUseBuff.length];
        }

        // The destination is chosen as in mirrorI420, and convertBuff is left holding the previous
        // source when a temporary is used.
        byte[] conv = frame.convertBuff;

        if (frame.inUseBuff == frame.convertBuff){
            LogUtil.logWarn(tag, "yuv420spToNV12Mirror: convert buff is the source buff! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        } else if (frame.convertBuff.length != frame.inUseBuff.length){
            LogUtil.logWarn(tag, "yuv420spToNV12Mirror: convert buff is used before! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        }

        // The boolean tells the engine the input chroma order. The output is NV12 in both cases.
        int rst = TVUEngine.getInstance().yuv420spMirror(frame.inUseBuff, conv, frame.frameWidth, frame.frameHeight,
                frame.colorFormat == RawFrame.FMT_NV21);

        if (rst >= 0){
            //修改缓空区
            frame.inUseBuff = conv;

            // Even NV21 input is relabelled NV12 after success.
            frame.colorFormat = RawFrame.FMT_NV12;
        } else {
            LogUtil.logDebugWithTag(tag, "yuv420spToNV12Mirror: mirror failed!");
        }
    }

    public void rotateYuvToNv12(@NonNull RawFrame frame, int rotate) {
        if (frame.inUseBuff == null) {
            LogUtil.logDebugWithTag(tag, "yuvRotateToNV12: source buff = null!");
            return;
        }

        if (frame.convertBuff == null) {
            LogUtil.logDebugWithTag(tag, "yuvRotateToNV12: convert buff = null, new one !");
            frame.convertBuff = new byte[frame.inUseBuff.length];
        }

        byte[] conv = frame.convertBuff;

        if (frame.inUseBuff == frame.convertBuff) {
            LogUtil.logWarn(tag, "yuvRotateToNV12: convert buff is the source buff! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        } else if (frame.convertBuff.length != frame.inUseBuff.length) {
            LogUtil.logWarn(tag, "yuvRotateToNV12: convert buff is used before! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        }

        // YV12, NV21 and NV12 are mapped to ImageFormat codes; any other format passes 1
        // unchanged.
        int format = 1;
        if (frame.colorFormat == RawFrame.FMT_YV12) {
            format = ImageFormat.YV12;
        } else if (frame.colorFormat == RawFrame.FMT_NV21) {
            format = ImageFormat.NV21;
        } else if (frame.colorFormat == RawFrame.FMT_NV12) {
            format = ImageFormat.YUV_420_888;
        }

        // Width and height are not swapped after this call, so only rotations that keep the size
        // fit the frame bookkeeping; rotateFrame calls this only for 180.
        TVUEngine.getInstance().yuvRotateToNV12(frame.inUseBuff, conv, frame.frameWidth, frame.frameHeight, rotate, format);

        //修改缓空区
        frame.inUseBuff = conv;

        //更改色彩格式
        frame.colorFormat = RawFrame.FMT_NV12;
    }

    /**
     * Handles all four layouts with output NV12. Planar input uses one engine routine and
     * semi-planar input another.
     */
    public void invertYuvToNv12(@NonNull RawFrame frame) {
        if (frame.inUseBuff == null) {
            LogUtil.logDebugWithTag(tag, "yuvInvertToNV12: source buff = null!");
            return;
        }

        if (frame.convertBuff == null) {
            LogUtil.logDebugWithTag(tag, "yuvInvertToNV12: convert buff = null, new one !");
            frame.convertBuff = new byte[frame.inUseBuff.length];
        }

        byte[] conv = frame.convertBuff;

        if (frame.inUseBuff == frame.convertBuff) {
            LogUtil.logWarn(tag, "yuvInvertToNV12: convert buff is the source buff! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        } else if (frame.convertBuff.length != frame.inUseBuff.length) {
            LogUtil.logWarn(tag, "yuvInvertToNV12: convert buff is used before! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        }

        // Each branch passes a flag for the alternate chroma order, YV12 or NV21.
        if (frame.colorFormat == RawFrame.FMT_YV12 || frame.colorFormat == RawFrame.FMT_I420) {
            TVUEngine.getInstance().yuv420InvertToNV12(frame.inUseBuff, conv, frame.frameWidth, frame.frameHeight,
                    frame.colorFormat == RawFrame.FMT_YV12);
        } else if (frame.colorFormat == RawFrame.FMT_NV12 || frame.colorFormat == RawFrame.FMT_NV21) {
            TVUEngine.getInstance().yuv420spInvert(frame.inUseBuff, conv, frame.frameWidth, frame.frameHeight,
                    frame.colorFormat == RawFrame.FMT_NV21);
        } else {
            // An unknown format returns here, after convertBuff may already have been allocated,
            // with inUseBuff and colorFormat unchanged.
            return;
        }

        //修改缓空区
        frame.inUseBuff = conv;

        //更改色彩格式
        frame.colorFormat = RawFrame.FMT_NV12;
    }

    public void invertYuv420ToI420(@NonNull RawFrame frame) {
        if (frame.colorFormat != RawFrame.FMT_I420 && frame.colorFormat != RawFrame.FMT_YV12){
            LogUtil.logInfo(tag, "yuv420InvertToI420: not i420 or yv12 data!");
            return;
        }

        if (frame.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "yuv420InvertToI420: source buff = null!");
            return;
        }

        if (frame.convertBuff == null){
            LogUtil.logDebugWithTag(tag, "yuv420InvertToI420: convert buff = null, new one !");
            frame.convertBuff = new byte[frame.inUseBuff.length];
        }

        byte[] conv = frame.convertBuff;

        if (frame.inUseBuff == frame.convertBuff){
            LogUtil.logWarn(tag, "yuv420InvertToI420: convert buff is the source buff! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        } else if (frame.convertBuff.length != frame.inUseBuff.length){
            LogUtil.logWarn(tag, "yuv420InvertToI420: convert buff is used before! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        }

        // The engine result is not checked; the frame is switched to conv and relabelled
        // regardless.
        TVUEngine.getInstance().yuv420Invert(frame.inUseBuff, conv, frame.frameWidth, frame.frameHeight, frame.colorFormat == RawFrame.FMT_YV12);

        //修改缓空区
        frame.inUseBuff = conv;

        // YV12 input also comes out labelled I420.
        frame.colorFormat = RawFrame.FMT_I420;
    }

    public void invertYuv420spToI420(@NonNull RawFrame frame) {
        if (frame.colorFormat != RawFrame.FMT_NV12 && frame.colorFormat != RawFrame.FMT_NV21){
            LogUtil.logInfo(tag, "yuv420spInvertToI420: not 420sp data!");
            return;
        }

        if (frame.inUseBuff == null){
            LogUtil.logDebugWithTag(tag, "yuv420spInvertToI420: source buff = null!");
            return;
        }

        if (frame.convertBuff == null){
            LogUtil.logDebugWithTag(tag, "yuv420spInvertToI420: convert buff = null, new one !");
            frame.convertBuff = new byte[frame.inUseBuff.length];
        }

        byte[] conv = frame.convertBuff;

        if (frame.inUseBuff == frame.convertBuff){
            LogUtil.logWarn(tag, "yuv420spInvertToI420: convert buff is the source buff! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        } else if (frame.convertBuff.length != frame.inUseBuff.length){
            LogUtil.logWarn(tag, "yuv420spInvertToI420: convert buff is used before! Use a temp array.");
            conv = new byte[frame.inUseBuff.length];
        }

        // The NV21 flag selects the input chroma order. The output is planar I420 in both cases.
        TVUEngine.getInstance().yuv420spInvertToI420(frame.inUseBuff, conv, frame.frameWidth, frame.frameHeight,
                frame.colorFormat == RawFrame.FMT_NV21);

        //修改缓空区
        frame.inUseBuff = conv;

        // The frame size stays the same, so the invert keeps width and height.
        frame.colorFormat = RawFrame.FMT_I420;
    }

    public void rotateFrame(@NonNull RawFrame frame, int rotation, int targetFormat) {
        switch (targetFormat){
            case RawFrame.FMT_I420:
                // Any format other than YV12, NV21 or NV12 passes 1 unchanged; for an I420 frame,
                // convertToI420 still calls the engine unless rotation is Rotate0.
                int ct = 1;
                if (frame.colorFormat == RawFrame.FMT_YV12){
                    ct = ImageFormat.YV12;
                } else if (frame.colorFormat == RawFrame.FMT_NV21){
                    ct = ImageFormat.NV21;
                } else if (frame.colorFormat == RawFrame.FMT_NV12){
                    ct = ImageFormat.YUV_420_888;
                }

                // Full-frame crop, so convertToI420 takes its rotate-only path and swaps width and
                // height for 90 or 270.
                convertToI420(frame, 0, 0, frame.frameWidth, frame.frameHeight, rotation, ct);
                break;

            case RawFrame.FMT_NV12:
                // For NV12 output only a half turn is applied, and other angles leave the frame
                // as it is. Camera types other than 1 and 3 do nothing.
                if (rotation == 180){
                    rotateYuvToNv12(frame, rotation);
                }
                break;
        }
    }

    //1: 翻转后输出I420; 3: 翻转后输出NV12
    public void convertToOrientation(@NonNull RawFrame frame, int targetFormat) {
        // Used when both flip and rotate are requested. I420 and NV12 targets are handled; any
        // other target leaves the frame as it is.
        switch (targetFormat){
            case RawFrame.FMT_I420:
                //I420 FMT_I420 FMT_YV12
                if (frame.colorFormat == RawFrame.FMT_I420
                        || frame.colorFormat == RawFrame.FMT_YV12){
                    // Planar input goes to the planar invert and semi-planar input to the
                    // semi-planar one; either way the frame comes out I420.
                    invertYuv420ToI420(frame);
                } else if (frame.colorFormat == RawFrame.FMT_NV12
                        || frame.colorFormat == RawFrame.FMT_NV21) {
                    invertYuv420spToI420(frame);
                }
                break;

            case RawFrame.FMT_NV12:
                // invertYuvToNv12 checks the format itself and ignores layouts it does not know.
                invertYuvToNv12(frame);
                break;
        }
    }

    public void mirrorFrame(@NonNull RawFrame frame, int targetFormat) {
        switch (targetFormat){
            case RawFrame.FMT_I420:
                //NV12/NV21-> I420； I420-> I420;  YV12->I420（交換UV分量）
                if (frame.colorFormat == RawFrame.FMT_I420 || frame.colorFormat == RawFrame.FMT_YV12){
                    // YV12 is passed on too; mirrorI420 swaps its planes into I420 order.
                    mirrorI420(frame);
                } else {
                    // Anything not planar goes here, which ignores formats other than NV12 and
                    // NV21.
                    mirrorYuv420spToI420(frame);
                }
                break;

            case RawFrame.FMT_NV12:
                //all to nv12 NV21 and NV12
                if (frame.colorFormat == RawFrame.FMT_NV12 || frame.colorFormat == RawFrame.FMT_NV21){
                    // Semi-planar input is mirrored straight to NV12 in one engine call.
                    mirrorYuv420spToNv12(frame);
                } else {
                    //i420
                    mirrorI420(frame);

                    //再转回来 //yv12
                    if (frame.colorFormat == RawFrame.FMT_I420){
                        // mirrorI420 sets I420 on success, so this branch runs after a good
                        // mirror. If the mirror failed, a YV12 frame is still YV12 and the next
                        // branch converts it without mirroring.
                        convertI420ToNv12(frame);
                    } else if (frame.colorFormat == RawFrame.FMT_YV12){
                        convertYv12ToNv12(frame);
                    }
                }
                break;
        }
    }

    public void processFrame(@NonNull RawFrame frame, boolean flip, boolean rotate, int targetFormat){
        // The default angle is Rotate180, which is also the only angle that rotateFrame applies
        // for NV12 output.
        processFrameWithRotation(frame, flip, rotate, targetFormat, Rotation.Rotate180.getDegrees());
    }

    public void processFrameWithRotation(@NonNull RawFrame frame, boolean flip, boolean rotate, int targetFormat, int rotation){
        //翻转旋转一起
        if (flip && rotate){
            // Flip and rotate together become one invert step, not a mirror followed by a
            // rotation, so the rotation argument is ignored on this path.
            getInstance().convertToOrientation(frame, targetFormat);
        } else if (rotate){ //不需要翻转，只需要旋转
            getInstance().rotateFrame(frame, rotation, targetFormat);
        } else if (flip){ //不需要旋转，只需要翻转
            getInstance().mirrorFrame(frame, targetFormat);
        }

        // After the step above, an I420 target is brought to I420 and an NV12 target to NV12 where the
        // format allows. Other targets keep whatever the step produced.
        switch (targetFormat){
            case RawFrame.FMT_I420:
                // -1 means the frame is already I420 or of an unknown layout, and no extra
                // conversion runs.
                int fmt = -1;
                if (frame.colorFormat == RawFrame.FMT_YV12){
                    fmt = ImageFormat.YV12;
                } else if (frame.colorFormat == RawFrame.FMT_NV21){
                    fmt = ImageFormat.NV21;
                } else if (frame.colorFormat == RawFrame.FMT_NV12){
                    fmt = ImageFormat.YUV_420_888;
                }

                //强制转回i420
                if (fmt != -1){
                    // A full-frame Rotate0 call changes only the layout to I420.
                    convertToI420(frame, 0, 0, frame.frameWidth, frame.frameHeight, Rotation.Rotate0.getDegrees(), fmt);
                }
                break;

            case RawFrame.FMT_NV12:
                // NV21 only needs its chroma pairs swapped; I420 and YV12 go through the engine.
                // An NV12 frame or any other layout is left as it is.
                if (frame.colorFormat == RawFrame.FMT_NV21){
                    convertNv21ToNv12(frame);
                } else if (frame.colorFormat == RawFrame.FMT_I420){
                    convertI420ToNv12(frame);
                } else if (frame.colorFormat == RawFrame.FMT_YV12){
                    convertYv12ToNv12(frame);
                }
                break;
        }
    }
}
