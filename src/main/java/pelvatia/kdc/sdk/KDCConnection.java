/*
 * Declares the transport contract for one KDC device: connecting to a KDCDevice, a start, stop and
 * release lifecycle, scanning, writing raw command bytes, and switches for a secure socket and for
 * data and connection-state listeners.
 */
package pelvatia.kdc.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;

/**
 * Transport to one KDC device. Both writeCommand overloads declare IOException,
 * InterruptedException and RemoteException, so every caller must handle all three.
 */
interface KDCConnection {
    boolean connect(KDCDevice device);

    void start();

    void stop(boolean isUserRequest);

    void release();

    /**
     * Scan results arrive through the listener's onDeviceScanned and onScanFailed callbacks.
     */
    boolean startScan(KDCConnectionObserver.ScanListener listener);

    void stopScan();

    boolean writeCommand(byte[] command) throws IOException, InterruptedException, RemoteException;

    boolean writeCommand(byte[] command, boolean withDelay) throws IOException, InterruptedException, RemoteException;

    boolean isWakeupNeeded();

    void enableSecureSocket(boolean enable);

    boolean isSecureSocket();

    KDCDevice getDevice();

    boolean isConnected();

    KDCDeviceInfo getCachedKDCDeviceInfo();

    /**
     * Stores the value that getCachedKDCDeviceInfo reports.
     */
    void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo);

    void enableHandleDataListener(boolean enable);

    void enableConnectionStateListener(boolean enable);

    void setService(String name, IBinder service);
}
