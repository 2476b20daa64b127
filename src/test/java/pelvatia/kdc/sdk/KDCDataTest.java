package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDCDataTest {
    private static final byte[] STAMP = {0x60, 0x7F, 0x7E, (byte) 0xFA}; // 2024-01-31 23:59:58

    /** A packet as the reader sends it: start, 24-bit length, data length (1 byte, or 2 when wide), type, data, time, end. */
    private static byte[] packet(int start, boolean wide, int type, byte[] data) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        int d = data.length, total = d + (wide ? 10 : 9);
        p.write(start);
        p.write(total >> 16);
        p.write(total >> 8);
        p.write(total);
        if (wide) p.write((d + 7) >> 8);
        p.write(wide ? d + 7 : d + 5);
        p.write(type);
        p.write(data, 0, d);
        p.write(STAMP, 0, 4);
        p.write(0x0A);
        return p.toByteArray();
    }

    /** Reads a packet as KDCReader's identifyWedgeDataType and createWedgeData do (KDCReader comes with issue 6). */
    private static KDCData parse(boolean is2D, KDCDeviceInfo info, byte[] packet) {
        KDCBuffer rx = new KDCBuffer();
        for (byte b : packet) rx.put(b);
        boolean nfc = packet[0] == (byte) 0xAA, wide = is2D || nfc;
        KDCData d = new KDCData();
        byte type = rx.get(wide ? 6 : 5);
        if (d.IsBarcodeData(is2D, type)) {
            d._dataType = KDCConstants.DataType.BARCODE;
            d._barcodeSymbology = (is2D ? KDCData._cameraSymbologyMap : KDCData._laserSymbologyMap)[type];
        } else if (d.IsNFCData(type)) {
            d._dataType = KDCConstants.DataType.NFC;
            d._nfcTag = KDCData._nfcTagType[type - 0x70];
        } else if (d.IsMSRNonEncrypted(type)) {
            d._dataType = KDCConstants.DataType.MSR;
        } else if (d.IsGPSData(is2D, type)) {
            d._dataType = KDCConstants.DataType.GPS;
        }
        byte[] c = rx.get(4, wide ? 2 : 1);
        d._dataLength = KDCConverter.ToInt(c) + (wide ? 0 : 1) - c.length - 5;
        d._rawData = rx.get(5 + c.length, d._dataLength);
        d._data = new String(d._rawData);
        d._timestamp = KDCConverter.FourBytesToDateTime(rx.get(5 + c.length + d._dataLength, 4));
        d.parseMSRData(false, null);
        if (nfc) d.parseNFCData(info);
        d.parseGPSData();
        return d;
    }

    @Test
    public void barcodePacketGivesSymbologyDataAndTime() {
        KDCData d = parse(false, null, packet(0x03, false, 0x06, "ABC".getBytes()));
        assertEquals(KDCConstants.DataType.BARCODE, d.GetDataType());
        assertEquals(KDCConstants.Symbology.CODE128, d.GetBarcodeSymbology());
        assertEquals("ABC", d.GetBarcodeData());
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.JANUARY, 31, 23, 59, 58);
        assertEquals(cal.getTime(), d.GetTimestamp());
    }

    @Test
    public void msrPacketWithTwoByteLengthGivesCardData() {
        KDCData d = parse(true, null, packet(0x03, true, 0x7E, ";1234=5678?".getBytes()));
        assertEquals(KDCConstants.DataType.MSR, d.GetDataType());
        assertEquals(";1234=5678?", d.GetMSRData());
    }

    @Test
    public void nfcPacketGivesTagUidAndData() {
        byte[] data = new byte[18];
        data[0] = 4;
        data[1] = (byte) 0xDE;
        data[2] = (byte) 0xAD;
        data[3] = (byte) 0xBE;
        data[4] = (byte) 0xEF;
        data[16] = 'h';
        data[17] = 'i';
        KDCData d = parse(false, null, packet(0xAA, true, 0x79, data));
        assertEquals(KDCConstants.DataType.NFC, d.GetDataType());
        assertEquals(KDCConstants.NFCTag.MIFARE_1K, d.GetNFCTagType());
        assertEquals("DEADBEEF", d.GetNFCUID());
        assertEquals("EFBEADDE", d.GetNFCUIDReversed());
        assertEquals("6869", d.GetNFCData());
        // The UHF reader's payload is kept whole as hex.
        KDCData uhf = parse(false, new KDCDeviceInfo("AB80000001"), packet(0xAA, true, 0x79, new byte[]{1, 2}));
        assertEquals("0102", uhf.GetNFCData());
        assertNull(uhf.GetNFCUID());
    }

    @Test
    public void gpsPacketSplitsDataFromPosition() {
        KDCData d = parse(false, null, packet(0x03, false, 0x1E, "X<G|P/S]4630.0,S;01215.0,E;".getBytes()));
        assertEquals(KDCConstants.DataType.GPS, d.GetDataType());
        assertEquals("X", d.GetData());
        assertEquals("-46.500000,12.250000", d.GetGPSData());
    }
}
