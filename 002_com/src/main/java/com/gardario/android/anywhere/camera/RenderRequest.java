/*
 * Runs on the GL thread through queueEvent: it sets FrameRenderer.useSurfaceTexture and then
 * requests a redraw of the controller's view.
 */
package com.gardario.android.anywhere.camera;

import render.FrameRenderer;

class RenderRequest implements Runnable {
    final PreviewFrameCallback previewFrameCallback;

    RenderRequest(PreviewFrameCallback previewFrameCallback) {
        this.previewFrameCallback = previewFrameCallback;
    }

    @Override
    public void run() {
        FrameRenderer.useSurfaceTexture = true;
        previewFrameCallback.cameraController.glSurfaceView.requestRender();
    }
}
