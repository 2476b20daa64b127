/*
 * Talks to a reader over Bluetooth Low Energy: it scans for advertising devices, opens a GATT
 * client, finds the UART service, turns on notifications on its RX characteristic and writes
 * commands to its TX characteristic. The flow is asynchronous: connect only starts the GATT
 * connection, and the callback object then discovers services and marks the link connected once TX
 * is found. Incoming notifications and reads go to the data listener. GATT failures are translated
 * through a static table into SDK error codes for the error listener. Every state change goes
 * through setState, which also flips the connected flag, and writes are chunked and paced by a
 * lock and condition shared with the write-confirmation callback.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class KDCLeSmartConnection implements KDCConnection
{
	//************************************************************
	private static final String TAG = "KDCLeSmartConn";

	/**
	 * Commands are split into chunks of at most this many bytes, and WRITE_MAX_WAIT_TIME is how
	 * many milliseconds writeCommand waits for each chunk's confirmation.
	 */
	private static final int BLE_MAX_PACKET_SIZE = 20;
	private static final int WRITE_MAX_WAIT_TIME = 100;

	private static final String STATE_THREAD_NAME = "StateThread";

	/**
	 * The scan filters accept devices advertising any of these three services; only the UART
	 * service is used after connecting.
	 */
	private static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	private static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

	/**
	 * Commands are written to TX; incoming data arrives as notifications or reads on RX.
	 */
	private static final UUID TX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID RX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * Client configuration descriptor on RX; writing the enable-notification value to it makes the
	 * device push RX changes.
	 */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Set by connect and set to null by every path that closes it, so null means no GATT client is
	 * open.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Found during service discovery and cleared by stop; while it is null, writeCommand sends
	 * nothing and returns false.
	 */
	private BluetoothGattCharacteristic mTxCharacter;

	/**
	 * Replaced by connect with the caller's device and created on connection if still null; passed
	 * to the state and error listeners.
	 */
	private KDCDevice<BluetoothDevice> connectedDevice;

	/**
	 * Held weakly so the connection does not keep the context alive; connect returns false once it
	 * has been collected.
	 */
	private WeakReference<Context> mWrContext;

	/**
	 * Last value given to setState, read and written only under the instance lock.
	 */
	private int mState;
	/**
	 * writeCommand holds this lock while sending and waits on the condition after each chunk;
	 * onCharacteristicWrite signals it on success so the next chunk can go out.
	 */
	private final ReentrantLock mWriteLock = new ReentrantLock();
	private final Condition mWriteCond = mWriteLock.newCondition();
	/**
	 * Written only by setState and read without locking by isConnected, so it is volatile to make
	 * updates visible across threads.
	 */
	private volatile boolean mIsConnected = false;

	private KDCConnectionObserver.ConnectionStateListenerEx mStateListenerEx;
	private KDCConnectionObserver.HandleDataListener mDataListener;
	private KDCConnectionObserver.ScanListener mScanListener;
	private KDCConnectionObserver.ErrorListener mErrorListener;

	private BluetoothAdapter.LeScanCallback mScanByAdapterCallback;
	private BluetoothLeScanner mBluetoothLeScanner;
	private ScanCallback mScanByScannerCallback;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	KDCLeSmartConnection(Context context,
						 KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx,
						 KDCConnectionObserver.HandleDataListener dataListener,
						 KDCConnectionObserver.ScanListener scanListener,
						 KDCConnectionObserver.ErrorListener errorListener) {
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

		mWrContext = new WeakReference<>(context);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		mStateListenerEx = stateListenerEx;
		mDataListener = dataListener;
		mScanListener = scanListener;
		mErrorListener = errorListener;

		// Scan callback used below API 21; devices with no name are not reported.
		mScanByAdapterCallback = new BluetoothAdapter.LeScanCallback() {

			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

				if (mScanListener != null) {
					if (device.getName() != null) {
						LogUtils.LOGD(TAG, device.getName() + " is scanned");
						mScanListener.onDeviceScanned(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_SMART, device.getName(), device);
					}
				}
			}
		};

		// All GATT events for the open client arrive here. Each failure branch translates the
		// status and, when it has no table entry, substitutes a code specific to that operation.
		mGattCallback = new BluetoothGattCallback()
		{
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
			{
				Log.d(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);

				// On connection the device is stored and discovery started; the link is not
				// reported connected until discovery finds TX.
				if (newState == BluetoothProfile.STATE_CONNECTED)
				{
					if(connectedDevice != null)
						connectedDevice.setDevice(gatt.getDevice());
					else
						connectedDevice = new KDCDevice<>(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_SMART, gatt.getDevice());

					mBluetoothGatt.discoverServices();
				}
				else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					// The client is closed on disconnect so a later connect starts from a fresh
					// one; state 4 then clears the connected flag.
					if (mBluetoothGatt != null) {
						mBluetoothGatt.close();
						mBluetoothGatt = null;
					}

					setState(4);
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status)
			{
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					BluetoothGattService KDCGattService = mBluetoothGatt
							.getService(UART_SERVICE_UUID);

					if (KDCGattService != null) {
						mTxCharacter = KDCGattService
								.getCharacteristic(TX_CHAR_UUID);

						// Called before TX is checked, but enableNotification does nothing when TX
						// is missing, because it needs TX too.
						enableNotification();

						if (mTxCharacter != null)
						{
							// This is the only place state 3 is set, so isConnected turns true
							// only after TX has been found.
							setState(3);
						}
						else
						{
							Log.e(TAG, "TX Characteristic is null.");

							if (mErrorListener != null)
								mErrorListener.onError(connectedDevice, 62216);
						}
					} else {
						Log.e(TAG, "UART Service is null.");

						if (mErrorListener != null)
							mErrorListener.onError(connectedDevice, 62215);
					}
				}
				else
				{
					Log.e(TAG, "onServicesDiscovered get failed. " + status);

					if (mErrorListener != null) {
						int errCode = translateErrorCode(status);
						// Example: a status with no entry in mappingTable translates to 61440 and
						// is reported as 62215, the same code as a missing UART service.
						if(errCode == 61440)
							errCode = 62215;

						mErrorListener.onError(connectedDevice, errCode);
					}
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					// Only RX reads are forwarded; reads of any other characteristic are ignored.
					if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
						if (mDataListener != null) {
							byte[] value = characteristic.getValue();
							mDataListener.onHandleReceivedData(value, value.length);
						}
					}
				}
				else
				{
					Log.e(TAG, "onCharacteristicRead get failed. " + status);

					if (mErrorListener != null) {
						int errCode = translateErrorCode(status);
						if(errCode == 61440)
							errCode = 62217;

						mErrorListener.onError(connectedDevice, errCode);
					}
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				if (RX_CHAR_UUID.equals(characteristic.getUuid())) {
					if (mDataListener != null) {
						byte[] value = characteristic.getValue();
						mDataListener.onHandleReceivedData(value, value.length);
					}
				}
			}

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				super.onCharacteristicWrite(gatt, characteristic, status);
				if (status == BluetoothGatt.GATT_SUCCESS)
				{
					// Wakes writeCommand, which waits on this condition after each chunk it sends.
					try {
						mWriteLock.lock();
						mWriteCond.signalAll();
					}
					finally {
						mWriteLock.unlock();
					}
				}
				else
				{
					Log.e(TAG, "onCharacteristicWrite get failed. " + status);

					if (mErrorListener != null) {
						int errCode = translateErrorCode(status);
						if(errCode == 61440)
							errCode = 62219;

						mErrorListener.onError(connectedDevice, errCode);
					}

					// For these two statuses the GATT client is also closed and dropped. A closed
					// client reports no disconnection, so the loss is reported here.
					if(status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
						if (mBluetoothGatt != null) {
							mBluetoothGatt.close();
							mBluetoothGatt = null;
							setState(4);
						}
					}
				}
			}
		};
	}

	@Override
	public void setService(String type, IBinder binder) { /* no implement */ }

	@SuppressWarnings("rawtypes")
	@Override
	public KDCDevice getDevice() {
		return connectedDevice;
	}

    @Override
    public void start() { /* no implement */ }

	@SuppressWarnings({"unchecked"})
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
    public boolean connect(KDCDevice device) {
		// Returns false without touching any state when the context has been collected or
		// Bluetooth is absent or off.
		Context context = mWrContext.get();
        if (context == null)
            return false;
		else if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
			return false;

		boolean bRet = false;
		try {
			// The device is stored before the cast, so a device whose inner object is not a
			// BluetoothDevice still replaces connectedDevice before false is returned.
			connectedDevice = device;
			BluetoothDevice btDevice = (BluetoothDevice)device.GetDevice();
			LogUtils.LOGD(TAG, "KDCDevice SubType: " + device.GetSubType() + " Device Type: " + btDevice.getType());

			// Only LE and dual-mode devices are connected; classic devices get state 5 and a false
			// result.
			if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
				// A client left from an earlier connect is closed first so only one is open at a
				// time.
				if (mBluetoothGatt != null)
					mBluetoothGatt.close();

				setState(2);

				// autoConnect false asks for a direct connection; the outcome arrives later
				// through mGattCallback.
				mBluetoothGatt = btDevice.connectGatt(context, false, mGattCallback);

				// True only means the connection attempt has started.
				bRet = true;
			} else
				setState(5);
		} catch(ClassCastException cce) {
			cce.printStackTrace();
		}

        return bRet;
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void stop(boolean isUserRequest) {
		// state 0 is set here directly, and only when the link was connected, so a stop before
		// connection completes reports no state change.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}

		if(mIsConnected)
        	setState(0);

        mTxCharacter = null;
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
	public void enableSecureSocket(boolean enable) { }

	@Override
	public boolean isWakeupNeeded() {
		return true;
	}

	@Override
	public boolean writeCommand(byte[] command) throws InterruptedException {
		return writeCommand(command, true);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public boolean writeCommand(byte[] command, boolean withDelay) throws InterruptedException {
		{
			boolean bRet = false;
			// A 20-byte buffer reused for every full chunk; only a final short chunk gets its own
			// smaller array.
			byte[] packet = new byte[BLE_MAX_PACKET_SIZE];
			if (mTxCharacter != null)
			{
				// offset counts the bytes still to send, so command.length - offset is where the
				// next chunk starts. Example: 45 bytes go out as bytes 0-19 (offset 25), 20-39
				// (offset 5), then a 5-byte array holding bytes 40-44 (offset 0), three writes in
				// all. An empty command sends nothing and returns false.
				int offset = command.length;

				try
				{
					mWriteLock.lock();

					// Send in BLE-sized packets, waiting for each write confirmation
					while (offset > 0)
					{
						if (offset < BLE_MAX_PACKET_SIZE) {
							packet = new byte[offset];
							System.arraycopy(command, command.length - offset, packet, 0, packet.length);
							offset = 0;
						} else {
							System.arraycopy(command, command.length - offset, packet, 0, packet.length);
							offset -= BLE_MAX_PACKET_SIZE;
						}

						mTxCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
						mTxCharacter.setValue(packet);
						// A false return ends the whole write at once with false; chunks already
						// sent stay sent, and the finally block still releases the lock.
						bRet = mBluetoothGatt.writeCharacteristic(mTxCharacter);

						if (!bRet) {
							LogUtils.LOGD(TAG, "Write data to TX Characteristic is failed.");
							return bRet;
						}

						// Waits up to WRITE_MAX_WAIT_TIME ms for onCharacteristicWrite; the loop
						// moves on whether it was signalled or timed out, and bRet reflects only
						// the last writeCharacteristic call.
						mWriteCond.await(WRITE_MAX_WAIT_TIME, TimeUnit.MILLISECONDS);
					}
				}
				catch (InterruptedException e)
				{
					// Rethrown so callers see the interruption; other exceptions are printed and
					// end the write with false.
					throw e;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					bRet = false;
				}
				finally {
					mWriteLock.unlock();
				}
			}

			return bRet;
		}
	}

	@Override
	public void enableConnectionStateListener(boolean isEnable) { /* no implement */ }

	@Override
	public void enableHandleDataListener(boolean isEnable) { /* no implement */ }

	@Override
	public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) { /* no implement */ }

	@Override
	public KDCDeviceInfo getCachedKDCDeviceInfo() { /* no implement */ return null; }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
    public void release()
    {
		// Stops scanning and closes the client without calling setState, so listeners get no state
		// change here.
		stopScan();

        if (mBluetoothGatt != null)
            mBluetoothGatt.close();

        mBluetoothGatt = null;
    }

	@Override
    public boolean startScan(KDCConnectionObserver.ScanListener scanListener) {
		boolean bRet = false;

		// A listener passed here replaces the one given to the constructor for all later scan
		// results.
		mScanListener = scanListener;

		// On API 21 or higher, BLE scan uses "BluetoothLeScanner".
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			bRet = startScanByScanner();

		// Below API 21, "BluetoothAdapter" is used.
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			bRet = startScanByAdapter();

		// Below API 18 neither branch runs, no scan starts and false is returned.
		return bRet;
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean startScanByAdapter()
	{
		boolean bRet = false;

		if (mBluetoothAdapter != null)
			bRet = mBluetoothAdapter.startLeScan(mScanByAdapterCallback);

		return bRet;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean startScanByScanner()
	{
		boolean bRet = false;

		// A scan still running from an earlier start is stopped, or its callback would be lost.
		stopScanByScanner();

		if (mBluetoothAdapter != null)
		{
			// getBluetoothLeScanner returns null while Bluetooth is off, and then false is
			// returned.
			mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

			if (mBluetoothLeScanner != null)
			{
				// A new callback is made for every start, which is why any earlier one is stopped
				// first.
				mScanByScannerCallback = new ScanCallback()
				{
					@Override
					public void onScanResult(int callbackType, ScanResult result)
					{
						super.onScanResult(callbackType,result);
						if (mScanListener != null)
						{
							if (result.getDevice().getName() != null)
								mScanListener.onDeviceScanned(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_SMART, result.getDevice().getName(), result.getDevice());
						}

					}

					@Override
					public void onBatchScanResults(List<ScanResult> results)
					{
						super.onBatchScanResults(results);

						// Batched results get the same unnamed-device filter as single results.
						for (ScanResult result : results)
						{
							if (mScanListener != null)
							{
								if (result.getDevice().getName() != null)
									mScanListener.onDeviceScanned(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_SMART, result.getDevice().getName(), result.getDevice());
							}
						}
					}

					@Override
					public void onScanFailed(int errorCode)
					{
						super.onScanFailed(errorCode);

						if (mScanListener != null)
							mScanListener.onScanFailed(errorCode);
					}
				};

				// True only means the scan was requested; a failure that comes later reaches the
				// listener through onScanFailed.
				mBluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), mScanByScannerCallback);

				bRet = true;
			}
		}

		return bRet;
	}

	@Override
    public void stopScan() {
		// The listener is cleared first, so results that still arrive afterwards are dropped by
		// the callbacks' null checks.
		mScanListener = null;

		// On API 21 or higher, BLE scan uses "BluetoothLeScanner".
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			stopScanByScanner();

		// Below API 21, "BluetoothAdapter" is used.
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			stopScanByAdapter();
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void stopScanByAdapter()
	{
		if(mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mScanByAdapterCallback);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopScanByScanner()
	{
		if(mBluetoothLeScanner != null && mScanByScannerCallback != null)
		{
			mBluetoothLeScanner.stopScan(mScanByScannerCallback);
		}

		// Cleared even when no scanner exists, so a later stop has nothing left to stop.
		mScanByScannerCallback = null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private List<ScanFilter> buildScanFilters()
	{
		// One filter per service; the builder is reused and each setServiceUuid replaces the
		// previous UUID, so each filter holds one service and a device matching any of the three
		// is reported.
		List<ScanFilter> scanFilters = new ArrayList<>();

		ScanFilter.Builder builder = new ScanFilter.Builder();

		builder.setServiceUuid(android.os.ParcelUuid.fromString(UART_SERVICE_UUID.toString()));
		scanFilters.add(builder.build());

		builder.setServiceUuid(android.os.ParcelUuid.fromString(IMMEDIATE_ALERT_SERVICE_UUID.toString()));
		scanFilters.add(builder.build());

		builder.setServiceUuid(android.os.ParcelUuid.fromString(DEVICE_INFO_SERVICE_UUID.toString()));
		scanFilters.add(builder.build());

		return scanFilters;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanSettings buildScanSettings() {
		ScanSettings.Builder builder = new ScanSettings.Builder();

		// Set scan latency mode.  Lower power, lower latency settings can be specified here.
		builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);

		return builder.build();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void enableNotification()
	{
		// Called only from a successful discovery. RX notification is enabled locally with
		// setCharacteristicNotification and then on the device by writing the CCCD;
		// onCharacteristicChanged needs both steps.
		BluetoothGattService KDCGattService = mBluetoothGatt.getService(UART_SERVICE_UUID);

		if (KDCGattService != null)
		{
			BluetoothGattCharacteristic TxCharacter = KDCGattService.getCharacteristic(TX_CHAR_UUID);

			if (TxCharacter != null)
			{
				mBluetoothGatt.setCharacteristicNotification(TxCharacter, true);

				BluetoothGattCharacteristic RxCharacter = KDCGattService.getCharacteristic(RX_CHAR_UUID);

				if (RxCharacter != null)
				{
					mBluetoothGatt.setCharacteristicNotification(RxCharacter, true);

					BluetoothGattDescriptor descriptor = RxCharacter.getDescriptor(CCCD);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

					mBluetoothGatt.writeDescriptor(descriptor);
				}
			}
		}
	}

	/**
	 * Assigned once in the constructor and passed to every connectGatt call.
	 */
	private BluetoothGattCallback mGattCallback;

	/**
	 * Each call starts a new thread to notify the state listener, so the listener never runs on
	 * the caller's thread, and the order in which two quick changes reach it is not guaranteed.
	 */
	private synchronized void setState(int state)
	{
		LogUtils.LOGD(TAG, "setState() " + mState + " -> " + state);
		// 3 means connected; 0, 4 and 5 mean the connection is gone
		switch(state)
		{
			case 0:
			case 4:
			case 5:
				mIsConnected = false;
				break;
			case 3:
				mIsConnected = true;
				break;
			default:
				break;
		}

		mState = state;

		Thread stateThread = new Thread(STATE_THREAD_NAME) {
			@Override
			public void run() {
				if(mStateListenerEx != null)
					mStateListenerEx.onConnectionChangedEx(connectedDevice, state);
			}
		};
		stateThread.start();
	}

	/**
	 * Synchronized like setState so it reads the latest mState.
	 */
	private synchronized int getConnectionState()
	{
		return mState;
	}


	/**
	 * Statuses with no entry map to 61440, which each caller replaces with its own
	 * operation-specific code.
	 */
	private static int translateErrorCode(int errCode)
	{
		return mappingTable.get(errCode, 61440);
	}

	private static SparseIntArray mappingTable = new SparseIntArray();

	static
	{
		// Entries are added only at the API levels checked here; below API 18 the table stays
		// empty and every status translates to 61440.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			// Gatt status -> SDK error code
			mappingTable.put(BluetoothGatt.GATT_FAILURE, 62208);
			mappingTable.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, 62218);
			mappingTable.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, 62220);
			mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, 62209);
			mappingTable.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, 62210);
			mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, 62211);
			mappingTable.put(BluetoothGatt.GATT_INVALID_OFFSET, 62212);
			mappingTable.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, 62213);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			mappingTable.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, 62214);
		}
	}
}
