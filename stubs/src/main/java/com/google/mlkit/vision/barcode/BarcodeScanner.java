// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner: decodes with ZXing. The image is
// turned upright first, so bounding boxes are in upright coordinates as with ML Kit.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BarcodeScanner {
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int f : options.formats) formats.add(f == Barcode.FORMAT_QR_CODE ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    public Task<List<Barcode>> process(InputImage image) {
        try {
            return Tasks.forResult(decode(image));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    public void close() {
        // nothing is held between calls
    }

    private List<Barcode> decode(InputImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] luma = new byte[w * h];
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                luma[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
            }
        } else {
            ByteBuffer buffer = image.getByteBuffer().duplicate();
            buffer.rewind();
            buffer.get(luma);
        }
        int rotation = image.getRotationDegrees();
        if (rotation % 180 != 0) {
            int t = w;
            w = h;
            h = t;
        }
        luma = rotate(luma, image.getWidth(), image.getHeight(), rotation);

        List<Barcode> barcodes = new ArrayList<>();
        Result[] results;
        try {
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false)));
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(binary, hints);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result r : results) {
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
            for (ResultPoint p : r.getResultPoints()) {
                left = Math.min(left, (int) p.getX());
                top = Math.min(top, (int) p.getY());
                right = Math.max(right, (int) p.getX());
                bottom = Math.max(bottom, (int) p.getY());
            }
            ParsedResultType type = ResultParser.parseResult(r).getType();
            int valueType = type == ParsedResultType.URI ? Barcode.TYPE_URL : type == ParsedResultType.WIFI ? Barcode.TYPE_WIFI : Barcode.TYPE_TEXT;
            int format = r.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.FORMAT_QR_CODE : Barcode.FORMAT_CODE_128;
            barcodes.add(new Barcode(r.getText(), format, valueType, new Rect(left, top, right, bottom)));
        }
        return barcodes;
    }

    /** Turns a w x h luma plane clockwise by 0, 90, 180 or 270 degrees. */
    private static byte[] rotate(byte[] src, int w, int h, int degrees) {
        if (degrees % 360 == 0) return src;
        byte[] dst = new byte[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i;
                switch ((degrees % 360 + 360) % 360) {
                    case 90: i = x * h + (h - 1 - y); break;
                    case 180: i = (h - 1 - y) * w + (w - 1 - x); break;
                    default: i = (w - 1 - x) * h + y; break;
                }
                dst[i] = src[y * w + x];
            }
        }
        return dst;
    }
}
