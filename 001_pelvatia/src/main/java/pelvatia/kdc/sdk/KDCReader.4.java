package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Wraps one KDCConnection. It sends single-command requests and also receives connection-state,
 * data, scan and error callbacks.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {

    private KDCDeviceInfo _kdcDeviceInfo;
    private KDCConnection _connection;
    /**
     * Written under the instance monitor in disconnect(). It is volatile so other threads see the
     * write without taking that monitor.
     */
    private volatile boolean _disconnectByUser;
    /**
     * Set by SoftwareTrigger() before the trigger command is sent.
     */
    private boolean bIsSoftwareTrigger;
    private UsbActionThread usbActionThread;
    private Lock connLock;
    private Condition connCond;
    private KDCReaderSettingManager settingManager;

    private boolean configureKDCReader(KDCConnection connection) {
        boolean ret = false;
        LogUtils.LOGD("KDCReader", "ConfigureKDCReader");
        String strSerialNumber = null;

        // The cache is looked up on the _connection field, not on the connection parameter. A
        // cached entry with a known model config short-circuits the whole handshake. A cached
        // entry whose model config is UNKNOWN is dropped from the connection, and the device is
        // queried again.
        if (_connection != null && (_kdcDeviceInfo = _connection.getCachedKDCDeviceInfo()) != null) {
            if (_kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.ModelConfig.UNKNOWN) {
                LogUtils.LOGD("KDCReader", "get Cached KDCDeviceInfo ");
                return true;
            } else {
                LogUtils.LOGD("KDCReader", "get Cached KDCDeviceInfo but invalid.");
                _connection.setCachedKDCDeviceInfo(null);
            }
        }

        // Try up to 4 times to read the serial number while connected and activated.
        for (int i = 0; i < 4; i++) {
            // Any pass that finds the link down or the ACTIVATED setting absent ends configuration
            // with false at once; only a null serial number from a live, activated link is
            // retried. With four passes and every read returning null, the method returns false at
            // the null check below.
            if (connection.isConnected() &&
                    settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
                strSerialNumber = getSerialNumber();
                // An interrupt raised while the serial number was being read aborts configuration
                // with false instead of using up the remaining attempts.
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                if (strSerialNumber != null) {
                    break;
                }
                continue;
            } else {
                Log.i("KDCReader", "isConnected: " + IsConnected() + " " + connection.isConnected() + " activate: " + settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
                return false;
            }
        }

        if (strSerialNumber == null) {
            return false;
        }
        // The model config is derived from the serial number alone. A serial that maps to UNKNOWN
        // is rejected, and the field is left null so no half-built info is used.
        _kdcDeviceInfo = new KDCDeviceInfo(strSerialNumber);
        if (_kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.ModelConfig.UNKNOWN) {
            Log.e("KDCReader", "Detected as unknown device");
            _kdcDeviceInfo = null;
            return false;
        }

        // POS devices skip the firmware query and the data format, MSR and NFC setup, and later
        // the Bluetooth firmware query too.
        if (IsPOSSupported()) {
            Log.i("KDCReader", "POS device");
        } else {
            Log.i("KDCReader", "Non POS device");
            String firmVer = getFirmwareVersion();
            // The field is re-checked between steps because disconnect() also sets it to null.
            if (_kdcDeviceInfo != null) {
                _kdcDeviceInfo.setFirmwareVersion(firmVer);
            }
            // Packet data format is requested on the device and also recorded in the device info,
            // so the two stay consistent for later parsing.
            setDataFormat(KDCConstants.DataFormat.PACKET_DATA);
            if (_kdcDeviceInfo != null) {
                if (_kdcDeviceInfo.IsMSR()) {
                    SetMSRDataType(KDCConstants.MSRDataType.PACKET);
                }
                _kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);
            }
            if (_kdcDeviceInfo != null) {
                if (_kdcDeviceInfo.IsNFC()) {
                    EnableNFCUIDOnly(true);
                }
            }
        }

        // Bluetooth name, address and firmware are filled only for Bluetooth models. If the
        // current device is not of type "BLUETOOTH", or any step throws, all three fall back to
        // empty strings, so callers never see null for these fields. The firmware field is left
        // alone on POS devices in both paths.
        if (_kdcDeviceInfo != null && _kdcDeviceInfo.IsBluetooth()) {
            boolean bGetBluetoothInfo = false;
            try {
                KDCDevice<?> currentDevice = getCurrentDevice();
                if (currentDevice != null && currentDevice.GetType().equals("BLUETOOTH")) {
                    // The cast depends on the "BLUETOOTH" type check just above.
                    BluetoothDevice btDevice = (BluetoothDevice) currentDevice.GetDevice();
                    _kdcDeviceInfo.setBluetoothName(btDevice.getName());
                    _kdcDeviceInfo.setBluetoothAddress(btDevice.getAddress());
                    if (!IsPOSSupported()) {
                        _kdcDeviceInfo.setBluetoothFirmware(GetBluetoothFirmwareVersion());
                    }
                    bGetBluetoothInfo = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!bGetBluetoothInfo) {
                _kdcDeviceInfo.setBluetoothName("");
                _kdcDeviceInfo.setBluetoothAddress("");
                if (!IsPOSSupported())
                    _kdcDeviceInfo.setBluetoothFirmware("");
            }
        }

        // Storing the info on the connection lets the next configureKDCReader call return early
        // from the cache check.
        if (_connection != null)
            _connection.setCachedKDCDeviceInfo(_kdcDeviceInfo);
        ret = true;

        return ret;
    }

    /**
     * False when no connection object exists yet.
     */
    public boolean IsConnected() {
        return _connection != null && _connection.isConnected();
    }

    public void Disconnect() {
        // This only stops a connection that reports itself connected, and always runs the stopAll
        // steps.
        disconnect(false, true);
    }

    /**
     * Disconnect from device.
     *
     * @param bForce if true, it invoke diconnect ignores status of Connection.
     * @param stopAll if true, also interrupts the USB action thread and wakes up threads waiting on the connection.
     */
    private void disconnect(boolean bForce, boolean stopAll) {
        // Worked values: 1000 ms when a stop was issued, and 500 ms when there was no connection
        // or it was already down and bForce was false.
        long timeOut = 1000;
        // The flag is set and the stop is issued under the instance monitor, so this sequence does
        // not interleave with other code synchronized on this reader.
        synchronized (this) {
            _disconnectByUser = true;
            if (_connection != null && (bForce || _connection.isConnected())) {
                _connection.stop(true);
                _connection.setCachedKDCDeviceInfo(null);
            } else
                timeOut /= 2;
        }

        // This is cleared whether or not a stop was issued, and outside the monitor.
        _kdcDeviceInfo = null;

        try {
            Thread.sleep(timeOut);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The sleep may be cut short. The interrupt status is restored so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }

        if (stopAll) {
            if (usbActionThread != null && usbActionThread.isAlive()) {
                usbActionThread.interrupt();
            }
            // signalAll on a Condition requires holding its Lock, hence the lock/unlock around it.
            // This releases every thread waiting on connCond.
            connLock.lock();
            try {
                connCond.signalAll();
            } finally {
                connLock.unlock();
            }
        }
    }

    /**
     * Gets firmware version of device.
     */
    String getFirmwareVersion() {
        KDCCommandResult result = execCommand(new KDCCommand("V"));
        return result.getResult();
    }

    /**
     * Gets serial number of device.
     */
    String getSerialNumber() {
        // configureKDCReader treats a null result as a failed read and retries.
        KDCCommandResult result = execCommand(new KDCCommand("M"));
        return result.getResult();
    }

    /**
     * Enables or disables Up/Down/Scan buttons.
     */
    public boolean EnableButtonLock(boolean isEnable) {
        // GB1 locks and GB0 unlocks, the same codes LockButtons and UnlockButtons use for
        // UP_DOWN_SCAN.
        KDCCommandResult result = execCommand(new KDCCommand(isEnable ? "GB1" : "GB0"));
        return result.getStatus();
    }

    /**
     * Enables or disables Scan button.
     */
    public boolean EnableScanButtonLock(boolean isEnable) {
        // The flag is inverted before sending. This matches LockButtons, which sends GNS 0 to
        // lock, and UnlockButtons, which sends GNS 1 to unlock.
        KDCCommandResult result = execCommand(new KDCCommand("GNS", !isEnable));
        return result.getStatus();
    }

    /**
     * This method locks the hardware buttons.
     *
     * @param buttonLockType ButtonLockType constant
     * @return True if it executes the command successfully otherwise False
     */
    public boolean LockButtons(KDCConstants.ButtonLockType buttonLockType) {
        KDCCommandResult result = null;
        // buttonLockType must be non-null; switching on a null enum throws NullPointerException.
        switch (buttonLockType) {
            case UP_DOWN_SCAN:
                result = execCommand(new KDCCommand("GB1"));
                break;
            case SCAN_BUTTON_ONLY:
                result = execCommand(new KDCCommand("GNS", 0));
                break;
            // ALL_BUTTONS sends GB1 and then GNS 0. Only the GNS result is returned, so a failed
            // GB1 is not reported.
            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB1"));
                result = execCommand(new KDCCommand("GNS", 0));
                break;
        }

        return result.getStatus();
    }

    /**
     * This method unlocks the hardware buttons.
     *
     * @param buttonLockType ButtonLockType constant
     * @return True if it executes the command successfully otherwise False
     */
    public boolean UnlockButtons(KDCConstants.ButtonLockType buttonLockType) {
        KDCCommandResult result = null;
        switch (buttonLockType) {
            case UP_DOWN_SCAN:
                result = execCommand(new KDCCommand("GB0"));
                break;
            case SCAN_BUTTON_ONLY:
                result = execCommand(new KDCCommand("GNS", 1));
                break;
            // As in LockButtons, only the GNS result is returned and the GB0 result is ignored.
            case ALL_BUTTONS:
                execCommand(new KDCCommand("GB0"));
                result = execCommand(new KDCCommand("GNS", 1));
                break;
        }

        return result.getStatus();
    }

    /**
     * This method retrieves the battery level of the KDC.
     *
     * @return the battery level reported by the KDC.
     */
    public int GetBatteryLevel() {
        KDCCommandResult result = execCommand(new KDCCommand("B"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This method allows user to set the time of the KDC (Kaim Data Collector).
     *
     * @param dateTime the date and time to set.
     * @return True if it sends set time correctly
     */
    public boolean SetTime(Date dateTime) {
        KDCCommandResult result = execCommand(new KDCCommand("C", dateTime));
        return result.getStatus();
    }

    /**
     * @return Return the Data object
     */
    public Date GetTime() {
        KDCCommandResult result = execCommand(new KDCCommand("c"));
        return KDCConverter.ToDateTime(result.getRawResult());
    }

    /**
     * This method syncs the KDC system time with the mobile device.
     *
     * @return True if it sends set time correctly
     */
    public boolean SyncSystemTime() {
        // Uses the phone's current clock, not a network time.
        return SetTime(new Date(System.currentTimeMillis()));
    }

    /**
     * This method reset the KDC (Kaim Data Collector) system time to 2000/01/01 12:00 a.m.
     *
     * @return True if it process correctly.
     */
    public boolean ResetSystemTime() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set does not clear MILLISECOND, so the current millisecond value carries into
        // the result. The fields are read in the default time zone, so this is local midnight.
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        return SetTime(calendar.getTime());
    }

    /**
     * This method will activate software trigger function.
     */
    public void SoftwareTrigger() {
        bIsSoftwareTrigger = true;
        // Sent without waiting for a reply, so there is no status to return. Scan data arrives
        // through the listener callbacks.
        execCommandNoWait(new KDCCommand("D"), true);
    }

    /**
     * This method will erase all scanned data from a KDC's memory.
     *
     * @return True if it process correctly otherwise False.
     */
    public boolean EraseMemory() {
        KDCCommandResult result = execCommand(new KDCCommand("E"));
        return result.getStatus();
    }

    /**
     * This method erase the last scanned data from the memory.
     *
     * @return True if it process correctly otherwise False.
     */
    public boolean EraseLastData() {
        KDCCommandResult result = execCommand(new KDCCommand("e"));
        return result.getStatus();
    }

    /**
     * This method will reset the parameters of KDC (Key Data Collector) to factory default value .
     *
     * @return True if it process correctly otherwise False.
     */
    public boolean SetFactoryDefault() {
        KDCCommandResult result = execCommand(new KDCCommand("F"));
        return result.getStatus();
    }

    /**
     * This method retrieves the size of free memory space of KDC (Kaim Data Collector) in bytes.
     *
     * @return Free memory size in bytes.
     */
    public int GetMemoryLeft() {
        KDCCommandResult result = execCommand(new KDCCommand("GnS1"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This method retrieves auto sleep timeout setting of the KDC
     *
     * @return sleep timeout constants that has sleep time in minutes and seconds.
     */
    public KDCConstants.SleepTimeout GetSleepTimeout() {
        KDCCommandResult result = execCommand(new KDCCommand("GnTG"));
        return KDCConstants.SleepTimeout.GetSleepTimeout(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * This method configures the auto sleep time out of the KDC.
     *
     * @param sleepTimeout SleepTimeout enum that has available sleep time out values
     * @return True if it sends KDCCommand correctly
     */
    public boolean SetSleepTimeout(KDCConstants.SleepTimeout sleepTimeout) {
        KDCCommandResult result = execCommand(new KDCCommand("GnTS", sleepTimeout.GetSleepTimeout()));
        return result.getStatus();
    }

    /**
     * Displays received message (for example, Key Value or barcode) from the mobile
     * device and the KDC connection status on the KDC LCD when it is in the slave mode.
     *
     * @param displayConnectionStatusFlag true - enable the display message
     *                                false - disable the display message
     *
     * @return True if it sends the display flag correctly otherwise False.
     */
    public boolean EnableDisplayConnectionStatus(boolean displayConnectionStatusFlag){
        // EnablePortConnectionStatusMessage sends the same GC command, so either method overwrites
        // the other's setting.
        KDCCommandResult result = execCommand(new KDCCommand("GC", displayConnectionStatusFlag));
        return result.getStatus();
    }

    /**
     * This method locks or unlocks system date time through keypad.
     *
     * @param isEnable true - locks system date time through keypad
     *                                false - allows for date time change through keypad
     * @return True if it sends KDCCommand correctly
     */
    public boolean LockDateTimeSetting(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("GD", isEnable));
        return result.getStatus();
    }

    /**
     * This method retrieves an operation mode of KDC (Kaim Data Collector).
     *
     * @return the operation mode of KDC.
     */
    public KDCConstants.OperationMode GetKDCMode() {
        KDCCommandResult result = execCommand(new KDCCommand("GKG"));
        return KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * This method sets the operation mode of KDC (Kaim Data Collector).
     *
     * @param operationMode enumeration variable of OperationMode.
     * @return True when it executes the command successfully otherwise False
     */
    public boolean SetKDCMode(KDCConstants.OperationMode operationMode) {
        KDCCommandResult result = execCommand(new KDCCommand("GKS", operationMode.GetMode()));
        return result.getStatus();
    }

    /**
     * This method retrieves menu barcode state of the KDC
     *
     * @return True if enable barcode state menu in the KDC, otherwise False
     */
    public boolean IsMenuBarcodeStateEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GnBG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * This method enables/disables menu barcode scan state of the KDC.
     * <br>The KDC will prompt for the Super Scan PIN only if it is in the Menu Barcode Scan Disabled/On mode.
     *
     * @param enabled True - It enables menu barcode scan state. The KDC prompts for the Super Scan
     *                PIN
     *                                False - It disables menu barcode scan state. The KDC does not prompt for the Super Scan
     *                PIN
     * @return True on success and False on failure
     */
    public boolean EnableMenuBarcodeState(boolean enabled) {
        KDCCommandResult result = execCommand(new KDCCommand("GnBS", enabled));
        return result.getStatus();
    }

    /**
     * This method retrieves the size of a database memory in memory configuration page of KDC Android Phone.
     *
     * @return the size of database memory
     */
    public int GetCurrentDBMemorySize() {
        KDCCommandResult result = execCommand(new KDCCommand("GFM"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * This method changes enter key and minus key function of Keyboard Wedge between ASCII codes and SCII key name.
     *
     * @param enableEnterKeyFunction True - enable ASCII key name and the Keyboard Wedge uses the ASCII key name
     *                               False - disable ASCII key name and the Keyboard Wedge uses the ASCII code
     * @return True on success and False on failure
     */
    public boolean EnableEnterKeyFunction(boolean enableEnterKeyFunction) {
        KDCCommandResult result = execCommand(new KDCCommand("GESE", enableEnterKeyFunction));
        return result.getStatus();
    }

    /**
     * This method retrieves this device to check whether enter key function is enabled
     *
     * @return True is enabled or false if disabled.
     */
    public boolean IsEnterKeyFunctionEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GEGE"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * This method changes the extended keypad mode of the connected device.
     *
     * @param enableExtendKey True - enable extended Keypad Wedge in KEY mode.
     *                        False - disable extended Keypad Wedge in KEY mode.
     * @return True on success otherwise False.
     */
    public boolean EnableExtendKeypad(boolean enableExtendKey) {
        KDCCommandResult result = execCommand(new KDCCommand("GESX", enableExtendKey));
        return result.getStatus();
    }

    /**
     * This method retrieves to check whether extended keypad mode is enabled
     *
     * @return True is enabled or false if disabled.
     */
    public boolean IsExtendKeypadEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GEGX"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * This enable / disable keypad
     *
     * @param enable enable keypad
     * @return True on success otherwise False.
     */
    public boolean EnableKeypad(boolean enable) {
        KDCCommandResult result = execCommand(new KDCCommand("GkNS", enable));
        return result.getStatus();
    }

    /**
     * This method retrieves this device to check whether key is enabled or not
     *
     * @return True is enabled otherwise false.
     */
    public boolean IsKeypadEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GkNG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * This enable / disable KDC to send status message through bluetooth when the USB connection
     * status changes.
     *
     * @param enablePortConnectionstatusDisplay true - enable the display message false - disable the
     *                                          display message
     * @return True if it sends the display flag correctly otherwise False.
     */
    public boolean EnablePortConnectionStatusMessage(boolean enablePortConnectionstatusDisplay) {
        // Same GC command as EnableDisplayConnectionStatus.
        KDCCommandResult result = execCommand(new KDCCommand("GC", enablePortConnectionstatusDisplay));
        return result.getStatus();
    }

    /**
     * This method retrieves the KDC's memory configuration with the number of incoming, outgoing, and
     * file(s) available.
     *
     * @return The KDC memory configuration.
     */
    public KDCConstants.MemoryConfiguration GetMemoryConfiguration() {
        KDCConstants.MemoryConfiguration memoryConfigurationNumber;

        // Readers without flash support are never queried. They always report MEMORY_0P5M_3P5M.
        if (!IsFlashSupported()) {
            memoryConfigurationNumber = KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;
        } else {
            KDCCommandResult result = execCommand(new KDCCommand("GFCG"));
            memoryConfigurationNumber = KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(result.getRawResult()));
        }
        return memoryConfigurationNumber;
    }

    /**
     * This method sets the KDC's memory configuration with the number of incoming, outgoing, and
     * file(s) available.
     *
     * @param memoryConfiguration The KDC memory configuration to set.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration memoryConfiguration) {
        boolean result = true;

        // This short-circuits in order: no flash support or a null argument returns false without
        // any device traffic. The GFCC confirmation must succeed before GFCS is sent, and a failed
        // confirmation leaves the configuration unchanged.
        if (!IsFlashSupported() || memoryConfiguration == null || !confirmMemoryConfigurationChange()) {
            result = false;
        } else {
            KDCCommandResult kdcCommandResult = execCommand(new KDCCommand("GFCS", memoryConfiguration.GetMemoryConfiguration()));
            result = kdcCommandResult.getStatus();
        }
        return result;
    }

    /**
     * This method sets the confirm KDC's memory configuration with the number of incoming, outgoing, and
     * file(s) available.
     *
     * @return True if the command executed successfully otherwise false.
     */
    private boolean confirmMemoryConfigurationChange() {
        KDCCommandResult kdcCommandResult = execCommand(new KDCCommand("GFCC"));

        return kdcCommandResult.getStatus();
    }

    /**
     * This method enables or disables vertical display scrolling through the KDC.
     *
     * @param scrollStatus Vertical display scroll setting.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableDisplayScroll(boolean scrollStatus) {
        KDCCommandResult kdcCommandResult = execCommand(new KDCCommand(scrollStatus ? "GL1" : "GL0"));

        return kdcCommandResult.getStatus();
    }

    /**
     * This method returns the scrolling status (Enable/disable)
     *
     * @return scrolling status
     */
    public boolean IsScrollingEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GL2"));
        // This uses a different comparison value than the other ToBoolean reads here.
        return KDCConverter.ToBoolean(result.getRawResult(), 0x31);
    }

    /**
     * This method moves the cursor to desired position on the KDC display and the following messages
     * appear on the KDC screen at that position.
     *
     * @param row    The position where the selected message will be displayed at (row).
     * @param column The position where the message is displayable at(column).
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetDisplayPosition(int row, int column) {
        KDCCommandResult result = execCommand(new KDCCommand("GM", row, column));
        return result.getStatus();
    }

    /**
     * This method erases all messages, programmable (Dot matrix) keys or bitmap image currently
     * displayed on the KDC screen.
     *
     * @return True if the command executed successfully otherwise false.
     */
    public boolean ClearDisplay() {
        KDCCommandResult result = execCommand(new KDCCommand("GMC0"));
        return result.getStatus();
    }

    /**
     * Displays a user defined bitmap at the current cursor position.
     * If the current cursor position cannot correctly display the bitmap, the KDC will wrap
     * the bitmap around the LCD panel
     *
     * @param nIndexOfBitmap the index of bitmap to be displayed.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean DisplayBitmap(int nIndexOfBitmap) {
        KDCCommandResult result = execCommand(new KDCCommand("GMd", nIndexOfBitmap));
        return result.getStatus();
    }

    /**
     * Clear display and then displays a user defined bitmap on the KDC panel.
     *
     * @param nIndexOfBitmap the index of bitmap to be displayed (Not IndexOfFile).
     * @return True if the command executed successfully otherwise false.
     */
    public boolean DisplayBitmapWithClearScreen(int nIndexOfBitmap) {
        KDCCommandResult result = execCommand(new KDCCommand("GMD", nIndexOfBitmap));
        return result.getStatus();
    }

    /**
     * Sets the font size for the next messages displayed through "GM" command.
     *
     * @param fontSize the font size to be set.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize) {
        // The enum's ordinal is sent, so reordering FontSize constants changes what the device
        // receives.
        KDCCommandResult result = execCommand(new KDCCommand("GMf", fontSize.ordinal()));
        return result.getStatus();
    }

    /**
     * This method sets the duration of messages display through "GM" commands
     *
     * @param messageDisplayDuration The length of time in seconds the messages will be displayed.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetDisplayMessageDuration(int messageDisplayDuration) {
        KDCCommandResult result = execCommand(new KDCCommand("GMS", messageDisplayDuration));
        return result.getStatus();
    }

    /**
     * Sets the text attribute for the next messages displayed through "GM" command.
     *
     * @param nMessageTextAttribute The text attribute for the displayed message.
     *                              {@code REVERSE_TEXT}: Reverse image text
     *                              otherwise: Forward image text
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute nMessageTextAttribute) {
        // Any value other than REVERSE_TEXT, including null, sends "0".
        KDCCommandResult result = execCommand(new KDCCommand("GMR", (nMessageTextAttribute
                == KDCConstants.MessageTextAttribute.REVERSE_TEXT) ? "1" : "0"));

        return result.getStatus();
    }

    /**
     * Displays messages on the KDC screen at the cursor position specified with the "GM" command.
     *
     * @param message the message will be displayed.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetDisplayMessage(String message) {
        // The message is sent without the usual command terminator.
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand("GMT", message));
        return result.getStatus();
    }

    /**
     * Displays a message on the KDC screen and waits for user to send the (Enter) or
     * (Shift+Dot) key message to acknowledge the display message through keypad.
     *
     * @param message The message will be displayed on the Kaim Data Collector.
     * @return the response received from the KDC.
     */
    public String SetDisplayMessageAndGetUserConfirmation(String message) {
        // Returns the device's reply text rather than a status flag.
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand("GMQ", message, 60000));
        return result.getResult();
    }

    /**
     * This method enables or disables the KDC menu design of Partial Display function.
     *
     * @param partialDisplayMenuEntry Partial display menu entry setting.
     *                                false: disables Partial Display menu in KDC.
     *                                        true: enables Partial Display menu in KDC.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnablePartialDisplayMenuEntry(boolean partialDisplayMenuEntry) {
        KDCCommandResult kdcCommandResult = execCommand(new KDCCommand(partialDisplayMenuEntry ? "Gpm1" : "Gpm0"));
        return kdcCommandResult.getStatus();
    }

    /**
     * The start position of partial data to display.
     *
     * @param partialDisplayStartPostion Partial data display start position.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetPartialDataDisplayStartPosition(int partialDisplayStartPostion) {
        KDCCommandResult kdcCommandResult = execCommand(new KDCCommand("Gps", partialDisplayStartPostion));
        return kdcCommandResult.getStatus();
    }

    /**
     * The length of displayable partial data.
     *
     * @param partialDisplayDatalength Partial data displayable length.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetPartialDataDisplayLength(int partialDisplayDatalength) {
        KDCCommandResult kdcCommandResult = execCommand(new KDCCommand("Gpl", partialDisplayDatalength));
        return kdcCommandResult.getStatus();
    }

    /**
     * This method retrieves the configured value for the beep volume of the KDC
     *
     * @return configured beeper volume setting of the KDC.
     */
    public KDCConstants.Volume GetBeepVolume() {
        // Two round trips when beeps are on. When beeps are off, NONE is returned without reading
        // the stored level.
        return IsBeepSoundEnabled() ? getBeeperVolume() : KDCConstants.Volume.NONE;

    }
    /**
     * Sets the desired beeper volume level of the KDC.
     *
     * @param volume the beeper volume level to be set.
     */
    public void SetBeepVolume(KDCConstants.Volume volume) {
        // NONE turns all beeps off and leaves the stored level unchanged. Other values enable
        // beeps first and then set the level. Both command results are discarded.
        if (volume == KDCConstants.Volume.NONE) {
            EnableBeepSound(false);
        } else {
            EnableBeepSound(true);
            setBeeperVolume(volume);
        }
    }

    /**
     * This method retrieves the configured value for the beep volume of the KDC
     *
     * @return configured beeper volume setting of the KDC.
     */
    private KDCConstants.Volume getBeeperVolume() {
        KDCCommandResult result = execCommand(new KDCCommand("Gb3"));
        // The raw level is shifted by one before lookup. For example, a raw 0 is looked up as
        // GetVolume(1) and a raw 1 as GetVolume(2).
        return KDCConstants.Volume.GetVolume(KDCConverter.ToInt32(result.getRawResult()) + 1);
    }

    /**
     * This method sets the desired beeper volume level of the KDC.
     *
     * @param nBeepVolume the beep volume to be set; LOW selects low volume, anything else high volume.
     * @return True if the command executed successfully otherwise false.
     */
    private boolean setBeeperVolume(KDCConstants.Volume nBeepVolume) {
        // Only LOW selects the low level; every other value, including NONE, sends the high-level
        // code.
        KDCCommandResult result = execCommand(new KDCCommand(
                nBeepVolume == KDCConstants.Volume.LOW ? "GbV0" : "GbV1"));

        return result.getStatus();
    }

    /**
     * This method enables a high-volume value for the KDC beeper.
     *
     * @param isEnable if true, it enables to use high volume of beeper; If false, it enables to use
     *                 low volume of beeper.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableHighBeepVolume(boolean isEnable) {
        KDCConstants.Volume volume = KDCConstants.Volume.LOW;
        if (isEnable)
            volume = KDCConstants.Volume.HIGH;

        return setBeeperVolume(volume);
    }

    /**
     * This method enables or disables all beeps of the KDC
     *
     * @param isEnable The beeps on (enable) or off (disable) state.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableBeepSound(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand(isEnable ? "Gb1" : "Gb0"));
        return result.getStatus();
    }

    /**
     * This method retrieves the beeper sound state of the KDC.
     *
     * @return the beeper sound state of the KDC.
     */
    public boolean IsBeepSoundEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("Gb2"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * This method enables or disables KDC beeps on each successful or unsuccessful scan.
     *
     * @param isEnable if true, it enable the beep sound of KDC on successful or unsuccessful scan
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableBeepOnScan(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("GbSS", isEnable));
        return result.getStatus();
    }

    /**
     * This method retrieves the beeps on scan state of the KDC.
     *
     * @return the beeps on scan state of the KDC.
     */
    public boolean IsBeepOnScanEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GbSG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * This method enables or disables Vibrator in KDC.
     *
     * @param isEnable if true, it enable vibration of KDC
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableVibrator(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("GbVS", isEnable));
        return result.getStatus();
    }

    /**
     * This method retrieves vibration state of the KDC.
     *
     * @return the vibration state of the KDC.
     */
    public boolean IsVibratorEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GbVG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * This method enables auto connect mode for the KDC bluetooth.
     *
     * @param autoBTConnectON if true, it enables auto connect mode for bluetooth. If false, it
     *                        disables auto connect mode for bluetooth.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableBluetoothAutoConnect(boolean autoBTConnectON) {
        KDCCommandResult result = execCommand(new KDCCommand("bT3", autoBTConnectON));
        return result.getStatus();
    }

    /**
     * This method returns the auto reconnect mode of the KDC Bluetooth.
     *
     * @return the auto connect mode of KDC
     */
    public boolean IsAutoConnectEnabled() {
        // The four Bluetooth flag getters all send bT0 and differ only in the value passed to
        // ToBoolean (4, 8, 16, 32), so reading all four costs four round trips.
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 8);
    }

    /**
     * This method enables auto power on mode of KDC's bluetooth while connecting
     *
     * @param autoBTPowerON if true, it enables auto power on mode while connecting, and if false, it
     *                      disables auto power on mode while connecting.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableBluetoothAutoPowerOn(boolean autoBTPowerON) {
        KDCCommandResult result = execCommand(new KDCCommand("bT4", autoBTPowerON));
        return result.getStatus();
    }

    /**
     * This method returns the auto power on mode of the KDC Bluetooth
     *
     * @return the auto power on mode of KDC Bluetooth
     */
    public boolean IsAutoPowerOnEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 16);
    }

    /**
     * This method enables auto power off mode of KDC's bluetooth
     *
     * @param autoBTPowerOff if true, it enables auto power off mode. if false, it disables auto power
     *                       off mode.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableBluetoothAutoPowerOff(boolean autoBTPowerOff) {
        KDCCommandResult result = execCommand(new KDCCommand("bT5", autoBTPowerOff));
        return result.getStatus();
    }

    /**
     * This method returns auto power off mode of KDC's bluetooth
     *
     * @return the auto power off mode of KDC's bluetooth
     */
    public boolean IsBluetoothAutoPowerOffEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 32);
    }

    /**
     * Enables beep warning on disconnection from the associated bluetooth device.
     *
     * @param enableDisconnectionBeepWarning Beep warning setting on disconnection.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableBluetoothBeepWarning(boolean enableDisconnectionBeepWarning) {
        KDCCommandResult result = execCommand(new KDCCommand("bT6", enableDisconnectionBeepWarning));
        return result.getStatus();
    }

    /**
     * This method retrieves auto power off timeout settings KDC's Bluetooth
     *
     * @return auto power off timout setting
     */
    public KDCConstants.BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout() {
        // Reads with bT70, while SetBluetoothAutoPowerOffTimeout writes with bT71.
        String command = "bT70";
        KDCCommandResult result = execCommand(new KDCCommand(command));

        return KDCConstants.BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(
                KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * This method sets auto power off timeout sets for KDC's Bluetooth
     *
     * @param bluetoothAutoPowerOffDelay enum variable that has power off timeout value.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean SetBluetoothAutoPowerOffTimeout(KDCConstants.BluetoothAutoPowerOffDelay bluetoothAutoPowerOffDelay) {
        // The minutes are sent as decimal text; for example, 10 minutes goes out as "10".
        KDCCommandResult result = execCommand(new KDCCommand("bT71", "" + bluetoothAutoPowerOffDelay.GetMinutes()));
        return result.getStatus();
    }

    /**
     * This method enables or disables KDC's scan data and re connection status messages sent to the Host PC when power is on the KDC.
     *
     * @param btPowerMessageToHostOn if true, it enables KDC's bluetooth power message to the host
     *                               PC if false, it disables KDC's bluetooth power message to the host
     *                               PC.
     * @return True if the command executed successfully otherwise false.
     */
    public boolean EnableBluetoothPowerOffMessage(boolean btPowerMessageToHostOn) {
        // Encoded in the command code itself (bT81 or bT80), unlike the neighbouring setters,
        // which pass a boolean.
        KDCCommandResult result = execCommand(new KDCCommand(btPowerMessageToHostOn ? "bT81" : "bT80"));
        return result.getStatus();
    }

    /**
     * This method returns the Bluetooth power off message to Host PC enable/disable.
     *
     * @return the Bluetooth power off message to Host PC enable/disable.
     */
    public boolean IsPowerOffMessageEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 4);
    }

    /**
     * Retrieves the bluetooth MAC address of the Bluetooth KDC.
     *
     * @return The MAC address of KDC Bluetooth.
     */
    public String GetBluetoothMACAddress() {
        KDCCommandResult result = execCommand(new KDCCommand("bT9"));
        return result.getResult();
    }
}
