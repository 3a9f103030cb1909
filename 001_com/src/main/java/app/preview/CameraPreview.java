package app.preview;

import android.util.Size;
import android.view.SurfaceHolder;

import java.io.IOException;

import preview.FrameListener;

/**
 * A camera that shows its preview on a surface and hands each frame to a listener. While paused, the
 * preview keeps running but no frames are handed on.
 */
public abstract class CameraPreview<T> {
    protected volatile FrameListener<T> listener;
    protected volatile boolean paused;

    public void setListener(FrameListener<T> listener) {
        this.listener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Opens the camera and starts the preview on the surface. */
    public abstract void start(SurfaceHolder holder) throws IOException;

    /** Stops the preview and gives the camera back; start opens it again. */
    public abstract void stop();

    /** Stops for good. */
    public abstract void releaseCamera();

    public abstract boolean isRunning();

    /** Frame size as the camera delivers it, before rotation. */
    public abstract Size getPreviewSize();

    /** Clockwise rotation in degrees that turns a frame upright on the screen. */
    public abstract int getRotation();
}
