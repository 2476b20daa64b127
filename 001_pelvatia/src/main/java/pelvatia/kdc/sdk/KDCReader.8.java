package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;

/**
 * Main KDC API
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener {

    /**
     * Maps a record delimiter to its literal characters; for example, CRnLF gives the two
     * characters "\r\n". Null, or any constant not listed, gives an empty string.
     */
    public static String GetRecordDelimiterString(KDCConstants.RecordDelimiter barcodeRecordDelimiter) {
        String record = "";
        if (barcodeRecordDelimiter == null) return record;

        switch (barcodeRecordDelimiter) {
            case LF:
                record = "\n";
                break;
            case CR:
                record = "\r";
                break;
            case CRnLF:
                record = "\r\n";
                break;
            case TAB:
                record = "\t";
                break;
            default:
                break;
        }

        return record;
    }

    /**
     * This gives the same mapping as GetRecordDelimiterString: null or an unlisted constant gives
     * an empty string.
     */
    public static String GetRecordDelimiter(KDCConstants.RecordDelimiter barcodeRecordDelimiter) {
        String record = "";
        if (barcodeRecordDelimiter == null) return record;

        switch (barcodeRecordDelimiter) {
            case LF:
                record = "\n";
                break;
            case CR:
                record = "\r";
                break;
            case CRnLF:
                record = "\r\n";
                break;
            case TAB:
                record = "\t";
                break;
            default:
                break;
        }

        return record;
    }

    /// <summary>
    /// Connection to the KDC device.
    /// </summary>
    private KDCConnection _connection;

    /// <summary>
    /// Sync option to associate with outgoing Barcode Scan data (e.g. attach timestamp to barcode scan data)
    /// </summary>
    private KDCSyncOptions _kdcSyncOptions;

    /// <summary>
    /// KDC Device information (e.g. hardware, software version)
    /// </summary>
    private KDCDeviceInfo _kdcDeviceInfo;

    /**
     * Does nothing when there is no connection. This method stores nothing itself, so a call made
     * before connecting has no effect.
     */
    void enableSecureSocket(boolean isEnabled) {
        if (_connection != null) {
            _connection.enableSecureSocket(isEnabled);
        }
    }

    /// <summary>
    /// Enable or disable 'Attach Type' feature.
    /// </summary>
    /// <param name="bEnableAttachType">Enable 'Attach Type' feature</param>
    public void EnableAttachType(boolean bEnableAttachType) {
        // The attach and delimiter setters only change the _kdcSyncOptions held in this object; no
        // command is sent to the reader.
        _kdcSyncOptions._attachType = bEnableAttachType;
    }

    public void EnableAttachSerialNumber(boolean bEnableAttachSerialNumber) {
        _kdcSyncOptions._attachSerialNumber = bEnableAttachSerialNumber;
    }

    /// <summary>
    /// Enable or disable 'Attach Timestamp' feature.
    /// This feature helps to send barcode data with a timestamp concatenated with scan data.
    /// </summary>
    /// <param name="bEnableAttachTimestamp">Enable 'Attach Timestamp' feature</param>
    public void EnableAttachTimestamp(boolean bEnableAttachTimestamp) {
        _kdcSyncOptions._attachTimestamp = bEnableAttachTimestamp;
    }

    /// <summary>
    /// Enable or disable 'Attach Location' feature.
    /// This feature helps to concatenate available phone geolocation with scan data
    /// </summary>
    /// <param name="bEnableAttachLocation">Enable 'Attach Location' feature</param>
    public void EnableAttachLocation(boolean bEnableAttachLocation) {
        _kdcSyncOptions._attachLocation = bEnableAttachLocation;
    }

    /// <summary>
    /// Set Barcode Data Delimiter to be used when sync multiple fields of data together.
    /// <seealso cref="DataDelimiter"/>
    /// </summary>
    /// <param name="newDelimiter">New delimiter to set to KDC</param>
    public void SetDataDelimiter(KDCConstants.DataDelimiter newDelimiter) {
        _kdcSyncOptions._dataDelimiter = newDelimiter;
    }

    /// <summary>
    /// Set Barcode Record Delimiter to be used when sync multiple records of data together.
    /// <seealso cref="RecordDelimiter"/>
    /// </summary>
    /// <param name="newRecord">New delimiter to set to KDC</param>
    public void SetRecordDelimiter(KDCConstants.RecordDelimiter newRecord) {
        _kdcSyncOptions._recordDelimiter = newRecord;
    }

    /// <summary>
    /// Gets information of connected KDC device.
    /// <seealso cref="KDCDeviceInfo"/>
    /// </summary>
    /// <returns>KDC device information object</returns>
    public KDCDeviceInfo GetKDCDeviceInfo() {
        return _kdcDeviceInfo;
    }

    /// <summary>
    /// Gets model name of connected KDC device.
    /// </summary>
    /// <returns>KDC model name</returns>
    public String GetKDCModelName() {
        // Returns an empty string rather than null while no device information is held; the other
        // string getters below follow the same rule.
        return _kdcDeviceInfo == null ? "" : _kdcDeviceInfo.GetModelName();
    }

    /// <summary>
    /// Gets serial number of connected KDC device.
    /// </summary>
    /// <returns>KDC Serial number</returns>
    public String GetKDCSerialNumber() {
        if (_kdcDeviceInfo == null)
            return "";
        else {
            // Each call refreshes the stored serial number from getSerialNumber() before returning
            // it, so this getter also writes to _kdcDeviceInfo.
            _kdcDeviceInfo.setSerialNumber(getSerialNumber());
            return _kdcDeviceInfo.GetSerialNumber();
        }
    }

    /// <summary>
    /// Gets firmware version of connected KDC device.
    /// </summary>
    /// <returns>Firmware version of a connected KDC device.</returns>
    public String GetKDCFirmwareVersion() {
        return _kdcDeviceInfo == null ? "" : _kdcDeviceInfo.GetFirmwareVersion();
    }

    /// <summary>
    /// Gets the current device as an Android BluetoothDevice
    /// </summary>
    /// <returns>BluetoothDevice object of the current device, or null if it is not a Bluetooth device.</returns>
    public BluetoothDevice GetBluetoothDevice() {
        KDCDevice<?> currentDevice = getCurrentDevice();
        // Returns null both when nothing is current and when the current device is of another
        // type. GetConnectedDeviceEx returns the device whatever its type.
        if (currentDevice == null || !(currentDevice.GetDevice() instanceof BluetoothDevice)) {
            return null;
        }

        return (BluetoothDevice) currentDevice.GetDevice();
    }

    /// <summary>
    /// Gets Bluetooth name of connected KDC
    /// </summary>
    /// <returns>Bluetooth device name</returns>
    public String GetBluetoothName() {
        return _kdcDeviceInfo == null ? "" : _kdcDeviceInfo.GetBluetoothName();
    }

    /// <summary>
    /// Gets Bluetooth address of connected KDC
    /// </summary>
    /// <returns>Bluetooth physical MAC address</returns>
    public String GetBluetoothAddress() {
        return _kdcDeviceInfo == null ? "" : _kdcDeviceInfo.GetBluetoothAddress();
    }

    /// <summary>
    /// Gets connected device as an Android BluetoothDevice
    /// </summary>
    /// <returns>Bluetooth device object, or null if it is not a Bluetooth device.</returns>
    public BluetoothDevice GetConnectedDevice() {
        KDCDevice<?> currentDevice = getCurrentDevice();
        if (currentDevice != null && currentDevice.GetDevice() instanceof BluetoothDevice)
            return (BluetoothDevice) currentDevice.GetDevice();
        else
            return null;
    }

    /**
     * Unlike GetConnectedDevice, this returns the current device of any type without filtering.
     */
    public KDCDevice<?> GetConnectedDeviceEx() {
        return getCurrentDevice();
    }

    /// <summary>
    /// Gets Bluetooth device name of connected KDC
    /// </summary>
    /// <returns>Bluetooth device name</returns>
    public String GetConnectedDeviceName() {
        // Returns the same Bluetooth name as GetBluetoothName.
        return _kdcDeviceInfo == null ? "" : _kdcDeviceInfo.GetBluetoothName();
    }

    /// <summary>
    /// Check if connected KDC support MSR (Magnetic Stripe Card Reader)
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsMSRSupported() {
        // False whenever no device information is held, so every feature check below reads as
        // unsupported until that information is available.
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsMSR());
    }

    /// <summary>
    /// Check if connected KDC support GPS
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsGPSSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsGPS());
    }

    /// <summary>
    /// Check if connected KDC support UHF (Ultra-High Frequency RFID scanner)
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsUHFSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsUHF());
    }

    /// <summary>
    /// Check if connected KDC support NFC (Near Field Communications RFID scanner)
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsNFCSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsNFC());
    }

    /// <summary>
    /// Check if connected KDC support vibrator
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsVibratorSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsVib());
    }

    /// <summary>
    /// Check if connected KDC support Flash light
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsFlashSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsFlash());
    }

    /// <summary>
    /// Check if connected KDC support numeric keypad
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsKeyPadSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsKeypad());
    }

    /// <summary>
    /// Check if connected KDC support barcode scanner
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsBarcodeSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsBarcode());
    }

    /// <summary>
    /// Check if connected KDC support WiFi
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsWiFiSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsWiFi());
    }

    /// <summary>
    /// Check if connected KDC support POS.
    /// </summary>
    /// <returns>true if POS supported, otherwise false.</returns>
    public boolean IsPOSSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsPOS());
    }

    /// <summary>
    /// Check if connected KDC support passport reader
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsPassportReaderSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsPassportReader());
    }

    /// <summary>
    /// Check if connected KDC support Finger Print sensor
    /// </summary>
    /// <returns>true if supported, otherwise false</returns>
    public boolean IsFingerPrintSupported() {
        return (_kdcDeviceInfo != null && _kdcDeviceInfo.IsFingerPrint());
    }

    /// <summary>
    /// Checks if WiFi module is installed on KDC hardware.
    /// </summary>
    /// <returns>true if WiFi is installed, otherwise false.</returns>
    public boolean IsWiFiInstalled() {
        // IsWiFiSupported is false while no device information is held, so this returns false
        // before any command is sent.
        if (!IsWiFiSupported())
            return false;

        KDCCommand kdcCommand = new KDCCommand("GwQ");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return KDCConverter.ToBoolean(kdcCommandResult.getRawResult());
    }

    /// <summary>
    /// Power on the WiFi module if the WiFi module is available on the KDC.
    /// </summary>
    /// <param name="bEnable">Whether to enable WiFi (true) or not (false)</param>
    /// <returns>true if command successfully executed, otherwise false.</returns>
    public boolean EnableWiFiPower(boolean bEnable) {
        if (!IsWiFiSupported())
            return false;

        KDCCommand kdcCommand = new KDCCommand("GwPS", bEnable);
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Check if WiFi power is enabled.
    /// If WiFi power is disabled then you need to call 'EnableWiFiPower' method with
    /// parameter 'true' to enable it.
    /// </summary>
    /// <returns>true if WiFi enabled, otherwise false</returns>
    public boolean IsWiFiPowerEnabled() {
        // Unlike IsWiFiInstalled and EnableWiFiPower, this query is not gated on IsWiFiSupported
        // and is sent regardless.
        KDCCommand kdcCommand = new KDCCommand("GwPG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return KDCConverter.ToBoolean(kdcCommandResult.getRawResult());
    }

    /// <summary>
    /// Enable WiFi Auto Connect
    /// </summary>
    /// <param name="bEnable">Whether to enable WiFi Auto Connect (true) or not (false)</param>
    /// <returns>true if command successfully executed, otherwise false.</returns>
    public boolean EnableWiFiAutoConnect(boolean bEnable) {
        KDCCommand kdcCommand = new KDCCommand("GwCS", bEnable);
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Check if WiFi Auto connect enabled.
    /// You can enable it by calling 'EnableWiFiAutoConnect' method with parameter 'true'.
    /// </summary>
    /// <returns>true if WiFi auto connect is enabled, otherwise false.</returns>
    public boolean IsWiFiAutoConnectEnabled() {
        KDCCommand kdcCommand = new KDCCommand("GwCG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return KDCConverter.ToBoolean(kdcCommandResult.getRawResult());
    }

    /// <summary>
    /// Set WiFi server IP address
    /// </summary>
    /// <param name="serverIPAddress">A string representation of IP address in dotted-decimal string format.
    /// An example: 203.0.113.10 </param>
    /// <returns>true if set command operation successful, otherwise false.</returns>
    public boolean SetWiFiServerIPAddress(String serverIPAddress) {
        serverIPAddress = serverIPAddress == null ? "0.0.0.0" : serverIPAddress;
        KDCCommand kdcCommand = new KDCCommand("GwSIS", serverIPAddress);
        // String-valued set commands carry a carriage-return terminator; the numeric and boolean
        // set commands in this class are sent without one.
        kdcCommand.setTerminator("\r");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get previously set WiFi server IP address
    /// </summary>
    /// <returns>current WiFi server IP Address in dotted-decimal string format.</returns>
    public String GetWiFiServerIPAddress() {
        KDCCommand kdcCommand = new KDCCommand("GwSIG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getResult();
    }

    /// <summary>
    /// Set WiFi server URL address
    /// </summary>
    /// <param name="serverUrlAddress">WiFi server url address.</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetWiFiServerURLAddress(String serverUrlAddress) {
        // Null is sent as an empty string, so passing null still issues the command and overwrites
        // the stored URL.
        serverUrlAddress = serverUrlAddress == null ? "" : serverUrlAddress;
        KDCCommand kdcCommand = new KDCCommand("GwSUS", serverUrlAddress);
        kdcCommand.setTerminator("\r");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get WiFi server URL Address
    /// </summary>
    /// <returns>WiFi server URL Address</returns>
    public String GetWiFiServerURLAddress() {
        KDCCommand kdcCommand = new KDCCommand("GwSUG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getResult();
    }

    /// <summary>
    /// Set WiFi server port number
    /// </summary>
    /// <param name="portNumber">Port number of WiFi server.</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetWiFiServerPortNumber(int portNumber) {
        KDCCommand kdcCommand = new KDCCommand("GwSNS", portNumber);
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get WiFi server port number.
    /// </summary>
    /// <returns>Current WiFi server port number.</returns>
    public int GetWiFiServerPortNumber() {
        KDCCommand kdcCommand = new KDCCommand("GwSNG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        // The port is decoded from the raw reply bytes with KDCConverter.ToInt32.
        return KDCConverter.ToInt32(kdcCommandResult.getRawResult());
    }

    /// <summary>
    /// Set WiFi protocol to connect with WiFi server
    /// </summary>
    /// <param name="wifiProtocol">Protocol to set to use with WiFi server</param>
    /// <seealso cref="WiFiProtocol"/>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetWiFiProtocol(KDCConstants.WiFiProtocol wifiProtocol) {
        if (wifiProtocol == null)
            return false;

        // The protocol is sent as its ordinal, not a named value, so the enum order is part of the
        // command format.
        KDCCommand kdcCommand = new KDCCommand("GwSLS", wifiProtocol.ordinal());
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get current WiFi protocol setting used with WiFi server
    /// </summary>
    /// <returns>Current setting for WiFi protocol</returns>
    /// <seealso cref="WiFiProtocol"/>
    public KDCConstants.WiFiProtocol GetWiFiProtocol() {
        // UDP is returned whenever the reply matches no ordinal.
        KDCConstants.WiFiProtocol retProtocol = KDCConstants.WiFiProtocol.UDP;
        KDCCommand kdcCommand = new KDCCommand("GwSLG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        int returnInt = KDCConverter.ToInt32(kdcCommandResult.getRawResult());
        // The reply is matched against enum ordinals, the same numbering SetWiFiProtocol sends.
        // Reordering the WiFiProtocol constants would change what both methods mean on the wire.
        for (KDCConstants.WiFiProtocol wp : KDCConstants.WiFiProtocol.values()) {
            if (returnInt != wp.ordinal())
                continue;

            retProtocol = wp;
            break;
        }

        return retProtocol;
    }

    /// <summary>
    /// Enable WiFi Secure Socket Layer
    /// </summary>
    /// <param name="bEnabled">Enable (true) or Disable (false) SSL setting to use with WiFi server</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean EnableWiFiSSL(boolean bEnabled) {
        KDCCommand kdcCommand = new KDCCommand("GwSSS", bEnabled);
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Check if WiFi SSL setting is turned on or off.
    /// </summary>
    /// <returns>true if SSL setting is enabled, otherwise false.</returns>
    public boolean IsWiFiSSLEnabled() {
        KDCCommand kdcCommand = new KDCCommand("GwSSG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return KDCConverter.ToBoolean(kdcCommandResult.getRawResult());
    }

    /// <summary>
    /// Set WiFi server page setting
    /// </summary>
    /// <param name="serverPage">WiFi server page to set in KDC</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetWiFiServerPage(String serverPage) {
        serverPage = serverPage == null ? "" : serverPage;
        KDCCommand kdcCommand = new KDCCommand("GwSPS", serverPage);
        kdcCommand.setTerminator("\r");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get WiFi server page
    /// </summary>
    /// <returns>WiFi server page set in KDC</returns>
    public String GetWiFiServerPage() {
        KDCCommand kdcCommand = new KDCCommand("GwSPG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getResult();
    }

    /// <summary>
    /// Set WiFi certification by binary data to use with WiFi server
    /// </summary>
    /// <param name="binCertificate">Binary data of WiFi certification key</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetWiFiCertification(byte[] binCertificate) {
        // A null certificate returns false without sending anything.
        if (binCertificate == null)
            return false;

        // The byte count travels with the data and is taken from the array itself, so the length
        // always matches the bytes sent.
        KDCCommand kdcCommand = new KDCCommand("GwSCS", binCertificate.length, binCertificate);
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get WiFi certification key in binary data format
    /// </summary>
    /// <returns>WiFi certification key in binary format</returns>
    public byte[] GetWiFiCertification() {
        KDCCommand kdcCommand = new KDCCommand("GwSCG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        // A failed command or a missing raw result returns null rather than an empty array, so
        // callers must check for null.
        if (!kdcCommandResult.getStatus() || (kdcCommandResult.getRawResult() == null))
            return null;

        // the first two bytes of the raw result are skipped
        byte[] binCertificate = new byte[kdcCommandResult.getRawResult().length - 2];
        // The certificate is everything after the leading two bytes, so a 10-byte raw result
        // yields an 8-byte certificate.
        System.arraycopy(kdcCommandResult.getRawResult(), 2, binCertificate, 0, (kdcCommandResult.getRawResult().length - 2));
        return binCertificate;
    }

    /// <summary>
    /// Set WiFi AP SSID value
    /// </summary>
    /// <param name="ssid">WiFi AP SSID</param>
    /// <returns>true if setting successful, otherwise false.</returns>
    public boolean SetWiFiApSSID(String ssid) {
        ssid = ssid == null ? "" : ssid;
        KDCCommand kdcCommand = new KDCCommand("GwASS", ssid);
        kdcCommand.setTerminator("\r");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get WiFi AP SSID
    /// </summary>
    /// <returns>WiFi AP SSID set in KDC</returns>
    public String GetWiFiApSSID() {
        KDCCommand kdcCommand = new KDCCommand("GwASG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getResult();
    }

    /// <summary>
    /// Set WiFi AP Passcode
    /// </summary>
    /// <param name="passcode">WiFi AP Passcode</param>
    /// <returns>true if setting successful, otherwise false.</returns>
    public boolean SetWiFiApPasscode(String passcode) {
        passcode = passcode == null ? "" : passcode;
        KDCCommand kdcCommand = new KDCCommand("GwAPS", passcode);
        kdcCommand.setTerminator("\r");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get WiFi AP Passcode
    /// </summary>
    /// <returns>WiFi AP Passcode</returns>
    public String GetWiFiApPasscode() {
        KDCCommand kdcCommand = new KDCCommand("GwAPG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getResult();
    }

    /// <summary>
    /// Get current connection mode (Bluetooth, WiFi) of the KDC
    /// </summary>
    /// <returns>Connection mode of the KDC: bluetooth, WiFi, ETC.</returns>
    /// <seealso cref="KDCConnectionMode"/>
    public KDCConstants.KDCConnectionMode GetKDCConnectionMode() {
        KDCCommand kdcCommand = new KDCCommand("GhCG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        // The raw reply is decoded to an int and mapped through getMode; what an unmatched value
        // turns into is decided by getMode.
        return KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(kdcCommandResult.getRawResult()));
    }

    /// <summary>
    /// Set KDC connection mode (Bluetooth, WiFi)
    /// </summary>
    /// <param name="mode">Connection mode (bluetooth, WiFi) in KDC to set</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    /// <seealso cref="KDCConnectionMode"/>
    public boolean SetKDCConnectionMode(KDCConstants.KDCConnectionMode mode) {
        if (mode == null)
            return false;

        // Connection mode is sent with getValue() rather than the ordinal, and the getters map the
        // reply back through getMode(). The two must agree for a set mode to read back as the same
        // mode.
        KDCCommand kdcCommand = new KDCCommand("GhCS", mode.getValue());
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get connection mode in OTG (Bluetooth, WiFi)
    /// </summary>
    /// <returns>Current connection mode settings for OTG</returns>
    /// <seealso cref="KDCConnectionMode"/>
    public KDCConstants.KDCConnectionMode GetKDCConnectionModeInOTG() {
        KDCCommand kdcCommand = new KDCCommand("GhcG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return KDCConstants.KDCConnectionMode.getMode(KDCConverter.ToInt32(kdcCommandResult.getRawResult()));
    }

    /// <summary>
    /// Set connection mode in OTG (Bluetooth, WiFi)
    /// </summary>
    /// <param name="mode">Connection mode setting for OTG</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    /// <seealso cref="KDCConnectionMode"/>
    public boolean SetKDCConnectModeInOTG(KDCConstants.KDCConnectionMode mode) {
        if (mode == null)
            return false;

        KDCCommand kdcCommand = new KDCCommand("GhcS", mode.getValue());
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get current charging status
    /// </summary>
    /// <returns>Charging status (true if charging, otherwise false).</returns>
    public boolean GetChargingStatus() {
        KDCCommand kdcCommand = new KDCCommand("GhPG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return KDCConverter.ToBoolean(kdcCommandResult.getRawResult());
    }

    /// <summary>
    /// Stop charging or start charging the Battery on KDC
    /// </summary>
    /// <param name="bStart">Start or Stop charging (true = Start, false = Stop)</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetChargingStatus(boolean bStart) {
        KDCCommand kdcCommand = new KDCCommand("GhPS", bStart);
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get current charging threshold
    /// </summary>
    /// <returns>Current charging threshold setting</returns>
    /// <seealso cref="ChargingThreshold"/>
    public KDCConstants.ChargingThreshold GetChargingThreshold() {
        KDCCommand kdcCommand = new KDCCommand("GhTG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        // The raw reply is decoded to an int and mapped through getThreshold, while
        // SetChargingThreshold sends getValue(), so the two must agree.
        return KDCConstants.ChargingThreshold.getThreshold(KDCConverter.ToInt32(kdcCommandResult.getRawResult()));
    }

    /// <summary>
    /// Change charging threshold of the KDC battery
    /// </summary>
    /// <param name="threshold">Battery charging threshold setting</param>
    /// <seealso cref="ChargingThreshold"/>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetChargingThreshold(KDCConstants.ChargingThreshold threshold) {
        if (threshold == null)
            return false;

        // A null threshold returns false before any command is sent.
        KDCCommand kdcCommand = new KDCCommand("GhTS", threshold.getValue());
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Check if UHF power is enabled
    /// </summary>
    /// <returns>true if UHF power is enabled, otherwise false.</returns>
    public boolean IsUHFPowerEnabled() {
        if (!IsUHFSupported())
            return false;

        KDCCommand kdcCommand = new KDCCommand("GRUPG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return KDCConverter.ToBoolean(kdcCommandResult.getRawResult());
    }

    /// <summary>
    /// Power up UHF power system
    /// </summary>
    /// <param name="bEnable">Power up or power down UHF circuit</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean EnableUHFPower(boolean bEnable) {
        if (!IsUHFSupported())
            return false;

        KDCCommand kdcCommand = new KDCCommand("GRUPS", bEnable);
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Get UHF power on time
    /// </summary>
    /// <returns>UHF power on time, or null if UHF is not supported</returns>
    /// <seealso cref="UHFPowerTime"/>
    public KDCConstants.UHFPowerTime GetUHFPowerOnTime() {
        // Null means UHF support was not reported, which includes the case where no device
        // information is held yet. No command is sent then.
        KDCConstants.UHFPowerTime powerTime = null;
        if (IsUHFSupported()) {
            KDCCommand kdcCommand = new KDCCommand("GRUOG");
            KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
            powerTime = KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(kdcCommandResult.getRawResult()));
        }

        return powerTime;
    }

    /// <summary>
    /// Set UHF power on time
    /// </summary>
    /// <param name="powerTime">UHF power on time value to set</param>
    /// <seealso cref="UHFPowerTime"/>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetUHFPowerOnTime(KDCConstants.UHFPowerTime powerTime) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (powerTime != null) {
                // UHF settings are sent as ordinals, so the order of the UHFPowerTime constants is
                // part of the command format. A null value and a reader without UHF both give
                // false, and no command is sent in either case.
                KDCCommand kdcCommand = new KDCCommand("GRUOS", powerTime.ordinal());
                KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
                bRet = kdcCommandResult.getStatus();
            }
        }

        return bRet;
    }

    /// <summary>
    /// Get UHF power off time
    /// </summary>
    /// <returns>UHF power off time, or null if UHF is not supported</returns>
    /// <seealso cref="UHFPowerTime"/>
    public KDCConstants.UHFPowerTime GetUHFPowerOffTime() {
        KDCConstants.UHFPowerTime powerTime = null;
        if (IsUHFSupported()) {
            KDCCommand kdcCommand = new KDCCommand("GRUFG");
            KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
            powerTime = KDCConstants.UHFPowerTime.getPowerTime(KDCConverter.ToInt32(kdcCommandResult.getRawResult()));
        }

        return powerTime;
    }

    /// <summary>
    /// Set UHF power off time
    /// </summary>
    /// <param name="powerTime">Power off time value to set</param>
    /// <seealso cref="UHFPowerTime"/>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetUHFPowerOffTime(KDCConstants.UHFPowerTime powerTime) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (powerTime != null) {
                KDCCommand kdcCommand = new KDCCommand("GRUFS", powerTime.ordinal());
                KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
                bRet = kdcCommandResult.getStatus();
            }
        }

        return bRet;
    }

    /// <summary>
    /// Get the UHF RFID tags dataformat sync to the connected devices.
    /// </summary>
    /// <returns>Data format setting used when sync UHF RFID tags data</returns>
    /// <seealso cref="UHFDataFormat"/>
    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        KDCConstants.UHFDataFormat dataFormat = null;
        if (IsUHFSupported()) {
            KDCCommand kdcCommand = new KDCCommand("GRUDG");
            KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
            dataFormat = KDCConstants.UHFDataFormat.getDataFormat(KDCConverter.ToInt32(kdcCommandResult.getRawResult()));
        }

        return dataFormat;
    }

    /// <summary>
    /// Set UHF data format.
    /// Format will define how data should be structured when data sync to host devices (e.g. phone, PC).
    /// </summary>
    /// <param name="dataFormat"><seealso cref="UHFDataFormat"/></param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat dataFormat) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (dataFormat != null) {
                KDCCommand kdcCommand = new KDCCommand("GRUDS", dataFormat.ordinal());
                KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
                bRet = kdcCommandResult.getStatus();
            }
        }

        return bRet;
    }

    /// <summary>
    /// Get UHF power level setting
    /// </summary>
    /// <returns>UHF power level</returns>
    /// <seealso cref="UHFPowerLevel"/>
    public KDCConstants.UHFPowerLevel GetUHFPowerLevel() {
        KDCConstants.UHFPowerLevel level = null;
        if (IsUHFSupported()) {
            KDCCommand kdcCommand = new KDCCommand("GRUAG");
            KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
            level = KDCConstants.UHFPowerLevel.getPowerLevel(KDCConverter.ToInt32(kdcCommandResult.getRawResult()));
        }

        return level;
    }

    /// <summary>
    /// Set UHF power level
    /// </summary>
    /// <param name="level">UHF power level</param>
    /// <seealso cref="UHFPowerLevel"/>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel level) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (level != null) {
                // A null level and a reader without UHF both return false, so the caller cannot
                // tell the two apart from the result.
                KDCCommand kdcCommand = new KDCCommand("GRUAS", level.ordinal());
                KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
                bRet = kdcCommandResult.getStatus();
            }
        }

        return bRet;
    }

    /// <summary>
    /// Get Test Data Size
    /// </summary>
    /// <returns>Get Test Data size option</returns>
    /// <seealso cref="TestDataSize"/>
    public KDCConstants.TestDataSize GetTestDataSize() {
        KDCCommand kdcCommand = new KDCCommand("GoBG");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return KDCConstants.TestDataSize.getTestDataSize(KDCConverter.ToInt32(kdcCommandResult.getRawResult()));
    }

    /// <summary>
    /// Set Test Data Size
    /// </summary>
    /// <param name="testDataSize">Data Size Unit</param>
    /// <returns>true if set command successfully executed, otherwise false.</returns>
    public boolean SetTestDataSize(KDCConstants.TestDataSize testDataSize) {
        // Test data size is sent as its ordinal, while GetTestDataSize maps the reply back through
        // getTestDataSize.
        KDCCommand kdcCommand = new KDCCommand("GoBS", testDataSize.ordinal());
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        return kdcCommandResult.getStatus();
    }

    /// <summary>
    /// Read KDC test data by using default size setting configured in KDC
    /// </summary>
    /// <returns>Test data from KDC if successful, otherwise null.</returns>
    public String ReadTestData() {
        KDCCommand kdcCommand = new KDCCommand("GoBP");
        KDCCommandResult kdcCommandResult = execCommand(kdcCommand);
        // A failed command returns null instead of whatever result text came back, which keeps
        // failure apart from a successful read.
        if (kdcCommandResult.getStatus())
            return kdcCommandResult.getResult();

        return null;
    }

    /// <summary>
    /// Software trigger to start KDC POS scan operation
    /// </summary>
    /// <returns>KDC Status/Error Code</returns>
    public int SoftwareTrigger_POS() {
        // A non-zero status from checkExecCondition is returned as is, and no POS command is sent.
        // Precondition failures and device result codes reach the caller through the same int.
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 16651);
        KPOSCommand cmd = new KPOSCommand(commandBuffer);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Enable NFC POS
     * @return Result Code
     */
    public int EnableNFC_POS() {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        // Enabling NFC sends four zero parameter bytes, while DisableNFC_POS sends the command
        // code alone.
        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 17923);
        byte[] paramByte = new byte[4];
        paramByte[0] = 0;
        paramByte[1] = 0;
        paramByte[2] = 0;
        paramByte[3] = 0;

        KPOSCommand cmd = new KPOSCommand(commandBuffer, paramByte);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Disable NFC POS
     * @return Result Code
     */
    public int DisableNFC_POS() {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 17924);
        KPOSCommand cmd = new KPOSCommand(commandBuffer);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Enable MSR POS
     * @return Result Code
     */
    public int EnableMSR_POS() {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 17921);
        // Enabling MSR sends one zero parameter byte, while DisableMSR_POS sends the command code
        // alone.
        byte[] paramByte = new byte[1];
        paramByte[0] = 0;

        KPOSCommand cmd = new KPOSCommand(commandBuffer, paramByte);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Disable MSR POS
     * @return Result Code
     */
    public int DisableMSR_POS() {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 17922);
        KPOSCommand cmd = new KPOSCommand(commandBuffer);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Enable Card Reader POS
     * @param target - card reader target
     * @return Result Code
     */
    public int EnableCardReader_POS(short target) {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 17925);
        byte[] paramByte = new byte[1];
        // Only the low byte of target is sent, so a target of 300 goes out as 44.
        paramByte[0] = (byte)(target & 0xFF);

        KPOSCommand cmd = new KPOSCommand(commandBuffer, paramByte);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Disable Card Reader POS
     * @param target - card reader target
     * @return Result Code
     */
    public int DisableCardReader_POS(short target) {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 17926);
        byte[] paramByte = new byte[1];
        paramByte[0] = (byte)(target & 0xFF);

        KPOSCommand cmd = new KPOSCommand(commandBuffer, paramByte);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Read Card POS
     * @param target - card reader target
     * @param timeout - timeout value
     * @return Result Code
     */
    public int ReadCard_POS(short target, short timeout) {
        // The public read always sends a security option of zero; only this private path accepts
        // another value.
        final short optionSecurityOff = 0;

        return readCard_POS(target, optionSecurityOff, timeout);
    }

    /**
     * This is the shared body for the public card-read call. The parameter block is always four
     * bytes: target, security option, then the two timeout bytes.
     */
    private int readCard_POS(short target, short securityOption, short timeout) {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 20483);
        byte[] paramByte = new byte[4];
        // Masking keeps only the low eight bits of target, so 256 is sent as 0 and 257 as 1. The
        // security option below is treated the same way.
        paramByte[0] = (byte)(target & 0xFF);
        paramByte[1] = (byte)(securityOption & 0xFF);
        // The timeout is split big-endian across the last two parameter bytes, high byte first.
        // For example, a timeout of 300 is sent as 1 then 44, and a negative short such as -1 goes
        // out as 255 and 255.
        paramByte[2] = (byte)((timeout >> 8) & 0xFF);
        paramByte[3] = (byte)(timeout & 0xFF);

        KPOSCommand cmd = new KPOSCommand(commandBuffer, paramByte);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Command to cancel read card POS
     * @param target - card reader target
     * @return Result Code
     */
    public int CancelReadCard_POS(short target) {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 20484);
        byte[] paramByte = new byte[1];
        // As with the enable and disable calls, only the low byte of target reaches the reader.
        paramByte[0] = (byte)(target & 0xFF);

        KPOSCommand cmd = new KPOSCommand(commandBuffer, paramByte);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }

    /**
     * Select EMV application to process EMV transaction
     * @param appID - EMV application id
     * @return Result Code
     */
    public int SelectEMVApplication_POS(short appID) {
        int nStatus = checkExecCondition();
        if (nStatus != 0)
            return nStatus;

        byte[] commandBuffer = KDCConverter.To2ByteArray((short) 20494);
        byte[] paramByte = new byte[1];
        // Only the low byte of appID is sent, so 256 goes out as 0 and 258 as 2.
        paramByte[0] = (byte)(appID & 0xFF);

        KPOSCommand cmd = new KPOSCommand(commandBuffer, paramByte);
        KPOSCommandResult cmdResult = execCommand(cmd);
        return cmdResult.getResultCode();
    }
}
