/*
 * Runs KDCReader against Bluetooth LE, USB host and service-app links made by KDCLeReaderStandIn,
 * KDCUsbReaderStandIn and KDCServiceStandIn, each of which exposes a reader that records commands
 * and can send scans. The test class is itself the reader's connection and barcode listener.
 * Connection states are collected in a thread-safe list and barcodes in a blocking queue, because
 * the reader calls back from its own threads. setUp grants the Bluetooth permissions, enables the
 * adapter, declares LE support and builds one reader per test, which tearDown disposes. Tests idle
 * the main looper where work is posted there and poll with await where it is not.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** KDCReader over its other links: Bluetooth LE, USB host and the reader service app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KDCLeReaderStandIn.GattShadow.class, KDCUsbReaderStandIn.UsbConnectionShadow.class})
public class KDCReaderLinksTest implements KDCBarcodeDataReceivedListener, KDCConnectionListener {
    private static final String SERIAL = "AB0C012345"; // KDC410, a 1D, non-POS Bluetooth model
    // Sent as the trailing bytes of every scan; the tests check only the barcode text.
    private static final byte[] STAMP = {0x60, 0x7F, 0x7E, (byte) 0xFA};
    // Intent actions a service app must answer to be found; install registers a component for the
    // ones it is given.
    private static final String START = "intent.action.pelvatia.kdc.ezvsp.START";
    private static final String BIND = "intent.action.pelvatia.kdc.ezvsp.BIND";

    private final Application app = RuntimeEnvironment.getApplication();
    // CopyOnWriteArrayList, so the test thread can read while callback threads add.
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    // A blocking queue, so nextBarcode can wait for a scan delivered on another thread.
    private final BlockingQueue<KDCData> barcodes = new LinkedBlockingQueue<>();
    private KDCReader reader;

    @Override public void ConnectionChanged(BluetoothDevice d, int state) { states.add(state); }
    @Override public void BarcodeDataReceived(KDCData d) { barcodes.add(d); }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The test is passed in the two listener positions it implements; the context is set
        // separately before any link is used.
        reader = new KDCReader(null, this, null, null, null, this, false);
        reader.SetContext(app);
    }

    @After
    public void tearDown() {
        // Disposes the reader after every test, whatever links it opened.
        reader.Dispose();
    }

    private static BluetoothDevice leDevice(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        shadowOf(d).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return d;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 passes of 10 ms give 5 s; unlike MainActivityTest's helper, nothing is idled here.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String nextBarcode() throws InterruptedException {
        // Waits up to 5 s; null means no scan reached the listener in time.
        KDCData d = barcodes.poll(5, TimeUnit.SECONDS);
        assertNotNull("no barcode", d);
        return d.GetBarcodeData();
    }

    @Test
    public void scanFindsTheLeReaderAndCommandsAndScansPassOverGatt() throws Exception {
        BluetoothDevice device = leDevice("00:11:22:33:44:88", "KDC410");
        KDCLeReaderStandIn le = new KDCLeReaderStandIn(device);
        le.reader().setSerialNumber(SERIAL);

        // 0 means the mode was accepted.
        assertEquals(0, reader.SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART));
        List<KDCDevice> found = new ArrayList<>();
        assertTrue(reader.StartScan(new KDCScanResultListener() {
            @Override public void onDeviceScanned(KDCDevice d) { found.add(d); }
            @Override public void onScanFailed(int errorCode) { }
        }));
        // Idling lets the scan report the device before found is read.
        idle();
        assertEquals(1, found.size());
        assertEquals(device, found.get(0).GetDevice());
        // The found device is reported with the subtype SMART.
        assertEquals("SMART", found.get(0).GetSubType());
        reader.StopScan();

        assertTrue(reader.Connect((KDCDevice<BluetoothDevice>) found.get(0)));
        idle(); // the reader takes the link
        // each state comes on a thread of its own, so only the setup (7) is sure to come before connected (3)
        await(() -> states.containsAll(Arrays.asList(2, 7, 3)));
        assertTrue(states.indexOf(7) < states.indexOf(3));
        // The model name comes from the serial the reader reported during setup.
        assertEquals("KDC410", reader.GetKDCModelName());

        // EraseMemory reports success, and the reader logs the E command.
        assertTrue(reader.EraseMemory());
        assertTrue(le.reader().commands().contains("E"));
        le.reader().sendScan(0x06, "ABC".getBytes(), STAMP);
        assertEquals("ABC", nextBarcode());

        // Disconnect ends with state 0 and IsConnected false.
        reader.Disconnect();
        await(() -> states.contains(0));
        assertFalse(reader.IsConnected());
    }

    @Test
    public void leWriteRefusedForWantOfAuthenticationEndsTheLink() throws Exception {
        BluetoothDevice device = leDevice("00:11:22:33:44:BB", "KDC410");
        new KDCLeReaderStandIn(device).reader().setSerialNumber(SERIAL);
        assertTrue(reader.Connect(device));
        idle();
        await(() -> states.contains(3));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt link = Shadow.extract(gatt);
        // A write refused with GATT_INSUFFICIENT_AUTHENTICATION on the first characteristic of the
        // first service is treated as a lost link: state 4 follows and the reader is no longer
        // connected.
        link.getGattCallback().onCharacteristicWrite(gatt, gatt.getServices().get(0).getCharacteristics().get(0),
                BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        await(() -> states.contains(4));
        assertFalse(reader.IsConnected());
    }

    @Test
    public void scanReportsNoLeDeviceWithoutAKdcNameAndEndsOnStopScan() throws Exception {
        new KDCLeReaderStandIn(leDevice("00:11:22:33:44:99", "Nordic UART")); // same service, other makers
        // A device with no name is skipped as well.
        new KDCLeReaderStandIn(leDevice("00:11:22:33:44:AA", null));
        List<KDCDevice> found = new ArrayList<>();
        // onScanFailed adds null, so an empty list also shows the scan did not fail.
        assertTrue(reader.StartScan(new KDCScanResultListener() {
            @Override public void onDeviceScanned(KDCDevice d) { found.add(d); }
            @Override public void onScanFailed(int errorCode) { found.add(null); }
        }));
        idle();
        assertEquals(KDCConstants.ConnectionMode.BLUETOOTH_SMART, reader.GetConnectionMode()); // auto connection mode
        assertTrue(found.isEmpty());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The scan keeps running with no result until StopScan ends it.
        assertEquals(1, scanner.getActiveScans().size());
        reader.StopScan();
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void usbReaderIsConnectedWhenAttachedAndAgainWhenReattached() throws Exception {
        // Declares USB host support for this test.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        KDCUsbReaderStandIn usb = new KDCUsbReaderStandIn("/dev/bus/usb/001/002", 0x1C40, 0x0439);
        usb.reader().setSerialNumber(SERIAL);
        // 0 means auto reconnect was enabled; attaching alone then connects the reader, with no
        // Connect call.
        assertEquals(0, reader.EnableUsbAutoReconnect(app, true));

        usb.attach();
        idle();
        await(() -> states.contains(3));
        assertEquals(KDCConstants.ConnectionMode.USB_HOST, reader.GetConnectionMode());
        // The name is the model followed by 012345 from the serial AB0C012345 in brackets.
        assertEquals("KDC410[012345]", reader.GetConnectedDeviceEx().GetKdcName());
        assertTrue(reader.EraseMemory());
        assertTrue(usb.reader().commands().contains("E"));
        usb.reader().sendScan(0x06, "ABC".getBytes(), STAMP);
        assertEquals("ABC", nextBarcode());

        // Unplugging gives state 4; states is then cleared, so the next 3 can only come from the
        // reattach.
        usb.detach();
        idle();
        await(() -> states.contains(4));
        assertFalse(reader.IsConnected());
        states.clear();
        usb.attach();
        idle();
        await(() -> states.contains(3));
        assertTrue(reader.IsConnected());
    }

    @Test
    public void usbReaderUnpluggedAgainIsReportedDisconnectedAgain() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        KDCUsbReaderStandIn usb = new KDCUsbReaderStandIn("/dev/bus/usb/001/004", 0x1C40, 0x0439);
        usb.reader().setSerialNumber(SERIAL);
        assertEquals(0, reader.EnableUsbAutoReconnect(app, true));
        // Runs twice, so an unplug after a reconnect must still be reported.
        for (int i = 0; i < 2; i++) {
            states.clear();
            usb.attach();
            idle();
            await(() -> states.contains(3));
            usb.detach();
            idle();
            await(() -> states.contains(4));
        }
    }

    @Test
    public void usbReaderConnectedAgainAfterAnUnplugIsConfiguredAtOnce() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        KDCUsbReaderStandIn usb = new KDCUsbReaderStandIn("/dev/bus/usb/001/005", 0x1C40, 0x0439);
        usb.reader().setSerialNumber(SERIAL);
        // Auto reconnect is off here, so each connection is made with ConnectEx after attaching.
        usb.attach();
        assertTrue(reader.ConnectEx(new KDCDevice<>(usb.device())));
        await(() -> states.contains(3));
        usb.detach();
        await(() -> states.contains(4));
        usb.attach();
        // Cleared before ConnectEx, so the states checked below belong to the second connection.
        states.clear();
        assertTrue(reader.ConnectEx(new KDCDevice<>(usb.device())));
        await(() -> states.contains(3));
        assertFalse(states.contains(8)); // not a failed setup and a retry
        assertTrue(reader.EraseMemory());
    }

    @Test
    public void usbDeviceThatIsNotAKdcReaderIsNeitherListedNorOpened() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // Same vendor id as the readers above, other product id.
        KDCUsbReaderStandIn other = new KDCUsbReaderStandIn("/dev/bus/usb/001/003", 0x1C40, 0x0001);
        other.attach();
        idle();
        // It is not listed among attached devices, ConnectEx refuses it without entering state 2,
        // and no command reaches it.
        assertTrue(reader.GetAvailableDeviceListEx("AttachedUsbDevice").isEmpty());
        assertFalse(reader.ConnectEx(new KDCDevice<>(other.device())));
        assertFalse(states.contains(2));
        assertTrue(other.reader().commands().isEmpty());
    }

    @Test
    public void serviceAppCarriesCommandsAndScansOnlyWhileActivated() throws Exception {
        KDCServiceStandIn service = new KDCServiceStandIn();
        // Registered for both actions, so StartVSPService finds exactly one service.
        service.install(new ComponentName("com.example.vsp", "com.example.vsp.ReaderService"), START, BIND);
        service.reader().setSerialNumber(SERIAL);
        List<KVSPServiceInfo.KVSPState> serviceStates = new ArrayList<>();
        assertTrue(reader.SetVSPServiceContext(app));
        // CONNECTED is reported once, after the main looper runs the bind.
        reader.StartVSPService(info -> serviceStates.add(info.getStateCode()));
        idle();
        assertEquals(Arrays.asList(KVSPServiceInfo.KVSPState.CONNECTED), serviceStates);
        AtomicBoolean activated = new AtomicBoolean();
        // The callback marks when activation is done.
        reader.ActivateVSPCommunication(() -> activated.set(true));
        idle();
        assertTrue(activated.get());

        // This device is reached through the service app: its reader logs the commands and sends
        // the scans below.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("KDC410");
        assertTrue(reader.Connect(device));
        await(() -> states.contains(3));
        assertEquals("KDC410", reader.GetKDCModelName());
        assertTrue(reader.EraseMemory());
        service.reader().sendScan(0x06, "ABC".getBytes(), STAMP);
        assertEquals("ABC", nextBarcode());

        reader.DeactivateVSPCommunication();
        assertFalse(reader.EraseLastData()); // not sent: no wakeup without activation
        // carried counts what the service handed over; waiting for it to grow shows DEF was
        // delivered while deactivated.
        int carried = service.carried();
        service.reader().sendScan(0x06, "DEF".getBytes(), STAMP);
        await(() -> service.carried() > carried); // handed over, and dropped
        reader.ActivateVSPCommunication(null);
        service.reader().sendScan(0x06, "GHI".getBytes(), STAMP);
        // GHI is the next barcode, so DEF was dropped rather than queued.
        assertEquals("GHI", nextBarcode());
        assertTrue(service.reader().commands().contains("E"));
        // No e command reached the reader while it was deactivated.
        assertFalse(service.reader().commands().contains("e"));
    }

    @Test
    public void serviceAppThatIsNotInstalledOrNotTheOnlyOneIsReported() throws Exception {
        List<KVSPServiceInfo.KVSPState> serviceStates = new ArrayList<>();
        assertTrue(reader.SetVSPServiceContext(app));
        // With no service installed the state is reported twice, synchronously, with no idle
        // needed.
        reader.StartVSPService(info -> serviceStates.add(info.getStateCode()));
        assertEquals(Arrays.asList(KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST,
                KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST), serviceStates);

        // Two apps answer BIND, so the service is not unique.
        new KDCServiceStandIn().install(new ComponentName("com.example.a", "com.example.a.ReaderService"), BIND);
        new KDCServiceStandIn().install(new ComponentName("com.example.b", "com.example.b.ReaderService"), BIND);
        serviceStates.clear();
        reader.BindVSPService(info -> serviceStates.add(info.getStateCode()));
        idle();
        // Binding then reports SECURITY_PROBLEM once.
        assertEquals(Arrays.asList(KVSPServiceInfo.KVSPState.SECURITY_PROBLEM), serviceStates);
    }
}
