package util;

import android.graphics.Bitmap;

import com.gardario.android.anywhere.tvuscan.base.GraphicOverlay;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

import vision.Detector;

/**
 * A Detector that runs an ML Kit style task on each image. Camera buffers are NV21. The last int of
 * each detect call is handed back unchanged to the callback with the results. Results that arrive
 * after close are dropped.
 */
public abstract class TaskAnalyzer<T> extends Detector<T> {
    private volatile boolean closed;

    protected abstract Task<T> process(InputImage image);

    public void close() {
        closed = true;
    }

    @Override
    public void release() {
        close();
    }

    @Override
    public void detectBitmap(Bitmap bitmap, GraphicOverlay graphicOverlay, int detectType) {
        run(InputImage.fromBitmap(bitmap, 0), graphicOverlay, detectType);
    }

    @Override
    public void detectBuffer(ByteBuffer data, int width, int height, int rotationDegrees,
            GraphicOverlay graphicOverlay, int detectType) {
        run(InputImage.fromByteBuffer(data, width, height, rotationDegrees, InputImage.IMAGE_FORMAT_NV21),
                graphicOverlay, detectType);
    }

    private void run(InputImage image, GraphicOverlay graphicOverlay, int detectType) {
        if (closed) {
            return;
        }
        process(image)
                .addOnSuccessListener(results -> {
                    if (!closed && listener != null) {
                        listener.onSuccess(results, graphicOverlay, detectType);
                    }
                })
                .addOnFailureListener(e -> {
                    if (!closed && listener != null) {
                        listener.onFailure(e);
                    }
                });
    }
}
