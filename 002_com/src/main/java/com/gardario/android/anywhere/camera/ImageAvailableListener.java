/*
 * Copies each camera frame into a pooled array laid out as the Y plane followed by chroma, and
 * queues a GL redraw unless a bypass flag is set. It shares the controller's buffer queues, frame
 * counter, handler and view, so configure must run before frames arrive.
 */
package com.gardario.android.anywhere.camera;

import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Message;

import com.gardario.android.anywhere.TvuAnywhereUtils;
import com.gardario.android.anywhere.beauty.BeautyPipeline;
import com.gardario.android.anywhere.stats.DeviceProfile;
import com.gardario.android.anywhere.util.FrameHandler;
import com.gardario.android.anywhere.util.LogUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Runs on the caller's handler looper for each ImageReader frame. It copies the YUV planes into a
 * pooled array and sends a copy of that array to the handler.
 */
class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
  private static final long NANOSECOND = 1000000000L;
  final Camera2Controller camera;

  ImageAvailableListener(Camera2Controller camera) {
    this.camera = camera;
  }

  @Override
  public void onImageAvailable(final ImageReader reader) {
    Image img = null;
    // Counted before acquiring the image, so failed frames are counted too; the counter is reset
    // once a second below.
    camera.frameCount++;
    try {
      img = reader.acquireNextImage();
      if (img == null) {
        throw new NullPointerException("Image can not be null!");
      }
      // When any bypass condition holds, no GL redraw is queued for this frame, though the YUV
      // copy still runs.
      boolean bypass = FrameHandler.bypassPipeline || FrameHandler.isBypassEnabled() ||
      (!TvuAnywhereUtils.defaultTrue && !TvuAnywhereUtils.previewFlag) || (!TvuAnywhereUtils.defaultTrue && DeviceProfile.getInstance().isEnabled());
      if (!bypass) {
        camera.glSurfaceView.queueEvent(new FrameRenderTask(this));
      }
      // While the beauty pipeline runs, no YUV copy is sent; finally still closes the image.
      if (BeautyPipeline.getInstance().isRunning()) {
        return;
      }
      ByteBuffer yByts = img.getPlanes()[0].getBuffer();
      ByteBuffer uByts = img.getPlanes()[1].getBuffer();
      ByteBuffer vByts = img.getPlanes()[2].getBuffer();
      int ySize = yByts.remaining();
      int uSize = uByts.remaining();
      int vSize = vByts.remaining();

      // Assumes chroma takes half as many bytes as luma. For example, a 921600-byte Y plane gives
      // 1382400.
      int arraySize = ySize + ySize / 2;
      int width = img.getCropRect().width();
      int halfHeight = img.getCropRect().height() / 2;
      // Waits at most 20 ms for a pooled array, and allocates a new one if none is free or its
      // size no longer matches.
      byte[] sparseBuffer = camera.spareBuffers.poll(20, TimeUnit.MILLISECONDS);
      if ((sparseBuffer == null || sparseBuffer.length != vSize)) {
        sparseBuffer = new byte[vSize];
      }


      byte[] frameBuffer = camera.previewBuffers.poll(20, TimeUnit.MILLISECONDS);

      if (frameBuffer != null) {
        if (frameBuffer.length != arraySize) {
          LogUtils.debug(Camera2Controller.TAG, "onImageAvailable: preview size changed,old size = "
            + frameBuffer.length + "--new size = " + arraySize);
          frameBuffer = new byte[arraySize];
        }

      } else {
        frameBuffer = new byte[arraySize];
      }

      yByts.get(frameBuffer, 0, ySize);
      // The U plane buffer is copied straight after luma; one V byte per chroma row is then
      // patched in from the V plane.
      uByts.get(frameBuffer, ySize, uSize);
      vByts.get(sparseBuffer);
      // Fill the last chroma byte of each row from the V plane
      for (int index = ySize + width - 1, i = 1; i <= halfHeight; i++) {
        // For each chroma row i, starting at 1, the byte at ySize + i × width − 1 takes V byte i ×
        // width − 2. With width 1280, row 1 writes index ySize + 1279 from V byte 1278.
        frameBuffer[index] = sparseBuffer[i * width - 2];
        index += width;
      }
      camera.spareBuffers.offer(sparseBuffer);

      // Image timestamps are in nanoseconds, so this resets the count about once per second.
      if (img.getTimestamp() - camera.lastFpsTimestamp >= NANOSECOND) {
        camera.lastFpsTimestamp = img.getTimestamp();
        camera.frameCount = 0;
      }

      if (camera.handler != null) {
        final Message msg = Message.obtain();
        // The receiver gets its own copy, so the pooled array can be refilled by the next frame.
        msg.obj = frameBuffer.clone();
        msg.what = camera.messageType;
        Bundle bundle = msg.getData();
        // Wall-clock time minus 33 ms, from integer division of 1000 by 30.
        bundle.putLong("CAMERA_DATA_TIMESTAMP", System.currentTimeMillis() - 1000 / 30);
        msg.setData(bundle);
        camera.handler.sendMessage(msg);
        camera.previewBuffers.offer(frameBuffer);
      }
    } catch (IllegalStateException | NullPointerException | InterruptedException e) {
      LogUtils.error(Camera2Controller.TAG, "onImageAvailable: " + e.getMessage());
    } finally {
      if (img != null) {
        // The image must be closed on every path; the reader holds only 5 images at a time.
        img.close();
      }
    }
  }
}
