/*
 * Tests the KPOS frame round trip. KPOSCommand builds request frames, and each one must equal the
 * frame from KDCReaderSettingsTest.frame and pass KDCBuffer's CRC16 check. KPOSCommandResult and
 * KPOSData read codes and payloads back from received frames, and KPOSResult must keep each field
 * of a buffer the caller reuses. Every test builds its own frames, so the tests share no state.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class KPOSCommandTest {

    /** The bytes as the reader's receive buffer holds a whole frame. */
    private static KDCBuffer received(byte[] bytes) {
        KDCBuffer buffer = new KDCBuffer();
        buffer.put(bytes, 0, 0, bytes.length);
        return buffer;
    }

    @Test
    public void requestFrameAndItsReplyReadBack() {
        byte[] params = {0x01, 0x00, 0x01, 0x2C};
        // The code 0x5003 goes in as two bytes, and the frame must match the 'R' reference frame
        // built with the same code and parameters byte for byte.
        KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 0x5003), params);
        byte[] request = command.GetCommandBytes();
        assertArrayEquals(KDCReaderSettingsTest.frame('R', 0x5003, params), request);
        assertTrue(received(request).isCRC16Valid());

        KDCBuffer rx = received(KDCReaderSettingsTest.frame('S', 0x0202, new byte[]{0x07, 0x08}));
        assertTrue(rx.isCRC16Valid());
        KPOSCommandResult result = new KPOSCommandResult(command);
        // The result reads the whole received frame, from index 0 to size, and takes the code
        // 0x0202 and the two data bytes from it.
        result.setRawResult(rx.get(0, rx.size()));
        assertEquals(0x0202, result.getResultCode());
        assertArrayEquals(new byte[]{0x07, 0x08}, result.getResponseData());
    }

    @Test
    public void corruptedFrameFailsTheCrcCheck() {
        byte[] reply = KDCReaderSettingsTest.frame('S', 0, new byte[]{0x10, 0x20});
        // Flipping one bit changes the content but leaves the CRC bytes as they were, so the check
        // has to fail.
        reply[12] ^= 0x01;
        assertFalse(received(reply).isCRC16Valid());
    }

    @Test
    public void eventFramesReadIntoPOSData() {
        byte[] card = new byte[96];
        Arrays.fill(card, (byte) '5');
        System.arraycopy("KICC".getBytes(), 0, card, 0, 4);
        byte[] event = KDCReaderSettingsTest.frame('E', 0x5003, card);
        KPOSData data = new KPOSData(event, event.length);
        assertTrue(data.ParseData());
        assertEquals(0x5003, data.GetEventCode());
        assertEquals("KICC", data.GetCardData().GetVANCode());

        byte[] keypad = KDCReaderSettingsTest.frame('E', 0x410d, new byte[]{'4', '2'});
        KPOSData other = new KPOSData(keypad, keypad.length);
        assertTrue(other.ParseData());
        assertArrayEquals(new byte[]{'4', '2'}, other.GetData());
        assertNull(other.GetCardData());

        // Card events too short for the card record, and frames without a code, are dropped.
        byte[] shortCard = KDCReaderSettingsTest.frame('E', 0x5003, new byte[20]);
        assertFalse(new KPOSData(shortCard, shortCard.length).ParseData());
        // The full, valid card frame with a length of 13 must still fail, so ParseData goes by the
        // length it is given and not by the array's length.
        assertFalse(new KPOSData(event, 13).ParseData());
    }

    @Test
    public void resultKeepsEachFieldOfAReusedBuffer() {
        // GetDeviceStatus_POS fills one 13-byte buffer for every version field in turn.
        KPOSResult result = new KPOSResult();
        byte[] version = new byte[13];
        System.arraycopy("L1.0".getBytes(), 0, version, 0, 4);
        // The same array is overwritten between the two setters, and both getters must still
        // return their own text.
        result.setLoaderVersion(version);
        System.arraycopy("B2.5".getBytes(), 0, version, 0, 4);
        result.setBluetoothVersion(version);
        assertEquals("L1.0", result.GetLoaderVersion());
        assertEquals("B2.5", result.GetBluetoothVersion());

        // A length of 10 is passed with the frame, and the code 0x0105 must still be read from it.
        result.setResultCode(KDCReaderSettingsTest.frame('S', 0x0105, new byte[0]), 10);
        assertEquals(0x0105, result.GetResultCode());
    }
}
