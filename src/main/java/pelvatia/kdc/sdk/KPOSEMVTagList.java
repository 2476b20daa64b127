/*
 * Collects TLVs by appending their bytes in call order, with no checks or separators. GetLength is
 * the byte count so far, and GetTLVs returns a fresh copy.
 */
package pelvatia.kdc.sdk;

import java.io.ByteArrayOutputStream;

/** The EMV tags an app sends back with ReplyEMVTransaction_POS, as encoded TLV bytes. */
public class KPOSEMVTagList {
    private final ByteArrayOutputStream _tlvs = new ByteArrayOutputStream();

    /** Appends one encoded tag (tag, length, value). */
    public void AddTLV(byte[] tlv) {
        _tlvs.write(tlv, 0, tlv.length);
    }

    public int GetLength() {
        return _tlvs.size();
    }

    public byte[] GetTLVs() {
        return _tlvs.toByteArray();
    }
}
