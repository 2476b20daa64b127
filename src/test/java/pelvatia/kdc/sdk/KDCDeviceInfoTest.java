/*
 * Pins what KDCDeviceInfo derives from a reader's serial number and firmware text, and how option
 * and track objects built from reply bytes are written back as command text.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDCDeviceInfoTest {

    @Test
    public void serialNumberGivesModelAndCapabilities() {
        // The serial's characters select a model configuration, which also gives the capabilities.
        KDCDeviceInfo info = new KDCDeviceInfo("AB70012345");
        assertEquals("KDC350L2WiFi", info.GetModelName());
        assertTrue(info.IsWiFi());
        assertTrue(info.IsBarcode());
        assertFalse(info.IsPOS());
        assertTrue(new KDCDeviceInfo("AB60012345").IsPOS());
    }

    @Test
    public void unknownOrMalformedSerialGivesUnknown() {
        // An unlisted model character and a nine-character serial both fall back to UNKNOWN; a
        // null serial claims no barcode support.
        assertEquals(KDCConstantsPrivate.ModelConfig.UNKNOWN, new KDCDeviceInfo("ABX0012345").getModelConfig());
        assertEquals(KDCConstantsPrivate.ModelConfig.UNKNOWN, new KDCDeviceInfo("AB7001234").getModelConfig());
        assertFalse(new KDCDeviceInfo((String) null).IsBarcode());
    }

    @Test
    public void firmwareTooShortForItsCheckIsNotAnSVersion() {
        KDCDeviceInfo info = new KDCDeviceInfo("AB70012345");
        // With no firmware set yet it is not an S version, and neither is one too short for the
        // check.
        assertFalse(info.IsFirmwareVersionS());
        info.setFirmwareVersion("V2.00");
        assertFalse(info.IsFirmwareVersionS());
        info.setFirmwareVersion("V2.00.00 S");
        assertTrue(info.IsFirmwareVersionS());
    }

    @Test
    public void repliesReadBackAsCommandText() {
        // Option words are stored byte-reversed and written back in reply order.
        assertEquals("0FC8FE01", new KDCBarcodeOption(new byte[]{0x0F, (byte) 0xC8, (byte) 0xFE, 0x01}).GetCommand(null));
        // Only the first four of the eight bytes are written; a null reply gives eight zero
        // digits.
        assertEquals("000FFFFF", new KDCSymbology(new byte[]{0x00, 0x0F, (byte) 0xFF, (byte) 0xFF, 1, 2, 3, 4}).GetCommand(null));
        assertEquals("00000000", new KDCSymbology(null).GetCommand(null));

        KDCMSRTrack tracks = new KDCMSRTrack(new byte[]{0x05});
        // 0x05 sets bits 0 and 2, so tracks 1 and 3 are on.
        assertTrue(tracks.IsTrack1Enabled());
        assertFalse(tracks.IsTrack2Enabled());
        assertTrue(tracks.IsTrack3Enabled());
        tracks.Enable(KDCConstants.MSRTrack.TRACK2);
        tracks.Disable(KDCConstants.MSRTrack.TRACK1);
        // Enabling track 2 and disabling track 1 leaves bits 1 and 2, that is 0x06, written as two
        // hex digits in GnMTS06#.
        assertEquals("GnMTS06#", new String(new KDCCommand("GnMTS", KDCConverter.ToHexString(tracks.GetTracks())).GetCommandBytes()));
    }
}
