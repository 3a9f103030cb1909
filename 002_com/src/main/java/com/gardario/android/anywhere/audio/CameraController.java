/*
 * Declares how a camera preview is driven and its frames handed to a RawFrame callback, with the
 * camera selected by id before use. CameraState groups the Camera handle, configuration, surface
 * holder, preview size and flags that an implementation works with.
 */
package com.gardario.android.anywhere.audio;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.util.RawFrame;

public interface CameraController {

    /**
     * Plain mutable holder with public fields and no logic of its own, so nothing here guards
     * concurrent access.
     */
    class CameraState {
        public Camera camera;
        public TvuAnywhereUtils config;
        public int bufferCount;
        public int format;
        public SurfaceHolder holder;
        public int orientation;
        public int previewHeight;
        public int previewWidth;
        public boolean running;
        public int quality;
    }

    public void setCameraId(int id);

    public int getPreviewWidth();

    public void startPreview();

    public void stopPreview();

    public void setFrameCallback(RawFrame frame);

    public void setFlashEnabled(boolean mFlashEnabled);

    public int getCameraId();

}
