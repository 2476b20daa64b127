/*
 * Callback that pairs the failing device with a numeric error code.
 */
package pelvatia.kdc.sdk;

/** Told of transport errors, such as a refused USB permission (62464). */
public interface KDCErrorListener {
    void ErrorReceived(KDCDevice device, int errorCode);
}
