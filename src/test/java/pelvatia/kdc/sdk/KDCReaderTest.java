package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** KDCReader's jobs over Bluetooth classic, against a reader stand-in bonded as "KDC410". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KDCReaderStandIn.InsecureRfcommShadow.class, KDCReaderStandIn.ListeningShadow.class})
public class KDCReaderTest implements KDCDataReceivedListener, KDCBarcodeDataReceivedListener,
        KDCGPSDataReceivedListener, KDCMSRDataReceivedListener, KDCNFCDataReceivedListener, KDCConnectionListener {
    private static final String SERIAL = "AB0C012345"; // third character 0: KDC410, a 1D, non-POS model
    private static final byte[] STAMP = {0x60, 0x7F, 0x7E, (byte) 0xFA}; // 2024-01-31 23:59:58

    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    private BluetoothDevice device;
    private KDCReaderStandIn standIn;
    private KDCReader reader;

    @Override public void ConnectionChanged(BluetoothDevice d, int state) { states.add(state); }
    @Override public void DataReceived(KDCData d) { got("data", d); }
    @Override public void BarcodeDataReceived(KDCData d) { got("barcode", d); }
    @Override public void GPSDataReceived(KDCData d) { got("gps", d); }
    @Override public void MSRDataReceived(KDCData d) { got("msr", d); }
    @Override public void NFCDataReceived(KDCData d) { got("nfc", d); }

    private void got(String listener, KDCData d) {
        received.add(new Object[]{listener, d, Thread.currentThread()});
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = bonded("00:11:22:33:44:55", "KDC410");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(
                device, bonded("00:11:22:33:44:66", "Printer"), bonded("00:11:22:33:44:77", null))));
        standIn = new KDCReaderStandIn(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        standIn.setSerialNumber(SERIAL);
        standIn.setReply("V", "FW1.0@");
        // As the app makes it: listeners for every kind of data and the connection, insecure socket.
        reader = new KDCReader(this, this, this, this, this, this, false);
    }

    @After
    public void tearDown() throws Exception {
        reader.Dispose();
        standIn.switchOff();
    }

    private static BluetoothDevice bonded(String address, String name) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs a blocking call as the app does, off the test thread, and bounds its wait. */
    private static <T> T within(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get(10, TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    /** The next data delivered, once its delivery thread is done. */
    private KDCData next(String listener) throws InterruptedException {
        Object[] r = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no data for " + listener, r);
        assertEquals(listener, r[0]);
        ((Thread) r[2]).join(5000);
        return (KDCData) r[1];
    }

    private void connect() throws Exception {
        assertTrue(within(reader::Connect));
        await(() -> states.contains(3));
    }

    @Test
    public void connectFindsTheBondedReaderKeepsWhatItAnsweredAndDisconnects() throws Exception {
        connect();
        assertTrue(reader.IsConnected());
        assertEquals(SERIAL, reader.GetKDCDeviceInfo().GetSerialNumber());
        assertEquals("KDC410", reader.GetKDCModelName());
        assertEquals(SERIAL, reader.GetKDCSerialNumber());
        assertEquals("FW1.0", reader.GetKDCFirmwareVersion());

        reader.Disconnect();
        assertFalse(reader.IsConnected());
        await(() -> states.contains(0));
    }

    @Test
    public void connectToDeviceReportsConnectingInitializingConnectedAndDisposeEndsTheLink() throws Exception {
        assertTrue(reader.Connect(device));
        // each state comes on a thread of its own, so only the setup (7) is sure to come before connected (3)
        await(() -> states.containsAll(Arrays.asList(2, 7, 3)));
        assertTrue(states.indexOf(7) < states.indexOf(3));
        assertTrue(reader.IsConnected());

        reader.Dispose();
        assertFalse(reader.IsConnected());
    }

    @Test
    public void readerWithoutSerialNumberFailsToInitialize() throws Exception {
        standIn.setReply("M", "@");
        assertFalse(within(reader::Connect));
        assertTrue(states.contains(8));
        assertFalse(states.contains(3));
    }

    @Test
    public void listenTakesTheReadersLinkAndReportsItsLoss() throws Exception {
        await(() -> states.contains(1)); // the constructor listens already
        states.clear();
        reader.Listen();
        await(() -> states.contains(1));
        KDCReaderStandIn incoming = new KDCReaderStandIn(KDCReaderStandIn.ListeningShadow.connectToApp(device));
        incoming.setSerialNumber(SERIAL);
        await(() -> states.contains(3));
        assertTrue(reader.IsConnected());
        assertEquals("KDC410", reader.GetKDCModelName());

        incoming.switchOff();
        await(() -> states.contains(4));
        assertFalse(reader.IsConnected());
    }

    @Test
    public void packetsReachTheirListenersAndTheDataListenerGetsTheRecord() throws Exception {
        connect();
        standIn.sendScan(0x06, "ABC".getBytes(), STAMP);
        KDCData barcode = next("barcode");
        assertEquals(KDCConstants.Symbology.CODE128, barcode.GetBarcodeSymbology());
        assertEquals("ABC", barcode.GetBarcodeData());
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.JANUARY, 31, 23, 59, 58);
        assertEquals(cal.getTime(), barcode.GetTimestamp());

        standIn.sendScan(0x7E, ";1234=5678?".getBytes(), STAMP);
        assertEquals(";1234=5678?", next("msr").GetMSRData());

        // The KDC410 has no MSR, so decryption can't be switched on and the card data stays as the
        // reader sent it.
        assertFalse(reader.EnableDecryptMSRData(true, "0123456789abcdef", KDCConstants.AESBitLengths.AES_128_BITS));
        byte[] cipher = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        standIn.sendScan(0xFE, cipher, STAMP);
        KDCData msr = next("msr");
        assertEquals(KDCConstants.DataType.MSR, msr.GetDataType());
        assertTrue(Arrays.equals(cipher, msr.GetMSRDataBytes()));

        byte[] tag = new byte[18];
        tag[0] = 4;
        tag[1] = (byte) 0xDE;
        tag[4] = (byte) 0xEF;
        tag[16] = 'h';
        tag[17] = 'i';
        standIn.sendNfcScan(0x79, tag, STAMP);
        KDCData nfc = next("nfc");
        assertEquals(KDCConstants.NFCTag.MIFARE_1K, nfc.GetNFCTagType());
        assertEquals("DE0000EF", nfc.GetNFCUID());
        assertEquals("6869", nfc.GetNFCData());

        standIn.sendScan(0x1E, "X<G|P/S]4630.0,S;01215.0,E;".getBytes(), STAMP);
        KDCData gps = next("gps");
        assertEquals("X", gps.GetData());
        assertEquals("-46.500000,12.250000", gps.GetGPSData());

        reader.SetBarcodeDataReceivedListener(null);
        reader.EnableAttachSerialNumber(true);
        reader.EnableAttachType(true);
        reader.SetDataDelimiter(KDCConstants.DataDelimiter.COMMA);
        reader.SetRecordDelimiter(KDCConstants.RecordDelimiter.LF);
        standIn.sendScan(0x06, "ABC".getBytes(), STAMP);
        assertEquals(SERIAL + ",CODE128,ABC\n", next("data").GetRecord());
    }

    @Test
    public void theMsrModelDecryptsAnEncryptedCardOnceDecryptionIsOn() throws Exception {
        standIn.setSerialNumber("AB3C012345"); // KDC470, the MSR model
        connect();
        String key = "0123456789abcdef";
        assertTrue(reader.EnableDecryptMSRData(true, key, KDCConstants.AESBitLengths.AES_128_BITS));
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
        standIn.sendScan(0xFE, aes.doFinal(Arrays.copyOf(";1234=5678?<M/S|R]".getBytes(), 32)), STAMP);
        assertEquals(";1234=5678?", next("msr").GetMSRData());
    }

    @Test
    public void the2DModelReadsItsPacketLayoutAndMapsAQrCode() throws Exception {
        standIn.setSerialNumber("AB4C012345"); // KDC350D2, the 2D model
        connect();
        standIn.sendScan(0x22, "QR-1".getBytes(), STAMP);
        KDCData qr = next("barcode");
        assertEquals(KDCConstants.Symbology.QR_CODE, qr.GetBarcodeSymbology());
        assertEquals("QR-1", qr.GetBarcodeData());
    }

    @Test
    public void aPacketComingWhileTheLastIsStillDeliveredArrivesWhole() throws Exception {
        connect();
        CountDownLatch release = new CountDownLatch(1);
        reader.SetBarcodeDataReceivedListener(d -> {
            got("barcode", d);
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        standIn.sendScan(0x06, "ABC".getBytes(), STAMP);
        Object[] first = received.poll(5, TimeUnit.SECONDS); // its listener is still running
        assertNotNull(first);
        byte[] packet = {0x03, 0, 0, 12, 8, 0x06, 'D', 'E', 'F', 0x60, 0x7F, 0x7E, (byte) 0xFA, 0x0A};
        reader.onHandleReceivedData(Arrays.copyOf(packet, 5), 5);
        release.countDown();
        ((Thread) first[2]).join(5000);
        reader.onHandleReceivedData(Arrays.copyOfRange(packet, 5, packet.length), packet.length - 5);
        assertEquals("DEF", next("barcode").GetBarcodeData());
    }

    @Test
    public void softwareTriggerGivesTheScanOrAnEmptyBarcodeOnNoRead() throws Exception {
        connect();
        standIn.setReply("D", ""); // the reader answers a trigger with the scan, or "!" for no read
        reader.SoftwareTrigger();
        await(() -> Collections.frequency(standIn.commands(), "D") == 1);
        standIn.sendScan(0x06, "ABC".getBytes(), STAMP);
        assertEquals("ABC", next("barcode").GetBarcodeData());

        reader.SoftwareTrigger();
        await(() -> Collections.frequency(standIn.commands(), "D") == 2);
        standIn.send("!");
        KDCData noRead = next("barcode");
        assertEquals(KDCConstants.DataType.BARCODE, noRead.GetDataType());
        assertNull(noRead.GetBarcodeData());
    }

    @Test
    public void storedDataIsCountedReadOneByOneSynchronizedAndErased() throws Exception {
        connect();
        standIn.setReply("N", "\u0002@");
        assertEquals(2, reader.GetNumberOfStoredBarcode());

        standIn.setReply("p", ""); // each record comes as a packet
        List<String> progress = new CopyOnWriteArrayList<>();
        reader.GetStoredDataSingle(new KDCProgressListener() {
            @Override public void onStarted() { progress.add("started"); }
            @Override public void onProgress(int total, int current) { progress.add(current + "/" + total); }
            @Override public void onCompleted() { progress.add("completed"); }
            @Override public void onFailed(int count) { progress.add("failed " + count); }
        });
        for (int i = 0; i < 2; i++) {
            String command = "p" + i;
            await(() -> standIn.commands().contains(command));
            standIn.sendScan(0x06, ("R" + i).getBytes(), STAMP);
            assertEquals("R" + i, next("barcode").GetBarcodeData());
        }
        await(() -> progress.contains("completed"));
        assertEquals(Arrays.asList("started", "0/2", "1/2", "completed"), progress);

        assertTrue(reader.StartSynchronization());
        assertTrue(reader.FinishSynchronization());
        assertTrue(reader.EraseMemory());
        assertTrue(reader.EraseLastData());
        assertTrue(standIn.commands().containsAll(Arrays.asList("GS1", "GS0", "E", "e")));
    }

    @Test
    public void availableDevicesAreTheBondedKdcReaders() {
        assertEquals(Arrays.asList(device), KDCReader.GetAvailableDeviceList());
    }

    @Test
    public void commandFailsOnExclamationMarkOrMissingReplyAndTheNextOneWorks() throws Exception {
        connect();
        standIn.setReply("E", "!");
        assertFalse(reader.EraseMemory());
        standIn.setReply("e", ""); // no reply: the reader gives up after 3 s
        assertFalse(reader.EraseLastData());
        assertTrue(reader.StartSynchronization());
    }

    @Test
    public void wakeupIsRetriedAndACommandIsNotSentWithoutOne() throws Exception {
        connect();
        standIn.answerWakeups("!", "!");
        assertTrue(reader.EraseMemory());
        assertTrue(standIn.commands().contains("E"));

        standIn.answerWakeups("!", "!", "!", "!", "!", "!");
        assertFalse(reader.EraseLastData());
        assertFalse(standIn.commands().contains("e"));
    }
}
