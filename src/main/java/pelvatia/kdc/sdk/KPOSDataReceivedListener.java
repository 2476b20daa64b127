/*
 * Callback that receives one KPOSData for each event frame.
 */
package pelvatia.kdc.sdk;

/** Receives the event frames of payment readers. */
public interface KPOSDataReceivedListener {
    void POSDataReceived(KPOSData data);
}
