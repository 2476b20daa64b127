/*
 * Builds the whole frame once in the constructor: STX, 'R', the length, the code, the parameters
 * and finally the CRC over everything before it. GetCommandBytes hands out copies of that frame.
 */
package pelvatia.kdc.sdk;

/**
 * One command to a payment (POS) reader, written as one frame that mirrors the reply frame:
 *   [0] STX 0x02, [1] 'R' 0x52 (request; replies carry 'S', events 'E'),
 *   [2..3] total frame length, header and CRC included, big-endian,
 *   [4..9] header, zero, [10..11] the 2-byte command code, [12..] the parameters,
 *   last 2 bytes: KDCConverter.CRC16 of all bytes before them, big-endian.
 * So a command without parameters is 14 bytes.
 */
class KPOSCommand extends KDCCommand {
    private static final int HEADER_LENGTH = 12;
    private static final int CRC_LENGTH = 2;

    private final byte[] frame;

    KPOSCommand(byte[] code) {
        this(code, new byte[0]);
    }

    KPOSCommand(byte[] code, byte[] params) {
        super(null);   // the KDC text form stays empty; GetCommandBytes gives the frame
        // For example, 5 parameter bytes give 12 + 5 + 2 = 19 bytes, written as 0x00 0x13 at
        // [2..3].
        frame = new byte[HEADER_LENGTH + params.length + CRC_LENGTH];
        frame[0] = 0x02;
        frame[1] = 0x52;
        // The length has to be in place before the CRC is computed, because the CRC covers it.
        System.arraycopy(KDCConverter.To2ByteArray((short) frame.length), 0, frame, 2, 2);
        // Only the first two bytes of code are used, and a shorter array makes arraycopy throw.
        System.arraycopy(code, 0, frame, 10, 2);
        System.arraycopy(params, 0, frame, HEADER_LENGTH, params.length);
        int crc = KDCConverter.CRC16(frame, 0, frame.length - CRC_LENGTH);
        System.arraycopy(KDCConverter.To2ByteArray((short) crc), 0, frame, frame.length - CRC_LENGTH, 2);
    }

    @Override
    byte[] GetCommandBytes() {
        // A clone, so callers cannot change the stored frame.
        return frame.clone();
    }
}
