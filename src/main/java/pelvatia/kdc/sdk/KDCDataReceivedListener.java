/*
 * Single-method callback that takes one KDCData object per delivery.
 */
package pelvatia.kdc.sdk;

/** Receives data no other listener takes: key events, unknown data, and any type whose own listener is not set. */
public interface KDCDataReceivedListener {
    void DataReceived(KDCData data);
}
