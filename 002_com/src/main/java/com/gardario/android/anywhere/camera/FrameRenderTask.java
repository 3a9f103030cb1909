/*
 * Queued onto the GL thread for a camera frame, it switches the renderer into camera mode and
 * requests a redraw.
 */
package com.gardario.android.anywhere.camera;

import com.gardario.android.anywhere.render.FrameRenderer;

class FrameRenderTask implements Runnable {
  final ImageAvailableListener listener;

  FrameRenderTask(ImageAvailableListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    FrameRenderer.cameraMode = true;
    listener.camera.glSurfaceView.requestRender();
  }
}
