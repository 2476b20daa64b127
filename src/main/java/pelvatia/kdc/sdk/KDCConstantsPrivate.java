/*
 * Package-private lookup tables. Each ModelConfig carries its serial character, its display name
 * and a set of capability flags that the Is methods query. PasswordValue maps one password
 * character to a constant.
 */
package pelvatia.kdc.sdk;

import java.util.EnumSet;

class KDCConstantsPrivate {

    /**
     * A model either has a capability in its set or it doesn't. Each flag is read only through its
     * matching Is method.
     */
    private enum Feature {
        MODEL_2D, MSR, NFC, GPS, UHF, CDMA, WIFI, KEYPAD, VIB, DISP, BARCODE, POS, PASSPORT, FINGERPRINT
    }

    /**
     * The reader models, found by the third character of the serial number; the first match in
     * this order wins, and UNKNOWN's empty character matches no serial.
     * The code gives no serial characters: each model takes one digit, in the order of this list.
     * Flags come from the names alone: WiFi, UHF, KDC500 for payment (POS), "D2" for the 2D
     * imager; every model reads barcodes. KDC450UHF also reads NFC, as KDCData reads its NFC
     * packets. KDC470 is taken to have the MSR: the POS model can't, as it skips the MSR setup and
     * reads only POS frames. Nothing names a GPS, keypad or display model.
     */
    enum ModelConfig {
        KDC410("0", "KDC410", Feature.BARCODE),
        KDC270("1", "KDC270", Feature.BARCODE),
        KDC280("2", "KDC280", Feature.BARCODE),
        KDC470("3", "KDC470", Feature.BARCODE, Feature.MSR),
        KDC350D2("4", "KDC350D2", Feature.BARCODE, Feature.MODEL_2D),
        KDC20D("5", "KDC20D", Feature.BARCODE),
        KDC500("6", "KDC500", Feature.BARCODE, Feature.POS),
        KDC350L2WiFi("7", "KDC350L2WiFi", Feature.BARCODE, Feature.WIFI),
        KDC450UHF("8", "KDC450UHF", Feature.BARCODE, Feature.UHF, Feature.NFC),
        KBMXP67("9", "KBMXP67", Feature.BARCODE),
        /**
         * UNKNOWN has no features, so every Is method returns false for it.
         */
        UNKNOWN("", "UNKNOWN");

        private final String modelNumber;
        private final String modelName;
        /**
         * Each constant has its own set, filled once in the constructor; a feature listed twice is
         * stored once.
         */
        private final EnumSet<Feature> features = EnumSet.noneOf(Feature.class);

        ModelConfig(String modelNumber, String modelName, Feature... features) {
            this.modelNumber = modelNumber;
            this.modelName = modelName;
            for (Feature f : features) {
                this.features.add(f);
            }
        }

        String GetModelNumber() {
            // This is the single serial character, which is empty for UNKNOWN.
            return modelNumber;
        }

        String GetModelName() {
            return modelName;
        }

        boolean Is2DModel() {
            return features.contains(Feature.MODEL_2D);
        }

        boolean IsMSR() {
            return features.contains(Feature.MSR);
        }

        boolean IsNFC() {
            return features.contains(Feature.NFC);
        }

        boolean IsGPS() {
            return features.contains(Feature.GPS);
        }

        boolean IsUHF() {
            return features.contains(Feature.UHF);
        }

        boolean IsCDMA() {
            return features.contains(Feature.CDMA);
        }

        boolean IsWiFi() {
            return features.contains(Feature.WIFI);
        }

        boolean IsKeypad() {
            return features.contains(Feature.KEYPAD);
        }

        boolean IsVib() {
            return features.contains(Feature.VIB);
        }

        boolean IsDisp() {
            return features.contains(Feature.DISP);
        }

        boolean IsBarcode() {
            return features.contains(Feature.BARCODE);
        }

        boolean IsPOS() {
            return features.contains(Feature.POS);
        }

        boolean IsPassport() {
            return features.contains(Feature.PASSPORT);
        }

        boolean IsFingerPrint() {
            return features.contains(Feature.FINGERPRINT);
        }
    }

    /**
     * The characters a menu password may hold. The code shows only that "AB12C" passes; the set
     * taken is the hex digits 0-9 and A-F.
     */
    enum PasswordValue {
        V0, V1, V2, V3, V4, V5, V6, V7, V8, V9, VA, VB, VC, VD, VE, VF;

        static PasswordValue GetPasswordValue(char c) {
            // The match is case-sensitive, and the index in the digit string is the ordinal. 'B'
            // is at index 11, which gives VB; 'b' and 'G' give null.
            int i = "0123456789ABCDEF".indexOf(c);
            return i < 0 ? null : values()[i];
        }
    }
}
