/*
 * Groups four package-private callback interfaces: connection-state and error events tied to a
 * KDCDevice, data passed as a byte array plus a length, and scan results with a BluetoothDevice or
 * a failure code.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;

 class KDCConnectionObserver {
    interface ConnectionStateListenerEx {
        void onConnectionChangedEx(KDCDevice device, int state);
    }

    interface HandleDataListener {
        void onHandleReceivedData(byte[] data, int length);
    }

    interface ErrorListener {
        void onError(KDCDevice device, int errorCode);
    }

    interface ScanListener {
        void onDeviceScanned(String type, String subType, String name, BluetoothDevice device);

        void onScanFailed(int errorCode);
    }
}
