/*
 * Constants for payment reader commands: a fixed key prefix, and two enums that carry the byte
 * each constant stands for. KPOSLocale also names the charset for turning display text into bytes.
 */
package pelvatia.kdc.sdk;

public class KPOSConstants {

    /**
     * The leading bytes of an HSM public key that LoadHSMPublicKeyAndSignature_POS leaves out.
     * Only its length is used; taken as the DER SEQUENCE header of a 270-byte RSA-2048 key.
     */
    public static final byte[] SEQUENCE_HEADER = {0x30, (byte) 0x82, 0x01, 0x0A};

    /** The locale id byte of POS display commands and the charset their text is encoded in. */
    public enum KPOSLocale {
        // The code names only ENGLISH (the default); its id and charset are taken as 0 and US-ASCII.
        ENGLISH((byte) 0, "US-ASCII");

        private final byte id;
        private final String encoding;

        KPOSLocale(byte id, String encoding) {
            this.id = id;
            this.encoding = encoding;
        }

        public byte getId() {
            return id;
        }

        public String getEncoding() {
            return encoding;
        }
    }

    /** The alignment of the key input in its line; left, center, right numbered 0 to 2 here. */
    public enum KPOSAlign {
        /**
         * The bytes follow declaration order, so value() matches ordinal() for these three.
         */
        LEFT((byte) 0), CENTER((byte) 1), RIGHT((byte) 2);

        private final byte value;

        KPOSAlign(byte value) {
            this.value = value;
        }

        public byte value() {
            return value;
        }
    }
}
