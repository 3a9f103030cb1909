/*
 * Contract for a camera device that callers start and stop and feed RawFrames through
 * onReceivedFrame, with setters for bitrate and I-frame requests.
 */
package app.media;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import app.util.RawFrame;

public interface CameraDevice2 {
    void start();

    void setIFrameRequest();

    void onReceivedFrame(RawFrame frame);

    int getColorFormat();

    int getFrameRate();

    void stop(boolean on);

    void setBitrate(int bitrate);

    /**
     * Plain settings holder, read by the BaseCamera constructor.
     */
    class CameraConfig {
        public SurfaceHolder surfaceHolder;
        public Camera camera;
        public int previewWidth;
        public int previewHeight;
        public int captureWidth;
        public int captureHeight;
        public int frameRate;
        public int bufferSize;
        public boolean mirror;
    }
}
