package camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.SurfaceHolder;

import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.preview.CameraPreview;

/**
 * Back camera (android.hardware.Camera) for the scanner. NV21 frames go to the listener on a worker
 * thread; a frame that arrives while the previous one is still being handled is dropped. The overlay
 * is redrawn after each frame.
 */
public class CameraSource extends CameraPreview<ByteBuffer> {
    private final Activity activity;
    private final GraphicOverlay overlay;
    private final int wantedWidth;
    private final HandlerThread frameThread = new HandlerThread("scan-frames");
    private final Handler frameHandler;
    private Camera camera;
    private Size previewSize;
    private int rotation;

    public CameraSource(Activity activity, GraphicOverlay overlay, int scanCodeFormat) {
        this.activity = activity;
        this.overlay = overlay;
        // Format 0 is QR; 1-D PID barcodes need the finer detail of a wider frame.
        wantedWidth = scanCodeFormat == 0 ? 1280 : 1920;
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
    }

    @Override
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                id = i;
            }
        }
        Camera.getCameraInfo(id, info);
        Camera cam = Camera.open(id);
        try {
            Camera.Parameters params = cam.getParameters();
            Camera.Size best = null;
            for (Camera.Size s : params.getSupportedPreviewSizes()) {
                if (best == null || Math.abs(s.width - wantedWidth) < Math.abs(best.width - wantedWidth)) {
                    best = s;
                }
            }
            params.setPreviewSize(best.width, best.height);
            params.setPreviewFormat(ImageFormat.NV21);
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            cam.setParameters(params);
            int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            rotation = (info.orientation - displayDegrees + 360) % 360;
            cam.setDisplayOrientation(rotation);
            previewSize = new Size(best.width, best.height);
            for (int i = 0; i < 2; i++) {
                cam.addCallbackBuffer(new byte[best.width * best.height * 3 / 2]);
            }
            cam.setPreviewCallbackWithBuffer((data, c) -> frameHandler.post(() -> deliver(data, c)));
            cam.setPreviewDisplay(holder);
            cam.startPreview();
        } catch (IOException | RuntimeException e) {
            cam.release();
            throw e;
        }
        camera = cam;
    }

    private void deliver(byte[] data, Camera cam) {
        if (!paused && listener != null) {
            listener.onFrame(ByteBuffer.wrap(data));
        }
        overlay.postInvalidate();
        synchronized (this) {
            if (camera == cam) {
                cam.addCallbackBuffer(data);
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void releaseCamera() {
        stop();
        frameThread.quitSafely();
    }

    @Override
    public synchronized boolean isRunning() {
        return camera != null;
    }

    @Override
    public Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public int getRotation() {
        return rotation;
    }
}
