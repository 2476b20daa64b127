/*
 * Copies the enabled-symbology bytes of a reply into a fixed 8-byte store and writes them back as
 * hex text for a command. GetCommand always writes the first 4 bytes, and adds "#" and the last 4
 * only when the device info says 2D. Initialize takes the device info but changes nothing.
 */
package pelvatia.kdc.sdk;

/**
 * Enabled symbology bits in two 4-byte words, as the "s" reply gives them and the "S" command
 * takes them back: the first word applies to every model, the second only to 2D models.
 */
public class KDCSymbology {
    /**
     * Starts all zero, so a null or short input leaves every bit cleared.
     */
    private final byte[] _baSymbologies = new byte[8];

    /** Null or fewer than 4 bytes give no symbology; 8 bytes or more also fill the second word. */
    KDCSymbology(byte[] symbologies) {
        if (symbologies != null && symbologies.length >= 4) {
            // An input of 4 to 7 bytes fills only the first word, and bytes past the eighth are
            // ignored.
            System.arraycopy(symbologies, 0, _baSymbologies, 0, symbologies.length >= 8 ? 8 : 4);
        }
    }

    /**
     * Binds the bits to the reader's model. Nothing here depends on it yet: GetCommand takes the
     * device info it writes for, and the project names no per-symbology bit table.
     */
    void Initialize(KDCDeviceInfo deviceInfo) {
    }

    /** Upper-case hex of the first word, then "#" and the second word for a 2D device. */
    String GetCommand(KDCDeviceInfo deviceInfo) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            builder.append(KDCConverter.ToHexString(_baSymbologies[i]));
        }
        // A null device info counts as not 2D, so only the first word is written.
        if (deviceInfo != null && deviceInfo.IsModel2D()) {
            builder.append("#");
            for (int i = 4; i < 8; i++) {
                builder.append(KDCConverter.ToHexString(_baSymbologies[i]));
            }
        }
        return builder.toString();
    }
}
