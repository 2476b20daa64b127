package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The KDCReader class provides the APIs to use a KDC Device.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {
	
	/***********************************************************************************************
	 *  Private Members
	 **********************************************************************************************/
	private KDCReaderSettingManager settingManager;

	// Signalled when the connection has been configured.
	private Lock connLock;
	private Condition connCond;

	// Number of reconnect attempts after a failed configuration.
	private int _retryNum;

	private States _deviceState;
	private States _lastCommandState;
	private enum States {
		IDLE_STATE,
		NOTIFY_STATE,
		WEDGE_STATE,
		SYNC_STATE,
		DISCONNECT_STATE,
		COMMAND_STATE,
		COMMAND_SUCCESSFUL,
		COMMAND_FAILED,
	}
	// it makes sure that there's only one success or failure callback fired for a command
	private boolean _eventFired;
	/**
	 * Poll count for the current stored-data request, reset for every record.
	 */
	private int _numberOfTries;

	private volatile boolean isNotificationEnabled;
	private KDCErrorListener kdcErrorListener;
	
	private static class IncomingData {
		boolean IsPacket;
		boolean IsNFCPacket;
		int TotalPacketLength;
		
		IncomingData()
		{
			IsPacket = false;
			IsNFCPacket = false;
			TotalPacketLength = 0;
		}
	}
	
	/**
	 * Fetches stored barcodes one index at a time on a background thread. It holds the reader
	 * weakly, so a pending download does not keep a released reader alive.
	 */
	private static class GetStoredDataSingleThread extends Thread {
		private static final String NAME = "KDCGetStoredDataThread";
        private static final int START_DELAY_TIME = 100;

        private volatile boolean isCancelled;
        private WeakReference<KDCReader> wrReader;
		private KDCProgressListener progressListener;
		
		GetStoredDataSingleThread(KDCReader kdcReader, KDCProgressListener progressListener) {
			super(NAME);
			this.wrReader = new WeakReference<>(kdcReader);
			this.progressListener = progressListener;
		}
		
		@Override
		public void run() {
			KDCReader kdcReader = wrReader.get();
			if (kdcReader != null){
				if (progressListener != null) {
					progressListener.onStarted();
				}
				
				try {
                    // An interrupt during the start delay reports failure with a count of zero.
                    Thread.sleep(START_DELAY_TIME);
                } catch (InterruptedException e) {
					e.printStackTrace();
					cancel();
					if (progressListener != null)
						progressListener.onFailed(0);
					return;
				}
				
				int nCurrentDataCount = 0;
				int nTotalDataCount = kdcReader.GetNumberOfStoredBarcode();
				int nPollingCount = 300;
				
				if (kdcReader.IsPOSSupported())
					nPollingCount = 1000;
				
				while (!isInterrupted()  && !isCancelled && (nCurrentDataCount < nTotalDataCount)
					&& kdcReader.IsConnected()) {
					LogUtils.LOGD("KDCReader", "index: 0x" +
							Integer.toHexString(nCurrentDataCount));
					
					// Request from index zero.
					kdcReader.execCommandNoWait(new KDCCommand("p", nCurrentDataCount), false);
					
					// Both counters are reset for each record, so the poll budget applies to each
					// index, not to the whole download.
					kdcReader._numberOfTries = 0;
					kdcReader._eventFired = false; 
					
					// Polls every 10 ms until a record event sets _eventFired or the thread is
					// cancelled. With 300 polls that is about 3 seconds per record, and about 10
					// seconds when POS is supported.
					while (!kdcReader._eventFired && !isCancelled) {
						try {
							kdcReader._numberOfTries++;
							// Once the poll budget runs out, the command is marked failed and the
							// loop ends through cancel(), not through an exception.
							if (kdcReader._numberOfTries > nPollingCount) {
								kdcReader.changeDeviceState(States.COMMAND_FAILED);
								kdcReader._lastCommandState = States.COMMAND_FAILED;
								cancel();
							}
							
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
							cancel();
						}
					}
					if (kdcReader._eventFired && !isCancelled) {
						if (progressListener != null)
							progressListener.onProgress(nTotalDataCount, nCurrentDataCount);
					} else {
						// A timeout or cancel stops the download. nCurrentDataCount is then the
						// index that was not received, and that is the value onFailed gets.
						break;
					}
					
					nCurrentDataCount++;
					
					if (!kdcReader.IsConnected()) {
						break;
					}
				}
				
				// With no stored records the loop never runs and onCompleted fires at once. A
				// disconnect right after the last record still counts as completed, because the
				// count was already advanced.
				if (progressListener != null) {
					if (nCurrentDataCount >= nTotalDataCount)
						progressListener.onCompleted();
					else
						progressListener.onFailed(nCurrentDataCount);
				}
			} else {
				Log.e("KDCReader", "KDCReader is released already.");
				if (progressListener != null)
					progressListener.onFailed(0);
			}
		}
		
		void cancel() {
			isCancelled = true;
		}
	}
	
	/***********************************************************************************************
	 *  Thread&Internal Class
	 **********************************************************************************************/
	private static class KPOSDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KPOSData posData;
		
		KPOSDataThread(KDCReader reader, KPOSData data) {
			this.wrReader = new WeakReference<>(reader);
			this.posData = data;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader != null) {
				if (reader._posDataReceivedListener != null) {
					reader._posDataReceivedListener.POSDataReceived(posData);
				}
				
				reader.eventFired();
			}
		}
	}
	
	/**
	 * Delivers one record to its listener on a separate thread, then calls eventFired() after the
	 * listener returns. If the reader has been collected, nothing is delivered and no event is
	 * marked.
	 */
	private static class DataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		DataThread(KDCReader reader, KDCData data) {
			this.wrReader = new WeakReference<>(reader);
			this.wedgedData = data;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader != null) {
				if (reader._dataReceivedListener != null) {
					reader._dataReceivedListener.DataReceived(wedgedData);
				}
				
				reader.eventFired();
			}
		}
	}
	
	private static class GPSDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		GPSDataThread(KDCReader reader, KDCData data) {
			this.wrReader = new WeakReference<>(reader);
			this.wedgedData = data;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader != null) {
				if (reader._gpsDataReceivedListener != null) {
					reader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
				}
				
				reader.eventFired();
			}
		}
	}
	
	private static class MSRDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		MSRDataThread(KDCReader reader, KDCData data) {
			this.wrReader = new WeakReference<>(reader);
			this.wedgedData = data;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader != null) {
				if (reader._msrDataReceivedListener != null) {
					reader._msrDataReceivedListener.MSRDataReceived(wedgedData);
				}
				
				reader.eventFired();
			}
		}
	}
	
	private static class NFCDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		NFCDataThread(KDCReader reader, KDCData data) {
			this.wrReader = new WeakReference<>(reader);
			this.wedgedData = data;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader != null) {
				if (reader._nfcDataReceivedListener != null) {
					reader._nfcDataReceivedListener.NFCDataReceived(wedgedData);
				}
				
				reader.eventFired();
			}
		}
	}
	
	private static class BarcodeDataThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCData wedgedData;
		
		BarcodeDataThread(KDCReader reader, KDCData data) {
			this.wrReader = new WeakReference<>(reader);
			this.wedgedData = data;
		}
		
		@Override
		public void run() {
			KDCReader reader = wrReader.get();
			if (reader != null) {
				// Cleared before the listener runs, so the listener already sees the trigger flag
				// reset.
				reader.bIsSoftwareTrigger = false;
				
				if (reader._barcodeDataReceivedListener != null) {
					reader._barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);
				}
				
				// A barcode record that carries GPS data is also delivered to the GPS listener,
				// after the barcode listener.
				if (wedgedData._gpsData != null) {
					if (reader._gpsDataReceivedListener != null) {
						reader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
					}
				}
				
				reader.eventFired();
			}
		}
	}

    /**
     * Connects to an attached USB device, or after a detach reconnects to the bonded
     * Bluetooth device with the previous device's name.
     */
	private static class UsbActionThread extends Thread {
		private static final String NAME = "UsbActionThread";
		private static final int WAIT_TIME = 1000;
		
		private WeakReference<KDCReader> wrReader;
		private boolean isAttached;

		UsbActionThread(KDCReader kdcReader, boolean isAttached) {
			super(NAME);
			this.wrReader = new WeakReference<>(kdcReader);
			this.isAttached = isAttached;
		}
		
		@Override
		public void run() {
			KDCReader kdcReader = wrReader.get();
			if (kdcReader != null) {
				// Save current device.
				KDCDevice prevDevice = kdcReader.getCurrentDevice();
				
				if (isAttached) {
					ArrayList<KDCDevice<?>> deviceList
							= kdcReader.GetAvailableDeviceListEx("AttachedUsbDevice");
					for (KDCDevice<?> d : deviceList) {
						// The first device without USB permission reports the error and ends the
						// whole scan. Later devices are not tried.
						if (!kdcReader.hasUsbPermission(d)) {
							if (kdcReader.kdcErrorListener != null) {
								// USB permission error
								kdcReader.kdcErrorListener.ErrorReceived(d, 62464);
							}
							return;
						}
						
						// if connected, return
						if (kdcReader.connectSync(d) || isInterrupted()) {
							return;
						}
					}
				} else {
					try {
						// Waits one second after a detach before looking up bonded Bluetooth
						// devices.
						Thread.sleep(WAIT_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					
					if (prevDevice != null && prevDevice.GetKdcName() != null) {
						ArrayList<KDCDevice<?>> deviceList
								= kdcReader.GetAvailableDeviceListEx("BondedBluetooth");
						for (KDCDevice<?> d : deviceList) {
							// Matching is by KDC name only, and only the first match is tried. A
							// failed connect is not retried here.
							if (prevDevice.GetKdcName().equals(d.GetKdcName())) {
								kdcReader.connectSync(d);
								break;
							}
						}
					}
				}
			}
		}
	}

	private static class ConfigThread extends Thread {
		private WeakReference<KDCReader> wrReader;
		private KDCConnection storedConnection;
		private KDCDevice storedDevice;
		
		ConfigThread(KDCReader reader, KDCConnection conn, KDCDevice dev) {
			this.wrReader = new WeakReference<>(reader);
			this.storedConnection = conn;
			this.storedDevice = dev;
		}
		
		@Override
		public void run() {
			KDCReader kdcReader = wrReader.get();
			if (kdcReader != null && storedConnection != null && storedDevice != null) {
				BluetoothDevice btDevice = null;
				
				// Only Bluetooth devices pass a BluetoothDevice to the listeners. For other types,
				// or when the cast fails, null is passed.
				if (storedDevice.GetType().equals("BLUETOOTH")) {
					try {
						btDevice = (BluetoothDevice) storedDevice.GetDevice();
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}

				boolean notification = true;
				
				// State_Connecting
				kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 7);
				
				// requests KDC Device Type.
				boolean bConfig =  kdcReader.configureKDCReader(storedConnection);
				
				// Configuration was interrupted by a disconnect.
				if (isInterrupted() && !storedConnection.isConnected()) {
					notification = false;
					Log.i("KDCReader", "connection closed." +
							" stored: " + storedConnection + "(" + storedConnection.isConnected() + ")" +
							" current:" + kdcReader.getConnection() + "(" + kdcReader.IsConnected() + ")");
				// When success to configuration.
				} else if (bConfig) {
					KDCDeviceInfo kdcDeviceInfo = kdcReader._kdcDeviceInfo;
					Log.i("KDCReader", "ConfigureKDCReader success...");
					
					// When only USB device.
					if (kdcDeviceInfo != null && storedDevice.GetType().equals("USB")) {
						String sn = kdcDeviceInfo.GetSerialNumber();
						String name = kdcDeviceInfo.GetModelName();
						
						if (sn != null && name != null) {
							
							String subName = name;
							// Without a "KDC" plus digits match, the whole model name is used.
							Pattern pattern = Pattern.compile("KDC[0-9]+");
							Matcher matcher = pattern.matcher(name);
							
							if (matcher.find())
								// get the model number 'KDC000'.
								subName = matcher.group();
							
							try {
								// Keeps the last six characters of the serial. For model "KDC280
								// xyz" and serial "S0123456789" the name becomes "KDC280[456789]".
								// A serial shorter than six characters throws here, and the device
								// keeps its old name.
								sn = sn.substring(sn.length() - 6, sn.length());
								storedDevice.setKdcName(subName + "[" + sn + "]");
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}

					// wake up the threads waiting for the connection.
					kdcReader.connLock.lock();
					try {
						kdcReader.connCond.signalAll();
					} finally {
						kdcReader.connLock.unlock();
					}
				// When failed to configuration.
				} else {
					Log.w("KDCReader", "ConfigureKDCReader failed...");
					
					notification = false;
					// State_Fail_To_Connect
					kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 8);
					
					// Up to three reconnects follow a failed configuration. _retryNum is reset
					// only on success, so the fourth failure in a row disconnects.
					if (kdcReader._retryNum < 3) {
						kdcReader.isNotificationEnabled = false;
						kdcReader._retryNum++;

						Log.i("KDCReader", "Reconnect process will be started.");
						
						kdcReader.connect(storedDevice, true);
					} else {
						Log.w("KDCReader", "Exceed max retry number... will be disconnected.");
						kdcReader.disconnect(false, false);
					}
				}
				
				// Only the success path leaves notification true, so State_Connected fires only
				// after a successful configuration.
				if (notification) {
					// Set for retry.
					kdcReader._retryNum = 0;
					
					// State_Connected
					kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 3);
				}
			} else {
				Log.e("KDCReader", "Reader: " + kdcReader + " Connection: " + storedConnection +
						" Device:" + storedDevice);
			}
		}
	}

    /***********************************************************************************************
     *  POS Functions
     **********************************************************************************************/
	/**
     * Sets display message and reads keypad.
     *
     * @param line1Message The first line contents of the message.
     * @param line2Message The second line contents of the message.
     * @param line3Message The third line contents of the message.
     * @param line4Message The fourth line contents of the message.
     * @param locale The locale of the messages.
     * @param keypadType The keypad type, 0 or 1.
     * @param enableMask Whether the key input is masked on the display.
     * @param keyInputLineNumber The line number (1 to 4) to display the key input.
     * @param keyInputAlign The alignment of the key input in its line.
     * @param maxDigit The maximum length (1 to 13) of the key input.
     * @param timeout The timeout period to wait keypad input.
     *
     * @return The result of the command.
     */
	public int SetDisplayMessageAndReadKeypad_POS (String line1Message, String line2Message, String line3Message, String line4Message, KPOSConstants.KPOSLocale locale, short keypadType, boolean enableMask, short keyInputLineNumber, KPOSConstants.KPOSAlign keyInputAlign, short maxDigit, short timeout) {

        // Busy or deactivated results are returned before any parameter is checked, so 514 only
        // appears for an idle, activated reader.
        int result = checkExecCondition();
        if(result != 0)
            return result;

        // check parameters.
        if (locale == null)
            locale = KPOSConstants.KPOSLocale.ENGLISH;

        // 514: parameter error
        if (keypadType != 0 && keypadType != 1)
            return 514;

        if (keyInputLineNumber < 1 || keyInputLineNumber > 4)
            return 514;

        if (maxDigit < 1 || maxDigit > 13)
            return 514;

        // setMessageParam returns the next write position. After the four messages it must be at
        // most 59, so the five trailing bytes fit in 64.
        byte[] parameter = new byte[64];
        int pos = 0;

        // The timeout is sent big-endian in two bytes, so 300 gives 0x01, 0x2C. The layout is
        // timeout, locale id, four messages, then five key-input bytes.
        parameter[pos++] = (byte)((timeout >> 8) & 0xFF);
        parameter[pos++] = (byte)(timeout & 0xFF);
        parameter[pos++] = locale.getId();
        pos = setMessageParam(line1Message, 0, parameter, pos, locale);
        pos = setMessageParam(line2Message, 0, parameter, pos, locale);
        pos = setMessageParam(line3Message, 0, parameter, pos, locale);
        pos = setMessageParam(line4Message, 0, parameter, pos, locale);

        parameter[pos++] = (byte)(keypadType & 0xFF);
        parameter[pos++] = (byte)(enableMask ? 1 : 0);
        parameter[pos++] = (byte)(keyInputLineNumber & 0xFF);
        parameter[pos++] = (byte)keyInputAlign.value();
        parameter[pos++] = (byte)(maxDigit & 0xFF);

        KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20996), parameter));
        return cmdResult.getResultCode();
    }

    /**
     * Sets display message and selects item.
     *
     * @param line1Message The first line contents of the message.
     * @param line2Message The second line contents of the message.
     * @param line3Message The third line contents of the message.
     * @param locale The locale of the messages.
     * @param firstItemLineNumber The first line number (1 to 4) to display the items.
     * @param items One by one separated Array of the items. The maximum number of the items is 8.
     * @param timeout The timeout period to wait keypad input.
     *
     * @return The result of the command.
     */
	public int SetDisplayMessageAndSelectItem_POS (String line1Message, String line2Message, String line3Message, KPOSConstants.KPOSLocale locale, short firstItemLineNumber, String[] items, short timeout) {

        int result = checkExecCondition();
        if(result != 0)
            return result;

        // check parameters.
        if (locale == null)
            locale = KPOSConstants.KPOSLocale.ENGLISH;

        // 514: parameter error
        if(items == null || items.length == 0)
            return 514;

        if (firstItemLineNumber < 1 || firstItemLineNumber > 4)
            return 514;

        List<String> itemList;
        if(items.length > 8){
            // More than eight items are dropped without an error.
            itemList = Arrays.asList(items).subList(0, 8);
        }
        else{
            itemList = Arrays.asList(items);
        }

        // message part followed by 13 bytes per item
        byte[] parameter = new byte[47 + 13 * itemList.size()];
        int pos = 0;

        parameter[pos++] = (byte)((timeout >> 8) & 0xFF);
        parameter[pos++] = (byte)(timeout & 0xFF);
        parameter[pos++] = locale.getId();
        pos = setMessageParam(line1Message, 0, parameter, pos, locale);
        pos = setMessageParam(line2Message, 0, parameter, pos, locale);
        pos = setMessageParam(line3Message, 0, parameter, pos, locale);

        parameter[pos++] = (byte)firstItemLineNumber;
        parameter[pos++] = (byte)itemList.size();

        for(String msg : itemList){
            try {
                byte[] msgByte = msg.getBytes(locale.getEncoding());
                // Each item takes exactly 13 bytes. Longer encodings are cut, and shorter ones are
                // padded with the array's zeros. If the encoding fails, the slot stays zero but
                // pos still advances.
                System.arraycopy(msgByte, 0, parameter, pos, Math.min(msgByte.length, 13));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            pos += 13;
        }

        KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20997), parameter));

        return cmdResult.getResultCode();
    }

    /**
     * Clear display message.
     *
     * @return The result of the command.
     */
	public int ClearDisplayAndCancelKeypad_POS()
	{
        int result = checkExecCondition();
        if(result != 0)
            return result;

        KPOSCommandResult cmdResult =execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20998)));
        return cmdResult.getResultCode();
	}

    /**
     * Initialize POS download environment.
     *
     * @return The result of the command.
     */
	public int StartDownload_POS() {
        int result = checkExecCondition();
        if(result != 0)
            return result;

        KPOSCommandResult cmdResult =execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17409)));
        return cmdResult.getResultCode();
	}

    /**
     * Send download data to the device.
     *
     * @return The result of the command.
     */
	public int SendDownloadData_POS(short sequenceNumber, byte[] data) {
        int result = checkExecCondition();
        if(result != 0)
            return result;

        byte[] parameter = new byte[2+data.length];
        // The sequence number goes first, big-endian, followed by the data unchanged. Sequence 258
        // gives 0x01, 0x02.
        parameter[0] = (byte)((sequenceNumber >> 8) & 0xFF);
        parameter[1] = (byte)(sequenceNumber & 0xFF);
        System.arraycopy(data, 0, parameter, 2, data.length);

        KPOSCommandResult cmdResult = execDownloadCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17410), parameter));
		return cmdResult.getResultCode();
	}

    // 3: busy, 5: deactivated, 0: success
    private int checkExecCondition()
    {
        // Any state other than IDLE_STATE counts as busy, including the command result states.
        // Busy is checked before activation.
        if(_deviceState != States.IDLE_STATE)
            return 3;

        if(!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
            return 5;

        return 0;
    }
	
	/**************************************************************************************
	 *  KDCReader Version
	 **************************************************************************************/

	/**
     * To get KDCReader activated sate.
     * 
     * @return <ul><li><b>true</b>: KDCReader is activated.</li>
     *      <li><b>false</b>: KDCRearder is de-activated.</li></ul>
     */
	public boolean IsKDCReaderActivated() {
		return settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED);
	}

	/**
     * To get KDCReader version
     * 
     * @return KDC Device SDK Versions
     */
	public static String GetKDCReaderVersion() {
		return "3.04.01";
	}

	/**
     * To get KDCReader Revistion History
     * 
     * @return KDC Device SDK History
     */
	public String GetSDKRevisionHistory() {
		return "[[ SDK Revision History ]]\r\n" + "\n"
			+ "V3.04.01\r\n" 
			+ "- Added UHF APIs.\r\n"
			+ "\n"
			+ "V3.04.00\r\n" 
			+ "- Supported communication over BLE and OTG.\r\n"
			+ "- Added additional listeners, events and APIs.\r\n" 
			+ "- Added KDC280 models.\r\n"
		    + "\n" 
		    + "V3.03.00\r\n" 
		    + "- API name unification and additional APIs implementation.\r\n"
		    + "- Bluetooth Auto Reconnection(Application).\r\n" 
		    + "- Added KDC470 and KDC270 models\r\n"
		    + "\n" 
		    + "V3.02.00\r\n" 
		    + "- Added ezVSP feature\r\n"
		    + "- Added Payment Application Generator features\r\n" 
		    + "- Added KDC350D2 model\r\n"
		    + "\n" 
		    + "V3.01.02\r\n" 
		    + "- Fix a bug on event handling not to change STATE when Event occurs\r\n"
		    + "\n" + "V3.01.01\r\n" + "- Added KDC20D model\r\n" 
		    + "\n" + "V3.01.00\r\n" + "- Unified with KDC500 Payment APIs\r\n"
		    + "\n" + "V3.00.07\r\n" + "- Fixed a bug on the connection waiting while loop\r\n"
		    + "\n" + "V3.00.06\r\n" + "- Added KDC350L2WiFi model\r\n"
		    + "- Fixed no data returning to application when connect from KDC\r\n";
	}

	// POS
	private KPOSDataReceivedListener _posDataReceivedListener;
	// Wedge listener
	private KDCDataReceivedListener _dataReceivedListener;
	private KDCGPSDataReceivedListener _gpsDataReceivedListener;
	private KDCMSRDataReceivedListener _msrDataReceivedListener;
	private KDCNFCDataReceivedListener _nfcDataReceivedListener;
	private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
	
	private boolean bIsSoftwareTrigger;
	
	private KDCDeviceInfo _kdcDeviceInfo;

	
}
