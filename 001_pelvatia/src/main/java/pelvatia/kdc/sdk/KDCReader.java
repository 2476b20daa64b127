package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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
    private static final int IMAGER_SECOND_OPTON_ALL = 71585379;
    private static final int IMAGER_SECOND_SYMBOL_ALL = 2095103;
    private static final int LASER_OPTION_ALL = 264830465;
    private static final int LASER_SYMBOL_ALL = 1048575;

    private static final int RETRY_NUM_OF_CONFIG_KDCREADER = 3;
    private static final int RETRY_NUM_OF_GET_SERIAL_NUMBER = 4;
    private static final int RETRY_NUM_OF_WAKE_UP = 3;
    private static final int RETRY_WAIT_TIME = 500;
    private static final int WAIT_TIME_WHEN_DISCONNECT = 1000;

    /**
     * This buffer is static, so every KDCReader instance shares one receive buffer. Bytes from two
     * readers connected at once would land in the same place.
     */
    private static final KDCBuffer rxBuffer = new KDCBuffer();

    private boolean isDecryptEnabled = false;
    private byte[] aesKey;

    private enum States
    {
        IDLE_STATE, NOTIFY_STATE, WEDGE_STATE, SYNC_STATE, DISCONNECT_STATE,
        COMMAND_STATE, COMMAND_SUCCESSFUL, COMMAND_FAILED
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

    private KDCDeviceInfo _kdcDeviceInfo;

    private ServiceConnection _serviceConn;
    private KPOSDataReceivedListener _posDataReceivedListener;
    private KVSPServiceStateListener _serviceListener;
    private KDCConnection _connection;
    /**
     * This starts as an empty reference rather than null, so get() returns null instead of
     * throwing before a context is set.
     */
    private WeakReference<Context> _wrContext = new WeakReference<>(null);
    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
    private boolean _secureSocket;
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
    private int _retryNum;

    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCConnectionListener _kdcConnectionListener;
    private KDCDataReceivedListener _dataReceivedListener;
    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
    private KDCGPSDataReceivedListener _gpsDataReceivedListener;
    private KDCMSRDataReceivedListener _msrDataReceivedListener;
    private KDCNFCDataReceivedListener _nfcDataReceivedListener;
    private KDCErrorListener kdcErrorListener;
    private KDCScanResultListener mScanResultListener;

    /**
     * This is volatile because it is read and written from different threads without a lock.
     */
    private volatile boolean _disconnectByUser;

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

    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        DataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();
            if (kdcReader != null) {
                if (kdcReader._dataReceivedListener != null) {
                    kdcReader._dataReceivedListener.DataReceived(wedgedData);
                }

                kdcReader.eventFired();
            }
        }
    }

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
                // reset software trigger flag.
                kdcReader.bIsSoftwareTrigger = false;

                if (kdcReader._barcodeDataReceivedListener != null) {
                    kdcReader._barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);
                }
                // When barcode data carries GPS data, the GPS listener gets the same KDCData
                // object too, after the barcode listener.
                if (wedgedData._gpsData != null) {
                    if (kdcReader._gpsDataReceivedListener != null) {
                        kdcReader._gpsDataReceivedListener.GPSDataReceived(wedgedData);
                    }
                }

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
    } // KDCReader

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
} // KDCReader
