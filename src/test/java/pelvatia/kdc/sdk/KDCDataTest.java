/*
 * Sets KDCData's fields directly, with no reader involved, and calls its parse methods to pin two
 * NFC outcomes that depend on the device serial, plus the MSR case of a bad key.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NFC and MSR rules that KDCReaderTest's scans (on the KDC410 and KDC470) do not reach. */
@RunWith(RobolectricTestRunner.class)
public class KDCDataTest {
    @Test
    public void uhfReaderKeepsTheWholeNfcPayloadAsHex() {
        KDCData uhf = new KDCData();
        uhf._rawData = new byte[]{1, 2};
        // For this serial the whole payload becomes hex and no UID is split off.
        uhf.parseNFCData(new KDCDeviceInfo("AB80000001"));
        assertEquals("0102", uhf.GetNFCData());
        assertNull(uhf.GetNFCUID());
    }

    @Test
    public void aShortNfcPayloadHasNoTagData() {
        KDCData nfc = new KDCData();
        // The leading 2 is followed by exactly two bytes, which become the UID 0102, leaving no
        // bytes of tag data.
        nfc._rawData = new byte[]{2, 1, 2};
        nfc.parseNFCData(new KDCDeviceInfo("AB70012345"));
        assertEquals("0102", nfc.GetNFCUID());
        assertEquals(0, nfc.GetNFCDataBytesLength());
    }

    @Test
    public void aKeyOfAnInvalidLengthLeavesTheCardAsRead() {
        KDCData msr = new KDCData();
        msr._dataType = KDCConstants.DataType.MSR;
        msr._isEncrypted = true;
        msr._rawData = new byte[16];
        msr._data = "card";
        // A 5-byte key is refused, so the text set before stays as it was.
        msr.parseMSRData(true, new byte[5]);
        assertEquals("card", msr.GetMSRData());
    }
}
