package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Connection to a supported USB device through a CDC serial driver. Incoming data is read on a
 * dedicated thread, and every state change is reported to the listener on a newly started thread.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class KDCUsbConnection implements KDCConnection {
    private static final String TAG = "KDCUsbConn";

    // Supported USB device IDs
    private static final int KDC_USB_VENDOR_ID   = 0x1C40;
    private static final int KDC_USB_PRODUCT_ID  = 0x0439;

    /**
     * Maps vendor ID to its accepted product IDs. A device is supported only when both IDs match
     * an entry.
     */
    private static final Map<Integer, int[]> supportedDevices = new LinkedHashMap<>();

    static {
        supportedDevices.put(KDC_USB_VENDOR_ID, new int[] {KDC_USB_PRODUCT_ID});
    }

    // Thread names
    private static final String USB_STATE_THREAD_NAME   = "UsbStateThread";
    private static final String USB_READ_THREAD_NAME    = "UsbReadThread";

    // Member object
    private KDCUsbSerialDriver  usbSerialDriver;
    private KDCDevice<UsbDevice> connectedDevice;

    private WeakReference<Context> wrContext;

    // Threads
    private ReadThread  usbReadThread;

    // Constant
    private static final int READ_WAIT_TIME = 200;  // milliseconds
    private static final int WRITE_WAIT_TIME = 200; // milliseconds

    // Connection state
    private int     mState;
    /**
     * Volatile because the read thread polls it while setState writes it on other threads.
     */
    private volatile boolean   mIsConnected;
    private volatile boolean isDisconnectByUser;
    /**
     * Only the write lock is taken here. It keeps one driver write from overlapping another.
     */
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();

    // Connection observer
    private KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx;
    private boolean     isConnectionListenerEnabled = true;   //default is always enabled
    private KDCConnectionObserver.HandleDataListener dataListener;
    private KDCConnectionObserver.ErrorListener errorListener;

    /**
     * Returns false for a null device, an unknown vendor or an unlisted product ID.
     */
    static boolean isSupportedDevice(UsbDevice device) {
        if (device != null) {
            int[] pids = supportedDevices.get(device.getVendorId());
            if (pids != null) {
                int productId = device.getProductId();
                for (int pid : pids) {
                    if (productId == pid) return true;
                }
            }
        }

        return false;
    }

    KDCUsbConnection(Context context,
                     KDCConnectionObserver.ConnectionStateListenerEx connectionListener,
                     KDCConnectionObserver.HandleDataListener dataListener,
                     KDCConnectionObserver.ErrorListener errorListener) {
        wrContext = new WeakReference<>(context);
        usbSerialDriver = new KDCUsbCdcSerialDriver(context);

        this.stateListenerEx = connectionListener;
        this.dataListener = dataListener;
        this.errorListener = errorListener;
    }

    /**
     * Updates mIsConnected before mState. The listener is called on a separate thread, so it never
     * runs inside this object's monitor.
     */
    private synchronized void setState(int newState) {
        LogUtils.LOGD(TAG, "setState() " + mState + " -> " + newState);

        switch (newState) {
            case 3:     // connected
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

        // Physical state change callback
        Thread thread = new Thread(USB_STATE_THREAD_NAME) {
            @Override
            public void run() {
                // The listener, the enabled flag and connectedDevice are read when the thread
                // runs, not when setState was called. After stop() the listener can therefore
                // receive a null device.
                if (stateListenerEx != null && isConnectionListenerEnabled)
                    stateListenerEx.onConnectionChangedEx(connectedDevice, newState);
            }
        };
        thread.start();
    }

    private synchronized int getConnectionState() {
        return mState;
    }

    /**
     * Indicate that the connection attempt failed.
     */
    private void ConnectionFailed() {
        setState(5);
    }

    /**
     * Indicate that the connection was lost and notify the state listener.
     */
    private synchronized void ConnectionLost() {
        // The read thread and stop() may both get here for one loss; only the first reports it.
        if (!mIsConnected)
            return;

        // A user request ends in the idle state, otherwise in the disconnected state
        if (isDisconnectByUser)
            setState(0);
        else
            setState(4);

        // Reset so that a later loss not requested through stop() is reported as disconnected (4).
        isDisconnectByUser = false;
    }


    /**
     * Replaces any earlier read thread before starting a new one. The new thread reports the
     * connected state (3) itself once it runs.
     */
    private synchronized void startReadThread() {
        LogUtils.LOGD(TAG, "connected");

        // Start the thread that will handle reading data. The driver is already open for the new
        // link, so an earlier thread is only interrupted; its cancel() would close the driver.
        if (usbReadThread != null) {
            if (usbReadThread.isAlive())
                usbReadThread.interrupt();   //stop thread
        }

        usbReadThread = null;
        usbReadThread = new ReadThread(usbSerialDriver);
        usbReadThread.start();

    }

    @Override
    public void start() {
    }

    /**
     * Opens a connection to the given USB device.
     *
     * @param device  The USB device to connect
     */
    @Override
    public boolean connect(KDCDevice device) {
        // Anything other than a supported "USB" device returns false with no state change.
        if (device != null && device.GetType().equals(KDCDevice.Type.USB)) {
            UsbDevice usbDevice = (UsbDevice) device.GetDevice();
            if (usbDevice != null && isSupportedDevice(usbDevice)) {
                // Set before setState(2) so the state listener already sees the device being
                // opened.
                connectedDevice = device;
                // A stop() that found no link to end leaves the flag set; a new link starts clear.
                isDisconnectByUser = false;

                // Report that the connection is being opened
                setState(2);
                try {
                    if (usbSerialDriver.open(usbDevice)) {
                        // Start the thread that handles received data
                        startReadThread();
                        // True means the driver opened and the read thread was started. The
                        // connected state follows from that thread.
                        return true;
                    } else {
                        ConnectionFailed();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ConnectionFailed();
                }
            }
        }

        return false;
    }

    @Override
    public void stop(boolean isUserRequest) {
        // Must be set before cancel(). cancel() may call ConnectionLost, which then reports idle
        // (0) for a user request instead of disconnected (4).
        isDisconnectByUser = isUserRequest;

        if (usbReadThread != null) {
            if (usbReadThread.isAlive())
                usbReadThread.interrupt();   //stop thread

            usbReadThread.cancel();
        }
        usbReadThread = null;

        if (usbSerialDriver != null) {
            try {
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        connectedDevice = null;
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean isSecureSocket() {
        return false;
    }
    @Override
    public void enableSecureSocket(boolean enable) {
    }

    @Override
    public boolean isWakeupNeeded() {
        return false;
    }

    /**
     * Writes the bytes to the device one at a time with a short delay between them.
     *
     * @param cmdBuffer The bytes to write
     */
    @Override
    public boolean writeCommand(byte[] cmdBuffer) throws IOException, InterruptedException {
        return writeCommand(cmdBuffer, true);
    }

    /**
     * With delay, bytes are sent one at a time with a 10 ms pause, so a 3-byte command takes at
     * least 30 ms. The lock is taken per byte, not for the whole buffer. An empty buffer writes
     * nothing and returns false.
     */
    @Override
    public boolean writeCommand(byte[] cmdBuffer, boolean delay) throws IOException, InterruptedException {
        boolean bRet = false;
        if (delay) {
            byte[] sendBuffer = new byte[1];
            int dataIndex = 0;
            while (dataIndex < cmdBuffer.length) {
                int count = 0;
                try {
                    mReadWriteLock.writeLock().lock();
                    sendBuffer[0] = cmdBuffer[dataIndex];

                /*------------------------------------*/
                /*		Debugging Message Out		  */
                /*------------------------------------*/
                    if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format(Locale.US, "Write: [%d][%d:0x%x]", dataIndex, cmdBuffer[dataIndex], cmdBuffer[dataIndex]));
                    }

                    count = usbSerialDriver.write(sendBuffer, WRITE_WAIT_TIME);
                    // The result is true if any single byte write reported success.
                    if (count > 0)
                        bRet = true;

                    // Delay between bytes
                    Thread.sleep(10);
                } catch (IOException | InterruptedException e) {
                    // Rethrown unchanged. The finally block still releases the write lock.
                    throw e;
                } finally {
                    mReadWriteLock.writeLock().unlock();
                }

                // A write count of 0 leaves dataIndex in place, so the same byte is sent again.
                dataIndex += count;
            }
        } else {
        /*------------------------------------*/
		/*		Debugging Message Out		  */
		/*------------------------------------*/
            if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG, Log.DEBUG)) {
                for (int i = 0; i < cmdBuffer.length; i++) {
                    Log.d(TAG, String.format(Locale.US, "write: [%d][%d:0x%x]", i, cmdBuffer[i], cmdBuffer[i]));
                }
            }

            try {
                mReadWriteLock.writeLock().lock();
                // The whole buffer goes in one driver call. A partial write still counts as
                // success.
                int count = usbSerialDriver.write(cmdBuffer, WRITE_WAIT_TIME);
                if (count > 0)  bRet = true;
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }

        return bRet;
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
     * This thread runs during a connection with a device.
     * It handles all incoming data.
     */
    private class ReadThread extends Thread {
        private final KDCUsbSerialDriver usbSerialDriver;
        /**
         * Reused for every read. The listener is called synchronously with this array, so it must
         * consume or copy the bytes before returning.
         */
        private final byte[] buffer = new byte[2048];
        private int numBytes;

        ReadThread(KDCUsbSerialDriver serialDriver) {
            setName(USB_READ_THREAD_NAME);
            this.usbSerialDriver = serialDriver;

        }

        @Override
        public void run() {
            LogUtils.LOGD(TAG, "BEGIN " + USB_READ_THREAD_NAME);
            // Must come before the loop: it sets mIsConnected, without which the loop would exit
            // at once.
            setState(3);

            // Keep reading from the serial driver while connected
            while (isConnected() && !isInterrupted()) {
                try {
                    // Read from the serial driver
                    numBytes = usbSerialDriver.read(buffer, READ_WAIT_TIME);

                    /*------------------------------------*/
		            /*		Debugging Message Out		  */
		            /*------------------------------------*/
                    if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG, Log.DEBUG)) {
                        for (int i = 0; i < numBytes; i++) {
                            Log.d(TAG, String.format(Locale.US, "read: [%d][%d:0x%x]", i, buffer[i], buffer[i]));
                        }
                    }

                    // Send the obtained bytes to the data listener
                    if (dataListener != null)
                        dataListener.onHandleReceivedData(buffer, numBytes);
                } catch (IOException e) {
                    // Any read failure ends the thread and reports the loss once.
                    ConnectionLost();
                    break;
                } catch (Exception e) {
                    ConnectionLost();
                    e.printStackTrace();
                    break;
                }
            }

            LogUtils.LOGD(TAG, "END " + USB_READ_THREAD_NAME);
        }

        /**
         * Closes the driver. The loss is reported only if still connected, so a loop that already
         * called ConnectionLost is not reported twice.
         */
        void cancel() {
            try {
                if (usbSerialDriver != null)
                    usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //Make sure the state listener is notified when the connection is lost
            if (mIsConnected) {
                ConnectionLost();
            }
        }
    }

    /**
     * Unlike stop(), this also drops the data listener and the driver. connect() must not be
     * called afterwards, because usbSerialDriver is null.
     */
    @Override
    public void release() {
        dataListener = null;

        if (usbReadThread != null) {
            if (usbReadThread.isAlive())
                usbReadThread.interrupt();   //stop thread

            usbReadThread.cancel();
        }
        usbReadThread = null;

        if (usbSerialDriver != null) {
            try {
                usbSerialDriver.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        usbSerialDriver = null;
        connectedDevice = null;
    }
}
