package app.wifi.pack;

/**
 * A call back interface for update on network scanning events
 */
public interface ScanCallback {

    /**
     * A label string associated with the (imported or scanned) image
     * @param label the label string
     */
     void onScanned(String label);

    /**
     * Fail to extract meaningful network configuration data from the image
     * @param reason error message reporting the reason for failing
     */
     void onScanFailed(String reason);

}
