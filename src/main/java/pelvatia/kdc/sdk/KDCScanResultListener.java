/*
 * Two callbacks: one call per reader found, and one for failure with a code.
 */
package pelvatia.kdc.sdk;

/** Told of readers found by a scan, on the main thread. */
public interface KDCScanResultListener {
    void onDeviceScanned(KDCDevice device);

    void onScanFailed(int errorCode);
}
