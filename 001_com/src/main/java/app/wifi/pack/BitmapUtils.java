/*
 * Loads an image as a bitmap and turns or mirrors it so it shows upright according to its EXIF
 * orientation tag. loadCorrectedBitmap decodes the image, asks readExifOrientation for the tag,
 * maps the tag to a rotation angle and flips, then passes them to rotateAndFlip. rotateAndFlip
 * draws a new bitmap through a Matrix and recycles the source when a different object comes back.
 * The tag is read from a second stream opened on the same URI, only for content and file schemes.
 */
package app.wifi.pack;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import app.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

  /** Rotates a bitmap by the specified degree and flip status. */
  private static Bitmap rotateAndFlip(
          Bitmap bitmap, int rotationDegree, boolean flipHorizontal, boolean flipVertical) {
    Matrix matrix = new Matrix();
    matrix.postRotate(rotationDegree);
    // The scale is applied after the rotation, so a flip acts on the already rotated image; for
    // TRANSPOSE this means rotate 90 degrees, then mirror on x.
    matrix.postScale(flipHorizontal ? -1.0f : 1.0f, flipVertical ? -1.0f : 1.0f);

    Bitmap rotatedBitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

    // Recycle the old bitmap if it has changed.
    if (rotatedBitmap != bitmap) {
      // Skipped when createBitmap returns the same object, since recycling it would free the
      // bitmap being returned; otherwise the caller's bitmap is unusable afterwards.
      bitmap.recycle();
    }
    return rotatedBitmap;
  }

  @Nullable
  public static Bitmap loadCorrectedBitmap(ContentResolver cr, Uri imageUri) throws IOException {
      Bitmap bitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);

      if(bitmap == null) return null;

      // An unreadable tag yields ORIENTATION_UNDEFINED, which matches no case below, so the bitmap
      // passes through with 0 degrees and no flips.
      int orientation = readExifOrientation(cr, imageUri);

      int rotationDegrees = 0;
      boolean flipX = false;
      boolean flipY = false;
      switch (orientation) {
          case ExifInterface.ORIENTATION_NORMAL:
              break;
          case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
              flipX = true;
              break;
          case ExifInterface.ORIENTATION_ROTATE_90:
              rotationDegrees = 90;
              break;
          case ExifInterface.ORIENTATION_FLIP_VERTICAL:
              flipY = true;
              break;
          case ExifInterface.ORIENTATION_ROTATE_180:
              rotationDegrees = 180;
              break;
          case ExifInterface.ORIENTATION_TRANSPOSE:
              rotationDegrees = 90;
              flipX = true;
              break;
          case ExifInterface.ORIENTATION_ROTATE_270:
              // -90 gives the same result as 270 degrees.
              rotationDegrees = -90;
              break;
          case ExifInterface.ORIENTATION_TRANSVERSE:
              rotationDegrees = -90;
              flipX = true;
              break;
      }

      return rotateAndFlip(bitmap, rotationDegrees, flipX, flipY);
  }

  private static int readExifOrientation(ContentResolver cr, Uri imageUri) {
      /**Read the EXIF orientation of the image*/
    int orientation = ExifInterface.ORIENTATION_UNDEFINED;
    // Other schemes skip the read and return ORIENTATION_UNDEFINED.
    if (ContentResolver.SCHEME_CONTENT.equals(imageUri.getScheme())  || "file".equals(imageUri.getScheme())) {
      try (InputStream inputStream = cr.openInputStream(imageUri)) {
        if (inputStream == null) {
          return orientation;
        }
        ExifInterface exifInterface = new ExifInterface(inputStream);
        // An image without the tag yields ORIENTATION_NORMAL rather than UNDEFINED.
        orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
        );
      } catch (IOException e) {
        // The error is logged and not rethrown, so a failed read only leaves the orientation
        // undefined; decode errors in loadCorrectedBitmap still propagate.
        LogUtil.logErrorWithThrowable(
                "BitmapUtils", "failed to open file to read rotation meta data: " + imageUri, e);
      }
    }

    return orientation;
  }
}
