/*
 * Callback that takes each GPS item as one KDCData object.
 */
package pelvatia.kdc.sdk;

/** Receives GPS data. */
public interface KDCGPSDataReceivedListener {
    void GPSDataReceived(KDCData data);
}
