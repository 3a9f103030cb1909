/*
 * Receives each Camera1 preview frame and may ask the GL view to redraw. While the beauty filter
 * runs, it hands the buffer straight back to the camera. Otherwise it posts the buffer to the
 * handler and message code set by startPreviewCallback. It reads the controller's package-level
 * fields directly on every frame.
 */
package com.gardario.android.anywhere.camera;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;

import com.gardario.android.anywhere.AppConfig;

import app.beauty.BeautyFilterController;
import app.settings.ConfigManager;
import app.util.LogUtil;
import app.util.UvcFrameHandler;

class PreviewFrameCallback implements Camera.PreviewCallback {

    final CameraController cameraController;

    PreviewFrameCallback(CameraController cameraController) {
        this.cameraController = cameraController;
    }

    @Override

    public void onPreviewFrame(byte[] data, Camera camera) {

        // A redraw is requested only when UVC frame handling is neither disabled nor bypassed,
        // further gated by AppConfig and ConfigManager flags; the request runs on the GL thread
        // through RenderRequest.
        boolean doRender = !UvcFrameHandler.disabled && !UvcFrameHandler.isBypassEnabled() &&
                (AppConfig.defaultTrue || AppConfig.flagT) && (AppConfig.defaultTrue || !ConfigManager.getInstance().isSupported());
        if (doRender) {
            cameraController.glSurfaceView.queueEvent(new RenderRequest(this));
        }


        // The buffer goes back into the camera's queue at once, and no message is sent for this
        // frame.
        if (BeautyFilterController.getInstance().isRunning()) {
            cameraController.addCallbackBuffer(data);
            return;
        }

        if (cameraController.previewHandler != null && cameraController.previewing) {

            Message msg = Message.obtain();

            // The message carries the callback buffer itself, not a copy.
            msg.obj = data;
            msg.what = cameraController.previewWhat;

            Bundle bundle = msg.getData();
            bundle.putLong("CAMERA_DATA_TIMESTAMP", System.currentTimeMillis() - 33);
            msg.setData(bundle);
            cameraController.previewHandler.sendMessage(msg);

        } else {
            LogUtil.logWarn(CameraController.TAG, "Got preview callback, but no handler available");
        }
    }
}
