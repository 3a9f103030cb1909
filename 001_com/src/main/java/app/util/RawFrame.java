/*
 * A mutable carrier for one video frame: pixel buffers, size, color format, timestamp and source
 * details. It is passed by reference between the capture, processing and render code.
 */
package app.util;

public class RawFrame {
    /** Values of colorFormat. */
    public static final int FMT_YV12 = 0, FMT_I420 = 1, FMT_NV21 = 2, FMT_NV12 = 3;

    public byte[] inputBuff;
    public byte[] convertBuff;
    public byte[] cropBuff;
    /**
     * Points at whichever buffer holds the current pixels; UvcFrameHandler sets it to inputBuff.
     */
    public byte[] inUseBuff;
    public long   timestamp;
    public int    type;
    public int    colorFormat;
    public int    frameWidth;
    public int    frameHeight;
    public int    localFileType   = -1;
    public int    cameraId        = -1;
    public int    rotation        = 0;
    public String filepath        = "";
    /**
     * A one-byte flag shared with whoever holds the frame. UvcFrameHandler starts pool frames at 1
     * and sets 0 when it hands one out. While the flag reads 0, it does not refill that frame.
     */
    public  byte[] busyFlag;
    public  int    flags          = 0;

    public RawFrame() {
    }

    @Override
    public String toString() {
        // Prints buffer lengths, with 0 for a null buffer, and never their contents.
        return "tvuRawFrame{" +
                "inputbuff=" + (inputBuff == null ? 0 : inputBuff.length) +
                ", convertbuff=" + (convertBuff == null ? 0 : convertBuff.length) +
                ", cropbuff=" + (cropBuff == null ? 0 : cropBuff.length) +
                ", inUseBuff=" + (inUseBuff == null ? 0 : inUseBuff.length) +
                ", timestamp=" + timestamp +
                ", type=" + type +
                ", colorFormat=" + colorFormat +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", localFileType=" + localFileType +
                ", cameraId=" + cameraId +
                ", rotation=" + rotation +
                ", filepath=" + filepath +
                '}';
    }
}
