/*
 * Callback that reports an integer connection state for a transport-neutral KDCDevice.
 */
package pelvatia.kdc.sdk;

/** Told of connection state changes with the device of any transport. */
public interface KDCConnectionListenerEx {
    void ConnectionChangedEx(KDCDevice device, int state);
}
