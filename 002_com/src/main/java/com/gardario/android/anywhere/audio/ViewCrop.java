/*
 * Cuts a rectangle out of each width by height frame into one preallocated buffer, converting it
 * with Nv21ToI420Converter or Nv21ToYv12Converter according to picture type. The origin comes from
 * setCropX and setCropY. getCropStartPoint turns a point in view coordinates into a clamped
 * origin. crop and the setters are synchronized, so an origin change never lands mid-crop.
 */
package com.gardario.android.anywhere.audio;

import android.graphics.Point;

import com.gardario.android.anywhere.camera.CameraController2;
import com.gardario.android.anywhere.component.ChatSettingView;
import com.gardario.android.anywhere.component.OrientationHelper;
import com.gardario.android.anywhere.util.FrameProcessor;
import com.gardario.android.anywhere.util.LogUtils;

public final class ViewCrop {

    private final int width;
    private final int height;

    /**
     * Sized as a 4:2:0 image of the crop, cropWidth*cropHeight*3/2; 640 by 480 gives 460800 bytes.
     * It is reused, so each crop overwrites the previous result.
     */
    protected byte[] croppedBuffer;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private FrameConverter strategy;

    public static int TYPE_FIRST = 0;
    public static int TYPE_SECOND = 1;

    public ViewCrop(int pictureType, int width, int height, int offsetX, int offsetY, int maxWidth,
            int maxHeight) {
        // Only the initial offsets are checked. Width 1280, crop width 640 and offsetX 700 give
        // 1340 > 1280 and throw. Later setter values are not checked.
        if (offsetX + maxWidth > width || offsetY + maxHeight > height) {
            throw new IllegalArgumentException(
                    "ViewCrop:Wrong param! size:" + width + "*" + height + ". Crop:" + maxWidth
                            + "*" + maxHeight);
        }
        if (pictureType == TYPE_FIRST) {
            strategy = new Nv21ToI420Converter();
        } else if (pictureType == TYPE_SECOND) {
            strategy = new Nv21ToYv12Converter();
        } else {
            throw new IllegalArgumentException("Unsupported type: " + pictureType);
        }
        this.width = width;
        this.height = height;
        this.cropHeight = maxHeight;
        this.cropWidth = maxWidth;
        this.cropX = offsetX;
        this.cropY = offsetY;
        this.croppedBuffer = new byte[this.cropHeight * this.cropWidth * 3 / 2];
    }

    private byte[] applyCrop(byte[] data) {
        if (strategy == null) {
            return null;
        }
        int rotation = OrientationHelper.deviceRotation;
        boolean isRotateEnabled = FrameProcessor.isRotateEnabled();

        int displayRotation = OrientationHelper.displayRotation;
        int cropStartX = cropX;
        int cropStartY = cropY;
        // Mirror the horizontal crop start
        if (CameraController2.getInstance().getCameraId() == 1
                && !isRotateEnabled) {
            // Mirrors the start so the crop keeps the same distance from the opposite edge: width
            // 1280, cropX 100 and cropWidth 640 give 540.
            cropStartX = width - cropX - cropWidth;
        }

        strategy.convert(data, width, height, croppedBuffer,
                cropWidth, cropHeight, cropStartX, cropStartY);
        return croppedBuffer;
    }

    /**
     * Scales the view point into capture coordinates, centres the crop on it and clamps it inside
     * the capture. For example, x 540 in a 1080-wide view with capture width 1280 gives relX 640,
     * and crop width 640 then gives startX 320. Returns (-1, -1) when the crop exceeds the
     * capture.
     */
    public static Point getCropStartPoint(float x, float y, int cropWidth, int cropHeight,
            int captureWidth, int captureHeight, int width, int height) {
        if (cropWidth > captureWidth || cropHeight > captureHeight) {
            LogUtils.error("VideoCrop",
                    "getCropVideoStartPoint wrong params : crop size " + cropWidth + " * "
                            + cropHeight + ",capture size:" + captureWidth + " * " + captureHeight);
            return new Point(-1, -1);
        }

        int halfCropWidth = cropWidth >> 1;
        int halfCropHeight = cropHeight >> 1;

        float relX = x * captureWidth / width;
        float relY = y * captureHeight / height;

        float startX;
        float startY;

        float blackWidth = 0;

        if (ChatSettingView.enableLogging) {
            // When the flag is set, a horizontal margin on each side is kept out of the crop,
            // using integer arithmetic. Width 1440 and capture 1280 give 160*1280/1440 = 142,
            // halved to 71.
            blackWidth = (width - captureWidth) * captureWidth / width >> 1;
        }
        startX = relX - halfCropWidth;

        if (startX < blackWidth) {
            startX = blackWidth;
        } else if (relX + halfCropWidth > captureWidth - blackWidth) {
            startX = captureWidth - blackWidth - cropWidth;
        }

        startY = relY - halfCropHeight;

        if (startY < 0) {
            startY = 0;
        } else if (relY + halfCropHeight > captureHeight) {
            startY = captureHeight - cropHeight;
        }
        return new Point((int) startX, (int) startY);
    }



    public synchronized byte[] crop(byte[] data) {
        // A crop covering the whole frame returns the input array itself, unconverted; otherwise
        // the shared croppedBuffer is returned.
        if (width == cropWidth && height == cropHeight) {
            return data;
        }
        applyCrop(data);
        return applyCrop(data);
    }

    public synchronized void setCropX(int cropX) {
        this.cropX = cropX;
    }

    public synchronized void setCropY(int cropY) {
        this.cropY = cropY;
    }
}
