package vision;

import android.graphics.Bitmap;

import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;

import java.nio.ByteBuffer;

public abstract class Detector<T> {
  /**
   * Null until setListener is called.
   */
  protected DetectionCallback<T> listener;

  /**
   * Sets callback listener
   */
  public void setListener(DetectionCallback<T> listener) {
    // Replaces any earlier listener, so only one callback is held at a time.
    this.listener = listener;
  }

  /**
   * Detect bitmap
   *
   * @param bitmap A bitmap
   */
  public abstract void detectBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay,
      int rotationDegrees);

  /**
   * Detect buffer
   *
   * @param data A buffer data
   * @param width A buffer width
   * @param height A buffer height
   * @param format A buffer format
   */
  public abstract void detectBuffer(ByteBuffer data, int width, int height, int format,
      GraphicOverlay graphicOverlay, int rotationDegrees);

  /**
   * Release the resource
   */
  public abstract void release();
}
