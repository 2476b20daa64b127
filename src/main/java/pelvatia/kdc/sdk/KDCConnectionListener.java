/*
 * Callback that reports a connection state change as an integer, together with a Bluetooth device.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

/** Told of connection state changes when no KDCConnectionListenerEx is set; the device may be null. */
public interface KDCConnectionListener {
    void ConnectionChanged(BluetoothDevice device, int state);
}
