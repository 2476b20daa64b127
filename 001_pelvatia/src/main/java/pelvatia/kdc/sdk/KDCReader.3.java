package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Receives bytes from the connection in one of two framings (KDC byte stream or POS frames) and
 * turns them into command results and data events. Command callers and the receive path meet
 * through cmdLock/cmdCond; connect callers wait on connLock/connCond.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {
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

    private WeakReference<Context> _wrContext;

    private Lock cmdLock;
    private Condition cmdCond;

    private States _deviceState;
    private States _lastCommandState;
    private boolean _eventFired;
    private static final KDCBuffer rxBuffer = new KDCBuffer();
    private int _lengthOfMessage;
    private IncomingData _incomingData;
    private KDCData _wedgedData;

    private KDCConnection _connection;
    private int _numberOfTries;

    private Lock connLock;
    private Condition connCond;

    private volatile boolean _disconnectByUser;

    private KDCReaderSettingManager settingManager;

    private boolean bIsSoftwareTrigger;

    private KDCErrorListener kdcErrorListener;

    private UsbActionThread usbActionThread;

    /**
     * Sends a command and builds its result from whatever rxBuffer holds afterwards. The device is
     * always left in IDLE_STATE and rxBuffer is emptied, so the next bytes parse as idle traffic.
     */
    private KDCCommandResult execCommandWoTerminator(KDCCommand command)
    {
        int rxBufferSize = 0;

        wakeupKDC();

        try
        {
            if (command.GetWaitTime() != 0)
            {
                writeCommandToDevice(command.GetCommandWoTerminator(), command.GetWaitTime(), false);
            }
            else
            {
                writeCommandToDevice(command.GetCommandWoTerminator());
            }
        }
        catch (IOException | RemoteException ex)
        {
            rxBuffer.clear();
            _lastCommandState = States.COMMAND_FAILED;
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
            // Restores the interrupt flag so callers such as the Connect loops can see it through
            // isInterrupted().
            Thread.currentThread().interrupt();
            rxBuffer.clear();
            _lastCommandState = States.COMMAND_FAILED;
        }

        // The last received byte is left out of the result. A reply "AB@" (3 bytes) yields "AB". A
        // single-byte reply yields a null raw result.
        if (rxBuffer.size() > 0)
        {
            rxBufferSize = rxBuffer.size() - 1;
        }

        resultBuffer = null;
        if (rxBufferSize > 0)
        {
            resultBuffer = rxBuffer.get(0, rxBufferSize);
        }

        _eventFired = false; // Reset Event Fired Flag.
        KDCCommandResult result = new KDCCommandResult(command);
        result.setRawResult(resultBuffer);
        // Status is true only when the receive path recorded COMMAND_SUCCESSFUL. Write failures
        // force COMMAND_FAILED.
        result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);

        resultBuffer = null;
        rxBuffer.clear();
        changeDeviceState(States.IDLE_STATE);
        return result;
    }

    private byte[] resultBuffer;

    private void changeDeviceState(States newState)
    {
        if (newState != _deviceState) {
            _deviceState = newState;
        }
    }

    /**
     * Parses the KDC stream one byte at a time. Every byte is appended to rxBuffer before the
     * state switch, so status markers and packet headers count toward rxBuffer.size(). cmdCond is
     * signalled only while cmdLock is held.
     */
    private void handleReceivedKDCData(byte[] buf,int length)
    {
        _numberOfTries = 0;
        cmdLock.lock();     // for sync command

        try {
            for (int index = 0; length>index; index++){
                final byte value = buf[index];

                rxBuffer.put(value);

                if (LogUtils.LOGGING_ENABLED){
                    if (Log.isLoggable("KDCReaderR", Log.DEBUG)){
                        final String tmp = String.format("[" + _deviceState + "][%d][%d:0x%x]", rxBuffer.size(), value, value);
                        Log.d("KDCReaderR", "Received: " + tmp);
                    }
                }

                switch (_deviceState)
                {
                    case COMMAND_STATE:
                        switch (buf[index])
                        {
                            case 0x40: // @
                                changeDeviceState(States.COMMAND_SUCCESSFUL);
                                cmdCond.signal();
                                _lastCommandState = States.COMMAND_SUCCESSFUL;
                                break;
                            case 0x21: // !
                                changeDeviceState(States.COMMAND_FAILED);
                                cmdCond.signal();
                                _lastCommandState = States.COMMAND_FAILED;
                                break;
                            default:
                                break;
                        }
                        break;
                    case IDLE_STATE:
                        switch (buf[index]) {
                            case 0x03: // Wedge
                                changeDeviceState(States.WEDGE_STATE);
                                cmdCond.signal();
                                _incomingData.IsPacket = true;
                                _incomingData.IsNFCPacket = false;
                                _incomingData.TotalPacketLength = 0;
                                break;
                            case (byte) 0xAA: // NFC Wedge
                                changeDeviceState(States.WEDGE_STATE);
                                cmdCond.signal();
                                _incomingData.IsPacket = true;
                                _incomingData.IsNFCPacket = true;
                                _incomingData.TotalPacketLength = 0;
                                break;
                            default:
                                // Bytes outside a packet are not kept. Only 0x03 or 0xAA starts
                                // one.
                                rxBuffer.clear();

                                // With a software trigger, a '!' received while idle raises the
                                // no-read event instead of being ignored.
                                if (bIsSoftwareTrigger) {
                                    if (buf[index] == 0x21) // '!'
                                    {
                                        GenerateNoBarcodeReadEvent();
                                        Log.w("KDCReader", "===== Invalid input ========");
                                    }
                                }
                                break;
                        }
                        break;
                    case NOTIFY_STATE:
                        changeDeviceState(States.IDLE_STATE);
                        cmdCond.signal();
                        rxBuffer.clear();
                        break;
                    case WEDGE_STATE:

                        if (_incomingData.IsPacket) {
                            // The first byte (0x03 or 0xAA) stays at index 0, so bytes 1..3 are a
                            // 24-bit big-endian length. For example, 0x00 0x01 0x02 gives 258.
                            if (rxBuffer.size() == 4) // Total packet length is specified here.
                            {
                                _incomingData.TotalPacketLength = (((rxBuffer.get(1) & 0xff) << 16) |
                                        ((rxBuffer.get(2) & 0xff) << 8) |
                                        (rxBuffer.get(3) & 0xff));
                            }

                            if (_incomingData.TotalPacketLength > 0) {
                                // The payload is built one byte before the packet ends and
                                // delivered on the next byte. With a length of 10, data is built
                                // at size 11 and delivered at size 12. Until byte 4 arrives,
                                // TotalPacketLength is 0 and both checks wait.
                                if (rxBuffer.size() == _incomingData.TotalPacketLength + 1) {
                                    _wedgedData = createWedgeData();
                                }
                            }

                            if (_incomingData.TotalPacketLength > 0) {
                                if (rxBuffer.size() == _incomingData.TotalPacketLength + 2) {
                                    onDeviceDataReceived(_wedgedData);
                                    changeDeviceState(States.IDLE_STATE);
                                    cmdCond.signal();
                                    rxBuffer.clear();
                                } else if (rxBuffer.size() > _incomingData.TotalPacketLength + 2) {
                                    onDeviceDataReceived(_wedgedData);
                                    changeDeviceState(States.IDLE_STATE);
                                    cmdCond.signal();
                                    rxBuffer.clear();
                                }
                            }
                        }
                        break;
                    case DISCONNECT_STATE:
                        if (buf[index] == 0x0A) // '\n'
                        {
                            changeDeviceState(States.IDLE_STATE);
                            cmdCond.signal();
                            rxBuffer.clear();
                        }
                        break;
                    case SYNC_STATE:
                        if (buf[index] == 0x0A) // '\n'
                        {
                            changeDeviceState(States.IDLE_STATE);
                            cmdCond.signal();
                            rxBuffer.clear();
                        }
                        break;
                    // Bytes after the success marker keep accumulating. Another '@' discards
                    // everything collected. This state is left only when the command path resets
                    // to IDLE.
                    case COMMAND_SUCCESSFUL:
                        if (buf[index] == 0x40) // '@'
                        {
                            rxBuffer.clear();
                        }
                        break;
                    // Also reached in COMMAND_FAILED: any further byte returns to IDLE and wakes a
                    // waiter.
                    default:
                        changeDeviceState(States.IDLE_STATE);
                        cmdCond.signal();
                        break;
                }
            }
        } finally {
            cmdLock.unlock();
        }
    }

    private boolean _isConnectionConfirmStage;

    /**
     * Parses POS frames: STX (0x02), 'S' or 'E', two length bytes at [2] and [3], then the rest.
     * _lengthOfMessage is the whole frame size including the header, and a complete frame must
     * pass a CRC16 check. The index advances inside each case, not in the loop header.
     */
    private void handleReceivedPOSData(byte[] buf, int length)
    {
        if (LogUtils.LOGGING_ENABLED) {
            if (Log.isLoggable("KDCReaderR", Log.DEBUG)) {
                for (int i = 0; i < length; i++) {
                    Log.d("KDCReaderR", "Received: " + String.format("[%d][%d:%x]", i, buf[i], buf[i]));
                }
                Log.d("KDCReaderR", String.format("[State: " + _deviceState + "][Length: %d]", length));
            }
        }

        _numberOfTries = 0;
        cmdLock.lock();     // for sync command

        for (int index = 0; length > index; ) {
            switch (rxBuffer.size()) {
                case 0:
                    // One '@' at a frame boundary during connection confirmation is consumed as
                    // the confirmation, once.
                    if (_isConnectionConfirmStage && buf[index] == 0x40) {
                        LogUtils.LOGD("KDCReader", "Connection confirmed");
                        _isConnectionConfirmStage = false;
                        index++;
                        rxBuffer.clear();
                        break;
                    }
                    // Bytes before an STX are skipped one at a time until a frame start is found.
                    if (buf[index] != 0x02) // "STX"
                    {
                        LogUtils.LOGD("KDCReader", String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", buf[index], buf[index]));
                        index++;
                        rxBuffer.clear();
                        break;
                    }
                    rxBuffer.put(buf[index]);
                    index++;
                    break;
                case 1:
                    if (buf[index] != (byte) 0x53 && buf[index] != (byte) 0x45) // "'S' or 'E'"
                    {
                        Log.w("KDCReader", String.format(Locale.US, "Invalid Data Received(1) [%d:0x%x]", buf[index], buf[index]));
                        index++;
                        rxBuffer.clear();
                        break;
                    }
                    rxBuffer.put(buf[index]);
                    index++;
                    break;
                case 2:
                    rxBuffer.put(buf[index]);
                    index++;
                    break;
                case 3:
                    // Get the length of message from [2] and [3]
                    byte[] len = new byte[2];
                    rxBuffer.put(buf[index]);
                    index++;
                    len[0] = rxBuffer.get(2);
                    len[1] = rxBuffer.get(3);
                    _lengthOfMessage = KDCConverter.ToInt(len);
                    break;
                default:
                    // Copies only what both the input and the frame still need. For example, with
                    // a frame of 20 bytes, 4 already buffered and 30 left in input, 16 are copied
                    // and the last 14 bytes start the next frame. If the length field is no larger
                    // than the buffered header, num is 0 or less, one byte is skipped, and the
                    // size check below resets.
                    int num = Math.min(length - index, _lengthOfMessage - rxBuffer.size());
                    LogUtils.LOGD("KDCReader", "Index: " + index + " lenOfMessage: " + _lengthOfMessage + " rxBuffer.size(): " + rxBuffer.size() + " num: " + num);

                    if (num > 0) {
                        rxBuffer.put(buf, index, rxBuffer.size(), num);
                        index += num;
                    } else {
                        index++;
                    }

                    if (rxBuffer.size() == _lengthOfMessage) {
                        // A frame with a bad CRC is dropped without any event.
                        if (rxBuffer.isCRC16Valid() == false) {
                            rxBuffer.clear();
                            _lengthOfMessage = 0;
                            break;
                        }

                        if (_deviceState == States.COMMAND_STATE) {
                            // In COMMAND_STATE an 'S' frame is the command response. The whole
                            // frame, header and CRC included, goes to resultBuffer before the
                            // waiter is signalled. Other frames are delivered as data.
                            if (rxBuffer.get(1) == (byte) 0x53) {
                                changeDeviceState(States.COMMAND_SUCCESSFUL);

                                int size = _lengthOfMessage;

                                resultBuffer = rxBuffer.get(0, size);
                                cmdCond.signal();
                                _lastCommandState = States.COMMAND_SUCCESSFUL;
                                rxBuffer.clear();
                                _lengthOfMessage = 0;
                            } else {
                                byte[] buffer = rxBuffer.get(0, rxBuffer.size());
                                KPOSData posData = new KPOSData(buffer, buffer.length);
                                onDeviceDataReceived(posData);

                                rxBuffer.clear();
                                _lengthOfMessage = 0;
                            }
                        } else if (_deviceState == States.IDLE_STATE) {
                            // With no command pending, 'S' response frames are discarded.
                            if (rxBuffer.get(1) == (byte) 0x53) {
                                Log.w("KDCReader", "Response message is not acceptable in the idle state.");
                                rxBuffer.clear();
                                _lengthOfMessage = 0;
                            } else {
                                byte[] buffer = rxBuffer.get(0, rxBuffer.size());
                                KPOSData posData = new KPOSData(buffer, buffer.length);
                                onDeviceDataReceived(posData);

                                rxBuffer.clear();
                                _lengthOfMessage = 0;
                            }
                        } else
                        {
                            // In any other state, complete frames are dropped.
                            rxBuffer.clear();
                            _lengthOfMessage = 0;
                            Log.w("KDCReader", "This received data cannot be processed in [" + _deviceState + "].");
                        }
                    } else if (rxBuffer.size() > _lengthOfMessage) {
                        Log.e("KDCReader", "_rxBufferPtr can't be larger than lengthOfMessage. reset.");
                        rxBuffer.clear();
                        _lengthOfMessage = 0;
                    }
                    break;
            }
        }

        cmdLock.unlock();
    }

    /**
     * Stops any current link, clears the cached device info, and starts a connect. It then blocks
     * on connCond with no timeout and reports isConnected() at wake-up. The wait happens outside
     * synchronized(this), so other calls on this reader are not blocked meanwhile.
     */
    private boolean connectSync(KDCDevice targetDevice)
    {
        boolean connected = false;

        if (_connection == null) {
            Log.i("KDCReader", "connection is null");
            return false;
        }

        synchronized (this) {
            _connection.stop(true);
            _connection.setCachedKDCDeviceInfo(null);
            _disconnectByUser = false;

            // With auto connection mode on and the mode not EZVSP, the sub type picks the mode:
            // "SMART" is Bluetooth Smart, "USB" is USB host, anything else is classic. A null sub
            // type throws NullPointerException from the string switch.
            if(settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
                if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
                    KDCConstants.ConnectionMode mode;
                    String subType = targetDevice.GetSubType();
                    switch (subType) {
                        case "SMART":
                            mode = KDCConstants.ConnectionMode.BLUETOOTH_SMART;
                            break;
                        case "USB":
                            mode = KDCConstants.ConnectionMode.USB_HOST;
                            break;
                        default:
                            mode = KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC;
                            break;
                    }
                    SetConnectionMode(mode);
                }
            }

            if(_connection.connect(targetDevice) == false)
                return connected;
        }

        connLock.lock();
        try {
            connCond.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            connLock.unlock();
        }

        connected = _connection.isConnected();

        return connected;
    }

    /**
     * Disconnects first, then starts connecting without waiting for the outcome.
     */
    private void connect(KDCDevice<?> targetDevice, boolean bForce)
    {
        disconnect(bForce, false);

        synchronized (this) {
            _disconnectByUser = false;
            setCurrentDevice(targetDevice);

            if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
                if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
                    KDCConstants.ConnectionMode mode;
                    String subType = targetDevice.GetSubType();
                    switch (subType) {
                        case "SMART":
                            mode = KDCConstants.ConnectionMode.BLUETOOTH_SMART;
                            break;
                        case "USB":
                            mode = KDCConstants.ConnectionMode.USB_HOST;
                            break;
                        default:
                            mode = KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC;
                            break;
                    }
                    SetConnectionMode(mode);
                }
            }

            if (_connection != null) {
                _connection.connect(targetDevice);
            }
        }
    }

    /**
     * Tries each available Bluetooth device in order and returns on the first success. It stops
     * early if the user disconnected or the thread was interrupted. Any exception ends the attempt
     * with false.
     */
    public boolean Connect()
    {
        ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();

        try {
            for (BluetoothDevice targetDevice : devices)
            {
                boolean isLeDevice = false;
                // getType() exists only from API 18. LE and dual-mode devices are treated as
                // "SMART".
                if (Build.VERSION.SDK_INT >= 18 &&
                        (targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
                                targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                    isLeDevice = true;
                }
                KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>("BLUETOOTH", isLeDevice ? "SMART" : "CLASSIC", targetDevice);
                kdcDevice.setDeviceName(targetDevice.getName());
                kdcDevice.setKdcName(targetDevice.getName());
                setCurrentDevice(kdcDevice);

                if(connectSync(getCurrentDevice()) == true) {
                    return true;
                }

                if(_disconnectByUser == true)
                    return false;

                if(Thread.currentThread().isInterrupted() == true)
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A null target returns false. Only the wrapped BluetoothDevice is used; a new KDCDevice is
     * built from it.
     */
    public boolean Connect(KDCDevice<? extends BluetoothDevice> targetDevice) {
        if (targetDevice == null)
            return false;

        return Connect(targetDevice.GetDevice());
    }

    /**
     * Disconnects even when the target is null. Returns whether the connect call was accepted,
     * without waiting for the link. Returns false when there is no connection object.
     */
    public boolean Connect(BluetoothDevice targetDevice)  {
        boolean connected = false;

        boolean isLeDevice = false;

        Disconnect();

        if (targetDevice != null) {
            if (Build.VERSION.SDK_INT >= 18 &&
                    (targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
                            targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                isLeDevice = true;
            }

            synchronized (this) {
                _disconnectByUser = false;

                if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
                    if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
                        if (isLeDevice)
                            SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                        else
                            SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
                    }
                }

                KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>("BLUETOOTH", isLeDevice ? "SMART" : "CLASSIC", targetDevice);
                kdcDevice.setDeviceName(targetDevice.getName());
                kdcDevice.setKdcName(targetDevice.getName());
                setCurrentDevice(kdcDevice);
                if(_connection != null) {
                    connected = _connection.connect(getCurrentDevice());
                }
            }
        }

        return connected;
    }

    /**
     * USB host checks need API 12 (HONEYCOMB_MR1). Returns false if the context has been collected
     * or the device is not a UsbDevice.
     */
    private boolean hasUsbPermission(KDCDevice kdcDevice)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            Context context = _wrContext.get();
            boolean permission = false;

            UsbDevice usbDevice = null;
            try {
                usbDevice = (UsbDevice) kdcDevice.GetDevice();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (context != null && usbDevice != null) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                permission = usbManager.hasPermission(usbDevice);
                return permission;
            }
        }
        return false;
    }

    /**
     * The previous thread is only interrupted, not joined, so the old and new threads can briefly
     * run together.
     */
    void handleUsbStatusChanged(boolean isUsbAttached)
    {
        if (usbActionThread != null && usbActionThread.isAlive()) {
            usbActionThread.interrupt();
        }

        usbActionThread = new UsbActionThread(this, isUsbAttached);
        usbActionThread.start();
    }

    /**
     * USB devices are tried before bonded Bluetooth devices. A USB device without permission
     * reports error 62464 and ends the whole attempt; Bluetooth is not tried.
     */
    public boolean ConnectEx() {
        boolean connected = false;

        ArrayList<KDCDevice<?>> usbDevices = GetAvailableDeviceListEx("AttachedUsbDevice");

        // USB connection
        for (KDCDevice<?> kdcDevice : usbDevices)
        {
            if (hasUsbPermission(kdcDevice))
            {
                if(connectSync(kdcDevice) == true) {
                    connected = true;
                    return connected;
                }

                if(_disconnectByUser == true)
                    return connected;

                if(Thread.currentThread().isInterrupted() == true)
                    return connected;

            } else
            {
                if (kdcErrorListener != null)
                {
                    kdcErrorListener.ErrorReceived(kdcDevice, 62464);
                }
                return connected;
            }
        }

        ArrayList<KDCDevice<?>> bondedBTDevices = GetAvailableDeviceListEx("BondedBluetooth");

        // Bonded Device
        for (KDCDevice<?> kdcDevice : bondedBTDevices)
        {
            if(connectSync(kdcDevice) == true) {
                connected = true;
                break;
            }

            if(_disconnectByUser == true)
                return connected;

            if(Thread.currentThread().isInterrupted() == true)
                return connected;
        }

        return connected;
    }

    public boolean ConnectEx(KDCDevice<?> targetDevice) {
        boolean connected = false;

        Disconnect();

        if (targetDevice != null) {
            synchronized (this) {
                _disconnectByUser = false;
            }

            // The USB permission check runs before the connection mode is changed.
            // _disconnectByUser is already cleared even if the check fails.
            if (targetDevice.GetSubType().equals("USB")) {
                // in case of USB dev, check if there is permission.
                if(!hasUsbPermission(targetDevice))
                {
                    if (kdcErrorListener != null)
                    {
                        kdcErrorListener.ErrorReceived(targetDevice, 62464);
                    }
                    return connected;
                }
            }

            synchronized (this) {
                if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {

                    if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
                        KDCConstants.ConnectionMode mode;
                        String subType = targetDevice.GetSubType();
                        switch (subType) {
                            case "SMART":
                                mode = KDCConstants.ConnectionMode.BLUETOOTH_SMART;
                                break;
                            case "USB":
                                mode = KDCConstants.ConnectionMode.USB_HOST;
                                break;
                            default:
                                mode = KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC;
                                break;
                        }
                        SetConnectionMode(mode);
                    }
                }
                setCurrentDevice(targetDevice);
                if (_connection != null) {
                    connected = _connection.connect(targetDevice);
                }
            }
        }

        return connected;
    }

    /**
     * Puts the reader into waiting mode with an empty current device. With auto connection mode on
     * (unless EZVSP), the mode is forced to Bluetooth classic.
     */
    public void Listen()
    {
        Disconnect();
        if(settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
            if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
                SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
            }
        }

        synchronized (this) {
            setCurrentDevice(new KDCDevice<>());
            _disconnectByUser = false;
            if(_connection != null) {
                _connection.start();
            }
        }
    }
}
