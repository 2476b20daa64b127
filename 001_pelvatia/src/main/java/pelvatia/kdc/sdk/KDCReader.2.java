package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener
{
    /**
     * Static, so every KDCReader instance shares this one receive buffer. Clearing it in one
     * reader discards bytes gathered for any other.
     */
    private final static KDCBuffer rxBuffer = new KDCBuffer();
    private int _numberOfTries;
    private int _lengthOfMessage;
    private volatile boolean isNotificationEnabled;
    private Lock connLock;
    private Condition connCond;
    private Lock cmdLock;
    private Condition cmdCond;
    private byte[] resultBuffer;
    private States _deviceState;
    private ConfigThread configThread;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    /**
     * Kept in step with stateVector. Each connection event adds one entry to both, and the two are
     * removed together, so a null device is still queued to keep them paired.
     */
    private Vector<KDCDevice> deviceVector;
    private Vector<Integer> stateVector;
    private WeakReference<Context> _wrContext;
    private KDCDataReceivedListener _dataReceivedListener;
    private KDCGPSDataReceivedListener _gpsDataReceivedListener;
    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
    private KDCMSRDataReceivedListener _msrDataReceivedListener;
    private KDCNFCDataReceivedListener _nfcDataReceivedListener;
    private KPOSDataReceivedListener _posDataReceivedListener;
    private KDCConnectionListener _kdcConnectionListener;
    private KDCConnection _connection;
    private KDCErrorListener kdcErrorListener;
    private KDCDevice<?> currentDevice;
    private ArrayList<KDCDevice<?>> mAvailBondedDeviceList;
    private ArrayList<KDCDevice<?>> mAvailScannedDeviceList;
    private ArrayList<KDCDevice<?>> mAvailUsbDeviceList;
    private KDCScanResultListener mScanResultListener;
    private Handler _mainHandler;
    private KDCReaderSettingManager settingManager;
    private States _lastCommandState;
    private boolean _isStartOnly;
    private boolean _eventFired;
    private int _retryNum;

    private boolean _secureSocket;

    /**
     * COMMAND_STATE marks a command waiting for its reply. COMMAND_SUCCESSFUL and COMMAND_FAILED
     * are the outcomes the command paths read back.
     */
    private enum States
    {
        IDLE_STATE,
        NOTIFY_STATE,
        WEDGE_STATE,
        SYNC_STATE,
        DISCONNECT_STATE,
        COMMAND_STATE,
        COMMAND_SUCCESSFUL,
        COMMAND_FAILED
    }

    /**
     * With a Bluetooth device this connects synchronously. Without one it either only starts the
     * connection or tries Connect and falls back to Listen. The mode is always set to Bluetooth
     * classic first.
     */
    private void initialize(BluetoothDevice btDevice, boolean isStartOnly,
                            KDCDataReceivedListener dataReceivedListener,
                            KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                            KDCGPSDataReceivedListener gpsDataReceivedListener,
                            KDCMSRDataReceivedListener msrDataReceivedListener,
                            KDCNFCDataReceivedListener nfcDataReceivedListener,
                            KPOSDataReceivedListener posDataReceivedListener,
                            KDCConnectionListener kdcConnectionListener,
                            boolean secureSocket) {
        _isStartOnly = isStartOnly;
        _secureSocket = secureSocket;

        if (btDevice != null) {
            KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>("BLUETOOTH", "CLASSIC", btDevice);
            kdcDevice.setDeviceName(btDevice.getName());
            kdcDevice.setKdcName(btDevice.getName());
            setCurrentDevice(kdcDevice);
        } else {
            setCurrentDevice(new KDCDevice<>());
        }

        SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);

        _dataReceivedListener = dataReceivedListener;
        _gpsDataReceivedListener = gpsDataReceivedListener;
        _barcodeDataReceivedListener = barcodeDataReceivedListener;
        _msrDataReceivedListener = msrDataReceivedListener;
        _nfcDataReceivedListener = nfcDataReceivedListener;
        _posDataReceivedListener = posDataReceivedListener;
        _kdcConnectionListener = kdcConnectionListener;

        if (btDevice == null) {
            if (_isStartOnly) {
                if (_connection != null) {
                    _connection.start();
                }
            } else {
                if (!Connect()) {
                    Listen();
                }
            }
        }
        else {
            connectSync(getCurrentDevice());
        }
    }

    /**
     * Only one listener is called. The extended listener wins when set, and the plain one then
     * gets the BluetoothDevice, which may be null.
     */
    private void fireKDCConnectionListener(KDCDevice kdcDevice, BluetoothDevice btDevice, int state) {
        if (kdcConnectionListenerEx != null) {
            kdcConnectionListenerEx.ConnectionChangedEx(kdcDevice, state);
        }
        else if (_kdcConnectionListener != null) {
            _kdcConnectionListener.ConnectionChanged(btDevice, state);
        }
    }

    /**
     * Events are queued and drained in arrival order. If a listener call raises another event on
     * this thread, that event is handled by this loop rather than by a nested one.
     */
    @Override
    public void onConnectionChangedEx(KDCDevice device, int state) {
        Log.i("KDCReader", "ConnectionChangedEx (" + state + ")");

        KDCConnection storedConnection;
        KDCDevice storedDevice;
        boolean fireListener;

        if (device != null) {
            deviceVector.add(device);
        }
        else {
            deviceVector.add(null);
        }

        stateVector.add(state);

        while (!stateVector.isEmpty())
        {
            // Events not handled in the switch below are passed on only while notifications are
            // enabled.
            fireListener = isNotificationEnabled;
            storedConnection = _connection;
            storedDevice = deviceVector.remove(0);
            BluetoothDevice btDevice = null;

            if (storedDevice != null && storedDevice.GetType().equals("BLUETOOTH")) {
                try {
                    btDevice = (BluetoothDevice) storedDevice.GetDevice();
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            }

            state = stateVector.remove(0);

            switch (state)
            {
                // The connection ended or never came up. Waiting commands are woken so they stop
                // blocking until their timeout, though they still count as failed.
                case 0:
                case 4:
                case 5:
                    if (storedConnection != null) {
                        storedConnection.setCachedKDCDeviceInfo(null);
                    }

                    cmdLock.lock();
                    try {
                        cmdCond.signalAll();
                    } finally {
                        cmdLock.unlock();
                    }

                    // State 0 goes to connectionNone with the current retry count and keeps the
                    // current notification setting. States 4 and 5 always notify and turn
                    // notifications on.
                    if (state == 0) {
                        connectionNone(_retryNum);
                    } else {
                        fireListener = true;
                        isNotificationEnabled = fireListener;
                        if (state == 4) {
                            connectionLost();
                        } else {
                            connectionFailed();
                        }
                    }
                    break;

                // Connected. Any earlier config thread is interrupted so only one configures the
                // reader. This event is not passed to listeners here.
                case 3:
                    if (storedConnection != null) {
                        setCurrentDevice(storedConnection.getDevice());
                    }

                    isNotificationEnabled = true;

                    fireListener = false;
                    if (configThread != null) {
                        configThread.interrupt();
                    }

                    configThread = new ConfigThread(this, storedConnection, storedDevice);
                    configThread.start();
                    break;

                // Configuration done. Threads waiting on connCond are released after the reader is
                // configured.
                case 6:
                {
                    configureKDCReader(storedConnection);

                    connLock.lock();
                    try {
                        connCond.signalAll();
                    } finally {
                        connLock.unlock();
                    }
                    break;
                }
            }

            if (fireListener) {
                // The retry count restarts whenever a state change reaches a listener.
                _retryNum = 0;
                fireKDCConnectionListener(storedDevice, btDevice, state);
            }
        }
    }

    @Override
    public void onHandleReceivedData(byte[] buf, int len) {
        if (IsPOSSupported()) {
            handleReceivedPOSData(buf, len);
        } else {
            handleReceivedKDCData(buf, len);
        }
    }

    @Override
    public void onDeviceScanned(final String type, final String subType, String name, final BluetoothDevice device) {
        // Only devices whose name starts with "KDC" are kept. Devices with no name are skipped.
        if (device.getName() != null && device.getName().startsWith("KDC"))
        {
            boolean isAlreadyAvailDevice = false;

            for (KDCDevice<?> kdcDevice : mAvailScannedDeviceList)
            {
                // A device already in the list is not added again, so each scanned device is
                // reported once per list lifetime.
                if (kdcDevice.GetDevice().equals(device))
                {
                    isAlreadyAvailDevice = true;
                    break;
                }
            }

            if (!isAlreadyAvailDevice) {
                final KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>();
                kdcDevice.setType(type);
                kdcDevice.setSubType(subType);
                kdcDevice.setDeviceName(name);
                kdcDevice.setKdcName(name);
                kdcDevice.setDevice(device);

                final KDCDevice retKdcDevice = kdcDevice;

                mAvailScannedDeviceList.add(kdcDevice);

                // The list is updated on the calling thread, but the callback is posted to the
                // main handler. Without a handler the device is listed but not reported.
                if (_mainHandler != null) {
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mScanResultListener != null) {
                                mScanResultListener.onDeviceScanned(retKdcDevice);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onScanFailed(final int errorCode) {
        if (_mainHandler != null) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mScanResultListener != null) {
                        mScanResultListener.onScanFailed(errorCode);
                    }
                }
            });
        }
    }

    @Override
    public void onError(final KDCDevice kdcDevice, final int errorCode)
    {
        if (kdcErrorListener != null) {
            kdcErrorListener.ErrorReceived(kdcDevice, errorCode);
        }
    }

    /**
     * The returned list is the reader's own list, not a copy. The next call for the same type
     * clears and refills it. An unknown type returns null.
     */
    public ArrayList<KDCDevice<?>> GetAvailableDeviceListEx(String deviceListType)
    {
        ArrayList<KDCDevice<?>> retList = null;

        switch (deviceListType)
        {
            case "BondedBluetooth":
                ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();

                mAvailBondedDeviceList.clear();
                for (BluetoothDevice device : devices) {
                    KDCDevice<BluetoothDevice> kdcBondDevice = new KDCDevice<>("BLUETOOTH");
                    // Device type needs API 18. Dual-mode and LE devices are both marked SMART,
                    // everything else CLASSIC.
                    if (Build.VERSION.SDK_INT >= 18) {
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL ||
                            device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            kdcBondDevice.setSubType("SMART");
                        } else {
                            kdcBondDevice.setSubType("CLASSIC");
                        }
                    } else {
                        kdcBondDevice.setSubType("CLASSIC");
                    }

                    kdcBondDevice.setDeviceName(device.getName());
                    kdcBondDevice.setKdcName(device.getName());
                    kdcBondDevice.setDevice(device);
                    mAvailBondedDeviceList.add(kdcBondDevice);
                }

                retList = mAvailBondedDeviceList;
                break;

            case "ScannedBluetooth":
                retList = mAvailScannedDeviceList;
                break;

            case "AttachedUsbDevice":
                mAvailUsbDeviceList.clear();
                if (Build.VERSION.SDK_INT >= 12) {
                    // If the context is gone or the API level is below 12, the result is an empty
                    // list.
                    Context context = _wrContext.get();
                    if (context != null) {
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

                        for (UsbDevice usbDevice : usbManager.getDeviceList().values())
                        {
                            if (KDCUsbConnection.isSupportedDevice(usbDevice))
                            {
                                KDCDevice<UsbDevice> kdcDevice = new KDCDevice<>("USB");
                                kdcDevice.setSubType("USB");
                                kdcDevice.setDeviceName(usbDevice.getDeviceName());
                                kdcDevice.setDevice(usbDevice);
                                mAvailUsbDeviceList.add(kdcDevice);
                            }
                        }
                    }
                }

                retList = mAvailUsbDeviceList;
                break;
        }

        return retList;
    }

    private synchronized void setCurrentDevice(KDCDevice<?> kdcDevice)
    {
        currentDevice = kdcDevice;
    }

    private synchronized KDCDevice<?> getCurrentDevice()
    {
        return currentDevice;
    }

    private KDCCommandResult execCommand(KDCCommand command) {
        KDCCommandResult result = null;
        // A non-zero wait time on the command overrides this default.
        long waitTime = IsPOSSupported() ? 10 * 1000 : 3 * 1000;  // if POS, wait time is 10 seconds. otherwise, KDC or others, 3 seconds

        if (command.GetWaitTime() != 0) {
            waitTime = command.GetWaitTime();
        }

        boolean isWakeUp = wakeupKDC();

        if (isWakeUp) {
            try {
                writeCommandToDevice(command.GetCommandBytes(), waitTime, false);
            } catch (IOException | RemoteException ioe) {
                ioe.printStackTrace();
                rxBuffer.clear();
                _lastCommandState =  States.COMMAND_FAILED;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                rxBuffer.clear();
                _lastCommandState =  States.COMMAND_FAILED;
            }

            // The last received byte is left out of the result. For example, 5 buffered bytes give
            // a 4-byte result, and a single byte gives a null result.
            int size = rxBuffer.size();
            if (size > 0) {
                size -= 1;
            }

            resultBuffer = null;
            if (size > 0)  {
                resultBuffer = rxBuffer.get(0, size);
            }
        }
        else {
            Log.w("KDCReader", "========== Wakeup kdc failed ============");
            resultBuffer = null;
        }

        _eventFired = false;

        result = new KDCCommandResult(command);
        result.setRawResult(resultBuffer);
        // Success only when the reply path left COMMAND_SUCCESSFUL. A failed wakeup leaves the
        // result null and the status as set by earlier commands.
        result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
        resultBuffer = null;
        rxBuffer.clear();
        changeDeviceState(States.IDLE_STATE);

        return result;
    }

    private KPOSCommandResult execCommand(KPOSCommand command) {
        KPOSCommandResult result = new KPOSCommandResult(command);

        if (!IsPOSSupported()) {
            result.setStatus(_lastCommandState == States.COMMAND_FAILED);
            changeDeviceState(States.IDLE_STATE);
        } else {
            wakeupKPOS();

            try {
                writeCommandToDevice(command.GetCommandBytes());
            } catch (IOException|RemoteException ie) {
                ie.printStackTrace();
                synchronized (this) {
                    resultBuffer = null;
                }
                _lastCommandState =  States.COMMAND_FAILED;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                synchronized (this) {
                    resultBuffer = null;
                }
                _lastCommandState =  States.COMMAND_FAILED;
            }

            _eventFired = false;

            synchronized (this) {
                result.setRawResult(resultBuffer);
                resultBuffer = null;
            }

            result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
            changeDeviceState(States.IDLE_STATE);
        }

        return result;
    }

    private KPOSCommandResult execDownloadCommand(KPOSCommand command) {
        KPOSCommandResult result = new KPOSCommandResult(command);
        // Downloads always wait 10 seconds, whatever the command's own wait time.
        long waitTime = 10 * 1000;  // if POS, wait time is 10 seconds.

        if (!IsPOSSupported()) {
            result.setStatus(_lastCommandState == States.COMMAND_FAILED);
            changeDeviceState(States.IDLE_STATE);
        } else {
            try {
                writeCommandToDevice(command.GetCommandBytes(), waitTime, true);
            } catch (IOException|RemoteException ie) {
                ie.printStackTrace();
                synchronized (this) {
                    resultBuffer = null;
                }
                _lastCommandState =  States.COMMAND_FAILED;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                synchronized (this) {
                    resultBuffer = null;
                }
                _lastCommandState =  States.COMMAND_FAILED;
            }

            _eventFired = false;

            synchronized (this) {
                result.setRawResult(resultBuffer);
                resultBuffer = null;
            }

            result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
            changeDeviceState(States.IDLE_STATE);
        }

        return result;
    }

    private boolean wakeupKDC()
    {
        boolean connected = false;

        // Without the ACTIVATED setting nothing is written and the wakeup reports failure. When
        // the connection says no wakeup is needed, it reports success at once.
        if (!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            connected = false;
        } else if (_connection == null || _connection.isWakeupNeeded()) {
            changeDeviceState(States.COMMAND_STATE);
            try {
                cmdLock.lock();
                // Up to 6 "W" writes, each waiting up to 500 ms for a reply. With no reply at all
                // this takes about 3 seconds.
                int maxWakeupCommand = 6;
                int numWriteCommands = 0;

                long waitTime = 500;
                do {
                    if (_connection != null) {
                        rxBuffer.clear();
                        LogUtils.LOGD("KDCReader", "WakeupKDC");
                        if (_connection.writeCommand("W".getBytes())) {
                            numWriteCommands += 1;
                            cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                        }
                    }

                    // Earlier writes may still be answered late. Each remaining reply gets its own
                    // wait, so they are not taken as the reply to the real command. For example,
                    // success on the 3rd write means two more waits of up to 500 ms.
                    if (_deviceState==States.COMMAND_SUCCESSFUL) {
                        connected = true;
                        // consume the replies to the remaining wakeup commands
                        while (numWriteCommands > 1) {
                            numWriteCommands -= 1;
                            changeDeviceState(States.COMMAND_STATE);
                            _lastCommandState = States.COMMAND_STATE;
                            cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                            if (_deviceState==States.COMMAND_SUCCESSFUL) {
                                connected = true;
                            }
                        }
                    } else if (_deviceState==States.COMMAND_FAILED) {
                        changeDeviceState(States.COMMAND_STATE);
                        _lastCommandState = States.COMMAND_STATE;
                    }

                    maxWakeupCommand -= 1;
                }
                while (_connection != null && !(_deviceState==States.COMMAND_SUCCESSFUL) && maxWakeupCommand > 0 && !connected);
            } catch (IOException|RemoteException ie) {
                ie.printStackTrace();
                connected = false;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                connected = false;
                Thread.currentThread().interrupt();
            } finally {
                cmdLock.unlock();
            }
        }
        else {
            connected = true;
        }

        return connected;
    }

    /**
     * Writes three "W" bytes 10 ms apart without waiting for replies. It reports success whenever
     * the writes do not throw, even with no connection.
     */
    private boolean wakeupKPOS() {
        boolean connected = false;

        if (settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            if (_connection == null || _connection.isWakeupNeeded()) {
                try {
                    for (int i = 0; i < 3; i++) {
                        if (_connection != null) {
                            _connection.writeCommand("W".getBytes());
                            Thread.sleep(10);
                        }
                    }

                    connected = true;
                } catch (IOException|RemoteException ie) {
                    ie.printStackTrace();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            } else {
                connected = true;
            }
        }

        return connected;
    }

    private void writeCommandToDevice(byte[] buffer) throws IOException, InterruptedException, RemoteException {
        writeCommandToDevice(buffer, IsPOSSupported() ? 10 * 1000 : 3 * 1000, false);
    }

    private void writeCommandToDevice(byte[] buffer, long waitTime, boolean isDownloadCommand) throws IOException, InterruptedException, RemoteException {
        boolean getResult = false;

        // With no connection or no bytes nothing is written, and _lastCommandState keeps its
        // previous value.
        if (_connection != null && buffer != null) {
            // POS replies are not cleared before sending, so bytes already in the buffer stay.
            if (!IsPOSSupported()) {
                rxBuffer.clear();
            }

            if (LogUtils.LOGGING_ENABLED && Log.isLoggable("KDCReaderW", Log.DEBUG))
            {
                for (int i = 0; i < buffer.length; i++)
                {
                    Log.d("KDCReaderW", String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, buffer[i], buffer[i]));
                }
            }

            if (!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
                changeDeviceState(States.COMMAND_FAILED);
                _lastCommandState = States.COMMAND_FAILED;
            } else {
                try {
                    // The lock is held from before the write until the wait ends. A reply
                    // signalled right after the write therefore cannot be missed.
                    cmdLock.lock();
                    changeDeviceState(States.COMMAND_STATE);
                    _lastCommandState = States.COMMAND_STATE;
                    _lengthOfMessage = 0;
                    _numberOfTries = 0;

                    boolean cmdOK;
                    if (isDownloadCommand) {
                        cmdOK = _connection.writeCommand(buffer, false);
                    }
                    else {
                        cmdOK = _connection.writeCommand(buffer);
                    }

                    if (cmdOK) {
                        // a wait time of -1 waits without a timeout
                        if (waitTime == -1) {
                            cmdCond.await();
                            getResult = true;
                        } else {
                            // False means the wait timed out before the reply path signalled.
                            getResult = cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                        }
                    }

                } finally {
                    // Runs on timeout, on a failed write and on an exception, so the command is
                    // marked failed before the lock is released.
                    if (!getResult) {
                        changeDeviceState(States.COMMAND_FAILED);
                        _lastCommandState = States.COMMAND_FAILED;
                    }

                    cmdLock.unlock();
                }

                if (_lastCommandState == States.COMMAND_FAILED) {
                    Log.w("KDCReader", "========== Command failed ============");
                }
            }
        }
    }

    /**
     * Sends without waiting for a reply and always returns to IDLE, so a reply to this command may
     * arrive while the reader is idle.
     */
    private void execCommandNoWait(KDCCommand command, boolean wakeup) {
        if (wakeup) {
            wakeupKDC();
        }

        rxBuffer.clear();

        try {
            if (settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) && _connection != null) {
                _connection.writeCommand(command.GetCommandBytes());
            }
        } catch (IOException|RemoteException ie) {
            ie.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        }

        changeDeviceState(States.IDLE_STATE);
    }
}
