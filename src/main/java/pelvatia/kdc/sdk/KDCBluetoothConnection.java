/*
 * Runs an RFCOMM link through three worker threads. ConnectThread dials out, AcceptThread waits
 * for an incoming connection, and whichever gets a socket first hands it to connected(), which
 * cancels the other and starts a ReadThread. All thread fields change under this object's monitor.
 * Each worker passes itself to connected(), so one that was replaced or stopped meanwhile only
 * closes its socket. States travel as numbers through setState (0 none, 1 listening, 2 connecting,
 * 3 connected, 4 disconnected, 5 failed), which also keeps mIsConnected, and stop() tears
 * everything down while ConnectionLost reports the end once.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth classic link to a reader over a serial (RFCOMM) socket, secure or insecure as
 * enableSecureSocket says. connect() opens the socket on a worker thread, start() listens for the
 * reader to connect. Incoming data is read on a dedicated thread, and every state change is
 * reported to the listener on a newly started thread.
 */
class KDCBluetoothConnection implements KDCConnection {
    private static final String TAG = "KDCBluetoothConn";

    /**
     * Serial port profile. Used both to connect and as the service record when listening.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Name of the service record published while listening; only AcceptThread uses it.
     */
    private static final String SERVICE_NAME = "KDCReader";

    // Thread names
    private static final String BT_STATE_THREAD_NAME    = "BtStateThread";
    private static final String BT_CONNECT_THREAD_NAME  = "BtConnectThread";
    private static final String BT_ACCEPT_THREAD_NAME   = "BtAcceptThread";
    private static final String BT_READ_THREAD_NAME    = "BtReadThread";

    // Member object
    private final BluetoothAdapter mAdapter;
    /**
     * Set by connect() to the target before the link exists, so states 2 and 5 carry it. An
     * accepted connection replaces it with the remote device, and stop() clears it.
     */
    private KDCDevice<BluetoothDevice> connectedDevice;
    /**
     * Read when a worker is built, so enableSecureSocket affects only the next connect() or
     * start().
     */
    private boolean mSecureSocket;

    // Threads
    private ConnectThread mConnectThread;
    private AcceptThread mAcceptThread;
    private ReadThread mReadThread;

    // Connection state
    private int mState;
    /**
     * Volatile because writeCommand and KDCReader read it while setState writes it on other
     * threads.
     */
    private volatile boolean mIsConnected;
    /**
     * True only while stop() runs with a user request.
     */
    private boolean isDisconnectByUser;

    // Connection observer
    private KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx;
    /**
     * Called on the read thread with the reused read buffer; release() sets it to null.
     */
    private KDCConnectionObserver.HandleDataListener dataListener;

    KDCBluetoothConnection(KDCConnectionObserver.ConnectionStateListenerEx connectionListener,
                           KDCConnectionObserver.HandleDataListener dataListener,
                           boolean secureSocket) {
        // Null on a device without Bluetooth; connect() then returns false and start() starts
        // nothing.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mSecureSocket = secureSocket;

        this.stateListenerEx = connectionListener;
        this.dataListener = dataListener;
    }

    /**
     * Updates mIsConnected before mState. The listener is called on a separate thread with the
     * device of this moment, so it never runs on the read thread or inside this object's monitor.
     */
    private synchronized void setState(final int newState) {
        LogUtils.LOGD(TAG, "setState() " + mState + " -> " + newState);

        switch (newState) {
            case 3:     // connected
                // States 1 and 2 fall to default and leave the flag as it was.
                mIsConnected = true;
                break;

            case 0:     // none
            case 4:     // disconnected
            case 5:     // connection failed
                mIsConnected = false;
                break;

            default:
                break;
        }

        mState = newState;

        // Captured now because stop() clears connectedDevice right after reporting, and the
        // listener thread runs later.
        final KDCDevice device = connectedDevice;
        Thread thread = new Thread(BT_STATE_THREAD_NAME) {
            @Override
            public void run() {
                if (stateListenerEx != null)
                    stateListenerEx.onConnectionChangedEx(device, newState);
            }
        };
        thread.start();
    }

    /**
     * Reports the end of a live link once: idle (0) after a user request, otherwise disconnected
     * (4). Does nothing when the link is already down.
     */
    private synchronized void ConnectionLost() {
        if (!mIsConnected)
            return;

        if (isDisconnectByUser)
            setState(0);
        else
            setState(4);

        // Reset here so a later loss found by the read thread reports 4, not 0.
        isDisconnectByUser = false;
    }

    /**
     * Takes over a connected socket and ends the other of connecting and listening. A thread that
     * was cancelled meanwhile gets its socket closed instead.
     */
    private synchronized void connected(BluetoothSocket socket, KDCDevice<BluetoothDevice> device, Thread from) {
        // For example, calling connect() twice replaces the first ConnectThread. If that thread
        // still connects, it arrives here as neither current thread and its socket is closed.
        if (from != mConnectThread && from != mAcceptThread) {
            closeSocket(socket);
            return;
        }
        // Whichever of dialling and listening did not win is cancelled; a cancelled ConnectThread
        // does not report state 5.
        if (mConnectThread != null && mConnectThread != from)
            mConnectThread.cancel();
        mConnectThread = null;

        if (mAcceptThread != null && mAcceptThread != from)
            mAcceptThread.cancel();
        mAcceptThread = null;

        // An accepted link replaces the device given to connect().
        connectedDevice = device;

        // A previous read thread is cancelled first; its cancelled flag keeps it from reporting
        // the old link as lost.
        if (mReadThread != null)
            mReadThread.cancel();

        mReadThread = new ReadThread(socket);
        // Sets mIsConnected before the read thread runs, so KDCReader finds the link up once it
        // hears of state 3.
        setState(3);
        mReadThread.start();
    }

    /**
     * Listens for the reader to connect. The listening state (1) is reported once the server
     * socket is open.
     */
    @Override
    public synchronized void start() {
        // A repeated start() drops the earlier listener before opening a new one.
        if (mAcceptThread != null)
            mAcceptThread.cancel();

        mAcceptThread = null;
        if (mAdapter != null) {
            mAcceptThread = new AcceptThread(mSecureSocket);
            mAcceptThread.start();
        }
    }

    /**
     * Reports connecting (2) and opens the socket on a worker thread. Returns whether the connect
     * was accepted, without waiting for the link.
     *
     * @param device  The Bluetooth device to connect
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized boolean connect(KDCDevice device) {
        // Anything other than a "BLUETOOTH" device returns false with no state change.
        if (mAdapter != null && device != null && device.GetType().equals(KDCDevice.Type.BLUETOOTH)
                && device.GetDevice() instanceof BluetoothDevice) {
            // A pending dial is cancelled, but a live read thread is left until connected()
            // replaces it.
            if (mConnectThread != null)
                mConnectThread.cancel();

            // Set before setState(2) so that report and a later failure carry the target device.
            connectedDevice = device;

            // Report that the connection is being opened
            setState(2);

            // The unchecked cast rests on the instanceof test above.
            mConnectThread = new ConnectThread((KDCDevice<BluetoothDevice>) device, mSecureSocket);
            mConnectThread.start();
            return true;
        }

        return false;
    }

    @Override
    public void stop(boolean isUserRequest) {
        // The whole teardown holds the monitor, so connected() cannot run halfway through it. A
        // worker that finishes afterwards finds itself no longer current and closes its socket.
        synchronized (this) {
            // Must be set before ConnectionLost, which then reports idle (0) for a user request
            // instead of disconnected (4).
            isDisconnectByUser = isUserRequest;

            if (mConnectThread != null)
                mConnectThread.cancel();
            mConnectThread = null;

            if (mAcceptThread != null)
                mAcceptThread.cancel();
            mAcceptThread = null;

            // Cancelling sets the read thread's flag, so it stays silent and the loss is reported
            // by ConnectionLost below.
            if (mReadThread != null)
                mReadThread.cancel();
            mReadThread = null;

            // Stopping an idle connection reports nothing.
            ConnectionLost();
            // Reset again because ConnectionLost returns before its own reset when the link was
            // already down.
            isDisconnectByUser = false;

            // Cleared after the report, whose thread already captured the device.
            connectedDevice = null;
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean isSecureSocket() {
        return mSecureSocket;
    }

    @Override
    public void enableSecureSocket(boolean enable) {
        mSecureSocket = enable;
    }

    @Override
    public boolean isWakeupNeeded() {
        return true;
    }

    @Override
    public boolean writeCommand(byte[] cmdBuffer) throws IOException {
        // The one-argument form passes delay as true.
        return writeCommand(cmdBuffer, true);
    }

    /**
     * Writes the whole buffer to the socket at once, with or without delay. Returns false when no
     * link is up; a failed write throws.
     */
    @Override
    public boolean writeCommand(byte[] cmdBuffer, boolean delay) throws IOException {
        ReadThread readThread;
        synchronized (this) {
            // Only the lookup holds the monitor; the write runs outside it, so a slow write does
            // not block stop() or connected().
            readThread = mReadThread;
        }

        if (readThread == null || !mIsConnected)
            return false;

        // Throws an IOException when the socket gave no output stream.
        readThread.write(cmdBuffer);
        return true;
    }

    @Override
    public void enableConnectionStateListener(boolean isEnable) {
    }

    @Override
    public void enableHandleDataListener(boolean isEnable) {
    }

    @Override
    public KDCDevice getDevice() {
        return connectedDevice;
    }

    @Override
    public void setService(String kdcMode, IBinder service) {
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        // No device info is cached for this link.
        return null;
    }

    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener listener) {
        return false;
    }

    @Override
    public void stopScan() {
    }

    /**
     * Unlike stop(), this also drops the data listener.
     */
    @Override
    public void release() {
        dataListener = null;

        // stop(true) reports idle (0) when a link was up.
        stop(true);
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            // Accepts null for paths that never created a socket.
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens an outgoing link to the device. A failure reports connection failed (5) unless the
     * thread was cancelled.
     */
    private class ConnectThread extends Thread {
        private final KDCDevice<BluetoothDevice> device;
        private final boolean secure;
        /**
         * Guarded by this thread object's own monitor, not the connection's, so cancel() can read
         * it while run() blocks in connect().
         */
        private BluetoothSocket socket;
        private volatile boolean canceled;

        ConnectThread(KDCDevice<BluetoothDevice> device, boolean secure) {
            setName(BT_CONNECT_THREAD_NAME);
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            LogUtils.LOGD(TAG, "BEGIN " + BT_CONNECT_THREAD_NAME);
            BluetoothSocket tmpSocket = null;
            try {
                BluetoothDevice btDevice = device.GetDevice();
                // The insecure socket skips authentication.
                if (secure)
                    tmpSocket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                else
                    tmpSocket = btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

                // run() publishes the socket before checking canceled, and cancel() sets canceled
                // before reading the socket, so one of them always closes it.
                synchronized (this) {
                    socket = tmpSocket;
                }
                if (canceled) {
                    closeSocket(tmpSocket);
                    return;
                }

                // Blocks until the link is up or fails
                tmpSocket.connect();
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                closeSocket(tmpSocket);

                // A cancel() closing the socket also lands here, and is kept silent.
                if (!canceled)
                    setState(5);
                return;
            }

            // connected() may still find this thread replaced and close the socket.
            connected(tmpSocket, device, this);
        }

        void cancel() {
            canceled = true;

            BluetoothSocket tmpSocket;
            synchronized (this) {
                tmpSocket = socket;
            }
            closeSocket(tmpSocket);
        }
    }

    /**
     * Waits for the reader to connect to this device, then hands the socket over as a live link.
     */
    private class AcceptThread extends Thread {
        private final boolean secure;
        private BluetoothServerSocket serverSocket;
        private volatile boolean canceled;

        AcceptThread(boolean secure) {
            setName(BT_ACCEPT_THREAD_NAME);
            this.secure = secure;
        }

        @Override
        public void run() {
            LogUtils.LOGD(TAG, "BEGIN " + BT_ACCEPT_THREAD_NAME);
            BluetoothSocket socket;
            try {
                BluetoothServerSocket tmpServerSocket;
                if (secure)
                    tmpServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
                else
                    tmpServerSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);

                synchronized (this) {
                    serverSocket = tmpServerSocket;
                }
                // Same publish-then-check order as ConnectThread, so a cancel() during listen
                // setup still closes the server socket.
                if (canceled) {
                    tmpServerSocket.close();
                    return;
                }

                // Listening for a connection
                setState(1);

                // Blocks until a connection comes in or the server socket is closed
                socket = tmpServerSocket.accept();
                // Closed after the first connection, so one start() accepts a single reader.
                tmpServerSocket.close();
            } catch (IOException | SecurityException e) {
                // Every failure, including a cancel, ends listening without a state report.
                LogUtils.LOGD(TAG, "END " + BT_ACCEPT_THREAD_NAME + " " + e);
                return;
            }

            BluetoothDevice remoteDevice = socket.getRemoteDevice();
            KDCDevice<BluetoothDevice> device = new KDCDevice<>(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_CLASSIC, remoteDevice);
            try {
                // getName can throw a SecurityException without the Bluetooth connect permission;
                // the link then goes ahead unnamed.
                device.setDeviceName(remoteDevice.getName());
                device.setKdcName(remoteDevice.getName());
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            connected(socket, device, this);
        }

        void cancel() {
            canceled = true;
            // Closing does not always wake accept(), so the thread is interrupted as well.
            interrupt();

            BluetoothServerSocket tmpServerSocket;
            synchronized (this) {
                tmpServerSocket = serverSocket;
            }
            try {
                if (tmpServerSocket != null)
                    tmpServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This thread runs during a connection with a device.
     * It handles all incoming data.
     */
    private class ReadThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        /**
         * Reused for every read. The listener is called synchronously with this array, so it must
         * consume or copy the bytes before returning.
         */
        private final byte[] buffer = new byte[2048];
        private volatile boolean canceled;

        ReadThread(BluetoothSocket socket) {
            setName(BT_READ_THREAD_NAME);
            this.socket = socket;

            // If either stream lookup fails, its field stays null. The first read then fails and
            // is treated as a lost link, and write() throws.
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        @Override
        public void run() {
            LogUtils.LOGD(TAG, "BEGIN " + BT_READ_THREAD_NAME);

            // Keep reading from the socket while connected
            while (!canceled) {
                try {
                    // Blocks until data arrives or cancel() closes the socket.
                    int numBytes = inputStream.read(buffer);
                    // End of stream is turned into an exception so it takes the same loss path as
                    // a read error.
                    if (numBytes < 0)
                        throw new IOException("End of stream");

                    // Send the obtained bytes to the data listener
                    if (numBytes > 0 && dataListener != null)
                        dataListener.onHandleReceivedData(buffer, numBytes);
                } catch (Exception e) {
                    // A read failure ends the thread and reports the loss, unless stop() ended it.
                    if (!canceled) {
                        LogUtils.LOGD(TAG, "disconnected " + e);
                        // Closing the socket first makes any further write fail as well.
                        closeSocket(socket);
                        ConnectionLost();
                    }
                    break;
                }
            }

            LogUtils.LOGD(TAG, "END " + BT_READ_THREAD_NAME);
        }

        void write(byte[] bytes) throws IOException {
            if (outputStream == null)
                throw new IOException("No output stream");

            // Runs on the caller's thread, alongside the blocking read on this one.
            outputStream.write(bytes);
            outputStream.flush();
        }

        /**
         * Closes the socket and wakes a blocked read. The loss is reported by the caller.
         */
        void cancel() {
            canceled = true;
            // Both interrupt and close are used; close is what makes a blocked socket read throw.
            interrupt();
            closeSocket(socket);
        }
    }
}
