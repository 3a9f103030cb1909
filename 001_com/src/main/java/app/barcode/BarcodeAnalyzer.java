/*
 * Wraps an ML Kit barcode scanner as a TaskAnalyzer. The constructor picks one format, process
 * hands each InputImage to the scanner and returns its asynchronous Task of results, and close
 * releases the base analyzer before the scanner.
 */
package app.barcode;

import util.TaskAnalyzer;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class BarcodeAnalyzer extends TaskAnalyzer<List<Barcode>> {

    private final BarcodeScanner scanner;

    public BarcodeAnalyzer(int type) {
        BarcodeScannerOptions.Builder builder = new BarcodeScannerOptions.Builder();

        // Type 0 limits detection to QR codes only; any other value limits it to Code 128 only.
        if (type == 0) {
            builder.setBarcodeFormats(
                    Barcode.FORMAT_QR_CODE, new int[0]);
        } else {
            builder.setBarcodeFormats(Barcode.FORMAT_CODE_128, new int[0]);
        }
        scanner = BarcodeScanning.getClient(builder.build());
    }

    @Override
    public void close() {
        super.close();
        scanner.close();
    }

    @Override
    protected Task<List<Barcode>> process(InputImage image) {
        return scanner.process(image);
    }

}
