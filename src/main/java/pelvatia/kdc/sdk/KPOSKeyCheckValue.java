/*
 * A slot record filled by the SDK. Its arrays are stored and returned as given, without copying.
 */
package pelvatia.kdc.sdk;

/** One key slot of the reader: its number, the VAN code of its key and the key check value. */
public class KPOSKeyCheckValue {
    private final short _slotNumber;
    private final byte[] _vanCode;
    private final byte[] _kcv;

    KPOSKeyCheckValue(short slotNumber, byte[] vanCode, byte[] kcv) {
        _slotNumber = slotNumber;
        _vanCode = vanCode;
        _kcv = kcv;
    }

    public short GetSlotNumber() {
        return _slotNumber;
    }

    /** The 4-byte VAN code as text, as KPOSCardDataEncSpec2 reads it. */
    public String GetVANCode() {
        // Decoded with the platform's default charset.
        return new String(_vanCode);
    }

    /** The 3-byte key check value. */
    public byte[] GetKCV() {
        return _kcv;
    }
}
