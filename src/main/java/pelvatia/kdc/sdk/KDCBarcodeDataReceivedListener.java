/*
 * Callback contract for handing each scanned barcode to the app.
 */
package pelvatia.kdc.sdk;

/** Receives scanned barcodes, each on its own thread. */
public interface KDCBarcodeDataReceivedListener {
    void BarcodeDataReceived(KDCData data);
}
