package pelvatia.kdc.sdk;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import pelvatia.kdc.sdk.KDCConstants.AESBitLengths;
import pelvatia.kdc.sdk.KDCConstants.ConnectionMode;
import pelvatia.kdc.sdk.KDCConstants.DataFormat;
import pelvatia.kdc.sdk.KDCConstants.LEDState;
import pelvatia.kdc.sdk.KDCConstants.MSRCardType;
import pelvatia.kdc.sdk.KDCConstants.PartialDataAction;
import pelvatia.kdc.sdk.KDCReaderSettingManager.Setting;

/**
 * Drives one KDCConnection at a time, chosen by the connection mode. Connection, data, scan and
 * error events from that connection come back to this class, which forwards them to the listeners
 * the application registered.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener 
{
	/**
	 * Held weakly so the reader does not keep the caller's Context alive. get() can return null
	 * once the context is collected.
	 */
	private WeakReference<Context> _wrContext;
	private ServiceConnection _serviceConn;
	private KVSPServiceStateListener _serviceListener;

	private KDCReaderSettingManager settingManager;

	private KDCDeviceInfo _kdcDeviceInfo;
	private KDCConnectionListener _kdcConnectionListener;
	private KDCConnectionListenerEx kdcConnectionListenerEx;
	private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
	private KDCDataReceivedListener _dataReceivedListener;
	private KDCMSRDataReceivedListener _msrDataReceivedListener;
	private KDCNFCDataReceivedListener _nfcDataReceivedListener;
	private KDCGPSDataReceivedListener _gpsDataReceivedListener;
	
	private KDCErrorListener kdcErrorListener;
	private KPOSDataReceivedListener _posDataReceivedListener;

	private KDCUsbBroadcastReceiver mKdcUsbReceiver;
	private KDCScanResultListener mScanResultListener;

	private ConnectionMode mConnectionMode;

	private KDCConnection _connection;
	private byte[] aesKey;

	private boolean _isStartOnly;
	private boolean _secureSocket;

	private boolean isDecryptEnabled;
	private ArrayList<KDCDevice<?>> mAvailScannedDeviceList;

	private ConfigThread configThread;
	private Lock connLock;
	private Condition connCond;

	/**
	 * Method to enable/disable auto reconnection feature
	 *
	 * @param enable
	 *            pass true to enable auto reconnection feature, false to disable
	 * @return true when command processed without error, false otherwise
	 */
	public boolean EnableAutoReconnect(boolean enable) {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("bTRS" + (enable ? "1" : "0")));
		return cmdResult.getStatus();
	}

	/**
	 * Method to check if AutoReconnect feature is enabled
	 *
	 * @return true when AutoReconnect is enabled, false otherwise
	 */
	public boolean IsAutoReconnectEnabled() {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("bTRG"));
		return KDCConverter.ToBoolean(cmdResult.getRawResult());
	}
	
	/**
	 * Method to enable/disable wakeup from leading null bytes bluetooth feature.
	 *
	 * @param enable
	 *            pass true to enable wakeup from leading null bytes feature, false to disable
	 * @return true when command processed without error, false otherwise
	 */
	public boolean EnableWakeupLeadingNullBytes(boolean enable) {
		KDCCommandResult cmdResult = execCommand(new KDCCommand((enable ? "bTW1" : "bTW0")));
		return cmdResult.getStatus();
	}	
	

	/**
	 * Method to enable/disable NFC Extended Feature
	 *
	 * @param enable
	 *            pass true to enable NFC Extended mode, false to disable
	 * @return true when command processed without error, false otherwise.
	 */
	public boolean EnableNFCExtendedFormat(boolean enable) {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GRfS", enable));
		return cmdResult.getStatus();
	}

	/**
	 * Method to write data to NFC Tag
	 *
	 * @param nfcNDEFData
	 *            byte array containing the NFC NDEF data to be written to the NFC tag
	 * @return true when the write command was sent, false otherwise.
	 */
	public boolean WriteNDEFDataToNFCTag(byte[] nfcNDEFData) {
		KDCCommandResult cmdResult;
		boolean bRet = false;

		// A null or empty payload, or a reader without NFC, sends nothing and returns false.
		if (IsNFCSupported() && nfcNDEFData != null && nfcNDEFData.length >= 1) {
			byte[] nfcData;
			int nfcDataLen = 0;

			// NDEF TLV: type 0x03, length, value, terminator 0xFE
			nfcData = new byte[nfcNDEFData.length + 2 + 1];
			nfcData[0] = 3;
			// The single length byte keeps only the low 8 bits of the payload length. A 300-byte
			// message is recorded as 300 - 256 = 44.
			nfcData[1] = (byte) nfcNDEFData.length;
			nfcData[nfcData.length - 1] = (byte) 0xFE;

			nfcDataLen = nfcData.length;

			System.arraycopy(nfcNDEFData, 0, nfcData, 2, nfcNDEFData.length);

			cmdResult = execCommand(new KDCCommand("GRW", nfcDataLen, nfcData));
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Method to write binary data to NFC Tag
	 *
	 * @param nfcData
	 *            byte array containing the data to be written to the NFC tag
	 * @param nfcDataLength
	 *            integer value representing the length of data to be written to NFC tag
	 * @return true when the write command was sent, false otherwise.
	 */
	public boolean WriteBinaryDataToNFCTag(byte[] nfcData, int nfcDataLength) {
		KDCCommandResult cmdResult;
		boolean bRet = false;

		if (IsNFCSupported() && nfcData != null && nfcDataLength >= 1) {
			cmdResult = execCommand(new KDCCommand("GRW", nfcDataLength, nfcData));
			bRet = true;
		}

		return bRet;
	}

	/**
	 * Method to enable/disable data decryption (MSR)
	 *
	 * @param enable
	 *            pass true to enable decryption mode, false to disable
	 * @param en_aesKey
	 *            string value containing AES key value to use when decryption
	 *            mode enabled
	 * @param en_aesKeyLength
	 *            AES key length to use
	 * @return false when MSR is not supported or no AES key is available, true otherwise
	 */
	public boolean EnableDecryptMSRData(boolean enable, String en_aesKey, AESBitLengths en_aesKeyLength) {
		boolean bRet = true;

		if (!IsMSRSupported()) {
			bRet = false;
		}
		else {
			// Disabling leaves aesKey as it was, and only the flag changes.
			isDecryptEnabled = enable;
	
			if (isDecryptEnabled) {
				// When no key is given, both the key and its length are read from the device. If
				// either is still null, decryption is switched back off and false is returned.
				if (en_aesKey == null) {
					en_aesKey = GetAESKey();
					en_aesKeyLength = GetAESKeyLength();
				}
	
				if (en_aesKey == null || en_aesKeyLength == null) {
					isDecryptEnabled = false;
					bRet = false;
				}
				else {
					// The key buffer is sized by the length setting, not by the string. A shorter
					// key is zero-padded and a longer one is cut. With a key length of 16 and a
					// 5-character key, bytes 5 to 15 stay 0. getBytes uses the platform default
					// charset, so a non-ASCII character can take more than one byte.
					aesKey = new byte[en_aesKeyLength.getKeyLength()];
					Arrays.fill(aesKey, (byte) 0);
					System.arraycopy(en_aesKey.getBytes(), 0, aesKey, 0, Math.min(en_aesKey.getBytes().length, aesKey.length));
				}
			}
		}

		return bRet;
	}

	/**
	 * Method to get the AES key using in encrypted MSR mode
	 *
	 * @return string representation of the AES key if one is being used
	 */
	public String GetAESKey() {
		if(!IsMSRSupported())
			return null;

		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMKG"));
		return cmdResult.getResult();
	}

	/**
	 * Method to set the AES key for use in encrypted MSR data mode
	 *
	 * @param key
	 *            pass a string value for the AES key to use
	 * @return true when AES key has been set, false otherwise
	 */
	public boolean SetAESKey(String key) {
		if (!IsMSRSupported() || key == null)
			return false;

		// The argument is the key length in hex, then '#', then the key. For "abcd" it is
		// ToHexString of 4 followed by "#abcd". The length is the character count narrowed to a
		// byte.
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMKS", KDCConverter.ToHexString((byte)key.length()) + "#" + key));
		return cmdResult.getStatus();
	}

	/**
	 * Method to get the AES key length
	 *
	 * @return AES key length reported by the device
	 */
	public AESBitLengths GetAESKeyLength() {
		// "GnMkG" differs from the key command "GnMKG" only by the case of the k. The case alone
		// chooses between key length and key, so it must be kept exactly.
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMkG"));

		return AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(cmdResult.getRawResult()));
	}

	/**
	 * Method to set AESKeyLength
	 *
	 * @param keylen
	 *            pass an AESBitLengths enum value to set the key length of the AES
	 *            key being used
	 * @return true when KeyLength has been set, false otherwise
	 */
	public boolean SetAESKeyLength(AESBitLengths keylen) {
		if (!IsMSRSupported())
			return false;

		// The device receives the enum ordinal, so the declaration order of AESBitLengths must
		// match the device's numbering. Reordering the constants changes what is sent. "GnMkS" and
		// "GnMKS" likewise differ only in case.
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMkS", keylen.ordinal()));
		return cmdResult.getStatus();
	}

	/**
	 * Method to get partial data option.
	 *
	 * @return KDC Partial Data Option
	 */
	public KDCPartialDataOptions GetMSRPartialDataOption() {
		if(!IsMSRSupported())
			return null;

		// This makes three separate device round trips, one per field.
		return new KDCPartialDataOptions(GetPartialDataMSRStartPosition(), GetPartialDataMSRLength(),
				GetPartialDataMSRAction());
	}

	/**
	 * Method to set partial data option.
	 *
	 * @param partialdataoption
	 *            pass KDCPartialDataOptions object to set partial data
	 *            option.
	 */
	public void SetMSRPartialDataOption(KDCPartialDataOptions partialdataoption) {
		if(!IsMSRSupported())
			return;

		// Each part is a separate device command, and their results are not returned. A null
		// option is dereferenced once MSR is supported.
		SetPartialDataMSRStartPosition(partialdataoption.GetStartingPosition());
		SetPartialDataMSRLength(partialdataoption.GetLength());
		SetPartialDataMSRAction(partialdataoption.GetDataAction());
	}

	/**
	 * Method to get the starting position that partial data is sent/displayed.
	 *
	 * @return integer specifying the starting position that partial data is
	 *         sent/displayed
	 */
	public int GetPartialDataMSRStartPosition() {
		// -1 marks an unsupported reader, as distinct from any position the device reports.
		if(!IsMSRSupported())
			return -1;

		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMPOG"));

		return KDCConverter.ToInt32(cmdResult.getRawResult());
	}

	/**
	 * Method to set the starting position that partial data is sent/displayed.
	 *
	 * @param partialdatastartposition
	 *            integer specifying the starting position that partial data is
	 *            sent/displayed
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetPartialDataMSRStartPosition(int partialdatastartposition) {
		if(!IsMSRSupported())
			return false;

		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMPOS", partialdatastartposition));
		return cmdResult.getStatus();
	}

	/**
	 * Method to get the action to perform on the partial data.
	 *
	 * @return PartialDataAction indicating the action to perform on the partial
	 *         data
	 */
	public PartialDataAction GetPartialDataMSRAction() {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMPTG"));

		return PartialDataAction.GetActionFlag(KDCConverter.ToInt32(cmdResult.getRawResult()));
	}

	/**
	 * Method to set the action to perform on the partial data
	 *
	 * @param pdactionflag
	 *            PartialDataAction indicating the action to perform on the partial
	 *            data
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetPartialDataMSRAction(PartialDataAction pdactionflag) {
		if(!IsMSRSupported())
			return false;

		// The ordinal is sent, so PartialDataAction order must match the device's numbering.
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMPTS", pdactionflag.ordinal()));
		return cmdResult.getStatus();
	}

	/**
	 * Method to get the length of the partial data.
	 *
	 * @return integer specifying the length of the partial data
	 */
	public int GetPartialDataMSRLength() {
		if(!IsMSRSupported())
			return -1;

		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMPLG"));

		return KDCConverter.ToInt32(cmdResult.getRawResult());
	}

	/**
	 * Method to set the length of the partial data.
	 *
	 * @param partialdatalength
	 *            integer specifying the length of the partial data
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetPartialDataMSRLength(int partialdatalength) {
		if(!IsMSRSupported())
			return false;

		// The length is sent as a hex string, while the start position is passed as an int.
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMPLS", KDCConverter.ToHexString(partialdatalength)));
		return cmdResult.getStatus();
	}

	/**
	 * Method to get the MSR card type that KDC device will read
	 *
	 * @return MSRCardType indicating the type of MSR card to be read
	 */
	public MSRCardType GetMSRCardType() {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMYG"));
		return MSRCardType.GetMSRCardType(KDCConverter.ToInt32(cmdResult.getRawResult()));
	}

	/**
	 * Method to set the MSR card type that KDC device will read
	 *
	 * @param cardtype
	 *            MSRCardType indicating the type of MSR card to be read
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetMSRCardType(MSRCardType cardtype) {
		if(!IsMSRSupported())
			return false;

		// The ordinal is sent as a decimal string, so MSRCardType order must match the device's
		// numbering.
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMYS", cardtype.ordinal()+""));
		return cmdResult.getStatus();
	}

	/**
	 * Method to set the beep/vibration/led's to signal operation finished
	 * successfully.
	 *
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetSuccessAlertBeep() {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GMB1"));
		return cmdResult.getStatus();
	}

	/**
	 * Method to set the beep/vibration/led's to signal operation finished
	 * unsuccessfully/error occurred.
	 *
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetFailureAlertBeep() {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GMB0"));
		return cmdResult.getStatus();
	}

	/**
	 * Method to set beep/vibration/led's to a custom feedback
	 *
	 * @param _duration
	 *            integer value representing duration to turn on
	 * @param _interval
	 *            integer value representing interval to turn off
	 * @param _count
	 *            integer value representing number of times to repeat action
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetCustomBeepTone(int _duration, int _interval, int _count) {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GMBC", _duration, _interval, _count));
		return cmdResult.getStatus();
	}

	/**
	 * Method to set custom vibration feedback
	 *
	 * @param _duration
	 *            integer value representing duration to turn on
	 * @param _interval
	 *            integer value representing interval to turn off
	 * @param _count
	 *            integer value representing number of time to repeat action
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetCustomVibration(int _duration, int _interval, int _count) {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GMVC", _duration, _interval, _count));
		return cmdResult.getStatus();
	}

	/**
	 * Method to set LED state
	 *
	 * @param ledState
	 *            indicates state to set the LED to
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetLEDState(LEDState ledState) {
		// The ordinal is sent, so LEDState order must match the device's numbering.
		KDCCommandResult cmdResult = execCommand(new KDCCommand("GML", ledState.ordinal()));
		return cmdResult.getStatus();
	}

	/**
	 * Method to set the action to perform on PartialDisplay.
	 *
	 * @param action
	 *            PartDataAction indicating the action to perform on the partial
	 *            data.
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetPartialDisplayActionFlag(PartialDataAction action) {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("Gpt", action.ordinal()));
		return cmdResult.getStatus();
	}

	/**
	 * Method to set the action to perform on PartialDisplay.
	 *
	 * @param action
	 *            PartDataAction indicating the action to perform on the partial
	 *            data.
	 * @return true when command processed without error, false otherwise
	 */
	public boolean SetPartialDisplayAction(PartialDataAction action) {
		// A null action sends nothing and returns false.
		if (action == null)
			return false;

		KDCCommandResult cmdResult = execCommand(new KDCCommand("Gpt", action.ordinal()));
		return cmdResult.getStatus();
	}

	/**
	 * Method to get the action to perform on PartialDisplay.
	 *
	 * @return PartDataAction indicating the action to perform on the partial
	 *         data.
	 */
	public PartialDataAction GetPartialDisplayAction() {
		KDCCommandResult cmdResult = execCommand(new KDCCommand("Gpt2"));

		return PartialDataAction.GetActionFlag(KDCConverter.ToInt32(cmdResult.getRawResult()));
	}

	/**
	 * Method to get the data format of the connected device
	 *
	 * @return DataFormat of the connected device, null when no device info is available
	 */
	public DataFormat GetCurrentDataFormat() {
		if (_kdcDeviceInfo == null)
			return null;

		return _kdcDeviceInfo.GetDataFormat();
	}

	/**
	 * Method to check if connected to a 2D device
	 *
	 * @return true when connected to a 2D device, false otherwise
	 */
	public boolean IsModel2D() {
		if (_kdcDeviceInfo != null && _kdcDeviceInfo.IsModel2D())
			return true;

		return false;
	}

	/**
	 * Method to get KDCConnectionListener attached to this instance
	 *
	 * @return KDCConnectionListener attached to this instance
	 */
	public KDCConnectionListener GetKDCConnectionListener() {
		return _kdcConnectionListener;
	}

	/**
	 * Method to set KDCConnectionListener to be called on connection state
	 * change
	 *
	 * @param kdcConnectionListener
	 *            KDCConnectionListener implementation to be called on state
	 *            changes
	 */
	public void SetKDCConnectionListener(KDCConnectionListener kdcConnectionListener) {
		_kdcConnectionListener = kdcConnectionListener;
	}


	/**
	 * Method to get KDCConnectionListenerEx attached to this instance
	 *
	 * @return KDCConnectionListenerEx attached to this instance
	 */
	public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
		return kdcConnectionListenerEx;
	}

	public void SetKDCConnectionListenerEx(KDCConnectionListenerEx kdcConnectionListenerEx) {
		this.kdcConnectionListenerEx = kdcConnectionListenerEx;
	}


	/**
	 * Method to get KDCBarcodeDataReceivedListener attached to this instance
	 *
	 * @return KDCBarcodeDataReceivedListener attached to this instance
	 */
	public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
		return _barcodeDataReceivedListener;
	}

	/**
	 * Method to set KDCBarcodeDataReceivedListener to be called when barcode data
	 * is received
	 *
	 * @param barcodeDataReceivedListener
	 *            KDCBarcodeDataReceivedListener implementation to be called when
	 *            barcode data is received
	 */
	public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener barcodeDataReceivedListener) {
		_barcodeDataReceivedListener = barcodeDataReceivedListener;
	}

	/**
	 * Method to get KDCDataReceivedListener attached to this instance
	 *
	 * @return KDCDataReceivedListener attached to this instance
	 */
	public KDCDataReceivedListener GetDataReceivedListener() {
		return _dataReceivedListener;
	}

	/**
	 * Method to set KDCDataReceivedListener to be called when data is received
	 * not matching barcode, magnetic, NFC or GPS type data
	 *
	 * @param dataReceivedListener
	 *            KDCDataReceivedListener implementation to be called when data
	 *            is received not matching barcode, magnetic, NFC or GPS type
	 *            data
	 */
	public void SetDataReceivedListener(KDCDataReceivedListener dataReceivedListener) {
		_dataReceivedListener = dataReceivedListener;
	}

	/**
	 * Method to get KDCMSRDataReceivedListener attached to this instance
	 *
	 * @return KDCMSRDataReceivedListener attached to this instance
	 */
	public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
		return _msrDataReceivedListener;
	}

	/**
	 * Method to set KDCMSRDataReceivedListener to be called when magnetic data
	 * is received
	 *
	 * @param msrDataReceivedListener
	 *            KDCMSRDataReceivedListener implementation to be called when
	 *            magnetic data is received
	 */
	public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener msrDataReceivedListener) {
		_msrDataReceivedListener = msrDataReceivedListener;
	}

	/**
	 * Method to get KDCNFCDataReceivedListener attached to this instance
	 *
	 * @return KDCNFCDataReceivedListener attached to this instance
	 */
	public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
		return _nfcDataReceivedListener;
	}

	/**
	 * Method to set KDCNFCDataReceivedListener to be called when NFC data is
	 * received
	 *
	 * @param nfcDataReceivedListener
	 *            KDCNFCDataReceivedListener implementation to be called when NFC data is
	 *            received
	 */
	public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener nfcDataReceivedListener) {
		_nfcDataReceivedListener = nfcDataReceivedListener;
	}

	/**
	 * Method to get KDCGPSDataReceivedListener attached to this instance
	 *
	 * @return KDCGPSDataReceivedListener attached to this instance
	 */
	public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
		return _gpsDataReceivedListener;
	}

	/**
	 * Method to set KDCGPSDataReceivedListener to be called when GPS data is
	 * received
	 * 
	 * @param gpsDataReceivedListener
	 *            KDCGPSDataReceivedListener implementation to be called when GPS data is
	 *            received
	 */
	public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener gpsDataReceivedListener) {
		_gpsDataReceivedListener = gpsDataReceivedListener;
	}
	
	/**
	 * Method to get KDCErrorListener attached to this instance
	 *
	 * @return KDCErrorListener attached to this instance
	 */
	public KDCErrorListener GetKDCErrorListener() {
		return kdcErrorListener;
	}

	/**
	 * Method to set KDCErrorListener to be called when an error occurred
	 * 
	 * @param errorListener
	 *            KDCErrorListener implementation to be called when an error occured
	 */
	public void SetKDCErrorListener(KDCErrorListener errorListener) {
		kdcErrorListener = errorListener;
	}
	
	
	/**
	 * Method to get KPOSDataReceivedListener attached to this instance
	 *
	 * @return KPOSDataReceivedListener attached to this instance
	 */
	public KPOSDataReceivedListener GetKPOSDataReceivedListener() {
		return _posDataReceivedListener;
	}

	/**
	 * Method to set KPOSDataReceivedListener to be called when POS data is received
	 * 
	 * @param posDataReceivedListener
	 *            KPOSDataReceivedListener implementation to be called when POS data is received
	 */
	public void SetKPOSDataReceivedListener(KPOSDataReceivedListener posDataReceivedListener) {
		_posDataReceivedListener = posDataReceivedListener;
	}
	

	/**
	 * Method to set context of the caller application
	 * 
	 * @param context
	 *            caller application Context
	 */
	public void SetContext(Context context) {
		_wrContext = new WeakReference<Context>(context);
	}

	/**
	 * Method to determine if auto USB reconnect is enabled
	 *
	 * @return true when auto USB reconnect is enabled, false otherwise
	 */
	public boolean IsUsbAutoReconnectEnabled() {
		return settingManager.exist(Setting.AUTO_USB_RECONNECTION);
	}

	/**
	 * Method to enable/disable auto USB reconnect
	 *
	 * @param context
	 *            Context used to register the USB broadcast receiver
	 * @param enable
	 *            pass true to enable auto USB reconnect, false to disable
	 * @return 0 when command processed successfully
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public int EnableUsbAutoReconnect(Context context, boolean enable) {
		// 0xF200 is returned when there is no context or the API level is below JELLY_BEAN_MR2. In
		// that case the receiver and the setting are left as they were.
		int ret = 0xF200;

		if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			return ret;

		ret = 0;

		// Any earlier receiver is unregistered first, so enabling twice never leaves two receivers
		// registered. The context passed here must be the one the receiver was registered with.
		if (mKdcUsbReceiver != null) {
			context.unregisterReceiver(mKdcUsbReceiver);
		}

		mKdcUsbReceiver = null;

		if (enable) {
			IntentFilter usbFilter = new IntentFilter();
			usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

			mKdcUsbReceiver = new KDCUsbBroadcastReceiver(this);

			context.registerReceiver(mKdcUsbReceiver, usbFilter);
			// AUTO_USB_RECONNECTION is recorded only once the receiver is actually registered.
			settingManager.add(Setting.AUTO_USB_RECONNECTION);
		} else {
			settingManager.remove(Setting.AUTO_USB_RECONNECTION);
		}

		return ret;
	}

	/**
	 * Method to set connection mode
	 *
	 * @param _connMode
	 *            ConnectionMode
	 * @return integer value of 0 when successful, other value otherwise
	 */
	public int SetConnectionMode(ConnectionMode _connMode) {
		KDCConnection connection = null;

		int ret = 0xF200;

		// Asking for the current mode returns 0 without rebuilding the connection or touching the
		// settings.
		if (GetConnectionMode() == _connMode)
			return 0;

		switch (_connMode) {
			case EZVSP:
				connection = new KDCServiceConnection(this, this, _secureSocket);

				// EZVSP is the only mode that clears ACTIVATED. Every other mode that succeeds
				// sets it.
				settingManager.remove(Setting.ACTIVATED);

				ret = 0;
				break;
	
			case USB_HOST:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					Context context = _wrContext.get();

					// USB host mode also needs a live context and the USB host system feature. If
					// the weakly held context has been collected, the mode is not changed.
					if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
						connection = new KDCUsbConnection(context, this, this, this);

						settingManager.add(Setting.ACTIVATED);
						
						ret = 0;
					}
				}
				break;
	
			case BLUETOOTH_SMART:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					Context context = _wrContext.get();
	
					if (context != null) {
						PackageManager pk = context.getPackageManager();
	
						// BLUETOOTH_SMART needs API 18 or later and the Bluetooth LE feature.
						// Otherwise ret stays 0xF200.
						if (pk.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							connection = new KDCLeSmartConnection(context, this, this, this, this);

							settingManager.add(Setting.ACTIVATED);
							
							ret = 0;
						}
					}
				}
				break;
	
			case BLUETOOTH_CLASSIC:
				connection = new KDCBluetoothConnection(this, this, _secureSocket);

				settingManager.add(Setting.ACTIVATED);
				
				ret = 0;
				break;
	
			default:
				break;
		}

		// The new connection is fully built before the old one is torn down. If the requested mode
		// is unavailable, ret stays non-zero and the current connection and mode are left
		// untouched.
		if (ret == 0) {
			Log.i("KDCReader", "New Connection Mode : " + _connMode);

			// This must run before _connection is reassigned, because cleanupConnection releases
			// whatever _connection holds and then sets it to null.
			cleanupConnection();

			mConnectionMode = _connMode;
			_connection = connection;
		}

		return ret;
	}

	/**
	 * Method to get current connection
	 *
	 * @return Current connection mode
	 */
	public ConnectionMode GetConnectionMode() {
		return mConnectionMode;
	}

	/**
	 * Method to determine if Auto Connection Mode is enabled
	 * 
	 * @return true if enabled, false otherwise
	 */
	public boolean IsAutoConnectionModeEnabled() {
		return settingManager.exist(Setting.AUTO_CONNECTION_MODE);
	}

	/**
	 * Method to enable/disabled auto connection mode
	 * 
	 * @param enabled pass true to enable, false to disable
	 */
	public void EnableAutoConnectionMode(boolean enabled) {
		if (enabled) {
			settingManager.add(Setting.AUTO_CONNECTION_MODE);
		} else {
			settingManager.remove(Setting.AUTO_CONNECTION_MODE);
		}
	}

	/**
	 * 
	 * @return KDCConnection instance that supports current connection mode
	 */
	KDCConnection getConnection() {
		return _connection;
	}

	/**
	 * Method to start scanning for devices
	 *
	 * @param _scanResultListener
	 *            KDCScanResultListener to call on discovered device
	 * @return true when scanning initiated without error, false
	 *         otherwise
	 */
	public boolean StartScan(KDCScanResultListener _scanResultListener) {
		// With no connection the call returns false before the listener or the device list is
		// touched.
		if (_connection == null)
			return false;

		boolean ret = true;

		ConnectionMode connMode = GetConnectionMode();

		mScanResultListener = _scanResultListener;
		// Results from any earlier scan are discarded before the mode switch or the scan starts.
		mAvailScannedDeviceList.clear();

		// In auto connection mode, every scan first switches to BLUETOOTH_SMART, which replaces
		// _connection. startScan then runs on the new connection. In EZVSP mode the scan is
		// refused instead.
		if (IsAutoConnectionModeEnabled()) {
			if (connMode != ConnectionMode.EZVSP) {
				ret = SetConnectionMode(ConnectionMode.BLUETOOTH_SMART) == 0;
			} else {
				ret = false;
			}
		}

		if (ret) {
			ret = _connection.startScan(this);
		}

		return ret;
	}

	/**
	 * Method to stop a scan that was initiated using StartScan
	 */
	public void StopScan() {
		mScanResultListener = null;

		if (_connection != null) {
			_connection.stopScan();
		}
	}

	/**
	 * Method to set context to use for interacting with KDC Service (VSP)
	 *
	 * @param _context
	 *            Context of caller application
	 * @return true when context successfully set, false otherwise
	 */
	public boolean SetVSPServiceContext(Context _context) {
		// VSP service context setup failed..
		int ret = 0xF000;

		if (_context != null) {
			_wrContext = new WeakReference<Context>(_context);

			// Success also disables auto connection mode, so a later StartScan does not switch
			// away from EZVSP. If the mode was already EZVSP, this still returns true.
			ret = SetConnectionMode(ConnectionMode.EZVSP);

			if (ret == 0) {
				// disable auto connection mode
				EnableAutoConnectionMode(false);
			}
		}

		return ret == 0;
	}

	public void StartVSPService(KVSPServiceStateListener _stateListener) {
		setupVSP(null, null, _stateListener, true);
	}

	public void StartVSPService(String _classToStart, String _classToCall, KVSPServiceStateListener _stateListener) {
		setupVSP(_classToStart, _classToCall, _stateListener, true);
	}

	public void BindVSPService(KVSPServiceStateListener _stateListener) {
		setupVSP(null, null, _stateListener, false);
	}

	public void BindVSPService(String _classToCall, KVSPServiceStateListener _stateListener) {
		setupVSP(null, _classToCall, _stateListener, false);
	}

	private void setupVSP(String classToStart, String classToCall, KVSPServiceStateListener stateListener, boolean startService) {
		LogUtils.LOGD("KDCReader", "setupVSP: " + classToStart + " " + startService);

		_serviceListener = stateListener;

		// Connections that are not service-backed need no binding, so CONNECTED is reported at
		// once and no ServiceConnection is created.
		if (!(_connection instanceof KDCServiceConnection)) {
			notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
		} else {
			_serviceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					LogUtils.LOGD("KDCReader", "onServiceDisconnected");

					if (_connection != null)
						_connection.setService(null, null);

					notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					LogUtils.LOGD("KDCReader", "onServiceConnected");

					// A null binder is ignored, and no state is reported for it.
					if (service != null) {
						_connection.setService(null, service);

						// Reconnection is tried in this order: the last known device first, then
						// start-only mode, then Connect with Listen as the fallback when Connect
						// returns false. This happens only when the service binds while the
						// connection is not already connected.
						if (!_connection.isConnected()) {
							KDCDevice curDevice = getCurrentDevice();

							if (curDevice != null && curDevice.GetDevice() != null) {
								KDCReader.this.connectSync(getCurrentDevice());
							}
							else if (_isStartOnly) {
								_connection.start();
							}
							else
								if(!Connect())
									Listen();
						}

						notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
					}
				}
			};

			// The service is started before it is bound, so a started service outlives the
			// binding. Bind-only callers skip the start.
			if (startService)
				startService(classToStart);

			bindService(classToCall);
		}
	}

	private void cleanupConnection() {
		if (_connection != null) {
			// The service is unbound before the connection's service is cleared and before the
			// connection is stopped and released.
			unBindService();

			_connection.setService(null, null);
			_connection.stopScan();
			_connection.stop(true);
			_connection.release();
		}

		// _connection ends up null even when there was no connection to clean up.
		_connection = null;

		// Interrupting configThread stops configuration work that belongs to the connection being
		// dropped.
		if (configThread != null)
			configThread.interrupt();

		// Anyone waiting on connCond is woken after the connection has been dropped, so a waiter
		// sees a null connection instead of blocking on one that no longer exists. signalAll is
		// called while holding connLock.
		connLock.lock();
		try {
			connCond.signalAll();
		} finally {
			connLock.unlock();
		}
	}
}
