package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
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

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pelvatia.kdc.sdk.KDCConstants.*;

/**
 * KDCReader's settings, display, NFC and POS calls over Bluetooth classic, against the reader
 * stand-in given the reply bytes. The serial's third character picks the model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {KDCReaderStandIn.InsecureRfcommShadow.class, KDCReaderStandIn.ListeningShadow.class})
public class KDCReaderSettingsTest implements KDCConnectionListener, KPOSDataReceivedListener {
    private static final String KDC410 = "AB0C012345", KDC470_MSR = "AB3C012345", KDC500_POS = "AB6C012345",
            KDC350L2WIFI = "AB7C012345", KDC450UHF = "AB8C012345";
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private KDCReaderStandIn standIn;
    private KDCReader reader;

    @Override public void ConnectionChanged(BluetoothDevice d, int state) { states.add(state); }
    @Override public void POSDataReceived(KPOSData d) { events.add(new Object[]{d, Thread.currentThread()}); }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("KDC");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        standIn = new KDCReaderStandIn(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        standIn.setReply("V", "FW1.0@");
        reader = new KDCReader(null, null, null, null, null, this, this, false);
    }

    @After
    public void tearDown() throws Exception {
        reader.Dispose();
        standIn.switchOff();
    }

    private void connect(String serial) throws Exception {
        standIn.setSerialNumber(serial);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            assertTrue(executor.submit((Callable<Boolean>) reader::Connect).get(10, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
        }
        for (int i = 0; i < 500 && !states.contains(3); i++) {
            Thread.sleep(10);
        }
        assertTrue(states.contains(3));
    }

    /** Code, reply, code, reply... */
    private void replies(String... codesAndReplies) {
        for (int i = 0; i < codesAndReplies.length; i += 2) {
            standIn.setReply(codesAndReplies[i], codesAndReplies[i + 1]);
        }
    }

    private void assertSent(String... commands) {
        List<String> sent = standIn.commands();
        assertTrue(sent.toString(), sent.containsAll(Arrays.asList(commands)));
    }

    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTime();
    }

    @Test
    public void barcodeSettingsAreSentAndReadBack() throws Exception {
        connect(KDC410);
        replies("s", "\u0001\u0002\u0003\u0004@", "o", "\n\u000B\u000C\r@", "l", "\u000C@", "GEGO", "\u0003@",
                "GEGL", "\u0005@", "GEGT", "\u0002@", "GEGP", "<@", "GEGS", ">@", "GnF", "\u0000@",
                "t", "\u000B\u00B8@", "GtGM", "\u0000\u0000\u0000\u0001@", "GnDG", "1@", "u", "\u0001@", "GTG", "3@",
                "GtGD", "\u0002@", "GEGA", "\u0002@");
        KDCDeviceInfo info = reader.GetKDCDeviceInfo();
        KDCBarcodeOption options = reader.GetBarcodeOption(); // 0x0D: check digit, system digit, extension code
        options.Enable(BarcodeOption.FULL_ASCII, true);
        reader.SetBarcodePartialDataOption(new KDCPartialDataOptions(3, 5, PartialDataAction.DISCARD));
        assertTrue(reader.SetSymbology(reader.GetSymbology(), info) && reader.EnableAllSymbologies()
                && reader.DisableAllSymbologies() && reader.SetBarcodeOption(options, info)
                && reader.EnableAllOptions() && reader.DisableAllOptions() && reader.SetMinimumBarcodeLength(12)
                && reader.SetDataPrefix("<") && reader.SetDataSuffix(">") && reader.SetScanTimeout(50)
                && reader.SetScanTimeout(3000) && reader.EnableAutoTrigger(true) && reader.EnableDuplicateCheck(true)
                && reader.SetDataProcessMode(DataProcess.STORE_ONLY) && reader.SetDataTerminator(DataTerminator.CRnLF)
                && reader.SetAutoTriggerRereadDelay(RereadDelay.LONG) && reader.SetAIMIDSetting(AIMIDStatus.SUFFIX));
        replies("o", "\n\u000B\u000C\u000F@");
        assertEquals(Arrays.asList(BarcodeOption.values()), reader.GetBarcodeOption().GetSelectedBarcodeOptions());
        KDCPartialDataOptions part = reader.GetBarcodePartialDataOption();
        assertEquals(Arrays.asList(12, 3, 5, PartialDataAction.DISCARD, "<", ">", DataFormat.PACKET_DATA, 3000, 1, true,
                DataProcess.STORE_ONLY, DataTerminator.CRnLF, RereadDelay.LONG, AIMIDStatus.SUFFIX), Arrays.asList(
                reader.GetMinimumBarcodeLength(), part.GetStartingPosition(), part.GetLength(), part.GetDataAction(),
                reader.GetDataPrefix(), reader.GetDataSuffix(), reader.GetDataFormat(), reader.GetScanTimeout(),
                reader.IsAutoTriggerEnabled(), reader.IsDuplicateCheckEnabled(), reader.GetDataProcessMode(),
                reader.GetDataTerminator(), reader.GetAutoTriggerRereadDelay(), reader.GetAIMIDSetting()));
        assertSent("S01020304", "S000FFFFF", "S00000000", "O0A0B0C0F", "O0FC8FE01", "O00000000", "L12",
                "GESO3", "GESL5", "GEST2", "GESP1#<", "GESS1#>", "T100", "T3000", "GtSM1", "GnDS1", "U1", "GTS3",
                "GtSD2", "GESA2");
    }

    @Test
    public void msrNfcUhfAndGpsSettingsAreSentAndReadBack() throws Exception {
        connect(KDC450UHF);
        replies("GnMTG", "\u0003@", "GnMDG", "\u0000@", "GnMEG", "\u0001@", "GRFG", "1@", "GRfG", "0@",
                "GRUPG", "1@", "GG7G", "\u003C@", "GRDG", "\u0001@", "GRUOG", "\u0001@", "GRUFG", "\u0002@",
                "GRUDG", "\u0001@", "GRUAG", "\u0002@", "GG6G", "\u0001@");
        KDCMSRTrack tracks = reader.GetMSRTrackSelection();
        assertEquals(Arrays.asList(MSRTrack.TRACK1, MSRTrack.TRACK2), tracks.GetSelectedTracks());
        tracks.Enable(MSRTrack.TRACK3);
        assertTrue(reader.SetMSRTrackSelection(tracks) && reader.SetMSRDataType(MSRDataType.PACKET)
                && reader.SetMSRDataEncryption(MSRDataEncryption.NONE) && reader.EnableNFCUIDOnly(false)
                && reader.EnableNFCExtendedFormat(true) && reader.EnableUHFPower(false)
                && reader.EnableGPSModulePower(true) && reader.EnableGPSBypassDataMode(false)
                && reader.EnableGPSAutoPowerOff(true) && reader.ResetGPSModule() && reader.GPSAcquireTest()
                && reader.SetGPSAutoPowerOffTimeout(60) && reader.SetNFCDataFormat(NFCDataFormat.DECIMAL)
                && reader.SetUHFPowerOnTime(UHFPowerTime.MS_500) && reader.SetUHFPowerOffTime(UHFPowerTime.MS_1000)
                && reader.SetUHFDataFormat(UHFDataFormat.ASCII) && reader.SetUHFPowerLevel(UHFPowerLevel.HIGH)
                && reader.SetGPSPowerMode(GPSPowerMode.POWER_SAVE));
        assertEquals(Arrays.asList(MSRDataType.PACKET, MSRDataEncryption.AES, true, false, true, 60,
                NFCDataFormat.DECIMAL, UHFPowerTime.MS_500, UHFPowerTime.MS_1000, UHFDataFormat.ASCII,
                UHFPowerLevel.HIGH, GPSPowerMode.POWER_SAVE), Arrays.asList(reader.GetMSRDataType(),
                reader.GetMSRDataEncryption(), reader.IsNFCUIDOnlyEnabled(), reader.IsNFCExtendedFormatEnabled(),
                reader.IsUHFPowerEnabled(), reader.GetGPSAutoPowerOffTimeout(), reader.GetNFCDataFormat(),
                reader.GetUHFPowerOnTime(), reader.GetUHFPowerOffTime(), reader.GetUHFDataFormat(),
                reader.GetUHFPowerLevel(), reader.GetGPSPowerMode()));
        assertSent("GnMTS07", "GnMDS0", "GnMES0", "GRFS0", "GRfS1", "GRUPS0", "GG11", "GG20", "GG51", "GG3",
                "GG4", "GG7S60", "GRDS1", "GRUOS1", "GRUFS2", "GRUDS1", "GRUAS2", "GG6S1");
    }

    @Test
    public void msrSettingsAreSentAndReadBackOnTheMsrModel() throws Exception {
        connect(KDC470_MSR);
        replies("GnMSG", "\u0002@", "GnMYG", "\u0001@", "GnMKG", "0123456789abcdef@", "GnMkG", "\u0000@",
                "GnMPOG", "\u0002@", "GnMPLG", "\u0014@", "GnMPTG", "\u0001@", "GnMBG", "1@");
        reader.SetMSRPartialDataOption(new KDCPartialDataOptions(2, 20, PartialDataAction.KEEP));
        assertTrue(reader.SetMSRTrackSeparator(MSRTrackSeparator.COMMA) && reader.SetMSRCardType(MSRCardType.JIS)
                && reader.SetAESKey("0123456789abcdef") && reader.SetAESKeyLength(AESBitLengths.AES_128_BITS)
                && reader.EnableMSRErrorBeep(true));
        KDCPartialDataOptions part = reader.GetMSRPartialDataOption();
        assertEquals(Arrays.asList(MSRTrackSeparator.COMMA, MSRCardType.JIS, "0123456789abcdef",
                AESBitLengths.AES_128_BITS, 2, 20, PartialDataAction.KEEP, true), Arrays.asList(
                reader.GetMSRTrackSeparator(), reader.GetMSRCardType(), reader.GetAESKey(), reader.GetAESKeyLength(),
                part.GetStartingPosition(), part.GetLength(), part.GetDataAction(), reader.IsMSRErrorBeepEnabled()));
        assertSent("GnMSS2", "GnMYS1", "GnMKS10#0123456789abcdef", "GnMkS0", "GnMPOS2", "GnMPLS14", "GnMPTS1",
                "GnMBS1");
    }

    @Test
    public void nfcDataIsWrittenToATag() throws Exception {
        connect(KDC450UHF);
        assertTrue(reader.WriteNDEFDataToNFCTag("hi".getBytes()) && reader.WriteBinaryDataToNFCTag(bytes(0x41, 0x42), 2));
        assertSent("GRW5#\u0003\u0002hi\u00FE", "GRW2#AB");
    }

    @Test
    public void deviceSettingsAreSentAndReadBack() throws Exception {
        standIn.setReply("V", "3.10@"); // firmware 3.x: the reader has flash memory
        connect(KDC350L2WIFI);
        replies("Gb2", "1@", "Gb3", "\u0001@", "GbSG", "1@", "GbVG", "0@", "bT70", "\n@", "bT0", "\u0098@",
                "bT9", "001122334455@", "bTdG", "1@", "GhPG", "1@", "GFCG", "\u0000@", "c", "240131235958@",
                "B", "U@", "GnS1", "\u0001\u0000@", "GnTG", "\u0001\u002C@", "GKG", "\u0001@", "GhTG", "\u0050@",
                "GhCG", "\u0001@", "GhcG", "\u0000@", "bTO0", "\u0002@", "GoBG", "\u0002@");
        Date time = date(2024, 1, 31, 23, 59, 58);
        reader.SetBeepVolume(Volume.LOW);
        assertTrue(reader.EnableHighBeepVolume(true) && reader.EnableBeepOnScan(true) && reader.EnableVibrator(false)
                && reader.SetCustomBeepTone(100, 50, 2) && reader.SetCustomVibration(200, 100, 3)
                && reader.SetBluetoothAutoPowerOffTimeout(BluetoothAutoPowerOffDelay.MINUTES_10)
                && reader.SetAutoPowerOffTimeout(30) && reader.LockButtons(ButtonLockType.ALL_BUTTONS)
                && reader.UnlockButtons(ButtonLockType.SCAN_BUTTON_ONLY) && reader.LockDateTimeSetting(true)
                && reader.EnableBluetoothAutoConnect(true) && reader.EnableBluetoothAutoPowerOff(false)
                && reader.EnableBluetoothPowerOffMessage(true) && reader.EnableBluetoothDisconnectButton(true)
                && reader.SetChargingStatus(true) && reader.SetMemoryConfiguration(MemoryConfiguration.MEMORY_0P5M_3P5M)
                && reader.SetTime(time) && reader.SetFactoryDefault() && reader.SetSleepTimeout(SleepTimeout.MINUTES_5)
                && reader.SetKDCMode(OperationMode.SLAVE) && reader.SetLEDState(LEDState.BLINK)
                && reader.SetChargingThreshold(ChargingThreshold.PERCENT_80)
                && reader.SetKDCConnectionMode(KDCConnectionMode.WIFI)
                && reader.SetKDCConnectModeInOTG(KDCConnectionMode.BLUETOOTH)
                && reader.SetBluetoothAutoPowerOnDelay(BluetoothAutoPowerOnDelay.SECONDS_5)
                && reader.SetTestDataSize(TestDataSize.SIZE_100KB));
        assertEquals(Arrays.asList(Volume.HIGH, true, false, BluetoothAutoPowerOffDelay.MINUTES_10, "001122334455",
                true, true, MemoryConfiguration.MEMORY_0P5M_3P5M, 256, time, 85), Arrays.asList(reader.GetBeepVolume(),
                reader.IsBeepOnScanEnabled(), reader.IsVibratorEnabled(), reader.GetBluetoothAutoPowerOffTimeout(),
                reader.GetBluetoothMACAddress(), reader.IsBluetoothDisconnectButtonEnabled(), reader.GetChargingStatus(),
                reader.GetMemoryConfiguration(), reader.GetMemoryLeft(), reader.GetTime(), reader.GetBatteryLevel()));
        assertEquals(Arrays.asList(SleepTimeout.MINUTES_5, OperationMode.SLAVE, ChargingThreshold.PERCENT_80,
                KDCConnectionMode.WIFI, KDCConnectionMode.BLUETOOTH, BluetoothAutoPowerOnDelay.SECONDS_5,
                TestDataSize.SIZE_100KB), Arrays.asList(reader.GetSleepTimeout(), reader.GetKDCMode(),
                reader.GetChargingThreshold(), reader.GetKDCConnectionMode(), reader.GetKDCConnectionModeInOTG(),
                reader.GetBluetoothAutoPowerOnDelay(), reader.GetTestDataSize()));
        // bT0 answers one flags byte: 0x98 is auto connect (8), auto power on (16), wakeup nulls (128).
        assertEquals(Arrays.asList(true, true, true, false, false, false), Arrays.asList(reader.IsAutoConnectEnabled(),
                reader.IsAutoPowerOnEnabled(), reader.IsWakeupNullsEnabled(), reader.IsBluetoothAutoPowerOffEnabled(),
                reader.IsPowerOffMessageEnabled(), reader.IsBluetoothToggleEnabled()));
        assertSent("Gb1", "GbV0", "GbV1", "GbSS1", "GbVS0", "GMBC100#50#2", "GMVC200#100#3", "bT7110", "GG7S30",
                "GB1", "GNS0", "GNS1", "GD1", "bT31", "bT50", "bT81", "bTdS1", "GhPS1", "GFCC", "GFCS0",
                "C240131235958", "F", "GnTS300", "GKS1", "GML2", "GhTS80", "GhCS1", "GhcS0", "bTO12", "GoBS2");
    }

    @Test
    public void wifiSettingsAreSentAndReadBack() throws Exception {
        connect(KDC350L2WIFI);
        replies("GwQ", "1@", "GwPG", "1@", "GwCG", "0@", "GwSIG", "10.0.0.1@", "GwSUG", "kdc.example@",
                "GwSNG", "\u001F\u0090@", "GwSLG", "\u0000@", "GwSSG", "1@", "GwSPG", "/scan@",
                "GwSCG", "\u0000\u0003abc@", "GwASG", "shop@", "GwAPG", "secret@");
        assertTrue(reader.EnableWiFiPower(true) && reader.EnableWiFiAutoConnect(false)
                && reader.SetWiFiServerIPAddress("10.0.0.1") && reader.SetWiFiServerURLAddress("kdc.example")
                && reader.SetWiFiServerPortNumber(8080) && reader.SetWiFiProtocol(WiFiProtocol.UDP)
                && reader.EnableWiFiSSL(true) && reader.SetWiFiServerPage("/scan")
                && reader.SetWiFiCertification("abc".getBytes()) && reader.SetWiFiApSSID("shop")
                && reader.SetWiFiApPasscode("secret"));
        assertEquals(Arrays.asList(true, true, false, "10.0.0.1", "kdc.example", 8080, WiFiProtocol.UDP, true, "/scan",
                "shop", "secret"), Arrays.asList(reader.IsWiFiInstalled(), reader.IsWiFiPowerEnabled(),
                reader.IsWiFiAutoConnectEnabled(), reader.GetWiFiServerIPAddress(), reader.GetWiFiServerURLAddress(),
                reader.GetWiFiServerPortNumber(), reader.GetWiFiProtocol(), reader.IsWiFiSSLEnabled(),
                reader.GetWiFiServerPage(), reader.GetWiFiApSSID(), reader.GetWiFiApPasscode()));
        assertArrayEquals("abc".getBytes(), reader.GetWiFiCertification());
        assertSent("GwPS1", "GwCS0", "GwSIS10.0.0.1", "GwSUSkdc.example", "GwSNS8080", "GwSLS0", "GwSSS1",
                "GwSPS/scan", "GwSCS3#abc", "GwASSshop", "GwAPSsecret");
    }

    @Test
    public void displayAndKeypadSettingsAreSent() throws Exception {
        connect(KDC410);
        replies("GMQ", "Y@", "GL2", "1@", "GkNG", "1@", "GEGX", "0@", "GEGE", "1@");
        assertTrue(reader.ClearDisplay() && reader.SetDisplayMessageDuration(20) && reader.SetDisplayPosition(0, 0)
                && reader.SetMessageTextAttribute(MessageTextAttribute.REVERSE_TEXT)
                && reader.SetMessageTextAttribute(null) && reader.SetDisplayMessage("OK.\r") && reader.DisplayBitmap(2)
                && reader.DisplayBitmapWithClearScreen(3) && reader.SetDisplayFormat(DisplayFormat.BARCODE_ONLY)
                && reader.SetDisplayMessageFontSize(FontSize.LARGE) && reader.EnableDisplayScroll(true)
                && reader.EnablePartialDisplayMenuEntry(true)
                && reader.SetPartialDataDisplayStartPosition(3) && reader.SetPartialDataDisplayLength(5)
                && reader.EnableKeypad(true) && reader.EnableExtendKeypad(false) && reader.EnableEnterKeyFunction(true));
        assertEquals("Y", reader.SetDisplayMessageAndGetUserConfirmation("Go?\r"));
        assertEquals(Arrays.asList(true, true, false, true), Arrays.asList(reader.IsScrollingEnabled(),
                reader.IsKeypadEnabled(), reader.IsExtendKeypadEnabled(), reader.IsEnterKeyFunctionEnabled()));
        assertSent("GMC0", "GMS20", "GM0#0", "GMR1", "GMR0", "GMTOK.", "GMd2", "GMD3", "GY5", "GMf2", "GMQGo?", "GL1",
                "Gpm1", "Gps3", "Gpl5", "GkNS1", "GESX0", "GESE1");
    }

    @Test
    public void refusedCommandsAndRepliesTooShortToReadGiveNoValue() throws Exception {
        connect(KDC410);
        replies("L", "!", "GEGP", "!", "B", "!", "GnDG", "!", "GtGM", "\u0001\u0002@", "c", "2401@",
                "s", "\u0001\u0002@");
        assertFalse(reader.SetMinimumBarcodeLength(4));
        assertNull(reader.GetDataPrefix());
        assertEquals(0, reader.GetBatteryLevel());
        assertFalse(reader.IsDuplicateCheckEnabled());
        assertEquals(-1, reader.IsAutoTriggerEnabled());
        assertNull(reader.GetTime());
        assertTrue(reader.SetSymbology(reader.GetSymbology(), reader.GetKDCDeviceInfo()));
        assertSent("S00000000");
    }

    @Test
    public void callsForAPartTheReaderLacksSendNothing() throws Exception {
        connect(KDC410); // no NFC, MSR, UHF, WiFi, flash memory or POS
        int sent = standIn.commands().size();
        assertFalse(reader.WriteNDEFDataToNFCTag("hi".getBytes()) || reader.WriteBinaryDataToNFCTag(bytes(1, 2), 2)
                || reader.EnableNFCPower(true) || reader.SetAESKey("0123456789abcdef")
                || reader.SetAESKeyLength(AESBitLengths.AES_128_BITS) || reader.EnableUHFPower(true)
                || reader.EnableWiFiPower(true) || reader.SetMemoryConfiguration(MemoryConfiguration.MEMORY_0P5M_3P5M));
        assertNull(reader.GetMSRPartialDataOption());
        assertEquals(MemoryConfiguration.MEMORY_0P5M_3P5M, reader.GetMemoryConfiguration());
        assertEquals(1, reader.ClearDisplay_POS());
        assertEquals(sent, standIn.commands().size());
    }

    // POS: KDC500 frames. Replies carry the result code at [10..11], events their event code.

    private static short s(int value) {
        return (short) value;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** A reader frame: STX, type, 2-byte length, zero header, code, data, CRC16. */
    static byte[] frame(char type, int code, byte[] data) {
        byte[] f = new byte[14 + data.length];
        f[0] = 0x02;
        f[1] = (byte) type;
        f[2] = (byte) (f.length >> 8);
        f[3] = (byte) f.length;
        f[10] = (byte) (code >> 8);
        f[11] = (byte) code;
        System.arraycopy(data, 0, f, 12, data.length);
        int crc = KDCConverter.CRC16(f, 0, f.length - 2);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    private void answer(int command, int result, byte[] data) {
        standIn.setPOSReply(command, frame('S', result, data));
    }

    private void sendEvent(byte[] frame) {
        standIn.send(new String(frame, StandardCharsets.ISO_8859_1));
    }

    /** The parameters of the last request frame with this command code. */
    private byte[] sent(int code) {
        List<String> commands = standIn.commands();
        Collections.reverse(commands);
        for (String command : commands) {
            byte[] f = command.getBytes(StandardCharsets.ISO_8859_1);
            if (f[0] == 0x02 && (((f[10] & 0xFF) << 8) | (f[11] & 0xFF)) == code) {
                return Arrays.copyOfRange(f, 12, f.length - 2);
            }
        }
        return null;
    }

    /** Each row: command code, parameters it must carry, the call; the reader answers result 0. */
    private void assertCommands(Object[][] rows) throws Exception {
        for (Object[] row : rows) {
            int code = (Integer) row[0];
            answer(code, 0, new byte[0]);
            assertEquals(Integer.toHexString(code), 0, (int) ((Callable<?>) row[2]).call());
            assertArrayEquals(Integer.toHexString(code), (byte[]) row[1], sent(code));
        }
    }

    private static Object[] row(int code, byte[] params, Callable<Integer> call) {
        return new Object[]{code, params, call};
    }

    /** The next POS event, once its delivery thread is done. */
    private KPOSData nextEvent() throws InterruptedException {
        Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no POS event", event);
        ((Thread) event[1]).join(5000);
        return (KPOSData) event[0];
    }

    /** One display line: its length, then 13 bytes of text. */
    private static byte[] line(String text) {
        byte[] l = new byte[14];
        if (text != null) {
            l[0] = (byte) text.length();
            System.arraycopy(text.getBytes(), 0, l, 1, text.length());
        }
        return l;
    }

    @Test
    public void posStatusBeepAndClockAreSetAndReadFromTheReplies() throws Exception {
        connect(KDC500_POS);
        byte[] status = new byte[95]; // frame offsets 12..106, as GetDeviceStatus_POS reads them
        String[] texts = {"AB6C012345", "L1.0", "F2.0", "A3.0", "B4.0", "KDC500"};
        int[] at = {12, 22, 34, 46, 70, 87};
        for (int i = 0; i < texts.length; i++) {
            System.arraycopy(texts[i].getBytes(), 0, status, at[i] - 12, texts[i].length());
        }
        status[82 - 12] = 1;
        status[84 - 12] = 90;
        status[86 - 12] = 7;
        status[101 - 12] = 3;
        status[106 - 12] = 1;
        answer(0x4620, 0, status);
        KPOSResult device = reader.GetDeviceStatus_POS();
        assertEquals(0, device.GetResultCode());
        assertEquals(Arrays.asList("AB6C012345", "L1.0", "F2.0", "A3.0", "B4.0", "KDC500"), Arrays.asList(
                device.GetSerialNumber(), device.GetLoaderVersion(), device.GetFirmwareVersion(),
                device.GetApplicationVersion(), device.GetBluetoothVersion(), device.GetBTName()));
        assertEquals(Arrays.asList(1, 90, 7, 3), Arrays.asList((int) device.GetBarcodeType(),
                (int) device.GetBatteryStatus(), device.GetNumOfEMVBatchData(), (int) device.GetCardEnableStatus()));
        assertTrue(device.IsKeypadMenuEntryEnabled());

        assertCommands(new Object[][]{
                row(0x4621, bytes(3, 2, 1, 0, 1, 0), () -> reader.SetBeepSound_POS(s(3), s(2), true, false, true, false)),
                row(0x4628, bytes(1), () -> reader.SetKeypadMenuEntry_POS(true)),
                row(0x4607, bytes(1, 0x2C, 20), () -> reader.EnableBatteryAlarm_POS(s(300), s(20))),
                row(0x4608, bytes(), reader::DisableBatteryAlarm_POS),
                row(0x410A, bytes(3), () -> reader.FindMyKDC_POS(s(3)))});
        answer(0x4622, 0, bytes(3, 2, 1, 0, 1, 0));
        KPOSResult beep = reader.GetBeepSound_POS();
        assertEquals(Arrays.asList(3, 2), Arrays.asList((int) beep.GetKeytoneVolume(), (int) beep.GetBeepVolume()));
        assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(beep.IsBeepSound(),
                beep.IsBeepOnPowerOnEvent(), beep.IsBeepOnBarcodeScanEvent(), beep.IsBeepOnConnectionEvent()));

        answer(0x462D, 0, new byte[0]);
        assertEquals(0, reader.SyncDateTime_POS());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, sent(0x462D)[0]);
        answer(0x462E, 0, bytes(24, 1, 31, 23, 59, 58));
        assertEquals(date(2024, 1, 31, 23, 59, 58), reader.GetDateTime_POS().GetDateTime());
    }

    @Test
    public void posCardReadingPinAndEmvSendTheirParametersAndCardDataArrives() throws Exception {
        connect(KDC500_POS);
        KPOSEMVTagList tags = new KPOSEMVTagList();
        tags.AddTLV(bytes(0x8A, 2, '0', '0'));
        byte[] amount = bytes(0, 0, 3, 0xE8, 0, 0, 0, 0); // 1000, then other amount 0
        assertCommands(new Object[][]{
                row(0x4601, bytes(0), reader::EnableMSR_POS),
                row(0x4602, bytes(), reader::DisableMSR_POS),
                row(0x4603, bytes(0, 0, 0, 0), reader::EnableNFC_POS),
                row(0x4604, bytes(), reader::DisableNFC_POS),
                row(0x4605, bytes(3), () -> reader.EnableCardReader_POS(s(3))),
                row(0x4606, bytes(3), () -> reader.DisableCardReader_POS(s(3))),
                row(0x5003, bytes(1, 0, 1, 0x2C), () -> reader.ReadCard_POS(s(1), s(300))),
                row(0x5004, bytes(1), () -> reader.CancelReadCard_POS(s(1))),
                row(0x5011, bytes(0, 30, 0), () -> reader.ReadICCash_POS(s(30), true)),
                row(0x5012, bytes(2), () -> reader.SelectICCashAccount_POS(s(2))),
                row(0x410B, bytes(), reader::SoftwareTrigger_POS),
                row(0x5005, concat(bytes(0, 12, 0, 30, 10), "1234561234".getBytes()),
                        () -> reader.EnterPIN_POS("1234561234", s(0), s(12), s(30))),
                row(0x5006, bytes(), reader::CancelEnterPIN_POS),
                row(0x500F, concat(bytes(0, 12, 0), amount, bytes(0)),
                        () -> reader.InitiateEMVTransaction_POS(s(0), s(12), s(0), 1000, 0, s(0))),
                row(0x5009, concat(bytes(0, 12, 1, 0), amount, bytes(0)), () -> reader
                        .SelectApplicationAndInitiateEMVTransaction_POS(s(0), s(12), s(1), s(0), 1000, 0, s(0))),
                row(0x500E, bytes(1), () -> reader.SelectEMVApplication_POS(s(1))),
                row(0x500A, bytes(0, 4, 0x8A, 2, '0', '0'), () -> reader.ReplyEMVTransaction_POS(tags)),
                row(0x500B, concat(bytes(0, 30, 0, 12, 0), amount, bytes(1, 0, 0)),
                        () -> reader.ReadEmvCLCard_POS(s(0), s(12), s(0), 1000, 0, s(1), s(30))),
                row(0x500D, bytes(), reader::StopEmvCLTransaction_POS)});

        byte[] card = new byte[96];
        Arrays.fill(card, (byte) '5');
        System.arraycopy("KICC".getBytes(), 0, card, 0, 4);
        sendEvent(frame('E', 0x5003, card));
        KPOSData data = nextEvent();
        assertEquals(0x5003, data.GetEventCode());
        assertEquals("KICC", data.GetCardData().GetVANCode());
    }

    @Test
    public void posDisplayKeypadEntryAndItemSelectionSendTheirParametersAndKeysArrive() throws Exception {
        connect(KDC500_POS);
        KPOSConstants.KPOSLocale english = KPOSConstants.KPOSLocale.ENGLISH;
        KPOSConstants.KPOSAlign right = KPOSConstants.KPOSAlign.RIGHT;
        assertCommands(new Object[][]{
                row(0x410C, concat(bytes(0, 5), line("Total"), line("9.99"), line(null), line(null)),
                        () -> reader.SetDisplayMessage_POS("Total", "9.99", null, null, s(5))),
                row(0x5202, concat(bytes(0, 5, english.getId()), line("Total"), line(null), line(null), line(null)),
                        () -> reader.SetDisplayMessage_POS("Total", null, null, null, english, s(5))),
                row(0x4102, bytes(), reader::ClearDisplay_POS),
                row(0x410D, bytes(1, 4, 1, 0, 0, 30), () -> reader.EnableKeypad_POS(s(1), s(4), true, false, s(30))),
                row(0x410E, bytes(), reader::EnableKeypadEventOnly_POS),
                row(0x410F, bytes(1), () -> reader.DisableKeypad_POS(true)),
                row(0x4105, bytes(0, 1, 2, 0, 30, 4, 1), () -> reader.ReadData_POS(s(1), s(2), s(30), s(4), true)),
                row(0x4106, bytes(), reader::CancelReadData_POS),
                row(0x5203, bytes(0, 30, english.getId(), 0, 1, 0, 2, 0, 0, 0, 0, 0, 1, 2, 2, 6),
                        () -> reader.SetDisplayMessageAndReadKeypad_POS(s(1), s(2), s(0), s(0), english, s(0), true,
                                s(2), right, s(6), s(30))),
                row(0x5204, concat(bytes(0, 30, english.getId()), line("PIN?"), line(null), line(null), line(null),
                        bytes(0, 1, 2, 2, 6)), () -> reader.SetDisplayMessageAndReadKeypad_POS("PIN?", null, null, null,
                                english, s(0), true, s(2), right, s(6), s(30))),
                row(0x5205, concat(bytes(0, 30, english.getId()), line("Pay?"), line(null), line(null), bytes(2, 2),
                        Arrays.copyOf("Card".getBytes(), 13), Arrays.copyOf("Cash".getBytes(), 13)),
                        () -> reader.SetDisplayMessageAndSelectItem_POS("Pay?", null, null, english, s(2),
                                new String[]{"Card", "Cash"}, s(30))),
                row(0x5206, bytes(), reader::ClearDisplayAndCancelKeypad_POS)});

        sendEvent(frame('E', 0x410D, bytes('4', '2')));
        KPOSData keys = nextEvent();
        assertEquals(0x410D, keys.GetEventCode());
        assertArrayEquals(bytes('4', '2'), keys.GetData());
    }

    @Test
    public void posKeysAreLoadedCheckValuesReadAndDataDownloaded() throws Exception {
        connect(KDC500_POS);
        byte[] hsmKey = concat(KPOSConstants.SEQUENCE_HEADER, bytes(0xAB, 0x01));
        byte[] hexSignature = new byte[512];
        Arrays.fill(hexSignature, (byte) '0');
        assertCommands(new Object[][]{
                row(0x4701, bytes(1), () -> reader.BeginRKLMode_POS(s(1))),
                row(0x4705, concat(bytes(0, 6, 'A', 'B', '0', '1'), hexSignature),
                        () -> reader.LoadHSMPublicKeyAndSignature_POS(hsmKey, new byte[256])),
                row(0x4707, bytes(0, 2, 1, 2, 3), () -> reader.LoadDUKPTKeyWithRSAkey_POS(bytes(1, 2), bytes(3))),
                row(0x4708, bytes(0, 1, 5), () -> reader.LoadFixedKeyWithRSAkey_POS(bytes(5))),
                row(0x462C, new byte[16], () -> reader.SetSSGEncryptSeedPAN_POS(new byte[16])),
                row(0x4201, bytes(3, 1, 2, 3), () -> reader.LoadKICCPINEncryptionKey_POS(bytes(1, 2, 3), s(3))),
                row(0x4203, bytes(0, 2, 1, 2), () -> reader.LoadKICCIPEKPublicKey_POS(bytes(1, 2), s(2))),
                row(0x4205, bytes(0, 2, 1, 2), () -> reader.LoadKICCIPEK_POS(bytes(1, 2), s(2))),
                row(0x4503, bytes(), reader::CheckKTCDeviceIntegrity_POS),
                row(0x4504, Arrays.copyOf("auth".getBytes(), 16), () -> reader.VerifyKTCPOSTerminal_POS("auth")),
                row(0x4702, bytes(), reader::EndRKLMode_POS),
                row(0x4401, bytes(), reader::StartDownload_POS),
                row(0x4402, bytes(1, 2, 0xD0, 0x0D), () -> reader.SendDownloadData_POS(s(258), bytes(0xD0, 0x0D)))});

        byte[] signature = new byte[512];
        Arrays.fill(signature, (byte) 7);
        answer(0x4703, 0, concat(bytes(1, 2, 3, 4, 5, 6), signature));
        KPOSResult rkl = reader.GetRKLSerialNumberAndSignature_POS();
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), rkl.GetRKLSerialNumber());
        assertArrayEquals(signature, rkl.GetRKLSerialNumberSignature());
        answer(0x4704, 0, concat(bytes(0, 4, 9, 8, 7, 6), signature));
        KPOSResult publicKey = reader.GetKDCPublicKeyAndSignature_POS();
        assertArrayEquals(bytes(9, 8, 7, 6), publicKey.GetKDCPublicKey());
        assertArrayEquals(signature, publicKey.GetKDCPublicKeySignature());
        answer(0x4706, 0, bytes(1, 2, 3, 4, 5, 6));
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), reader.GetKDCRandomNumber_POS().GetRandomNumber());
        answer(0x462B, 0, "HW01".getBytes());
        assertEquals("HW01", reader.GetKTCHardwareModelNumber_POS().GetKTCHWModelNumber());
        answer(0x4202, 0, bytes(0, 2, 9, 9));
        assertArrayEquals(bytes(9, 9), reader.GetKICCSessionKeyForIPEKPublicKey_POS().GetKICCSessionKeyBytes());
        answer(0x4204, 0, bytes(0, 1, 8));
        assertArrayEquals(bytes(8), reader.GetKICCSessionKeyForIPEK_POS().GetKICCSessionKeyBytes());
        answer(0x4630, 0, bytes(1, 2, 'K', 'I', 'C', 'C', 0xA, 0xB, 0xC));
        KPOSKeyCheckValue kcv = reader.GetKICCKCVs_POS().GetKeyCheckValueList()[0];
        assertEquals(2, kcv.GetSlotNumber());
        assertEquals("KICC", kcv.GetVANCode());
        assertArrayEquals(bytes(0xA, 0xB, 0xC), kcv.GetKCV());
        answer(0x5201, 0, bytes(1));
        assertEquals(1, reader.GetSupportedLocales_POS().GetSupportedLocales());
    }

    @Test
    public void posResultCodesShortRepliesBadArgumentsAndBadFramesAreReported() throws Exception {
        connect(KDC500_POS);
        answer(0x4620, 2, new byte[0]); // in use
        KPOSResult status = reader.GetDeviceStatus_POS();
        assertEquals(2, status.GetResultCode());
        assertNull(status.GetSerialNumber());
        answer(0x4706, 0, bytes(1, 2)); // success, but not the 6 bytes of a random number
        assertEquals(1, reader.GetKDCRandomNumber_POS().GetResultCode());
        answer(0x4630, 0, bytes(2, 1, 'K', 'I', 'C', 'C', 1, 2, 3)); // two check values announced, one sent
        assertEquals(1, reader.GetKICCKCVs_POS().GetResultCode());
        answer(0x4703, 0, bytes(1, 2, 3, 4, 5, 6)); // the serial number without its signature
        assertEquals(1, reader.GetRKLSerialNumberAndSignature_POS().GetResultCode());

        int sent = standIn.commands().size();
        assertEquals(0x0202, reader.EnableKeypad_POS(s(5), s(4), false, false, s(30)));
        assertEquals(0x0202, reader.BeginRKLMode_POS(s(3)));
        assertEquals(0x0202, reader.EnableBatteryAlarm_POS(s(0), s(20)));
        assertEquals(514, reader.SetSSGEncryptSeedPAN_POS(new byte[8]));
        assertEquals(514, reader.SetDisplayMessageAndSelectItem_POS(null, null, null, null, s(1), new String[0], s(30)));
        assertEquals(sent, standIn.commands().size());

        byte[] corrupt = frame('E', 0x410D, bytes('1'));
        corrupt[12] ^= 0x01;
        sendEvent(corrupt);
        sendEvent(frame('E', 0x410D, bytes('2')));
        assertArrayEquals(bytes('2'), nextEvent().GetData());

        reader.SetConnectionMode(ConnectionMode.EZVSP); // not activated: nothing is sent, the code says why
        assertEquals(5, reader.GetSupportedLocales_POS().GetResultCode());
    }
}
