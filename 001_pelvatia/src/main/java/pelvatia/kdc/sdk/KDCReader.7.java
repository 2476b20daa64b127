package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * KDCReader, KDC SDK Main class.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener {

    /**
     * Static, so it is shared by every KDCReader instance. The data threads clear it once their
     * listeners return.
     */
    private final static KDCBuffer rxBuffer = new KDCBuffer();

    private KDCSyncOptions _kdcSyncOptions;
    private KDCReaderSettingManager settingManager;
    private IncomingData _incomingData;
    private WeakReference<Context> _wrContext;
    private BarcodeDataThread barcodeThread;
    private NFCDataThread nfcThread;
    private GPSDataThread gpsThread;
    private MSRDataThread msrThread;
    private DataThread dataThread;
    private UsbActionThread usbActionThread;
    private Thread _activateThread;

    private Lock connLock;
    private Condition connCond;

    private Handler _mainHandler;
    private boolean isDecryptEnabled;
    private byte[] aesKey;
    private boolean _eventFired;

    private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
    private KDCDataReceivedListener _dataReceivedListener;
    private KDCMSRDataReceivedListener _msrDataReceivedListener;
    private KDCNFCDataReceivedListener _nfcDataReceivedListener;
    private KDCGPSDataReceivedListener _gpsDataReceivedListener;
    private KPOSDataReceivedListener _posDataReceivedListener;
    private KDCConnectionListener _kdcConnectionListener;
    private KVSPServiceStateListener _serviceListener;

    private ServiceConnection _serviceConn;
    private KDCConnection _connection;

    private KDCUsbBroadcastReceiver mKdcUsbReceiver;

    private KDCDeviceInfo _kdcDeviceInfo;
    private GetStoredDataSingleThread getStoredDataThread;

    private volatile boolean _disconnectByUser;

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
                // Clears the shared rxBuffer only after both listeners have returned.
                kdcReader.eventFired();
            }
        }
    }

    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        NFCDataThread(KDCReader kdcReader, KDCData wedgedData){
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

    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        GPSDataThread(KDCReader kdcReader, KDCData wedgedData){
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

        MSRDataThread(KDCReader kdcReader, KDCData wedgedData){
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

    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        DataThread(KDCReader kdcReader, KDCData wedgedData){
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

    /**
     * close listener, data buffers
     * call this at last you want to do on kdcReader class
     */
    public void Dispose () {
        // _wrContext must be set. Its referent may already be collected, which only skips
        // unregistering the USB receiver.
        Context context = _wrContext.get();
        LogUtils.LOGD("KDCReader", "Dispose");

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

        LogUtils.LOGD("KDCReader", "Activate " + GetConnectionMode());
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

                LogUtils.LOGD("KDCReader", "It will retry getting KDCDeviceInfo asynchronously.");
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
        LogUtils.LOGD("KDCReader", "DeActivate");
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
     * Called by the data threads after their listeners return. Clears the buffer shared by all
     * readers.
     */
    private void eventFired() {
        _eventFired = true;
        rxBuffer.clear();
    }

    private KDCData createWedgeData() {
        KDCData kdcData = identifyWedgeDataType();

        try {
            byte[] c;

            // Layout as read here: a length field at offset 4 (one byte for 1D, two bytes for 2D
            // or NFC), then the type byte, then the data, then a 4-byte timestamp.
            if (!_kdcDeviceInfo.IsModel2D() && !_incomingData.IsNFCPacket) {
                // 1D linear: one-byte data length
                c = new byte[]{rxBuffer.get(4)};
                kdcData._dataAndHeaderLength = KDCConverter.ToInt(c) + 1;
            }
            else {
                // 2D or NFC: two-byte data length
                c = new byte[] { rxBuffer.get(4), rxBuffer.get(5) };
                kdcData._dataAndHeaderLength = KDCConverter.ToInt(c);
            }

            int packetDataBarcodeLengthBytesSize = c.length;
            // Worked numbers: a 1D length byte of 20 gives 21 in total and 21 - 1 - 1 - 4 = 15
            // data bytes. A 2D or NFC length field of 20 gives 20 - 2 - 1 - 4 = 13 data bytes.
            kdcData._dataLength = kdcData._dataAndHeaderLength - packetDataBarcodeLengthBytesSize - 1 - 4;

            // Data
            int stPosBarcodeData = 4 + c.length + 1;

            // Data starts right after the type byte: offset 6 for 1D, 7 for 2D or NFC.
            byte[] rawData = rxBuffer.get(stPosBarcodeData, kdcData._dataLength);
            kdcData._rawData = rawData;
            // Decoded with the platform default charset, which on Android is UTF-8. _rawData keeps
            // the exact bytes.
            kdcData._data = new String(rawData);

            // Timestamp
            int stPosTimeStamp = stPosBarcodeData + kdcData._dataLength;

            byte[] dBytes = rxBuffer.get(stPosTimeStamp, 4);
            kdcData._timestamp = KDCConverter.FourBytesToDateTime( dBytes );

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
            Log.e("KDCReader", "wedgeData is null.");
            return;
        }

        // A type-specific listener takes the data on its own thread. If that listener is unset, or
        // the type is KEY_EVENT or UNKNOWN, the data falls through to the general data listener.
        // If neither listener is set, nothing is delivered and rxBuffer is not cleared.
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
                    if (device.getName().startsWith("KDC")) {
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
}
