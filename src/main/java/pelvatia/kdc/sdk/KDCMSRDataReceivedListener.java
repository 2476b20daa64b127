/*
 * Callback that takes each magnetic card item as one KDCData.
 */
package pelvatia.kdc.sdk;

/** Receives magnetic card data. */
public interface KDCMSRDataReceivedListener {
    void MSRDataReceived(KDCData data);
}
