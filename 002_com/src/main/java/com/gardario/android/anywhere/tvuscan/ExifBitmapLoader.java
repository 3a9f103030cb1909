/*
 * Loads an image through a content resolver and returns it upright according to its EXIF
 * orientation tag. loadOriented decodes the bitmap and asks readExifOrientation for the tag. It
 * maps the tag to a clockwise angle plus flip flags, and rotateAndFlip applies them in one matrix.
 * A failure to decode gives null, while a failure to read the tag leaves the image as decoded.
 */
package com.gardario.android.anywhere.tvuscan;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.gardario.android.anywhere.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * 辅助方法，用于加载正确定向的位图。
 */
public class ExifBitmapLoader {
    /** 顺时针旋转位图指定的度数，然后可选地进行水平或垂直翻转。 */
    private static Bitmap rotateAndFlip(final Bitmap bitmap, int degree, boolean horizontalFlip, boolean verticalFlip) {
        Matrix matrix = new Matrix();
        // Rotation is applied first and the -1 scale then mirrors the rotated image, so TRANSPOSE
        // becomes a 90 degree turn followed by a horizontal mirror.
        matrix.postRotate(degree);
        matrix.postScale(horizontalFlip ? -1.0f : 1.0f, verticalFlip ? -1.0f : 1.0f);
        // createBitmap can hand back the source itself when nothing changes, which is why the
        // source is recycled only when a new bitmap was made.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (newBitmap != bitmap) {
            // The caller's bitmap is recycled here, so only the returned bitmap may be used
            // afterwards.
            bitmap.recycle();
        }
        return newBitmap;
    }

    /** 通过来自{@link android.provider.MediaStore.Images}的URI加载位图，
     * 并根据其EXIF旋转正确地旋转位图。 */
    @Nullable
    public static Bitmap loadOriented(ContentResolver resolver, Uri loc) {
        Bitmap bitmap = null;
        try {
            // 获取原始位图
            bitmap = MediaStore.Images.Media.getBitmap(resolver, loc);
            if (bitmap == null) {
                return null;
            }
        } catch (IOException error) {
            return null;
        }
        // 现在获取EXIF数据并应用所需的旋转。 角度是顺时针添加的，水平和垂直标志也是如此。
        int angle = 0;
        boolean horizontalFlip = false;
        boolean verticalFlip = false;
        // The switch has no default, so UNDEFINED or any other value keeps angle 0 and no flips,
        // the same as NORMAL.
        switch (readExifOrientation(resolver, loc)) {
            case ExifInterface.ORIENTATION_NORMAL:
                angle = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // -90 gives the same result as 270 degrees clockwise.
                angle = -90;
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                horizontalFlip = true;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                verticalFlip = true;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                angle = 90;
                horizontalFlip = true;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                angle = -90;
                horizontalFlip = true;
                break;
        }
        return rotateAndFlip(bitmap, angle, horizontalFlip, verticalFlip);
    }

    /**
     * 从URI读取EXIF方向旋转。
     */
    private static int readExifOrientation(ContentResolver resolver, Uri loc) {
        // A null scheme or any scheme other than content or file skips EXIF and yields UNDEFINED,
        // which loadOriented treats as no rotation.
        if (!"content".equals(loc.getScheme()) && !"file".equals(loc.getScheme())) {
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
        try (InputStream exifInputStream = resolver.openInputStream(loc)) {
            if (exifInputStream == null) {
                return ExifInterface.ORIENTATION_UNDEFINED;
            }
            ExifInterface e = new ExifInterface(exifInputStream);
            // A missing tag reads as NORMAL. The try-with-resources closes the stream on every
            // path.
            return e.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException error) {
            LogUtils.errorWithThrowable("BitmapUtils", "failed to open file to read rotation meta data: " + loc, error);
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }
}
