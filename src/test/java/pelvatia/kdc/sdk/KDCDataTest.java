package pelvatia.kdc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Parsing rules the reader's packets reach only on models no serial maps to (KDCReaderTest has the rest). */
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

    @Test
    public void encryptedMsrIsDecryptedWithTheKeyAndCutAtTheSuffix() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        KDCData msr = new KDCData();
        msr._dataType = KDCConstants.DataType.MSR;
        msr._isEncrypted = true;
        msr._rawData = aes.doFinal(Arrays.copyOf(";1234=5678?<M/S|R]".getBytes(), 32));
        msr.parseMSRData(true, key);
        assertEquals(";1234=5678?", msr.GetMSRData());
    }
}
