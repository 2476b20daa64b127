package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The NFC rule of the KDC450UHF, which KDCReaderTest's NFC scan (on the KDC410) does not reach. */
@RunWith(RobolectricTestRunner.class)
public class KDCDataTest {
    @Test
    public void uhfReaderKeepsTheWholeNfcPayloadAsHex() {
        KDCData uhf = new KDCData();
        uhf._rawData = new byte[]{1, 2};
        uhf.parseNFCData(new KDCDeviceInfo("AB80000001"));
        assertEquals("0102", uhf.GetNFCData());
        assertNull(uhf.GetNFCUID());
    }
}
