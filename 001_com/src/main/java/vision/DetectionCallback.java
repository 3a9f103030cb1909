package vision;

import androidx.annotation.NonNull;

import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;

/**
 * Receives the outcome of one detection: results with the overlay and rotation, or the exception.
 */
public interface DetectionCallback<T> {

  /**
   * Called when the detection completed successfully
   *
   * @param results The detection results
   */
  void onSuccess(@NonNull T results, @NonNull GraphicOverlay graphicOverlay,
      int rotationDegrees);

  /**
   * Called when the detection failed
   *
   * @param e The detection exception
   */
  void onFailure(@NonNull Exception e);
}
