/*
 * Callback that takes each NFC item as one KDCData object.
 */
package pelvatia.kdc.sdk;

/** Receives NFC data. */
public interface KDCNFCDataReceivedListener {
    void NFCDataReceived(KDCData data);
}
