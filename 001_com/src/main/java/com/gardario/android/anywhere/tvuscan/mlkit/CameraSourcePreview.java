package com.gardario.android.anywhere.tvuscan.mlkit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;

import java.io.IOException;

import app.preview.CameraPreview;
import app.util.LogUtil;

/**
 * Holds the surface the camera preview is shown on. start waits for the surface if it is not there
 * yet. The surface is laid out to fill this view centred and cropped, keeping the image's aspect.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private boolean surfaceAvailable;
    private boolean startRequested;
    private CameraPreview<?> source;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException | RuntimeException e) {
                    LogUtil.logError("CameraSourcePreview", "Could not start camera source: " + e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraPreview<?> source, GraphicOverlay overlay) throws IOException {
        this.source = source;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    private void startIfReady() throws IOException {
        if (!startRequested || !surfaceAvailable) {
            return;
        }
        source.start(surfaceView.getHolder());
        startRequested = false;
        Size size = uprightSize();
        overlay.setImageSourceInfo(size.getWidth(), size.getHeight());
        requestLayout();
    }

    public void stop() {
        startRequested = false;
        if (source != null) {
            source.stop();
        }
    }

    public void release() {
        if (source != null) {
            source.releaseCamera();
            source = null;
        }
    }

    private Size uprightSize() {
        Size size = source == null ? null : source.getPreviewSize();
        if (size == null || source.getRotation() % 180 == 0) {
            return size;
        }
        return new Size(size.getHeight(), size.getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int childWidth = width;
        int childHeight = height;
        Size size = uprightSize();
        if (size != null) {
            float scale = Math.max((float) width / size.getWidth(), (float) height / size.getHeight());
            childWidth = Math.round(size.getWidth() * scale);
            childHeight = Math.round(size.getHeight() * scale);
        }
        surfaceView.layout((width - childWidth) / 2, (height - childHeight) / 2,
                (width + childWidth) / 2, (height + childHeight) / 2);
    }
}
