/*
 * Crops a fixed-size window out of camera frames in a planar or interleaved-chroma YUV layout,
 * using the copier chosen at construction. crop copies the window into one reused buffer. It
 * mirrors the window horizontally when the camera id is 1, unless FrameProcessor.isMirrored
 * reports true. The synchronized setters move the window between frames. getCropStartPoint turns a
 * touch on the rendered view into a clamped window start.
 */
package app.media;

import android.graphics.Point;

import app.camera.CameraController2;
import app.ui.OrientationHelper;
import com.gardario.android.anywhere.component.ChatSettingView;
import app.util.FrameProcessor;
import app.util.LogUtil;

public final class ViewCropper {

    public static int TYPE_I420 = 0;
    public static int TYPE_NV21 = 1;

    private YuvCopier copier;

    /**
     * Holds the latest crop result and is overwritten on each call, so callers must finish with
     * the returned array before the next crop. Its size is width × height × 3/2, so 640×360 gives
     * 345600 bytes.
     */
    protected byte[] cropBuffer;

    private final int srcWidth;
    private final int srcHeight;
    private int cropWidth;
    private int cropHeight;
    private int cropX;
    private int cropY;

    public ViewCropper(int type, int srcWidth, int srcHeight,
                       int cropX, int cropY, int cropWidth, int cropHeight) {
        // Rejects a window that would pass the right or bottom edge of the source.
        if (cropWidth + cropX > srcWidth || cropHeight + cropY > srcHeight) {
            throw new IllegalArgumentException("ViewCrop:Wrong param! size:" + srcWidth + "*" + srcHeight + ". Crop:" + cropWidth + "*" + cropHeight);
        }
        if (type == TYPE_I420) {
            copier = new I420Copier();
        } else if (type == TYPE_NV21) {
            copier = new Nv21Copier();
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }

        this.srcWidth = srcWidth;
        this.srcHeight = srcHeight;
        this.cropHeight = cropHeight;
        this.cropWidth = cropWidth;
        this.cropX = cropX;
        this.cropY = cropY;

        cropBuffer = new byte[cropWidth * cropHeight * 3 / 2];
    }

    private byte[] applyCrop(byte[] src) {
        if (copier == null) {
            return null;
        }

        int angle = OrientationHelper.displayRotation;
        boolean recording = FrameProcessor.isMirrored();
        int degree = OrientationHelper.displayRotation;
        int crop_x = cropX;
        int crop_y = cropY;
        // camera id 1: mirror the crop area horizontally
        if (CameraController2.getInstance().getCameraId() == 1) {
            if (!recording) {
                // Example: for a source 1280 wide, a 640 window at x 100 becomes x 1280 − 100 −
                // 640 = 540, the same window seen from the other side.
                crop_x = srcWidth - cropX - cropWidth;
            }
        }

        copier.copy(src, srcWidth, srcHeight, cropBuffer, cropWidth, cropHeight, crop_x, crop_y);
        return cropBuffer;
    }

    /**
     * New offsets must keep the window inside the source, or System.arraycopy throws.
     */
    public synchronized void setCropX(int cropX) {
        this.cropX = cropX;
    }

    public synchronized void setCropY(int cropY) {
        this.cropY = cropY;
    }

    /**
     * Shares its lock with the setters, so the offsets cannot change during a copy. When the
     * window matches the source size, the input array itself is returned and nothing is copied.
     */
    public synchronized byte[] crop(byte[] src) {
        if (srcWidth == cropWidth && srcHeight == cropHeight) {     // No need to convert
            return src;
        }
        applyCrop(src);
        return applyCrop(src);
    }

    public static Point getCropStartPoint(float touchX, float touchY,
                                          int srcFrameWidth, int srcFrameHeight,
                                          int targetFrameWidth, int targetFrameHeight,
                                          int renderWidth, int renderHeight) {
        float startX, startY;
        int cropWidth = srcFrameWidth, cropHeight = srcFrameHeight;
        // The window size comes from srcFrameWidth and srcFrameHeight and must fit the target
        // frame; otherwise (-1, -1) is returned.
        if (cropWidth > targetFrameWidth || cropHeight > targetFrameHeight) {
            LogUtil.logDebugWithTag("VideoCrop",
                    "getCropVideoStartPoint wrong params : crop size " + cropWidth + " * " + cropHeight + ",capture size:" + targetFrameWidth + " * " + targetFrameHeight);
            return new Point(-1, -1);
        }

        int halfCropWidth = cropWidth >> 1;
        int halfCropHeight = cropHeight >> 1;

        // Map the touch point from render coordinates to frame coordinates
        float centralX = touchX * targetFrameWidth / renderWidth;
        float centralY = touchY * targetFrameHeight / renderHeight;

        float offsetX = 0;
        if (ChatSettingView.enableLogging) {
            // With enableLogging, side borders are kept out of the allowed range; for example, render
            // 2000 and target 1920 give 76, so the offset is 38.
            int borderWidth = (renderWidth - targetFrameWidth) * targetFrameWidth / renderWidth;
            offsetX = borderWidth >> 1;
        }
        // Clamps the start so the window stays inside the target frame, less any side borders.
        // Example: with target 1920×1080, window 1280×720, render 960×540 and a touch at (900,
        // 100), the centers are 1800 and 200. The raw starts are 1160 and −160, which clamp to
        // (640, 0).
        startX = centralX - halfCropWidth;
        if (startX < offsetX) {
            startX = offsetX;
        } else if (centralX + halfCropWidth > targetFrameWidth - offsetX) {
            startX = targetFrameWidth - offsetX - cropWidth;
        }

        startY = centralY - halfCropHeight;
        if (startY < 0) {
            startY = 0;
        } else if (centralY + halfCropHeight > targetFrameHeight) {
            startY = targetFrameHeight - cropHeight;
        }

        // The cast truncates toward zero.
        return new Point((int) startX, (int) startY);
    }
}
