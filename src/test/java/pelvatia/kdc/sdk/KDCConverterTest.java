/*
 * Pins KDCConverter's byte helpers, its CRC16 as checked by KDCBuffer on a framed reply, and the
 * lookups that turn reply values back into KDCConstants entries. Multi-byte values are big-endian
 * and reads are unsigned.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KDCConverterTest {

    @Test
    public void numbersAreBigEndianAndUnsigned() {
        // High byte first: 0x500F becomes 50 0F.
        assertArrayEquals(new byte[]{0x50, 0x0F}, KDCConverter.To2ByteArray((short) 0x500F));
        // 100000 is 0x000186A0, written in four bytes, high byte first.
        assertArrayEquals(new byte[]{0x00, 0x01, (byte) 0x86, (byte) 0xA0}, KDCConverter.To4ByteArray(100000));
        // Read unsigned, so FF FE is 65534 rather than -2.
        assertEquals(65534, KDCConverter.ToInt(new byte[]{(byte) 0xFF, (byte) 0xFE}));
        // A single byte 0xC8 reads as 200, not -56; null reads as 0.
        assertEquals(200, KDCConverter.ToInt32(new byte[]{(byte) 0xC8}));
        assertEquals(0, KDCConverter.ToInt32(null));
        assertEquals("80", KDCConverter.ToHexString((byte) 0x80));
        // Two uppercase hex digits per byte, with leading zeros kept.
        assertEquals("1F00", KDCConverter.ToHexString(new byte[]{0x1F, 0x00}));
        // Starts at offset 1 and takes 2 bytes, so 0x30 is skipped and 0A FF become the ASCII text
        // 0AFF.
        assertArrayEquals("0AFF".getBytes(), KDCConverter.HexArray2ASCIIHexArray(new byte[]{0x30, 0x0A, (byte) 0xFF}, 1, 2));
        assertEquals(0x02, KDCConverter.MakeByteFromBitNumber(9));
    }

    @Test
    public void toBooleanNeedsEveryBitOfTheMask() {
        byte[] flags = {(byte) 0x88}; // "bT0": auto connect (8) and wakeup nulls (128) on
        // True only when every bit of the mask is set: 0x88 holds 8 and 128 but neither 16 nor 1.
        assertTrue(KDCConverter.ToBoolean(flags, 8));
        assertTrue(KDCConverter.ToBoolean(flags, 128));
        assertFalse(KDCConverter.ToBoolean(flags, 16));
        assertFalse(KDCConverter.ToBoolean(flags, 1));
        // "GL2" answers '0' or '1', read with mask 0x31.
        assertFalse(KDCConverter.ToBoolean("0".getBytes(), 0x31));
        // '0' is 0x30 and lacks the 0x01 bit of the mask, so it reads false; '1' is exactly 0x31.
        assertTrue(KDCConverter.ToBoolean("1".getBytes(), 0x31));
        // The one-argument form takes the byte value 1 as true; ASCII '0' and null are false.
        assertTrue(KDCConverter.ToBoolean(new byte[]{1}));
        assertFalse(KDCConverter.ToBoolean("0".getBytes()));
        assertFalse(KDCConverter.ToBoolean(null));
    }

    @Test
    public void posFrameCrcIsCheckedOverTheFrame() {
        // A fixed check value for the nine digits, so any change to the algorithm fails here
        // first.
        assertEquals(0x29B1, KDCConverter.CRC16("123456789".getBytes(), 0, 9));
        byte[] frame = {0x02, 'S', 0x00, 0x10, 1, 2, 3, 4, 5, 6, 0, 0, 7, 8, 0, 0};
        // The CRC covers the first 14 bytes and is stored high byte first in the last two.
        int crc = KDCConverter.CRC16(frame, 0, 14);
        frame[14] = (byte) (crc >> 8);
        frame[15] = (byte) crc;
        KDCBuffer rx = new KDCBuffer();
        // Fed in two pieces, the first byte and then the other 15 at the buffer's end, as bytes
        // arrive from a link; the size of 16 shows they were joined.
        rx.put(frame[0]);
        rx.put(frame, 1, rx.size(), 15);
        assertEquals(16, rx.size());
        assertTrue(rx.isCRC16Valid());
        rx.clear();
        // Flipping one bit of the data must fail the check.
        frame[12] ^= 1;
        rx.put(frame, 0, 0, 16);
        assertFalse(rx.isCRC16Valid());
    }

    @Test
    public void lookupsInvertWhatTheSettersSend() {
        // "Gb3" answers 0 or 1 and is looked up one higher.
        assertSame(KDCConstants.Volume.LOW, KDCConstants.Volume.GetVolume(0 + 1));
        assertSame(KDCConstants.Volume.HIGH, KDCConstants.Volume.GetVolume(1 + 1));
        KDCConstants.MSRDataEncryption aes = KDCConstants.MSRDataEncryption.AES;
        // The lookup takes the ordinal, so it depends on the enum's declaration order.
        assertSame(aes, KDCConstants.MSRDataEncryption.GetMSRDataEncryption(aes.ordinal()));
        // A value with no entry gives null rather than an exception.
        assertNull(KDCConstants.AESBitLengths.GetAESBitLengths(7));
        assertSame(KDCConstants.DataFormat.PACKET_DATA, KDCConstants.DataFormat.GetDataFormat(9));
        // 'G' has no password entry, while 'C' maps to VC.
        assertNull(KDCConstantsPrivate.PasswordValue.GetPasswordValue('G'));
        assertSame(KDCConstantsPrivate.PasswordValue.VC, KDCConstantsPrivate.PasswordValue.GetPasswordValue('C'));
    }
}
