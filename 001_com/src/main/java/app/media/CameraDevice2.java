package app.media;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import app.util.RawFrame;

public interface CameraDevice2 {
    void start();

    void release3();

    void setRotation(RawFrame frameRotation);

    int getWidth();

    int getHeight();

    void setAutoFocus(boolean on);

    void setPreviewFormat(int format);

    /**
     * BaseCamera copies each field in its constructor, so later edits to this object do not reach
     * the camera.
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
