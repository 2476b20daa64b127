package pelvatia.kdc.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
        KDCConnectionObserver.HandleDataListener,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener
{

    private static final String KDCReaderVersion = "3.04.01";

    private static final String KDC_NAME_PREFIX = "KDC";

    private static final int KDC_NAME_SERIAL_LENGTH = 6;

    /**
     * With a whole-string match, this needs the prefix followed by at least one digit and nothing
     * else. "KDC410" passes, while "KDC" and "KDC410-X" do not.
     */
    private static final String KDC_NAME_PATTERN = "KDC[0-9]+";


    private static final String TAG = "KDCReader";

    private static final String TAG_READ = "KDCReaderR";

    private static final String TAG_WRITE = "KDCReaderW";

    private static final String STR_EMPTY = "";


    private static final String GPS_SUFFIX = "<G|P/S]";

    private static final String MSR_SUFFIX = "<M/S|R]";


    private static final int IMAGER_FIRST_OPTION_ALL = -2146435064;

    private static final int IMAGER_FIRST_SYMBOL_ALL = 33554431;

    private static final int IMAGER_SECOND_OPTION_ALL = 71585379;

    private static final int IMAGER_SECOND_SYMBOL_ALL = 2095103;

    private static final int LASER_OPTION_ALL = 264830465;

    private static final int LASER_SYMBOL_ALL = 1048575;


    private static final int RETRY_NUM_OF_CONFIG_KDCREADER = 3;

    private static final int RETRY_NUM_OF_GET_SERIAL_NUMBER = 4;

    private static final int RETRY_NUM_OF_WAKE_UP = 3;

    private static final int RETRY_WAIT_TIME = 500;

    private static final int WAIT_TIME_WHEN_DISCONNECT = 1000;


    /**
     * Each KDCReader instance has its own receive buffer, so two readers connected at once keep
     * their bytes apart.
     */
    private final KDCBuffer rxBuffer = new KDCBuffer();


    private boolean isDecryptEnabled = false;

    private byte[] aesKey;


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


    private final byte ACK_SUCCESSFUL_BYTE = 0x40;

    private final byte ACK_FAILED_BYTE = 0x21;


    // NDEF Feature Related
    private final byte NDEF_FORMAT_INDICATOR = 0x03;

    /**
     * In the NFC Forum tag TLV layout, 0x03 marks an NDEF message block and 0xFE ends the TLV
     * sequence.
     */
    private final byte NDEF_TLV_TERMINATOR = (byte) 0xFE;


    /**
     * Each Condition is tied to the lock it was created from. Waiting on or signalling connCond
     * requires holding connLock, and cmdCond requires cmdLock, so connection waits and command
     * waits never share a lock.
     */
    private Lock connLock = new ReentrantLock();

    private Condition connCond = connLock.newCondition();

    /**
     * Vector synchronizes each call on its own. A check followed by an add or remove still needs
     * outside locking. The ArrayList device lists below have no synchronization at all.
     */
    private Vector<KDCDevice> deviceVector = new Vector<>();

    private Vector<Integer> stateVector = new Vector<>();


    /// <summary>
    /// KDC Device information (e.g. hardware, software version)
    /// </summary>
    private KDCDeviceInfo _kdcDeviceInfo;


    private ServiceConnection _serviceConn;


	// POS
	private KPOSDataReceivedListener _posDataReceivedListener;

    private KVSPServiceStateListener _serviceListener;


    /// <summary>
    /// Connection to the KDC device.
    /// </summary>
    private KDCConnection _connection;

    /**
     * This starts as an empty reference rather than null, so get() returns null instead of
     * throwing before a context is set.
     */
    private WeakReference<Context> _wrContext = new WeakReference<>(null);

    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;

    private boolean _secureSocket;

	// it makes sure that there's only one success or failure callback fired for a command
	private boolean _eventFired;


    private States _deviceState = States.IDLE_STATE;

    /**
     * COMMAND_STATE is neither COMMAND_SUCCESSFUL nor COMMAND_FAILED, so before any command
     * finishes the last result counts as neither success nor failure.
     */
    private States _lastCommandState = States.COMMAND_STATE;

    private IncomingData _incomingData = new IncomingData();

    private KDCData _wedgedData;


    private Lock cmdLock = new ReentrantLock();

    private Condition cmdCond = cmdLock.newCondition();


    private ArrayList<KDCDevice<?>> mAvailBondedDeviceList = new ArrayList<>();

    private ArrayList<KDCDevice<?>> mAvailScannedDeviceList = new ArrayList<>();

    private ArrayList<KDCDevice<?>> mAvailUsbDeviceList = new ArrayList<>();

	/**
	 * Poll count for the current stored-data request, reset for every record.
	 */
	private int _numberOfTries;

    private KDCSyncOptions _kdcSyncOptions = new KDCSyncOptions();


    /**
     * Work posted through this handler runs on the UI thread, whichever thread posts it.
     */
    private Handler _mainHandler = new Handler(Looper.getMainLooper());


    private Thread _activateThread;

    private boolean _isConnectionConfirmStage;

    private int _lengthOfMessage;

    private boolean _isStartOnly;

    private KPOSDataThread _posThread;

    private DataThread dataThread;

    private BarcodeDataThread barcodeThread;

    private GPSDataThread gpsThread;

    private MSRDataThread msrThread;

    private NFCDataThread nfcThread;

    private GetStoredDataSingleThread getStoredDataThread;

    private ConfigThread configThread;

    private UsbActionThread usbActionThread;


    // USB
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;

    private byte[] resultBuffer;


	// Number of reconnect attempts after a failed configuration.
	private int _retryNum;


    private KDCConnectionListenerEx kdcConnectionListenerEx;

    private KDCConnectionListener _kdcConnectionListener;

	// Wedge listener
	private KDCDataReceivedListener _dataReceivedListener;

    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;

    private KDCGPSDataReceivedListener _gpsDataReceivedListener;

    private KDCMSRDataReceivedListener _msrDataReceivedListener;

    private KDCNFCDataReceivedListener _nfcDataReceivedListener;

    private KDCErrorListener kdcErrorListener;

    private KDCScanResultListener mScanResultListener;

    /**
     * Written under the instance monitor in disconnect(). It is volatile so other threads see the
     * write without taking that monitor.
     */
    private volatile boolean _disconnectByUser;

    /**
     * Set by SoftwareTrigger() before the trigger command is sent.
     */
    private boolean bIsSoftwareTrigger;


    /**
     * This is on by default and volatile, so a change from one thread is seen by the others
     * without locking.
     */
    private volatile boolean isNotificationEnabled = true;


    private KDCDevice<?> currentDevice;


    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();


    private final byte _DATA_END_BYTE = 0x0A;

    private final byte _NFC_PACKET_DATA_BEGIN_BYTE = (byte) 0xAA;

    private final byte _PACKET_DATA_BEGIN_BYTE = 0x03;

    private final int _PACKET_DATA_HEADER_BYTES = 0x01;

    private final int _PACKET_DATA_WHOLEPACKET_BYTES = 0x03;

    private final int _PACKET_DATA_BARCODETYPE_BYTES = 0x01;

    private final int _PACKET_DATA_TIMESTATMP_BYTES = 4;


    /**
     * This holds the parse state of the packet currently being received. It must be reset between
     * packets, or a new packet would be read with the previous flags and length.
     */
    private static class IncomingData {
        boolean IsPacket = false;
        boolean IsNFCPacket = false;
        int TotalPacketLength = 0;
    }


    /**
     * Each delivery thread holds the reader only weakly, so a pending delivery does not keep a
     * discarded reader alive. If the reader has been collected, nothing is delivered and
     * eventFired is not called.
     */
    private static class KPOSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KPOSData posData;

        KPOSDataThread(KDCReader kdcReader, KPOSData posData) {
            wrReader = new WeakReference<>(kdcReader);
            this.posData = posData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader != null) {
                if (kdcReader._posDataReceivedListener != null) {
                    kdcReader._posDataReceivedListener.POSDataReceived(posData);
                }

                // eventFired runs even when no POS listener is registered. The constructors
                // without a POS listener pass null, so this thread then only signals.
                kdcReader.eventFired();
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


    /**
     * Delivers barcode data off the caller's thread. Holds the reader weakly so a pending delivery
     * does not keep it alive. If the reader is already collected, nothing is delivered.
     */
    private static class BarcodeDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        BarcodeDataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader != null) {
                kdcReader.bIsSoftwareTrigger = false;

                if (kdcReader._barcodeDataReceivedListener != null) {
                    kdcReader._barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);
                }

                // Barcodes carrying location data also reach the GPS listener, after the barcode
                // listener.
                if (wedgedData._gpsData != null) {
                    if (kdcReader._gpsDataReceivedListener != null) {
                        kdcReader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
                    }
                }
                // Marks the event only after both listeners have returned.
                kdcReader.eventFired();
            }
        }
    }


    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        GPSDataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader != null) {
                if (kdcReader._gpsDataReceivedListener != null) {
                    kdcReader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
                }

                kdcReader.eventFired();
            }
        }
    }


    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        MSRDataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader != null) {
                if (kdcReader._msrDataReceivedListener != null) {
                    kdcReader._msrDataReceivedListener.MSRDataReceived(wedgedData);
                }

                kdcReader.eventFired();
            }
        }
    }


    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        NFCDataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader != null) {
                if (kdcReader._nfcDataReceivedListener != null) {
                    kdcReader._nfcDataReceivedListener.NFCDataReceived(wedgedData);
                }

                kdcReader.eventFired();
            }
        }
    }


    /**
     * This constructor sets a default KDCDevice and does not call initialize, so no listeners or
     * device are set here.
     */
    public KDCReader()
    {
        // add default settings
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        // Every constructor adds these same two default settings. A new constructor must add them
        // too to behave the same way.
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);

        setCurrentDevice(new KDCDevice<>());
    }

    /**
     * Constructor with Bluetooth device, data received listeners and connection listener
     */
    public KDCReader(BluetoothDevice btDevice,
                     KDCDataReceivedListener dataReceivedListener,
                     KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     KDCGPSDataReceivedListener gpsDataReceivedListener,
                     KDCMSRDataReceivedListener msrDataReceivedListener,
                     KDCNFCDataReceivedListener nfcDataReceivedListener,
                     KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        // add default settings
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        // A BluetoothDevice is passed with false as the second argument. The constructors without
        // a device pass null with true.
        initialize(btDevice, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, null, kdcConnectionListener, secureSocket);
    }


    /**
     * Constructor with Bluetooth device, data and POS data received listeners and connection listener
     */
    public KDCReader(BluetoothDevice btDevice,
                     KDCDataReceivedListener dataReceivedListener,
                     KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     KDCGPSDataReceivedListener gpsDataReceivedListener,
                     KDCMSRDataReceivedListener msrDataReceivedListener,
                     KDCNFCDataReceivedListener nfcDataReceivedListener,
                     KPOSDataReceivedListener posDataReceivedListener,
                     KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        // add default settings
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        initialize(btDevice, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener, kdcConnectionListener, secureSocket);
    }


    /**
     * Constructor with data received listeners and connection listener
     */
    public KDCReader(KDCDataReceivedListener dataReceivedListener,
                     KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     KDCGPSDataReceivedListener gpsDataReceivedListener,
                     KDCMSRDataReceivedListener msrDataReceivedListener,
                     KDCNFCDataReceivedListener nfcDataReceivedListener,
                     KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        // add default settings
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        // The device is null here and the second argument is true, unlike the constructors that
        // take a BluetoothDevice.
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, null, kdcConnectionListener, secureSocket);
    }


    /**
     * Constructor with data and POS data received listeners and connection listener
     */
    public KDCReader(KDCDataReceivedListener dataReceivedListener,
                     KDCBarcodeDataReceivedListener barcodeDataReceivedListener,
                     KDCGPSDataReceivedListener gpsDataReceivedListener,
                     KDCMSRDataReceivedListener msrDataReceivedListener,
                     KDCNFCDataReceivedListener nfcDataReceivedListener,
                     KPOSDataReceivedListener posDataReceivedListener,
                     KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        // add default settings
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener, kdcConnectionListener, secureSocket);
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
            KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_CLASSIC, btDevice);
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
        Log.i(TAG, "ConnectionChangedEx (" + state + ")");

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

            if (storedDevice != null && storedDevice.GetType().equals(KDCDevice.Type.BLUETOOTH)) {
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
        if (device.getName() != null && device.getName().startsWith(KDC_NAME_PREFIX))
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

                mAvailScannedDeviceList.add(kdcDevice);

                // The list is updated on the calling thread, but the callback is posted to the
                // main handler. Without a handler the device is listed but not reported.
                if (_mainHandler != null) {
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mScanResultListener != null) {
                                mScanResultListener.onDeviceScanned(kdcDevice);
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
                    KDCDevice<BluetoothDevice> kdcBondDevice = new KDCDevice<>(KDCDevice.Type.BLUETOOTH);
                    // Device type needs API 18. Dual-mode and LE devices are both marked SMART,
                    // everything else CLASSIC.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        if (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL ||
                            device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                            kdcBondDevice.setSubType(KDCDevice.Subtype.BLUETOOTH_SMART);
                        } else {
                            kdcBondDevice.setSubType(KDCDevice.Subtype.BLUETOOTH_CLASSIC);
                        }
                    } else {
                        kdcBondDevice.setSubType(KDCDevice.Subtype.BLUETOOTH_CLASSIC);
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    // If the context is gone or the API level is below 12, the result is an empty
                    // list.
                    Context context = _wrContext.get();
                    if (context != null) {
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

                        for (UsbDevice usbDevice : usbManager.getDeviceList().values())
                        {
                            if (KDCUsbConnection.isSupportedDevice(usbDevice))
                            {
                                KDCDevice<UsbDevice> kdcDevice = new KDCDevice<>(KDCDevice.Type.USB);
                                kdcDevice.setSubType(KDCDevice.Subtype.USB_DEVICE);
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
            Log.w(TAG, "========== Wakeup kdc failed ============");
            resultBuffer = null;
            _lastCommandState = States.COMMAND_FAILED;
        }

        _eventFired = false;

        result = new KDCCommandResult(command);
        result.setRawResult(resultBuffer);
        // Success only when the reply path left COMMAND_SUCCESSFUL. A failed wakeup leaves the
        // result null and the status failed.
        result.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
        resultBuffer = null;
        rxBuffer.clear();
        changeDeviceState(States.IDLE_STATE);

        return result;
    }


    private KPOSCommandResult execCommand(KPOSCommand command) {
        KPOSCommandResult result = new KPOSCommandResult(command);

        if (!IsPOSSupported()) {
            result.setStatus(false);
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
            result.setStatus(false);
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
        boolean awake = false;

        // Without the ACTIVATED setting nothing is written and the wakeup reports failure. When
        // the connection says no wakeup is needed, it reports success at once.
        if (!settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            awake = false;
        } else if (_connection == null || _connection.isWakeupNeeded()) {
            changeDeviceState(States.COMMAND_STATE);
            try {
                cmdLock.lock();
                // Up to 6 "W" writes, each waiting up to 500 ms for a reply. With no reply at all
                // this takes about 3 seconds.
                int maxWakeupCommand = 6;
                int numWriteCommands = 0;

                long waitTime = RETRY_WAIT_TIME;
                do {
                    if (_connection != null) {
                        rxBuffer.clear();
                        LogUtils.LOGD(TAG, "WakeupKDC");
                        if (_connection.writeCommand("W".getBytes())) {
                            numWriteCommands += 1;
                            cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                        }
                    }

                    // Earlier writes may still be answered late. Each remaining reply gets its own
                    // wait, so they are not taken as the reply to the real command. For example,
                    // success on the 3rd write means two more waits of up to 500 ms.
                    if (_deviceState==States.COMMAND_SUCCESSFUL) {
                        awake = true;
                        // consume the replies to the remaining wakeup commands
                        while (numWriteCommands > 1) {
                            numWriteCommands -= 1;
                            changeDeviceState(States.COMMAND_STATE);
                            _lastCommandState = States.COMMAND_STATE;
                            cmdCond.await(waitTime, TimeUnit.MILLISECONDS);
                            if (_deviceState==States.COMMAND_SUCCESSFUL) {
                                awake = true;
                            }
                        }
                    } else if (_deviceState==States.COMMAND_FAILED) {
                        changeDeviceState(States.COMMAND_STATE);
                        _lastCommandState = States.COMMAND_STATE;
                    }

                    maxWakeupCommand -= 1;
                }
                while (_connection != null && !(_deviceState==States.COMMAND_SUCCESSFUL) && maxWakeupCommand > 0 && !awake);
            } catch (IOException|RemoteException ie) {
                ie.printStackTrace();
                awake = false;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                awake = false;
                Thread.currentThread().interrupt();
            } finally {
                cmdLock.unlock();
            }
        }
        else {
            awake = true;
        }

        return awake;
    }


    /**
     * Writes three "W" bytes 10 ms apart without waiting for replies. It reports success whenever
     * the writes do not throw, even with no connection.
     */
    private boolean wakeupKPOS() {
        boolean awake = false;

        if (settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
            if (_connection == null || _connection.isWakeupNeeded()) {
                try {
                    for (int i = 0; i < 3; i++) {
                        if (_connection != null) {
                            _connection.writeCommand("W".getBytes());
                            Thread.sleep(10);
                        }
                    }

                    awake = true;
                } catch (IOException|RemoteException ie) {
                    ie.printStackTrace();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            } else {
                awake = true;
            }
        }

        return awake;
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

            if (LogUtils.LOGGING_ENABLED && Log.isLoggable(TAG_WRITE, Log.DEBUG))
            {
                for (int i = 0; i < buffer.length; i++)
                {
                    Log.d(TAG_WRITE, String.format(Locale.US, "WriteCommandToDevice : [%d][%d:%x]", i, buffer[i], buffer[i]));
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
                    Log.w(TAG, "========== Command failed ============");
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

    /*
     * Receives bytes from the connection in one of two framings (KDC byte stream or POS frames) and
     * turns them into command results and data events. Command callers and the receive path meet
     * through cmdLock/cmdCond; connect callers wait on connLock/connCond.
     */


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
                    if (Log.isLoggable(TAG_READ, Log.DEBUG)){
                        Log.d(TAG_READ, "Received: " + String.format("[" + _deviceState + "][%d][%d:0x%x]", rxBuffer.size(), value, value));
                    }
                }

                switch (_deviceState)
                {
                    case COMMAND_STATE:
                        switch (buf[index])
                        {
                            case ACK_SUCCESSFUL_BYTE: // @
                                changeDeviceState(States.COMMAND_SUCCESSFUL);
                                cmdCond.signal();
                                _lastCommandState = States.COMMAND_SUCCESSFUL;
                                break;
                            case ACK_FAILED_BYTE: // !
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
                            case _PACKET_DATA_BEGIN_BYTE: // Wedge
                                changeDeviceState(States.WEDGE_STATE);
                                cmdCond.signal();
                                _incomingData.IsPacket = true;
                                _incomingData.IsNFCPacket = false;
                                _incomingData.TotalPacketLength = 0;
                                break;
                            case _NFC_PACKET_DATA_BEGIN_BYTE: // NFC Wedge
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
                                    if (buf[index] == ACK_FAILED_BYTE) // '!'
                                    {
                                        GenerateNoBarcodeReadEvent();
                                        Log.w(TAG, "===== Invalid input ========");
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
                        if (buf[index] == _DATA_END_BYTE) // '\n'
                        {
                            changeDeviceState(States.IDLE_STATE);
                            cmdCond.signal();
                            rxBuffer.clear();
                        }
                        break;
                    case SYNC_STATE:
                        if (buf[index] == _DATA_END_BYTE) // '\n'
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
                        if (buf[index] == ACK_SUCCESSFUL_BYTE) // '@'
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


    /**
     * Parses POS frames: STX (0x02), 'S' or 'E', two length bytes at [2] and [3], then the rest.
     * _lengthOfMessage is the whole frame size including the header, and a complete frame must
     * pass a CRC16 check. The index advances inside each case, not in the loop header.
     */
    private void handleReceivedPOSData(byte[] buf, int length)
    {
        if (LogUtils.LOGGING_ENABLED) {
            if (Log.isLoggable(TAG_READ, Log.DEBUG)) {
                for (int i = 0; i < length; i++) {
                    Log.d(TAG_READ, "Received: " + String.format("[%d][%d:%x]", i, buf[i], buf[i]));
                }
                Log.d(TAG_READ, String.format("[State: " + _deviceState + "][Length: %d]", length));
            }
        }

        _numberOfTries = 0;
        cmdLock.lock();     // for sync command

        try {
            for (int index = 0; length > index; ) {
                switch (rxBuffer.size()) {
                    case 0:
                        // One '@' at a frame boundary during connection confirmation is consumed as
                        // the confirmation, once.
                        if (_isConnectionConfirmStage && buf[index] == 0x40) {
                            LogUtils.LOGD(TAG, "Connection confirmed");
                            _isConnectionConfirmStage = false;
                            index++;
                            rxBuffer.clear();
                            break;
                        }
                        // Bytes before an STX are skipped one at a time until a frame start is found.
                        if (buf[index] != 0x02) // "STX"
                        {
                            LogUtils.LOGD(TAG, String.format(Locale.US, "Invalid Data Received(0) [%d:0x%x]", buf[index], buf[index]));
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
                            Log.w(TAG, String.format(Locale.US, "Invalid Data Received(1) [%d:0x%x]", buf[index], buf[index]));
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
                        LogUtils.LOGD(TAG, "Index: " + index + " lenOfMessage: " + _lengthOfMessage + " rxBuffer.size(): " + rxBuffer.size() + " num: " + num);

                        if (num > 0) {
                            rxBuffer.put(buf, index, rxBuffer.size(), num);
                            index += num;
                        } else {
                            index++;
                        }

                        if (rxBuffer.size() == _lengthOfMessage) {
                            // A frame with a bad CRC is dropped without any event.
                            if (!rxBuffer.isCRC16Valid()) {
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

                                    resultBuffer = rxBuffer.get(0, _lengthOfMessage);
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
                                    Log.w(TAG, "Response message is not acceptable in the idle state.");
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
                                Log.w(TAG, "This received data cannot be processed in [" + _deviceState + "].");
                            }
                        } else if (rxBuffer.size() > _lengthOfMessage) {
                            Log.e(TAG, "_rxBufferPtr can't be larger than lengthOfMessage. reset.");
                            rxBuffer.clear();
                            _lengthOfMessage = 0;
                        }
                        break;
                }
            }
        } finally {
            cmdLock.unlock();
        }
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
            Log.i(TAG, "connection is null");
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
                        case KDCDevice.Subtype.BLUETOOTH_SMART:
                            mode = KDCConstants.ConnectionMode.BLUETOOTH_SMART;
                            break;
                        case KDCDevice.Subtype.USB_DEVICE:
                            mode = KDCConstants.ConnectionMode.USB_HOST;
                            break;
                        default:
                            mode = KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC;
                            break;
                    }
                    SetConnectionMode(mode);
                }
            }

            if(!_connection.connect(targetDevice))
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
                        case KDCDevice.Subtype.BLUETOOTH_SMART:
                            mode = KDCConstants.ConnectionMode.BLUETOOTH_SMART;
                            break;
                        case KDCDevice.Subtype.USB_DEVICE:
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                        (targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE ||
                                targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                    isLeDevice = true;
                }
                KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>(KDCDevice.Type.BLUETOOTH, isLeDevice ? KDCDevice.Subtype.BLUETOOTH_SMART : KDCDevice.Subtype.BLUETOOTH_CLASSIC, targetDevice);
                kdcDevice.setDeviceName(targetDevice.getName());
                kdcDevice.setKdcName(targetDevice.getName());
                setCurrentDevice(kdcDevice);

                if(connectSync(getCurrentDevice())) {
                    return true;
                }

                if(_disconnectByUser)
                    return false;

                if(Thread.currentThread().isInterrupted())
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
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

                KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<>(KDCDevice.Type.BLUETOOTH, isLeDevice ? KDCDevice.Subtype.BLUETOOTH_SMART : KDCDevice.Subtype.BLUETOOTH_CLASSIC, targetDevice);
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

            UsbDevice usbDevice = null;
            try {
                usbDevice = (UsbDevice) kdcDevice.GetDevice();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
            if (context != null && usbDevice != null) {
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                return usbManager.hasPermission(usbDevice);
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
                if(connectSync(kdcDevice)) {
                    connected = true;
                    return connected;
                }

                if(_disconnectByUser)
                    return connected;

                if(Thread.currentThread().isInterrupted())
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
            if(connectSync(kdcDevice)) {
                connected = true;
                break;
            }

            if(_disconnectByUser)
                return connected;

            if(Thread.currentThread().isInterrupted())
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
            if (targetDevice.GetSubType().equals(KDCDevice.Subtype.USB_DEVICE)) {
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
                            case KDCDevice.Subtype.BLUETOOTH_SMART:
                                mode = KDCConstants.ConnectionMode.BLUETOOTH_SMART;
                                break;
                            case KDCDevice.Subtype.USB_DEVICE:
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

    /*
     * Wraps one KDCConnection. It sends single-command requests and also receives connection-state,
     * data, scan and error callbacks.
     */


    private boolean configureKDCReader(KDCConnection connection) {
        LogUtils.LOGD(TAG, "ConfigureKDCReader");
        String strSerialNumber = null;

        // The cache is looked up on the _connection field, not on the connection parameter. A
        // cached entry with a known model config short-circuits the whole handshake. A cached
        // entry whose model config is UNKNOWN is dropped from the connection, and the device is
        // queried again.
        if (_connection != null && (_kdcDeviceInfo = _connection.getCachedKDCDeviceInfo()) != null) {
            if (_kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.ModelConfig.UNKNOWN) {
                LogUtils.LOGD(TAG, "get Cached KDCDeviceInfo ");
                return true;
            } else {
                LogUtils.LOGD(TAG, "get Cached KDCDeviceInfo but invalid.");
                _connection.setCachedKDCDeviceInfo(null);
            }
        }

        // Try up to 4 times to read the serial number while connected and activated.
        for (int i = 0; i < RETRY_NUM_OF_GET_SERIAL_NUMBER; i++) {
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
                Log.i(TAG, "isConnected: " + IsConnected() + " " + connection.isConnected() + " activate: " + settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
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
            Log.e(TAG, "Detected as unknown device");
            _kdcDeviceInfo = null;
            return false;
        }

        // POS devices skip the firmware query and the data format, MSR and NFC setup, and later
        // the Bluetooth firmware query too.
        if (IsPOSSupported()) {
            Log.i(TAG, "POS device");
        } else {
            Log.i(TAG, "Non POS device");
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
                if (currentDevice != null && currentDevice.GetType().equals(KDCDevice.Type.BLUETOOTH)) {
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

        return true;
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
        long timeOut = WAIT_TIME_WHEN_DISCONNECT;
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
        KDCCommandResult result = execCommand(new KDCCommand("bT70"));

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

    public KDCConstants.BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTO0"));
        return KDCConstants.BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(cmdResult.getRawResult()));
    }


    public boolean SetBluetoothAutoPowerOnDelay(KDCConstants.BluetoothAutoPowerOnDelay bluetoothAutoPowerOnDelay) {
        // The enum ordinal is sent as text, so reordering BluetoothAutoPowerOnDelay constants
        // changes what the device receives.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTO1", "" + bluetoothAutoPowerOnDelay.ordinal()));
        return cmdResult.getStatus();
    }


    public String GetBluetoothFirmwareVersion() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTV"));
        return cmdResult.getResult();
    }


    public boolean EnableBluetoothWakeupNull(boolean BTWakeupNullON) {
        // The on/off state is carried as the last character of the command string rather than as a
        // separate argument.
        KDCCommandResult cmdResult = execCommand(new KDCCommand(BTWakeupNullON ? "bTW1" : "bTW0"));
        return cmdResult.getStatus();
    }


    public boolean IsWakeupNullsEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bT0"));
        // Wakeup-null and toggle states share the single "bT0" reply and are told apart only by
        // the mask, 128 here and 1 in IsBluetoothToggleEnabled.
        return KDCConverter.ToBoolean(cmdResult.getRawResult(), 128);
    }


    public boolean EnableBluetoothToggle(boolean isEnable) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTHA", isEnable));
        return cmdResult.getStatus();
    }


    public boolean IsBluetoothToggleEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult(), 1);
    }


    public boolean EnableBluetoothDisconnectButton(boolean isEnable) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTdS", isEnable));
        return cmdResult.getStatus();
    }


    public boolean IsBluetoothDisconnectButtonEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("bTdG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }


    public int GetMinimumBarcodeLength() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("l"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }


    public boolean SetMinimumBarcodeLength(int minimumBarcodeLength) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("L", minimumBarcodeLength));
        return cmdResult.getStatus();
    }


    public int GetNumberOfStoredBarcode() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("N"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }


    public void GetStoredDataSingle() {
        // Same as the listener overload with no progress listener.
        GetStoredDataSingle(null);
    }


    /**
     * Reads the stored barcodes on a background thread, cancelling any earlier reading thread first.
     */
    public void GetStoredDataSingle(KDCProgressListener kdcProgressEventListener) {
        LogUtils.LOGD(TAG, "GetStoredDataSingle");
        // Only one stored-data thread is tracked. The earlier one is interrupted if still alive
        // and cancelled either way before its reference is overwritten, after which it can no
        // longer be reached from here.
        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive())
                getStoredDataThread.interrupt();

            getStoredDataThread.cancel();
        }

        getStoredDataThread = new GetStoredDataSingleThread(this, kdcProgressEventListener);
        getStoredDataThread.start();
    }



    public KDCBarcodeOption GetBarcodeOption() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("o"));
        KDCBarcodeOption option = new KDCBarcodeOption(cmdResult.getRawResult());
        // The device info is built lazily from the serial number on the first options or symbology
        // read, then reused by every later call on this reader.
        if (_kdcDeviceInfo == null) {
            _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        }
        option.Initialize(_kdcDeviceInfo);

        return option;
    }



    public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo kdcDeviceInfo) {
        // The command payload depends on the device info passed in, not on the cached
        // _kdcDeviceInfo.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("O", barcodeOption.GetCommand(kdcDeviceInfo), 5000));
        return cmdResult.getStatus();
    }


    public boolean DisableAllOptions() {
        byte bytes[] = new byte[8];
        Arrays.fill(bytes, (byte) 0);
        // Sends nothing and returns false until GetBarcodeOption or GetSymbology has run once,
        // because _kdcDeviceInfo is only created there. The && short-circuits, so SetBarcodeOption
        // is not called.
        return (_kdcDeviceInfo != null) && SetBarcodeOption(new KDCBarcodeOption(bytes), _kdcDeviceInfo);
    }


    public boolean EnableAllOptions() {
        byte bytes[];
        if (IsModel2D()) {
            // ByteBuffer is big-endian: the first putInt fills bytes 0..3, and the absolute putInt
            // at index 4 fills bytes 4..7. 2D models get an 8-byte mask, other models get 4 bytes.
            bytes = ByteBuffer.allocate(8).putInt(IMAGER_FIRST_OPTION_ALL).putInt(4, IMAGER_SECOND_OPTION_ALL).array();
        } else {
            bytes = ByteBuffer.allocate(4).putInt(LASER_OPTION_ALL).array();
        }
        return (_kdcDeviceInfo != null) && SetBarcodeOption(new KDCBarcodeOption(bytes), _kdcDeviceInfo);
    }


    public KDCSymbology GetSymbology() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("s"));
        KDCSymbology symbology = new KDCSymbology(cmdResult.getRawResult());
        if (_kdcDeviceInfo == null) {
            _kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
        }
        symbology.Initialize(_kdcDeviceInfo);
        return symbology;
    }



    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo kdcDeviceInfo) {
        // The command is built for the device info supplied by the caller, which may differ from
        // the cached one.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("S", symbology.GetCommand(kdcDeviceInfo), 5000));
        return cmdResult.getStatus();
    }


    public boolean DisableAllSymbologies() {
        byte bytes[] = new byte[8];
        Arrays.fill(bytes, (byte) 0);
        return (_kdcDeviceInfo != null) && SetSymbology(new KDCSymbology(bytes), _kdcDeviceInfo);
    }


    public boolean EnableAllSymbologies() {
        byte bytes[];
        if (IsModel2D()) {
            // Same layout as the options mask: 0x01FFFFFF becomes bytes 01 FF FF FF at offsets
            // 0..3, and the second value fills offsets 4..7.
            bytes = ByteBuffer.allocate(8).putInt(IMAGER_FIRST_SYMBOL_ALL).putInt(4, IMAGER_SECOND_SYMBOL_ALL).array();
        } else {
            // 0x0FFFFF in a 4-byte big-endian buffer gives 00 0F FF FF.
            bytes = ByteBuffer.allocate(4).putInt(LASER_SYMBOL_ALL).array();
        }
        // Like DisableAllSymbologies, this returns false without sending when no device info has
        // been cached yet.
        return (_kdcDeviceInfo != null) && SetSymbology(new KDCSymbology(bytes), _kdcDeviceInfo);
    }


    public int GetScanTimeout() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("t"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }



    public boolean SetScanTimeout(int scanTimeout) {
        // Out-of-range values are clamped rather than rejected, so the device only ever receives
        // 100..10000. For example, 50 is sent as 100, 20000 as 10000, and 2500 unchanged.
        scanTimeout = (scanTimeout < 100 ? 100 : (scanTimeout > 10000 ? 10000 : scanTimeout));
        KDCCommandResult cmdResult = execCommand(new KDCCommand("T", scanTimeout));
        return cmdResult.getStatus();
    }



    public boolean SetDataProcessMode(KDCConstants.DataProcess dataProcess) {
        // The value sent is the DataProcess ordinal, which ties the enum's constant order to the
        // device protocol.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("U", "" + dataProcess.ordinal()));
        return cmdResult.getStatus();
    }


    public KDCConstants.DataProcess GetDataProcessMode() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("u"));
        return KDCConstants.DataProcess.GetDataProcess(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    boolean setDataFormat(KDCConstants.DataFormat dataFormat) {
        // The format is set with "w" but read back with "GnF".
        KDCCommandResult cmdResult = execCommand(new KDCCommand("w", dataFormat.ordinal()));
        // The cached format is refreshed by reading it back from the device rather than copying
        // dataFormat. That costs a second command, and it is skipped when no device info is
        // cached.
        if (_kdcDeviceInfo != null) {
            _kdcDeviceInfo.setDataFormat(GetDataFormat());
        }
        return cmdResult.getStatus();
    }


    public KDCConstants.DataFormat GetDataFormat() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnF"));
        return KDCConstants.DataFormat.GetDataFormat(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }



    public String GetDataPrefix() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGP"));
        return cmdResult.getResult();
    }


    public boolean SetDataPrefix(String prefix) {
        // The prefix length travels with the prefix, and the command is sent without a terminator.
        // A null prefix throws NullPointerException here before anything is sent.
        KDCCommandResult cmdResult = execCommandWoTerminator(new KDCCommand("GESP", prefix.length(), prefix));
        return cmdResult.getStatus();
    }



    public String GetDataSuffix() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGS"));
        return cmdResult.getResult();
    }



    public boolean SetDataSuffix(String suffix) {
        // Same framing as SetDataPrefix: length first, then the text, with no terminator.
        KDCCommandResult cmdResult = execCommandWoTerminator(new KDCCommand("GESS", suffix.length(), suffix));
        return cmdResult.getStatus();
    }



    public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus position) {

        KDCCommandResult cmdResult = execCommand(new KDCCommand("GESA", position.GetAIMIDStatus()));
        return cmdResult.getStatus();

    }



    public KDCConstants.AIMIDStatus GetAIMIDSetting() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGA"));
        return KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }



    public KDCPartialDataOptions GetBarcodePartialDataOption() {
        // Each part is read with its own device query, so the result is assembled from three
        // separate replies.
        return new KDCPartialDataOptions(GetPartialDataStartPosition(),
                GetPartialDataLength(),
                GetPartialDataAction());
    }



    /**
     * Three separate commands are sent in order, and each status is discarded. A failed step does
     * not stop the later ones, and the caller gets no indication of failure.
     */
    public void SetBarcodePartialDataOption(KDCPartialDataOptions barcodePartialDataOption) {
        SetPartialDataStartPosition(barcodePartialDataOption.GetStartingPosition());
        SetPartialDataLength(barcodePartialDataOption.GetLength());
        SetPartialDataAction(barcodePartialDataOption.GetDataAction());
    }



    public boolean SetPartialDataStartPosition(int positionValue) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GESO", positionValue));
        return cmdResult.getStatus();
    }


    public int GetPartialDataStartPosition() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGO"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());

    }



    public boolean SetPartialDataLength(int lengthValue) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GESL", lengthValue));
        return cmdResult.getStatus();
    }


    public int GetPartialDataLength() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGL"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }



    public boolean SetPartialDataAction(KDCConstants.PartialDataAction actionFlag) {

        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEST", actionFlag.ordinal()));
        return cmdResult.getStatus();

    }



    public KDCConstants.PartialDataAction GetPartialDataAction() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GEGT"));
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }



    public boolean IsDuplicateCheckEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnDG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }


    public boolean EnableDuplicateCheck(boolean duplicateCheckON) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand(duplicateCheckON ? "GnDS1" : "GnDS0"));
        return cmdResult.getStatus();
    }


    public boolean IsAutoEraseEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnEG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }


    public boolean EnableAutoErase(boolean autoEraseON) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand(autoEraseON ? "GnES1" : "GnES0"));
        return cmdResult.getStatus();
    }


    public boolean IsMSRErrorBeepEnabled() {
        // Only MSR-capable readers are queried, so false also means the feature is unsupported.
        if (this.IsMSRSupported()) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMBG"));
            return KDCConverter.ToBoolean(cmdResult.getRawResult());
        }
        return false;
    }


    public boolean EnableMSRErrorBeep(boolean enableMSRBeep) {
        // Returns false without sending when MSR is unsupported, the same value as a failed
        // command.
        if (this.IsMSRSupported()) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMBS", enableMSRBeep));
            return cmdResult.getStatus();
        }
        return false;
    }


    public KDCConstants.MSRDataType GetMSRDataType() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMDG"));
        return KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public boolean SetMSRDataType(KDCConstants.MSRDataType msrDataType) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMDS", msrDataType.ordinal()));
        return cmdResult.getStatus();
    }



    public KDCConstants.MSRDataEncryption GetMSRDataEncryption() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMEG"));
        return KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption dataEncryption) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMES", dataEncryption.ordinal()));
        return cmdResult.getStatus();
    }



    public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMSG"));
        return KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator trackSeparator) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMSS", trackSeparator.ordinal()));
        return cmdResult.getStatus();
    }


    public KDCMSRTrack GetMSRTrackSelection() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMTG"));
        return new KDCMSRTrack(cmdResult.getRawResult());
    }


    public boolean SetMSRTrackSelection(KDCMSRTrack msrTrack) {
        // Track selection is sent as a hex string built from the track value.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GnMTS", KDCConverter.ToHexString(msrTrack.GetTracks())));
        return cmdResult.getStatus();
    }


    public boolean FinishSynchronization() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GS0"));
        return cmdResult.getStatus();
    }


    public boolean StartSynchronization() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GS1"));
        return cmdResult.getStatus();
    }


    public boolean SetDataTerminator(KDCConstants.DataTerminator kdcDataTerminator) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GTS", kdcDataTerminator.ordinal()));
        return cmdResult.getStatus();
    }


    public KDCConstants.DataTerminator GetDataTerminator() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GTG"));
        // Parsed from the text result rather than the raw bytes, unlike the other getters here.
        return KDCConstants.DataTerminator.GetDataTerminator(cmdResult.getResult());
    }


    public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GtGD"));
        return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay rereadDelay) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GtSD", rereadDelay.ordinal()));
        return cmdResult.getStatus();
    }


    /**
     * Returns -1 when the reply is not exactly 4 bytes, so callers must tell -1 apart from the
     * decoded value; that is why the result is an int.
     */
    public int IsAutoTriggerEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GtGM"));
        // Any other reply length is reported as -1 instead of being decoded.
        return cmdResult.getRawResult().length != 4 ? (-1) : KDCConverter.ToInt(cmdResult.getRawResult());
    }


    public boolean EnableAutoTrigger(boolean autoTriggerON) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand(autoTriggerON ? "GtSM1" : "GtSM0"));
        return cmdResult.getStatus();
    }


    @SuppressLint("DefaultLocale")
    public boolean SetMenuPassword(String password) {
        // A null or "0" password goes out as GW0. Otherwise only a five-character password is
        // accepted, and any other length returns false without sending.
        if (password == null || password.equals("0")) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GW0", password));
            return cmdResult.getStatus();
        } else if (password.length() == 5) {
            // The check and the command both use the upper-cased form, so "ab12c" is validated and
            // sent as "AB12C".
            String upperCasePassword = password.toUpperCase();
            for (int index = 0; index < 5; index++) {
                // One character without a PasswordValue rejects the whole password before anything
                // is sent to the device.
                if (KDCConstantsPrivate.PasswordValue.GetPasswordValue(upperCasePassword.charAt(index)) == null) {
                    return false;
                }
            }
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GW1", upperCasePassword));
            return cmdResult.getStatus();
        }
        return false;

    }



    public boolean EnableAutoMenuExit(boolean autoExitMenuON) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand(autoExitMenuON ? "GX1" : "GX0"));
        return cmdResult.getStatus();
    }


    public boolean IsAutoMenuExitEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GX2"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }


    public boolean SetDisplayFormat(KDCConstants.DisplayFormat kdcDisplayFormat) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GY", kdcDisplayFormat.GetDisplayFormat()));
        return cmdResult.getStatus();

    }


    public boolean EnableGPSModulePower(boolean powerFlag) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG1", powerFlag));
        return cmdResult.getStatus();
    }


    public boolean EnableGPSBypassDataMode(boolean byPassDataFlag ) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG2", byPassDataFlag));
        return cmdResult.getStatus();
    }



    public boolean ResetGPSModule() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG3"));
        return cmdResult.getStatus();
    }


    public boolean GPSAcquireTest() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG4"));
        return cmdResult.getStatus();
    }



    public boolean EnableGPSAutoPowerOff(boolean autoPowerOffFlag) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG5", autoPowerOffFlag));
        return cmdResult.getStatus();
    }


    public KDCConstants.GPSPowerMode GetGPSPowerMode() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG6G"));
        return KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode gpsPowerMode) {

        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG6S", gpsPowerMode.GetGPSPowerMode()));
        return cmdResult.getStatus();

    }


    public int GetGPSAutoPowerOffTimeout() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG7G"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }


    /**
     * Uses the same GG7G query as GetGPSAutoPowerOffTimeout, so both return the same value.
     */
    public int GetAutoPowerOffTimeout() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG7G"));
        return KDCConverter.ToInt32(cmdResult.getRawResult());
    }


    public boolean SetGPSAutoPowerOffTimeout(int autoPowerOffTimeout) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG7S", autoPowerOffTimeout));
        return cmdResult.getStatus();
    }


    public boolean SetAutoPowerOffTimeout(int autoPowerOffTimeout) {
        // Sends the same GG7S command as SetGPSAutoPowerOffTimeout.
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GG7S", autoPowerOffTimeout));
        return cmdResult.getStatus();
    }


    /* NFC */
    public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat nfcDataFormat) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRDS", "" + nfcDataFormat.ordinal()));
        return cmdResult.getStatus();
    }


    public KDCConstants.NFCDataFormat GetNFCDataFormat() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRDG"));
        return KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(cmdResult.getRawResult()));
    }


    public boolean IsNFCPowerEnabled() {
        // Only NFC-capable readers are queried, so false also covers the unsupported case.
        if (this.IsNFCSupported()) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GRNG"));
            return KDCConverter.ToBoolean(cmdResult.getRawResult());
        }
        return false;
    }


    public boolean EnableNFCPower(boolean enableNFCPower) {
        // Returns false without sending on readers without NFC.
        if (this.IsNFCSupported()) {
            KDCCommandResult cmdResult = execCommand(new KDCCommand("GRNS", enableNFCPower));
            return cmdResult.getStatus();
        }
        return false;
    }


    public boolean IsNFCUIDOnlyEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRFG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }


    public boolean EnableNFCUIDOnly(boolean enableNFCUIDOnly) {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRFS", enableNFCUIDOnly));
        return cmdResult.getStatus();
    }


    public boolean IsNFCExtendedFormatEnabled() {
        KDCCommandResult cmdResult = execCommand(new KDCCommand("GRfG"));
        return KDCConverter.ToBoolean(cmdResult.getRawResult());
    }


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
		KDCCommandResult cmdResult = execCommand(new KDCCommand(enable ? "bTW1" : "bTW0"));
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
		boolean bRet = false;

		// A null or empty payload, or a reader without NFC, sends nothing and returns false.
		if (IsNFCSupported() && nfcNDEFData != null && nfcNDEFData.length >= 1) {
			byte[] nfcData;

			// NDEF TLV: type 0x03, length, value, terminator 0xFE
			nfcData = new byte[nfcNDEFData.length + 2 + 1];
			nfcData[0] = NDEF_FORMAT_INDICATOR;
			// The single length byte keeps only the low 8 bits of the payload length. A 300-byte
			// message is recorded as 300 - 256 = 44.
			nfcData[1] = (byte) nfcNDEFData.length;
			nfcData[nfcData.length - 1] = NDEF_TLV_TERMINATOR;

			System.arraycopy(nfcNDEFData, 0, nfcData, 2, nfcNDEFData.length);

			execCommand(new KDCCommand("GRW", nfcData.length, nfcData));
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
		boolean bRet = false;

		if (IsNFCSupported() && nfcData != null && nfcDataLength >= 1) {
			execCommand(new KDCCommand("GRW", nfcDataLength, nfcData));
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
						// BLUETOOTH_SMART needs API 18 or later and the Bluetooth LE feature.
						// Otherwise ret stays 0xF200.
						if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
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
			Log.i(TAG, "New Connection Mode : " + _connMode);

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
		LogUtils.LOGD(TAG, "setupVSP: " + classToStart + " " + startService);

		_serviceListener = stateListener;

		// Connections that are not service-backed need no binding, so CONNECTED is reported at
		// once and no ServiceConnection is created.
		if (!(_connection instanceof KDCServiceConnection)) {
			notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
		} else {
			_serviceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					LogUtils.LOGD(TAG, "onServiceDisconnected");

					if (_connection != null)
						_connection.setService(null, null);

					notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					LogUtils.LOGD(TAG, "onServiceConnected");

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


    /**
     * close listener, data buffers
     * call this at last you want to do on kdcReader class
     */
    public void Dispose () {
        // _wrContext must be set. Its referent may already be collected, which only skips
        // unregistering the USB receiver.
        Context context = _wrContext.get();
        LogUtils.LOGD(TAG, "Dispose");

        synchronized (this) {
            // Set before teardown starts. connectionLost sets it back to false.
            _disconnectByUser = true;
        }

        if (context != null) {
            if (mKdcUsbReceiver != null) {
                context.unregisterReceiver(mKdcUsbReceiver);
            }
        }

        if(usbActionThread != null) {
            if(usbActionThread.isAlive())
                usbActionThread.interrupt();
        }

        if (_activateThread != null) {
            if (_activateThread.isAlive())
                _activateThread.interrupt();
        }

        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive()) {
                getStoredDataThread.interrupt();
            }
            // cancel is called whether or not the thread is still alive.
            getStoredDataThread.cancel();
        }

        // The connection is cleaned up while the listeners are still set. They are dropped only
        // afterwards.
        cleanupConnection();
        if (_mainHandler != null) {
            // Drops queued posts such as a pending onActivated, so none of them run after Dispose.
            _mainHandler.removeCallbacksAndMessages(null);
            _mainHandler = null;
        }
        _serviceConn = null;
        _serviceListener = null;
        _kdcConnectionListener = null;
        _barcodeDataReceivedListener = null;
        _dataReceivedListener = null;
        _msrDataReceivedListener = null;
        _nfcDataReceivedListener = null;
        _gpsDataReceivedListener = null;
        _posDataReceivedListener = null;
    }


    /**
     * Starts the service only when exactly one installed service answers the action. No match
     * reports SERVICE_NOT_EXIST. Several matches report SECURITY_PROBLEM rather than picking one.
     * A null action falls back to the default START action.
     */
    private void startService(String action) {
        Context context = _wrContext.get();
        KVSPServiceInfo.KVSPState stateCode = KVSPServiceInfo.KVSPState.DISCONNECTED;
        if (_connection instanceof KDCServiceConnection) {
            if (context != null) {
                List<ResolveInfo> serviceList;
                Intent intent = new Intent();
                if (action != null) {
                    intent.setAction(action);
                } else {
                    intent.setAction("intent.action.pelvatia.kdc.ezvsp.START");
                }
                PackageManager pm = context.getPackageManager();
                serviceList = pm.queryIntentServices(intent, 0);

                if (serviceList != null) {
                    if (serviceList.isEmpty()) {
                        stateCode = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                    } else if (serviceList.size() > 1) {
                        stateCode = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        // The intent is made explicit because Android 5.0 and later reject
                        // implicit service intents.
                        intent.setComponent(new ComponentName(serviceList.get(0).serviceInfo.packageName,
                                serviceList.get(0).serviceInfo.name));
                        try {
                            context.startService(intent);
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            stateCode = KVSPServiceInfo.KVSPState.START_SERVICE_FAILED;
                        }
                    }
                } else {
                    stateCode = KVSPServiceInfo.KVSPState.NULL_POINTER;
                }
            } else {
                stateCode = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }
        }

        // DISCONNECTED doubles as "nothing to report". A success, or a connection that is not a
        // service connection, sends no notification.
        if (stateCode != KVSPServiceInfo.KVSPState.DISCONNECTED) {
            notifyServiceState(stateCode);
        }
    }


    /**
     * Same single-match rule as startService, with the BIND action as the default and _serviceConn
     * as the callback.
     */
    private void bindService(String action) {
        Context context = _wrContext.get();
        KVSPServiceInfo.KVSPState stateCode = KVSPServiceInfo.KVSPState.DISCONNECTED;
        if (_connection instanceof KDCServiceConnection) {
            if (context != null) {
                List<ResolveInfo> serviceList;
                Intent intent = new Intent();
                if (action != null) {
                    intent.setAction(action);
                } else {
                    intent.setAction("intent.action.pelvatia.kdc.ezvsp.BIND");
                }
                PackageManager pm = context.getPackageManager();
                serviceList = pm.queryIntentServices(intent, 0);

                if (serviceList != null) {
                    if (serviceList.isEmpty()) {
                        stateCode = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                    } else if (serviceList.size() > 1) {
                        stateCode = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        intent.setComponent(new ComponentName(serviceList.get(0).serviceInfo.packageName,
                                serviceList.get(0).serviceInfo.name));
                        try {
                            context.bindService(intent, _serviceConn, Context.BIND_AUTO_CREATE);
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            stateCode = KVSPServiceInfo.KVSPState.BIND_SERVICE_FAILED;
                        }
                    }
                } else {
                    stateCode = KVSPServiceInfo.KVSPState.NULL_POINTER;
                }
            } else {
                stateCode = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }
        }

        if (stateCode != KVSPServiceInfo.KVSPState.DISCONNECTED) {
            notifyServiceState(stateCode);
        }
    }


    /**
     * Does nothing when no service listener is set.
     */
    private void notifyServiceState(KVSPServiceInfo.KVSPState stateCode) {
        if (_serviceListener != null) {
            KVSPServiceInfo kvspServiceInfo = new KVSPServiceInfo();
            kvspServiceInfo.setStateCode(stateCode);
            _serviceListener.onServiceStateChanged(kvspServiceInfo);
        }
    }


    private void unBindService() {
        Context context = _wrContext.get();
        // unbindService throws IllegalArgumentException for a connection that is not bound.
        // _serviceConn is cleared either way, so it is never unbound twice.
        if ((context != null) && (_serviceConn != null)) {
            try {
                context.unbindService(_serviceConn);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                _serviceConn = null;
            }
        }
    }


    /**
     * Activates VSP communication with KDC service if KDCReader is initialized with service.
     * @param listener KVSPActivateStateListener
     */
    public void ActivateVSPCommunication(final KVSPActivateStateListener listener) {
        // onActivated is posted to the main handler once. It comes from the worker thread when
        // device info must be fetched again, otherwise from below. With no main handler it is
        // never called.
        boolean willCallbackFire = true;

        LogUtils.LOGD(TAG, "Activate " + GetConnectionMode());
        // ACTIVATED is recorded even when there is no connection.
        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
        if ((_connection != null)) {
            _connection.enableHandleDataListener(true);

            // Device info is fetched again, off the calling thread, only for a connected service
            // connection whose info is missing or whose model is UNKNOWN.
            if ((_connection instanceof KDCServiceConnection)
                    && (_kdcDeviceInfo == null || _kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.ModelConfig.UNKNOWN)
                    && _connection.isConnected()) {
                // A previous fetch is interrupted. It checks the flag only once at its start, so a
                // fetch already past that point runs to the end.
                if (_activateThread != null) {
                    if (_activateThread.isAlive())
                        _activateThread.interrupt();
                }

                LogUtils.LOGD(TAG, "It will retry getting KDCDeviceInfo asynchronously.");
                _activateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (!Thread.currentThread().isInterrupted()) {
                            setCurrentDevice(_connection.getDevice());
                            configureKDCReader(_connection);
                            connLock.lock();
                            try {
                                // Wakes threads waiting on connCond once the device info is
                                // configured.
                                connCond.signalAll();
                            } finally {
                                connLock.unlock();
                            }

                            if (_mainHandler != null) {
                                _mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onActivated();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                _activateThread.start();
                willCallbackFire = false;
            }
        }

        if ((_mainHandler != null) && (listener != null) && willCallbackFire) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onActivated();
                }
            });
        }
    }


    /**
     * Deactivate VSP Communication
     */
    public void DeactivateVSPCommunication() {
        LogUtils.LOGD(TAG, "DeActivate");
        if ((_connection != null)) {
            if (_connection instanceof KDCServiceConnection) {
                // ACTIVATED is removed only for service connections, while
                // ActivateVSPCommunication adds it for every connection type.
                settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
            }
            _connection.enableHandleDataListener(false);
        }
    }


    /**
     * Called by the data threads after their listeners return. The receive path has already
     * cleared the buffer for the next packet.
     */
    private void eventFired() {
        _eventFired = true;
    }


    private KDCData createWedgeData() {
        KDCData kdcData = identifyWedgeDataType();

        try {
            byte[] lengthBytes;

            // Layout as read here: a length field at offset 4 (one byte for 1D, two bytes for 2D
            // or NFC), then the type byte, then the data, then a 4-byte timestamp.
            if (!_kdcDeviceInfo.IsModel2D() && !_incomingData.IsNFCPacket) {
                // 1D linear: one-byte data length
                lengthBytes = new byte[]{rxBuffer.get(4)};
                kdcData._dataAndHeaderLength = KDCConverter.ToInt(lengthBytes) + 1;
            }
            else {
                // 2D or NFC: two-byte data length
                lengthBytes = new byte[] { rxBuffer.get(4), rxBuffer.get(5) };
                kdcData._dataAndHeaderLength = KDCConverter.ToInt(lengthBytes);
            }

            // Worked numbers: a 1D length byte of 20 gives 21 in total and 21 - 1 - 1 - 4 = 15
            // data bytes. A 2D or NFC length field of 20 gives 20 - 2 - 1 - 4 = 13 data bytes.
            kdcData._dataLength = kdcData._dataAndHeaderLength - lengthBytes.length - 1 - 4;

            // Data
            int stPosBarcodeData = 4 + lengthBytes.length + 1;

            // Data starts right after the type byte: offset 6 for 1D, 7 for 2D or NFC.
            byte[] rawData = rxBuffer.get(stPosBarcodeData, kdcData._dataLength);
            kdcData._rawData = rawData;
            // Decoded with the platform default charset, which on Android is UTF-8. _rawData keeps
            // the exact bytes.
            kdcData._data = new String(rawData);

            // Timestamp
            int stPosTimeStamp = stPosBarcodeData + kdcData._dataLength;

            byte[] timestampBytes = rxBuffer.get(stPosTimeStamp, 4);
            kdcData._timestamp = KDCConverter.FourBytesToDateTime( timestampBytes );

            kdcData.parseMSRData(isDecryptEnabled, aesKey);
            if (_incomingData.IsNFCPacket) {
                kdcData.parseNFCData(_kdcDeviceInfo);
            }
            kdcData.parseGPSData();

            kdcData.parseKeyEvent();

            // Runs last because the record is built from fields that the parse calls above fill
            // in.
            makeRecord(kdcData);
        } catch (Exception e) {
            // On any exception the data is typed UNKNOWN, so onDeviceDataReceived hands it to the
            // general data listener. Fields set before the failure keep their values.
            e.printStackTrace();
            kdcData._dataType = KDCConstants.DataType.UNKNOWN;
        }

        return kdcData;
    }


    private void makeRecord(KDCData kdcData) {
        StringBuilder sb = new StringBuilder();
        // Fields go in a fixed order: serial number, type, data, location, timestamp, then the
        // record delimiter. Leading fields put the delimiter after themselves and trailing ones
        // before, so the delimiter only ever sits between fields.
        String fieldDelimiter = GetDataDelimiter(_kdcSyncOptions._dataDelimiter);

        if( _kdcSyncOptions._attachSerialNumber ){
            sb.append(_kdcDeviceInfo.GetSerialNumber());
            sb.append(fieldDelimiter);
        }

        // Anything not typed BARCODE gets the NFC tag here, even MSR or GPS data.
        if( _kdcSyncOptions._attachType ){
            if( kdcData._dataType == KDCConstants.DataType.BARCODE) {
                sb.append(kdcData._barcodeSymbology);
            }else{
                sb.append(kdcData._nfcTag);
            }
            sb.append(fieldDelimiter);
        }

        // NFC records carry the reversed UID. The NFC data is added only when present.
        if( _incomingData.IsNFCPacket ){
            sb.append(kdcData.GetNFCUIDReversed());
            if( kdcData.GetNFCData() != null ){
                sb.append(fieldDelimiter);
                sb.append(kdcData._nfcData);
            }
        }
        else {
            if( kdcData._dataType == KDCConstants.DataType.MSR){
                sb.append(kdcData.GetMSRData());
            }else {
                sb.append(kdcData.GetData());
            }
        }

        if( _kdcSyncOptions._attachLocation &&
                kdcData._gpsData != null){
            sb.append(fieldDelimiter);
            sb.append(kdcData._gpsData);
        }

        if( _kdcSyncOptions._attachTimestamp ){
            sb.append(fieldDelimiter);
            sb.append(kdcData._timestamp);
        }
        sb.append(GetRecordDelimiter(_kdcSyncOptions._recordDelimiter));
        kdcData._record = sb.toString();
    }


    private KDCData identifyWedgeDataType() {
        KDCData kdcData = new KDCData();
        byte type;

        // The type byte sits right after the length field, so its offset follows the same 1D
        // versus 2D-or-NFC split as the length.
        if (!IsModel2D() && !_incomingData.IsNFCPacket) {
            type = rxBuffer.get(5);
        }
        else {
            type = rxBuffer.get(6);
        }

        // Checks run in this order and the first match wins. A type matching none of them becomes
        // UNKNOWN.
        if( kdcData.IsBarcodeData(IsModel2D(), type) ) {
            kdcData._dataType = KDCConstants.DataType.BARCODE;
            if( IsModel2D() ) {
                kdcData._barcodeSymbology = KDCData._cameraSymbologyMap[type];
            }else{
                kdcData._barcodeSymbology = KDCData._laserSymbologyMap[type];
            }
        }
        else if ( kdcData.IsNFCData(type) ){
            kdcData._dataType = KDCConstants.DataType.NFC;
            // The NFC tag table is indexed from type 0x70, so type 0x70 maps to its first entry.
            kdcData._nfcTag = KDCData._nfcTagType[type-0x70];
        }
        else if( kdcData.IsMSRNonEncrypted(type) ){
            kdcData._dataType = KDCConstants.DataType.MSR;
        }
        else if( kdcData.IsMSREncrypted(type) ){
            kdcData._dataType = KDCConstants.DataType.MSR;
            kdcData._isEncrypted = true;
        }
        else if( kdcData.IsGPSData(IsModel2D(), type) ){
            kdcData._dataType = KDCConstants.DataType.GPS;
        }
        else if( kdcData.isKeyEvent(type) ) {
            kdcData._dataType = KDCConstants.DataType.KEY_EVENT;
        }
        else {
            kdcData._dataType = KDCConstants.DataType.UNKNOWN;
        }

        return kdcData;
    }


    private void GenerateNoBarcodeReadEvent()
    {
        // An empty KDCData typed BARCODE, so a no-read goes to the barcode listener, or to the
        // general one if none is set.
        KDCData kdcData = new KDCData();
        kdcData._dataType = KDCConstants.DataType.BARCODE;
        onDeviceDataReceived(kdcData);
    }


    /**
     * Reset before dispatch. The worker thread sets it again after the listener returns.
     */
    private void onDeviceDataReceived(KDCData wedgeData) {
        _eventFired = false;

        if (wedgeData == null) {
            Log.e(TAG, "wedgeData is null.");
            return;
        }

        // A type-specific listener takes the data on its own thread. If that listener is unset, or
        // the type is KEY_EVENT or UNKNOWN, the data falls through to the general data listener.
        // If neither listener is set, nothing is delivered and no event is marked.
        if (wedgeData._dataType == KDCConstants.DataType.BARCODE) {
            if (this._barcodeDataReceivedListener != null) {
                if(barcodeThread != null) barcodeThread.interrupt();
                barcodeThread = new BarcodeDataThread( this, wedgeData);
                barcodeThread.start();
                return;
            }
        }
        else if (wedgeData._dataType == KDCConstants.DataType.NFC) {
            if (this._nfcDataReceivedListener != null) {
                if(nfcThread != null) nfcThread.interrupt();
                nfcThread = new NFCDataThread( this, wedgeData);
                nfcThread.start();
                return;
            }
        }
        else if (wedgeData._dataType == KDCConstants.DataType.MSR) {
            if (this._msrDataReceivedListener != null) {
                if(msrThread != null) msrThread.interrupt();
                msrThread = new MSRDataThread( this, wedgeData);
                msrThread.start();
                return;
            }
        }
        else if (wedgeData._dataType == KDCConstants.DataType.GPS) {
            if (this._gpsDataReceivedListener != null) {
                if(gpsThread != null) gpsThread.interrupt();
                gpsThread = new GPSDataThread( this, wedgeData);
                gpsThread.start();
                return;
            }
        }

        if (this._dataReceivedListener != null) {
            if(dataThread != null) dataThread.interrupt();
            dataThread = new DataThread( this, wedgeData);
            dataThread.start();
        }
    }


    private void onDeviceDataReceived(KPOSData posData) {
        if (posData.ParseData() && (this._posDataReceivedListener != null)) {
            if (_posThread != null) {
                _posThread.interrupt();
            }
            _posThread = new KPOSDataThread(this, posData);
            _posThread.start();
        }
    }


    private void connectionNone(int retry) {
        // Waiters are woken only at retry 0 or from retry 3 on. Retries 1 and 2 leave them
        // waiting.
        if (retry >= 3 || retry == 0) {
            if (configThread != null) {
                configThread.interrupt();
            }
            connLock.lock();
            try {
                connCond.signalAll();
            } finally {
                connLock.unlock();
            }
        }
    }


    private void connectionLost() {
        // Unlike connectionFailed, a lost connection also interrupts the config thread.
        if (configThread != null) {
            configThread.interrupt();
        }
        connLock.lock();

        try {
            connCond.signalAll();
        } finally {
            connLock.unlock();
        }

        synchronized (this) {
            // Reset so the flag set by Dispose does not outlive this lost connection.
            _disconnectByUser = false;
        }

    }


    private void connectionFailed() {
        connLock.lock();

        try {
            connCond.signalAll();
        } finally {
            connLock.unlock();
        }

    }


    /**
     * Gets currently paired devices list.
     *
     * @return paired device List
     */
    public static ArrayList<BluetoothDevice> GetAvailableDeviceList() {
        // Returns only bonded devices whose name starts with "KDC" (case-sensitive). Nameless
        // devices are skipped. A device without a Bluetooth adapter yields an empty list.
        ArrayList<BluetoothDevice> list = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            // getBondedDevices needs Bluetooth permission, which is BLUETOOTH_CONNECT from Android
            // 12 on.
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (device != null && device.getName() != null) {
                    if (device.getName().startsWith(KDC_NAME_PREFIX)) {
                        list.add(device);
                    }
                }
            }
        }
        return list;
    }


    /**
     * Returns user readable string data delimiter.
     * @param dataDelimiter data delimiter
     * @return data delimiter for user
     */
    public static String GetDataDelimiterString(KDCConstants.DataDelimiter dataDelimiter){
        // Any other delimiter value, and null, give an empty string.
        if( dataDelimiter != null ){
            switch (dataDelimiter) {
                case TAB:
                    return "\t";
                case SPACE:
                    return " ";
                case COMMA:
                    return ",";
                case SEMICOLON:
                    return ";";
            }
        }
        return "";
    }


    /**
     * Same mapping as GetDataDelimiterString. makeRecord uses this one.
     */
    public static String GetDataDelimiter(KDCConstants.DataDelimiter dataDelimiter){
        if( dataDelimiter != null ){
            switch (dataDelimiter) {
                case TAB:
                    return "\t";
                case SPACE:
                    return " ";
                case COMMA:
                    return ",";
                case SEMICOLON:
                    return ";";
            }
        }
        return "";
    }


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
    /// <param name="newDelimiter">New delimiter to set to KDC</param>
    public void SetRecordDelimiter(KDCConstants.RecordDelimiter newDelimiter) {
        _kdcSyncOptions._recordDelimiter = newDelimiter;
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

    /*
     * Every command method follows the same rule. If checkExecCondition returns non-zero, that code is
     * returned unchanged and nothing is sent. Otherwise the device's result code is returned.
     */


    public int InitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short additionalOperation)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // 12 bytes: format, max digits, type, amount at 3-6, other amount at 7-10, additional
            // operation at 11. Each short keeps only its low byte, so 0x0123 goes as 0x23.
            byte[] paramByte = new byte[12];

            paramByte[0] = (byte)(pinblockFormat & 0x00FF);
            paramByte[1] = (byte)(maxDigit & 0x00FF);
            paramByte[2] = (byte)(transType & 0x00FF);

            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, 3, 4);
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, 7, 4);

            paramByte[11] = (byte)(additionalOperation & 0x00FF);


            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500F), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    public int SelectApplicationAndInitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short aid, short transType, int amount, int otherAmount, short additionalOperation)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // Same as InitiateEMVTransaction_POS, except the aid byte is inserted at offset 3.
            // Every field after it moves up by one: amount at 4-7, other amount at 8-11,
            // additional operation at 12.
            byte[] paramByte = new byte[13];

            paramByte[0] = (byte)(pinblockFormat & 0x00FF);
            paramByte[1] = (byte)(maxDigit & 0x00FF);
            paramByte[2] = (byte)(aid & 0x00FF);
            paramByte[3] = (byte)(transType & 0x00FF);

            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, 4, 4);
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, 8, 4);

            paramByte[12] = (byte)(additionalOperation & 0x00FF);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5009), paramByte));

            rtn = res.getResultCode();

        }

        return rtn;
    }


    public int ReplyEMVTransaction_POS(KPOSEMVTagList tag_list)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            short sendTLVsLength = 0;

            // A null list sends a two-byte payload with length 0 and no TLV data.
            if (tag_list != null)
                sendTLVsLength = (short) tag_list.GetLength();

            // Payload is a two-byte big-endian length followed by the TLV bytes. For example, 300
            // bytes of TLVs gives a 302-byte array that starts 0x01, 0x2C.
            byte[]  paramByte = new byte[sendTLVsLength + 2];

            paramByte[0] = (byte)((sendTLVsLength >> 8) & 0x00FF);
            paramByte[1] = (byte)((sendTLVsLength) & 0x00FF);

            if (sendTLVsLength > 0)
                System.arraycopy(tag_list.GetTLVs(), 0, paramByte, 2, sendTLVsLength);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500A), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * EnterPIN
     * @param pan plain first 6 digits and last 4 digits of card number
     * @param pinblockFormat
     * @param maxDigit
     * @param timeout
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int EnterPIN_POS(String pan, short pinblockFormat, short maxDigit, short timeout)
    {
        int rtn = checkExecCondition();

        if (rtn == 0) {
            int panLength = 0;
            if (pan != null) panLength = pan.length();

            // Layout: format, max digits, timeout (two bytes, big-endian), PAN length, then the
            // PAN as ASCII from offset 5. A null or empty PAN sends just the 5 header bytes with
            // length 0.
            byte[] paramByte = new byte[5 + panLength];

            Arrays.fill(paramByte , (byte)0x00);

            paramByte[0] = (byte)(pinblockFormat & 0x00FF);
            paramByte[1] = (byte)(maxDigit & 0x00FF);
            paramByte[2] = (byte)((timeout >> 8) & 0x00FF);
            paramByte[3] = (byte)(timeout & 0x00FF);

            paramByte[4] = (byte)panLength;

            if (panLength != 0)
            {
                byte[] panAsciiByte = null;

                try
                {
                    panAsciiByte = pan.getBytes("US-ASCII");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    // If ASCII encoding throws, zeros of the same length are sent in place of the
                    // PAN. This keeps the length byte and the payload size in agreement.
                    panAsciiByte = new byte[panLength];
                    Arrays.fill(panAsciiByte , (byte) 0x00);
                }

                System.arraycopy(panAsciiByte, 0, paramByte, 5, panAsciiByte.length);
            }

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5005), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * CancelEnterPIN_POS
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int CancelEnterPIN_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x5006)));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * GetDeviceStatus_POS
     * - current reader status
     * @return 0x0000: success<br>
     *  0x0001: fail<br>
     *  0x0002: in use<br>
     *  0x0005: not in use
     *
     * @see KPOSResult
     * @see KPOSResult#GetResultCode()
     * @see KPOSResult#GetLoaderVersion()
     * @see KPOSResult#GetBluetoothVersion()
     * @see KPOSResult#GetBarcodeType()
     * @see KPOSResult#GetBatteryStatus()
     * @see KPOSResult#GetNumOfEMVBatchData()
     */

    public KPOSResult GetDeviceStatus_POS() {

        KPOSResult rtn = new KPOSResult();

        // do/while(false) runs once, so break can leave early with the condition code already
        // stored in the result.
        do {
            int ret = checkExecCondition();
            if (ret != 0) {
                rtn.setResultCode(ret);
                break;
            }

            KDCCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4620)));


            byte[] respMessage = res.getRawResult();

            if (respMessage != null) {
                // A null reply, or one shorter than the 12 bytes that hold the status code, is
                // reported as 1 (fail).
                if (respMessage.length >= 12) {
                    rtn.setResultCode(respMessage, 10);

                    if (rtn.GetResultCode() == 0) {
                        // Fields are filled only when the status code is 0 and the message reaches
                        // each length step. A short but successful reply still returns success,
                        // with the fields left unset.
                        if (respMessage.length >= 87) {
                            byte bVersion[] = new byte[13];

                            // Response layout used here: status code at offsets 10-11, then serial
                            // number 12-21, loader version 22-33, firmware 34-45, application
                            // 46-57 and Bluetooth version 70-81. Offsets 58-69 and 83 are skipped.
                            // One 13-byte buffer is reused for every version field, and byte 12
                            // stays zero.
                            System.arraycopy(respMessage, 12, bVersion, 0, 10);
                            bVersion[12] = 0x00;
                            rtn.setSerialNumber(bVersion);

                            System.arraycopy(respMessage, 22, bVersion, 0, 12);
                            bVersion[12] = 0x00;
                            rtn.setLoaderVersion(bVersion);

                            System.arraycopy(respMessage, 34, bVersion, 0, 12);
                            bVersion[12] = 0x00;
                            rtn.setFirmwareVersion(bVersion);

                            System.arraycopy(respMessage, 46, bVersion, 0, 12);
                            bVersion[12] = 0x00;
                            rtn.setApplicationVersion(bVersion);

                            System.arraycopy(respMessage, 70, bVersion, 0, 12);
                            bVersion[12] = 0x00;

                            rtn.setBluetoothVersion(bVersion);

                            rtn.setBarcodeType(respMessage[82]);
                            rtn.setBatteryStatus(respMessage[84]);

                            // The EMV batch count is read from offset 85. The Bluetooth name comes
                            // from 87-100 (14 bytes plus a zero terminator), and the card enable
                            // status from 101.
                            if (respMessage.length >= 108) {
                                rtn.setNumOfEMVBatchData(respMessage, 85);

                                byte[] bName = new byte[15];

                                System.arraycopy(respMessage, 87, bName, 0, 14);
                                bName[14] = 0x00;
                                rtn.setBTName(bName);

                                rtn.setCardEnableStatus(respMessage[101]);

                                if (respMessage.length >= 109) {
                                    rtn.setKeypadMenuEntryEnabled(respMessage[106]);
                                }

                            }
                        }
                    }
                } else {
                    rtn.setResultCode(1);
                }
            } else {
                rtn.setResultCode(1);
            }

        } while (false);
        return rtn;
    }


    /**
     * SetBeepSound_POS
     * - To set beep sound level.
     * @param keytoneVolume
     * @param beepVolume
     * @param enableBeepSound
     * @param enableBeepPowerOnEvent
     * @param enableBeepBarcodeScanEvent
     * @param enableBeepConnectionEvent
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean enableBeepSound, boolean enableBeepPowerOnEvent, boolean enableBeepBarcodeScanEvent, boolean enableBeepConnectionEvent)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // Volumes are sent as their low byte. Each enable flag becomes 0x01 or 0x00, in the
            // parameter order.
            byte[] paramByte = new byte[6];

            paramByte[0] = (byte)(keytoneVolume & 0x00FF);
            paramByte[1] = (byte)(beepVolume & 0x00FF);

            paramByte[2] = (byte)(enableBeepSound ? 0x01 : 0x00);
            paramByte[3] = (byte)(enableBeepPowerOnEvent ? 0x01 : 0x00);
            paramByte[4] = (byte)(enableBeepBarcodeScanEvent ? 0x01 : 0x00);
            paramByte[5] = (byte)(enableBeepConnectionEvent ? 0x01 : 0x00);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4621), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * GetBeepSound_POS
     * - get the current settings of beeper information
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     * @see KPOSResult
     * @see KPOSResult#GetResultCode()
     * @see KPOSResult#GetKeytoneVolume()
     * @see KPOSResult#IsBeepSound()
     * @see KPOSResult#IsBeepOnPowerOnEvent()
     * @see KPOSResult#IsBeepOnBarcodeScanEvent()
     * @see KPOSResult#IsBeepOnConnectionEvent()
     */

    public KPOSResult GetBeepSound_POS()  {
        KPOSResult rtn = new KPOSResult();

        do {
            int ret = checkExecCondition();
            if (ret != 0) {
                rtn.setResultCode(ret);
                break;
            }

            KDCCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4622)));

            byte[] respMessage = res.getRawResult();

            if (respMessage != null) {
                // The status code is at offsets 10-11. The beeper settings are at 12-17: keytone
                // volume, beep volume, beep flag, then the power-on, barcode-scan and connection
                // event flags.
                if (respMessage.length >= 12) {
                    rtn.setResultCode(respMessage, 10);

                    if (rtn.GetResultCode() == 0) {
                        if (respMessage.length >= 18) {
                            rtn.setKeytoneVolume(respMessage[12]);
                            rtn.setBeepVolume(respMessage[13]);

                            rtn.setBeepSoundFlag(respMessage[14]);
                            rtn.setBeepOnPowerOnEvent(respMessage[15]);
                            rtn.setBeepOnBarcodeScanEvent(respMessage[16]);
                            rtn.setBeepOnConnectionEvent(respMessage[17]);
                        }
                    }
                } else {
                    rtn.setResultCode(1);
                }
            } else {
                rtn.setResultCode(1);
            }

        } while (false);
        return rtn;
    }


    /**
     * SetKeypadMenuEntry_POS
     * - enable/disable keypad menu entry
     * @param enableKeypadEntry
     * @see KPOSResult
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int SetKeypadMenuEntry_POS(boolean enableKeypadEntry)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            byte[] paramByte = new byte[1];

            paramByte[0] = (byte)(enableKeypadEntry ? 0x01 : 0x00);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4628), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    public int SyncDateTime_POS()
    {
        // Calendar.getInstance() uses the JVM default time zone, so the reader gets local
        // wall-clock time.
        Calendar cal = Calendar.getInstance();

        return setDateTime_POS(cal);
    }


    /**
     * Sends six one-byte fields: year minus 2000, month, day, hour, minute, second. A year outside
     * 2000-2099 returns 0x0202 and sends nothing, because only 0-99 fits the year byte.
     */
    private int setDateTime_POS(Calendar cal)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {

            byte[] paramByte = new byte[6];

            int idx = 0;

            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);

            if (year < 2000 || year > 2099)
            {
                rtn = 0x0202;
            }
            else
            {
                year -= 2000;

                paramByte[idx++] = (byte)(year & 0x00FF);
                // Calendar.MONTH is zero-based, so January (0) is sent as 1.
                paramByte[idx++] = (byte)((month + 1) & 0x00FF);
                paramByte[idx++] = (byte)(day & 0x00FF);
                paramByte[idx++] = (byte)(hour & 0x00FF);
                paramByte[idx++] = (byte)(minute & 0x00FF);
                paramByte[idx++] = (byte)(second & 0x00FF);
            }

            if (rtn == 0)
            {
                KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x462D), paramByte));

                rtn = res.getResultCode();
            }
        }

        return rtn;
    }


    public KPOSResult GetDateTime_POS()
    {
        KPOSResult rtn = new KPOSResult();

        do
        {

            int ret = checkExecCondition();

            if (ret != 0)
            {
                rtn.setResultCode(ret);
                break;
            }

            KDCCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x462E)));

            byte[] respMessage = res.getRawResult();

            if (respMessage != null)
            {
                if (respMessage.length >= 12)
                {
                    rtn.setResultCode(respMessage, 10);

                    if (rtn.GetResultCode() == 0)
                    {
                        // Date fields come one byte each from offsets 12-17, in the same order
                        // SyncDateTime_POS sends them.
                        if (respMessage.length >= 18) {
                            int year = respMessage[12];
                            int month = respMessage[13];
                            int day = respMessage[14];
                            int hour = respMessage[15];
                            int minute = respMessage[16];
                            int second = respMessage[17];

                            rtn.setDateTime(year, month, day, hour, minute, second);
                        }
                    }
                }
                else
                    rtn.setResultCode(1);
            }
            else
                rtn.setResultCode(1);

        } while (false);

        return rtn;
    }


    /**
     * EnableBatteryAlarm_POS
     * - start battery status update.
     * @param checkInterval
     * @param batteryReportLevel
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int EnableBatteryAlarm_POS(short checkInterval, short batteryReportLevel)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // Only 1-3600 is accepted. Anything else returns 0x0202 without sending. The reader
            // condition is checked first, so a busy or disconnected reader reports that code, not
            // 0x0202.
            if (checkInterval <= 0 || checkInterval > 3600)
            {
                rtn = 0x0202;
            }
            else {
                byte[] paramByte = new byte[3];

                // The interval goes big-endian, so 300 is sent as 0x01, 0x2C.
                paramByte[0] = (byte) ((checkInterval >> 8) & 0x00FF);
                paramByte[1] = (byte) (checkInterval & 0x00FF);
                paramByte[2] = (byte) (batteryReportLevel & 0x00FF);

                KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 0x4607), paramByte));

                rtn = res.getResultCode();
            }
        }

        return rtn;
    }


    /**
     * DisableBatteryAlarm_POS
     * - stop battery status update.
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int DisableBatteryAlarm_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4608)));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * ReadData_POS
     * @param titleID
     * @param target
     * @param timeout
     * @param maxDigit
     * @param shouldBlackMask
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int ReadData_POS(short titleID, short target, short timeout, short maxDigit, boolean shouldBlackMask)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            byte[] paramByte = new byte[7];

            // titleID and timeout are sent as two big-endian bytes. target and maxDigit are sent
            // as one byte each. The mask flag goes last as 0 or 1.
            paramByte[0] = (byte)((titleID >> 8) & 0x00FF);
            paramByte[1] = (byte)(titleID & 0x00FF);

            paramByte[2] = (byte)(target & 0x00FF);

            paramByte[3] = (byte)((timeout >> 8) & 0x00FF);
            paramByte[4] = (byte)(timeout & 0x00FF);

            paramByte[5] = (byte)(maxDigit & 0x00FF);

            paramByte[6] = (byte)(shouldBlackMask ? 0x01 : 0x00);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4105), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * CancelReadData_POS
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int CancelReadData_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4106)));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * @param playCount
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int FindMyKDC_POS(short playCount)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            byte[] paramByte = new byte[1];

            // Only the low byte of playCount is sent, so 256 goes as 0.
            paramByte[0] = (byte)(playCount & 0x00FF);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410a), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    public int SetDisplayMessage_POS(String line1_msg, String line2_msg, String line3_msg, String line4_msg, short timeoutInSeconds)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // 58 bytes: two timeout bytes, then whatever the four setMessageParam calls write.
            // Each call starts at the index returned by the one before, so the lines must stay in
            // this order.
            byte[] paramByte = new byte[58];

            int idx = 0;

            paramByte[idx++] = (byte)((timeoutInSeconds >> 8) & 0x00FF);
            paramByte[idx++] = (byte)(timeoutInSeconds & 0x00FF);

            idx = setMessageParam(line1_msg, 0, paramByte, idx, null);
            idx = setMessageParam(line2_msg, 0, paramByte, idx, null);
            idx = setMessageParam(line3_msg, 0, paramByte, idx, null);
            idx = setMessageParam(line4_msg, 0, paramByte, idx, null);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410c), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    public int ClearDisplay_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4102)));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    public int EnableKeypad_POS(short line, short maxDigit, boolean shouldClear, boolean shouldBlackMask, short timeoutInSeconds)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // line must be 1-4 and maxDigit at most 13, otherwise 0x0202 is returned and nothing
            // is sent.
            if (line < 1 || line > 4)
                rtn = 0x0202;
            else if (maxDigit > 13)
                rtn = 0x0202;
            else
            {

                byte[] paramByte = new byte[6];
                int idx = 0;

                paramByte[idx++] = (byte)(line & 0x00FF);
                paramByte[idx++] = (byte)(maxDigit & 0x00FF);
                paramByte[idx++] = (byte)(shouldClear ? 0x01 : 0x00);
                paramByte[idx++] = (byte)(shouldBlackMask ? 0x01 : 0x00);

                // Timeout goes as two big-endian bytes after the four one-byte fields.
                paramByte[idx++] = (byte)((timeoutInSeconds >> 8) & 0x00FF);
                paramByte[idx++] = (byte)(timeoutInSeconds & 0x00FF);

                KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410d), paramByte));

                rtn = res.getResultCode();
            }
        }

        return rtn;
    }


    public int EnableKeypadEventOnly_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410e)));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    public int DisableKeypad_POS(boolean shouldClear)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {

            byte[] paramByte = new byte[1];

            paramByte[0] = (byte)(shouldClear ? 0x01 : 0x00);

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x410f), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     *
     * @param pinblockFormat
     * @param maxDigit
     * @param transType
     * @param amount
     * @param otherAmount
     * @param onlinePINSupport
     * @param timeout
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int ReadEmvCLCard_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short onlinePINSupport, short timeout)
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            // 16 bytes: timeout first (big-endian), then format, max digits and type, amount at
            // 5-8, other amount at 9-12, online PIN support at 13, and two fixed zero bytes.
            byte[] paramByte = new byte[16];
            int idx = 0;

            paramByte[idx++] = (byte)((timeout >> 8) & 0x00FF);
            paramByte[idx++] = (byte)(timeout & 0x00FF);

            paramByte[idx++] = (byte)(pinblockFormat & 0x00FF);
            paramByte[idx++] = (byte)(maxDigit & 0x00FF);
            paramByte[idx++] = (byte)(transType & 0x00FF);

            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, idx, 4);
            idx += 4;
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, idx, 4);
            idx += 4;

            paramByte[idx++] = (byte)(onlinePINSupport & 0x00FF);
            paramByte[idx++] = 0x00; // Pinbypassoff
            paramByte[idx++] = 0x00; // Emvstartoff

            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500b), paramByte));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * StopEmvCLTransaction_POS
     * - to stop emvCL transaction.
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int StopEmvCLTransaction_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x500d)));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    /**
     * BeginRKLMode_POS
     * - to enable RKL transmission.
     * @param invoker
     * @return 0x0000: success 0x0001: fail 0x0002: in use 0x0005: not in use
     */
    public int BeginRKLMode_POS(short invoker)
    {
        int rtn = 0;
        // Unlike the other commands, the invoker is validated before the reader condition. Any
        // value other than 1 or 2 returns 0x0202 even when the reader is unavailable.
        if(invoker == 1 || invoker == 2){
            rtn = checkExecCondition();

            if (rtn == 0)
            {
                byte[] paramByte = new byte[1];

                paramByte[0] = (byte)(invoker & 0x00FF);

                KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4701), paramByte));

                rtn  = res.getResultCode();
            }
        }
        else{
            rtn = 0x0202;
        }
        return rtn;
    }


    public int EndRKLMode_POS()
    {
        int rtn = checkExecCondition();

        if (rtn == 0)
        {
            KPOSCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4702)));

            rtn = res.getResultCode();
        }

        return rtn;
    }


    public KPOSResult GetRKLSerialNumberAndSignature_POS()
    {
        KPOSResult rtn = new KPOSResult();

        do
        {

            int ret = checkExecCondition();

            if (ret != 0)
            {
                rtn.setResultCode(ret);
                break;
            }

           KDCCommandResult res = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)0x4703)));

            byte[] respMessage = res.getRawResult();

            if (respMessage != null)
            {
                if (respMessage.length >= 12)
                {
                    rtn.setResultCode(respMessage, 10);

                    if (rtn.GetResultCode() == 0)
                    {
                        // Serial number is taken from offsets 12-17 and the signature from the 512
                        // bytes starting at offset 18.
                        if (respMessage.length < 18 + 512)
                        {
                            rtn.setResultCode(1);
                            break;
                        }
                        byte[] bSn = new byte[6];

                        System.arraycopy(respMessage, 12, bSn, 0, 6);

                        rtn.setRKLSerialNumber(bSn, 6);

                        byte[] bSig = new byte[512];

                        System.arraycopy(respMessage, 18, bSig, 0, 512);

                        rtn.setRKLSerialNumberSignature(bSig);
                    }
                }
                else
                    rtn.setResultCode(1);
            }
            else
                rtn.setResultCode(1);

        } while (false);

        return rtn;
    }

    /*
     * The POS methods share one pattern. A nonzero checkExecCondition value is returned unchanged and
     * nothing is sent. A missing reply or one shorter than its fields gives result code 1. In replies,
     * the result code sits at offset 10 and the payload starts at offset 12.
     */

	public KPOSResult GetKDCPublicKeyAndSignature_POS()
	{
		KPOSResult result = new KPOSResult();

    	int ret = checkExecCondition();
    	if (ret != 0)
    	{
    		result.setResultCode(ret);
    		return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18180)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
    	{
    		result.setResultCode(1);
		}
		else
		{
	    	if (resultMessage.length >= 12)
	    	{
	    		result.setResultCode(resultMessage, 10);

				if(result.GetResultCode() == 0)
				{
					int paramIndex = 12, lenKDCPublicKey;
					// This check guards the two length bytes read next.
					if (resultMessage.length < paramIndex + 2)
					{
						result.setResultCode(1);
						return result;
					}
					byte lenBytes[] = new byte[2];
					lenBytes[0] = resultMessage[paramIndex++];
					lenBytes[1] = resultMessage[paramIndex++];
					lenKDCPublicKey = KDCConverter.ToInt(lenBytes);

					// The reply must hold the key plus a fixed 512-byte signature after the 2-byte
					// length. For example, a key length of 270 needs at least 14 + 270 + 512 = 796
					// bytes. A zero length is accepted and leaves only the signature.
					if ((lenKDCPublicKey < 0) || (resultMessage.length - paramIndex < lenKDCPublicKey + 512))
					{
						result.setResultCode(1);
						return result;
					}

					if (lenKDCPublicKey > 0)
					{
						byte[] kdcPublicKey = new byte[lenKDCPublicKey];
						System.arraycopy(resultMessage, paramIndex, kdcPublicKey, 0, lenKDCPublicKey);
						result.setKDCPublicKey(kdcPublicKey, lenKDCPublicKey);
						paramIndex += lenKDCPublicKey;
					}

					byte[] signature = new byte[512];
					System.arraycopy(resultMessage, paramIndex, signature, 0, 512);
					result.setKDCPublicKeySignature(signature);
				}
			}
	    	else
	    	{
	    		result.setResultCode(1);
	    	}
		}

		return result;
	}


	public int LoadHSMPublicKeyAndSignature_POS(byte[] hsmPublicKey, byte[] signature)
	{
		int retCode = 514;

    	if (hsmPublicKey == null)
    		return retCode;
    	if (signature == null)
    		return retCode;
    	// Argument checks run before checkExecCondition, so bad input returns 514 without touching
    	// the device.
    	if (signature.length != 256)
    		return retCode;

    	int ret = checkExecCondition();
    	if (ret != 0)
    		return ret;

    	// ASCII hex encoding
    	byte[] encodedHsmPublicKey = KDCConverter.HexArray2ASCIIHexArray(hsmPublicKey, KPOSConstants.SEQUENCE_HEADER.length, hsmPublicKey.length - KPOSConstants.SEQUENCE_HEADER.length); //SEQUENCE_HEADER skip
		byte[] encodedSignature = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);

		byte[] bytesForCmd = new byte[encodedHsmPublicKey.length + encodedSignature.length + 2]; //2byte for hsmPublicKey length
		int cp = 0;

		// Both bytes are taken from the int length, so keys over 65535 bytes lose their high bits.
		bytesForCmd[cp++] = (byte)((hsmPublicKey.length >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)((hsmPublicKey.length) & 0xff);
		System.arraycopy(encodedHsmPublicKey, 0, bytesForCmd, cp, encodedHsmPublicKey.length);
		cp += encodedHsmPublicKey.length;
		System.arraycopy(encodedSignature, 0, bytesForCmd, cp, encodedSignature.length);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18181), bytesForCmd));
		retCode = cmdResult.getResultCode();

    	return retCode;
	}


	public KPOSResult GetKDCRandomNumber_POS()
    {
        KPOSResult result = new KPOSResult();

    	int ret = checkExecCondition();
    	if (ret != 0)
    	{
    	    result.setResultCode(ret);
            return result;

    	}

        KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18182)));
        byte[] resultMessage = cmdResult.getRawResult();

        if (resultMessage == null)
        {
            result.setResultCode(1);
        }
        else
        {
            if (resultMessage.length >= 12)
            {
                result.setResultCode(resultMessage, 10);

    	        if (result.GetResultCode() == 0) {
                    int cp = 12;
                    // The random number is a fixed 6 bytes, so the reply needs at least 18 bytes.
                    if (resultMessage.length < cp + 6)
                    {
                        result.setResultCode(1);
                        return result;
                    }
                    byte[] randomNumber = new byte[6];
                    System.arraycopy(resultMessage, cp, randomNumber, 0, 6);
                    result.setRandomNumber(randomNumber, 6);
                }
            }
            else
            {
                result.setResultCode(1);
            }
        }

        return result;
    }


	public int LoadDUKPTKeyWithRSAkey_POS(byte[] encryptedBDK, byte[] ksn)
    {
		int retCode;

    	if ((encryptedBDK == null) || (ksn == null))
    		return 514;

    	int result = checkExecCondition();
    	if (result != 0)
    		return result;

    	byte[] bytesForCmd = new byte[encryptedBDK.length + ksn.length + 2];//2byte for encryptedBDK length
		int cp = 0;

		// Only the low 16 bits of the length are sent. The ksn has no length prefix and fills the
		// rest of the buffer.
		bytesForCmd[cp++] = (byte)((encryptedBDK.length >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)((encryptedBDK.length) & 0xff);
		System.arraycopy(encryptedBDK, 0, bytesForCmd, cp, encryptedBDK.length);
		cp += encryptedBDK.length;
		System.arraycopy(ksn, 0, bytesForCmd, cp, ksn.length);

    	KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18183), bytesForCmd));
    	retCode = cmdResult.getResultCode();

        return retCode;
    }


	public int LoadFixedKeyWithRSAkey_POS(byte[] encryptedKey)
	{
		int retCode;

		if (encryptedKey == null)
			return 514;

		int result = checkExecCondition();
    	if (result != 0)
    		return result;

    	byte[] bytesForCmd = new byte[encryptedKey.length + 2];//2byte for encryptedKey length
		int cp = 0;

		// Only the low 16 bits of the length are sent, high byte first.
		bytesForCmd[cp++] = (byte)((encryptedKey.length >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)((encryptedKey.length) & 0xff);
		System.arraycopy(encryptedKey, 0, bytesForCmd, cp, encryptedKey.length);

    	KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)18184), bytesForCmd));
    	retCode = cmdResult.getResultCode();

        return retCode;
	}


	public KPOSResult GetKTCHardwareModelNumber_POS()
    {
        KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

     	KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17963)));
        byte[] resultMessage = cmdResult.getRawResult();

        if (resultMessage == null)
        {
            result.setResultCode(1);
        }
        else
        {
            if (resultMessage.length >= 12)
            {
            	result.setResultCode(resultMessage, 10);

				if (result.GetResultCode() == 0) {
                	result.setKTCHWModelNumber(resultMessage, 12);
				}
            }
            else
            {
                result.setResultCode(1);
            }
        }

        return result;
    }


	public int SetSSGEncryptSeedPAN_POS(byte[] ssgEncrypSeedPAN)
    {
		int retCode = 514;

    	if (ssgEncrypSeedPAN == null)
    		return retCode;
    	// Exactly 16 bytes are required; any other length returns 514 before the device state is
    	// checked.
    	if (ssgEncrypSeedPAN.length != 16)
    		return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		byte[] paramForCmd = new byte[ssgEncrypSeedPAN.length];
    	System.arraycopy(ssgEncrypSeedPAN, 0, paramForCmd, 0, ssgEncrypSeedPAN.length);

    	KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17964), paramForCmd));
    	retCode = cmdResult.getResultCode();

        return retCode;
    }


	//region IC Cash
	public int ReadICCash_POS(short timeout, boolean pinFlag)
	{
		int retCode;

		int ret = checkExecCondition();
    	if (ret != 0)
    		return ret;

    	byte[] paramForCmd = new byte[3];

		// The timeout goes out as two bytes, high byte first.
		paramForCmd[0] = (byte)((timeout >> 8) & 0xff);
		paramForCmd[1] = (byte)(timeout & 0xff);
		// The flag is inverted on the wire: true sends 0x00 and false sends 0x01.
		paramForCmd[2] = (byte)(pinFlag? 0x00 : 0x01);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20497), paramForCmd));
    	retCode = cmdResult.getResultCode();

    	return retCode;
	}


	public int SelectICCashAccount_POS(short accountIndex)
	{
		int retCode;

		int ret = checkExecCondition();
    	if (ret != 0)
    		return ret;

    	byte[] paramForCmd = new byte[1];
		// Only the low byte is sent, so for example an index of 256 selects account 0.
		paramForCmd[0] = (byte)(accountIndex & 0xff);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20498), paramForCmd));
    	retCode = cmdResult.getResultCode();

    	return retCode;
	}

	//endregion

	public int LoadKICCPINEncryptionKey_POS(byte[] encryptedKey, short encryptedKeyLen)
	{
		int retCode = 514;

		if (encryptedKey == null)
			return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// Only the low byte of encryptedKeyLen is sent, so lengths above 255 wrap. encryptedKeyLen
		// must lie between 0 and encryptedKey.length, or the allocation or arraycopy throws.
		byte[] bytesForCmd = new byte[1 + encryptedKeyLen];
		int cp = 0;

		bytesForCmd[cp++] = (byte)(encryptedKeyLen & 0xff);
		System.arraycopy(encryptedKey, 0, bytesForCmd, cp, encryptedKeyLen);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16897), bytesForCmd));
		retCode = cmdResult.getResultCode();

		return retCode;
	}


	public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS()
	{
		KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16898)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
		{
			result.setResultCode(1);
		}
		else
		{
			if (resultMessage.length >= 12)
			{
				result.setResultCode(resultMessage, 10);

				if (result.GetResultCode() == 0) {
					int cp = 12;
					byte lenBytes[] = new byte[2];
					int keyLen;

					// This check guards the two length bytes read next.
					if (resultMessage.length < cp + 2) {
						result.setResultCode(1);
						return result;
					}

					lenBytes[0] = resultMessage[cp++];
					lenBytes[1] = resultMessage[cp++];
					keyLen = KDCConverter.ToInt(lenBytes);

					// Only an overlong length is rejected. Zero or negative leaves no key set
					// while the result code stays 0, and bytes after the key are ignored.
					if (keyLen > resultMessage.length - cp) {
						result.setResultCode(1);
						return result;
					}

					if (keyLen > 0) {
						byte[] encryptedKey = new byte[keyLen];
						System.arraycopy(resultMessage, cp, encryptedKey, 0, keyLen);

						result.setKICCSessionKeyBytes(encryptedKey, keyLen);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}

		return result;
	}


	public int LoadKICCIPEKPublicKey_POS(byte[] ipekPublicKey, short ipekPublicKeyLen)
	{
		int retCode = 514;

		if (ipekPublicKey == null)
			return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// ipekPublicKeyLen must lie between 0 and ipekPublicKey.length, or the allocation or
		// arraycopy throws. The length goes out high byte first.
		byte[] bytesForCmd = new byte[2 + ipekPublicKeyLen];
		int cp = 0;

		bytesForCmd[cp++] = (byte)((ipekPublicKeyLen >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)(ipekPublicKeyLen & 0xff);
		System.arraycopy(ipekPublicKey, 0, bytesForCmd, cp, ipekPublicKeyLen);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16899), bytesForCmd));
		retCode = cmdResult.getResultCode();

		return retCode;
	}


	public KPOSResult GetKICCSessionKeyForIPEK_POS()
	{
		KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16900)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
		{
			result.setResultCode(1);
		}
		else
		{
			if (resultMessage.length >= 12)
			{
				result.setResultCode(resultMessage, 10);

				if (result.GetResultCode() == 0) {
					int cp = 12;
					byte lenBytes[] = new byte[2];
					int keyLen;

					// This check guards the two length bytes read next.
					if (resultMessage.length < cp + 2) {
						result.setResultCode(1);
						return result;
					}

					lenBytes[0] = resultMessage[cp++];
					lenBytes[1] = resultMessage[cp++];
					keyLen = KDCConverter.ToInt(lenBytes);

					// Only an overlong length is rejected. Zero or negative leaves no key set
					// while the result code stays 0, and bytes after the key are ignored.
					if (keyLen > resultMessage.length - cp) {
						result.setResultCode(1);
						return result;
					}

					if (keyLen > 0) {
						byte[] encryptedKey = new byte[keyLen];
						System.arraycopy(resultMessage, cp, encryptedKey, 0, keyLen);

						result.setKICCSessionKeyBytes(encryptedKey, keyLen);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}

		return result;
	}


	public int LoadKICCIPEK_POS(byte[] ipek, short ipekLen)
	{
		int retCode = 514;

		if (ipek == null)
			return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// ipekLen must lie between 0 and ipek.length, or the allocation or
		// arraycopy throws. The length goes out high byte first.
		byte[] bytesForCmd = new byte[2 + ipekLen];
		int cp = 0;

		bytesForCmd[cp++] = (byte)((ipekLen >> 8) & 0xff);
		bytesForCmd[cp++] = (byte)(ipekLen & 0xff);
		System.arraycopy(ipek, 0, bytesForCmd, cp, ipekLen);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)16901), bytesForCmd));
		retCode = cmdResult.getResultCode();

		return retCode;
	}


	//region KTC Terminal Command
	public int CheckKTCDeviceIntegrity_POS()
    {
    	int retCode;

    	int ret = checkExecCondition();
    	if (ret != 0)
    		return ret;

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17667)));
    	retCode = cmdResult.getResultCode();

        return retCode;
    }


	public int VerifyKTCPOSTerminal_POS(String authenticationData)
    {
		int retCode = 514;

		if (authenticationData == null)
			return retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// zero padded to 16 bytes, longer data is cut off
		byte[] paramForCmd = new byte[16];
		Arrays.fill(paramForCmd, (byte)0);
		// The bytes follow the platform default charset, so non-ASCII data may encode to a
		// different length on different systems.
		byte[] authData = authenticationData.getBytes();
		if(authData.length > 16)
			System.arraycopy(authData, 0, paramForCmd, 0, 16);
		else
			System.arraycopy(authData, 0, paramForCmd, 0, authData.length);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17668), paramForCmd));
    	retCode = cmdResult.getResultCode();

        return retCode;
    }

	//endregion

	public KPOSResult GetKICCKCVs_POS()
	{
		KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)17968)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
		{
			result.setResultCode(1);
		}
		else
		{
			if (resultMessage.length >= 12)
			{
				result.setResultCode(resultMessage, 10);

				if (result.GetResultCode() == 0) {
					int cp = 12;
					if (resultMessage.length < cp + 1) {
						result.setResultCode(1);
						return result;
					}
					short kcvCount = (short)(resultMessage[cp++] & 0xff);

					// Each entry is 8 bytes: slot 1, code 4, check value 3. For example, a count
					// of 3 needs 24 bytes after the count byte, so a reply of at least 37 bytes. A
					// count of 0 succeeds with no list set.
					if (resultMessage.length - cp < kcvCount * (1 + 4 + 3)) {
						result.setResultCode(1);
						return result;
					}

					if (kcvCount > 0) {
						KPOSKeyCheckValue[] kcvList = new KPOSKeyCheckValue[kcvCount];
						for (short i = 0; i < kcvCount; i++) {
							short slotNumber = (short)(resultMessage[cp++] & 0xff);

							byte[] vanCode = new byte[4];
							System.arraycopy(resultMessage, cp, vanCode, 0, vanCode.length);
							cp += vanCode.length;

							byte[] kcv = new byte[3];
							System.arraycopy(resultMessage, cp, kcv, 0, kcv.length);
							cp += kcv.length;

							kcvList[i] = new KPOSKeyCheckValue(slotNumber, vanCode, kcv);
						}

						result.setKeyCheckValueList(kcvList);
					}
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}

		return result;
	}


	public KPOSResult GetSupportedLocales_POS()
	{
		KPOSResult result = new KPOSResult();

		int ret = checkExecCondition();
		if (ret != 0)
		{
			result.setResultCode(ret);
			return result;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20993)));
		byte[] resultMessage = cmdResult.getRawResult();

		if (resultMessage == null)
		{
			result.setResultCode(1);
		}
		else
		{
			if (resultMessage.length >= 12)
			{
				result.setResultCode(resultMessage, 10);

				// A successful reply without byte 12 keeps code 0 and sets no locales.
				if ((result.GetResultCode() == 0) && (resultMessage.length >= 13)) {
					result.setSupportedLocales(resultMessage[12]);
				}
			}
			else
			{
				result.setResultCode(1);
			}
		}

		return result;
	}


	/*
	 * Writes one length byte followed by a fixed 13-byte message field and returns the next position.
	 * srcPos is not used.
	 */
	private int setMessageParam(String line, int srcPos, byte[] params, int cp, KPOSConstants.KPOSLocale encLocale)
	{
		byte[] msgByte = null;
		int len = 0;

		if (line != null) {
			if (encLocale == null) {
				msgByte = line.getBytes();
			} else {
				try {
					msgByte = line.getBytes(encLocale.getEncoding());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// A null line or an unsupported encoding sends length 0 and leaves the 13-byte field
		// zeroed. Text longer than 13 encoded bytes is cut at 13 bytes.
		if (msgByte != null) // msgByte stays null when the encoding is not supported
			len = Math.min(13, msgByte.length);
		params[cp++] = (byte) len;

		if (msgByte != null)
			System.arraycopy(msgByte, 0, params, cp, len);
		cp += 13;
		return cp;
	}


	public int SetDisplayMessage_POS(String line1Message, String line2Message, String line3Message, String line4Message, KPOSConstants.KPOSLocale lang, short onDisplayTime)
	{
		int retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// A null locale selects ENGLISH for both the locale id byte and the text encoding.
		if (lang == null)
			lang = KPOSConstants.KPOSLocale.ENGLISH;

		// The layout is 2 bytes of display time, 1 locale id, then four lines of 14 bytes each (1
		// length + 13 text). That gives 59 bytes, and each setMessageParam call advances cp by 14.
		byte[] encParams = new byte[1+2+56];
		int cp = 0;

		encParams[cp++] = (byte)((onDisplayTime >> 8) & 0xff);
		encParams[cp++] = (byte)(onDisplayTime & 0xff);

		encParams[cp++] = lang.getId();

		cp = setMessageParam(line1Message, 0, encParams, cp, lang);
		cp = setMessageParam(line2Message, 0, encParams, cp, lang);
		cp = setMessageParam(line3Message, 0, encParams, cp, lang);
		cp = setMessageParam(line4Message, 0, encParams, cp, lang);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20994), encParams));
		retCode = cmdResult.getResultCode();
		return retCode;
	}


	public int SetDisplayMessageAndReadKeypad_POS(short line1Id, short line2Id, short line3Id, short line4Id, KPOSConstants.KPOSLocale lang,
												  short keypadType, boolean enableMask, short keyInputLineNumber, KPOSConstants.KPOSAlign keyInputAlign,
												  short maxDigit, short timeout)
	{
		int retCode;

		int ret = checkExecCondition();
		if (ret != 0)
			return ret;

		// A null locale falls back to ENGLISH.
		if (lang == null)
			lang = KPOSConstants.KPOSLocale.ENGLISH;

		// These range checks run after checkExecCondition, so a device-state error is reported
		// before a 514 argument error.
		if ((keypadType != 0) && (keypadType != 1))
			return 514;
		if ((keyInputLineNumber < 1) || (keyInputLineNumber > 4))
			return 514;
		if ((maxDigit < 1) || (maxDigit > 13))
			return 514;

		// The layout is 2 timeout + 1 locale + 4×2 line ids + 5 single-byte fields = 16 bytes. All
		// shorts go out high byte first.
		byte[] encParams = new byte[16];
		int cp = 0;

		encParams[cp++] = (byte)((timeout >> 8) & 0xff);
		encParams[cp++] = (byte)(timeout & 0xff);

		encParams[cp++] = lang.getId();

		encParams[cp++] = (byte)((line1Id >> 8) & 0xff);
		encParams[cp++] = (byte)(line1Id & 0xff);

		encParams[cp++] = (byte)((line2Id >> 8) & 0xff);
		encParams[cp++] = (byte)(line2Id & 0xff);

		encParams[cp++] = (byte)((line3Id >> 8) & 0xff);
		encParams[cp++] = (byte)(line3Id & 0xff);

		encParams[cp++] = (byte)((line4Id >> 8) & 0xff);
		encParams[cp++] = (byte)(line4Id & 0xff);

		encParams[cp++] = (byte)(keypadType & 0xff);
		encParams[cp++] = (byte)(enableMask? 0x01:0x00);
		encParams[cp++] = (byte)(keyInputLineNumber & 0xff);
		// keyInputAlign has no default and must not be null.
		encParams[cp++] = keyInputAlign.value();
		encParams[cp++] = (byte)(maxDigit & 0xff);

		KPOSCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short)20995), encParams));
		retCode = cmdResult.getResultCode();
		return retCode;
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
					LogUtils.LOGD(TAG, "index: 0x" +
							Integer.toHexString(nCurrentDataCount));
					
					// Both counters are reset for each record before its request is sent, so the
					// poll budget applies to each index, not to the whole download, and a fast
					// reply is not wiped out.
					kdcReader._numberOfTries = 0;
					kdcReader._eventFired = false; 
					
					// Request from index zero.
					kdcReader.execCommandNoWait(new KDCCommand("p", nCurrentDataCount), false);
					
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
				Log.e(TAG, "KDCReader is released already.");
				if (progressListener != null)
					progressListener.onFailed(0);
			}
		}
		
		void cancel() {
			isCancelled = true;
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
				if (storedDevice.GetType().equals(KDCDevice.Type.BLUETOOTH)) {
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
					Log.i(TAG, "connection closed." +
							" stored: " + storedConnection + "(" + storedConnection.isConnected() + ")" +
							" current:" + kdcReader.getConnection() + "(" + kdcReader.IsConnected() + ")");
				// When success to configuration.
				} else if (bConfig) {
					KDCDeviceInfo kdcDeviceInfo = kdcReader._kdcDeviceInfo;
					Log.i(TAG, "ConfigureKDCReader success...");
					
					// When only USB device.
					if (kdcDeviceInfo != null && storedDevice.GetType().equals(KDCDevice.Type.USB)) {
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
					Log.w(TAG, "ConfigureKDCReader failed...");
					
					notification = false;
					// State_Fail_To_Connect
					kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 8);
					
					// Up to three reconnects follow a failed configuration. _retryNum is reset
					// only on success, so the fourth failure in a row disconnects.
					if (kdcReader._retryNum < RETRY_NUM_OF_CONFIG_KDCREADER) {
						kdcReader.isNotificationEnabled = false;
						kdcReader._retryNum++;

						Log.i(TAG, "Reconnect process will be started.");
						
						kdcReader.connect(storedDevice, true);
					} else {
						Log.w(TAG, "Exceed max retry number... will be disconnected.");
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
				Log.e(TAG, "Reader: " + kdcReader + " Connection: " + storedConnection +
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
        parameter[pos++] = keyInputAlign.value();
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

} // KDCReader
