/*
 * Abstract base for CameraDevice2 implementations that copies a CameraConfig into protected fields
 * for subclasses; config must be non-null. The constructor overwrites each configured default.
 * previewOffsetX and previewOffsetY are not in the config, so they stay 0.
 */
package app.media;

import android.hardware.Camera;
import android.view.SurfaceHolder;

public abstract class BaseCamera  implements CameraDevice2 {
    protected Camera camera;
    protected int previewWidth = 640;
    protected int previewHeight = 480;
    protected int captureWidth = 1920;
    protected int captureHeight = 1080;
    protected int previewOffsetX = 0;
    protected int previewOffsetY = 0;
    protected int bufferSize = 1024*1024;
    protected int frameRate = 30;
    protected boolean mirror = false;
    protected SurfaceHolder surfaceHolder;
    public BaseCamera(CameraConfig config) {
        camera = config.camera;
        surfaceHolder = config.surfaceHolder;
        previewWidth = config.previewWidth;
        previewHeight = config.previewHeight;
        captureWidth = config.captureWidth;
        captureHeight = config.captureHeight;
        bufferSize = config.bufferSize;
        frameRate = config.frameRate;
        mirror = config.mirror;
    }
}
