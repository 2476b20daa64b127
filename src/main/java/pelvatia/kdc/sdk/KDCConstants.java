/*
 * Groups the public setting enums. Each enum maps wire numbers to constants in one of two ways: by
 * declaration order through byOrdinal, or by a value it carries that a linear scan matches. Every
 * lookup returns null for a number it doesn't know, except DataFormat's. Each lookup is the
 * inverse of the number a setter sends, so a value that is written reads back as the same
 * constant.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The public value sets of the reader API. Where a setter sends ordinal(), the declaration order
 * is the device's numbering and the static lookup returns the constant with that ordinal (null
 * when none has it). Where it sends an instance getter, the lookup returns the constant whose
 * getter gives that number. The code can't tell the device's numbering, so the setting sets'
 * constants and numbers are this project's, taken from their names and the comments at their calls.
 */
public class KDCConstants {

    /**
     * Shared by every ordinal lookup. The range check turns out-of-range input into null, so
     * GetVolume(-1) and GetVolume(3) both return null instead of throwing.
     */
    private static <E extends Enum<E>> E byOrdinal(E[] values, int n) {
        return (n >= 0 && n < values.length) ? values[n] : null;
    }

    public enum ConnectionMode {
        NONE, BLUETOOTH_CLASSIC, BLUETOOTH_SMART, USB_HOST, EZVSP
    }

    public enum DataType {
        BARCODE, NFC, MSR, GPS, KEY_EVENT, UNKNOWN
    }

    /** Decoded data is mapped to these through KDCData's type tables; toString() goes into records. */
    public enum Symbology {
        /**
         * UNDEFINED sits at ordinal 0 and the rest run in alphabetical order, so inserting a new
         * symbology by name shifts the ordinals of every constant after it.
         */
        UNDEFINED, AUSTRALIAN_POST, AZTEC_CODE, BOOKLANDEAN, BRITISH_POST, CANADIAN_POST, CHINA_POST,
        CODABAR, CODABLOCK_F, CODE11, CODE128, CODE16K, CODE32, CODE35, CODE39, CODE49, CODE93,
        DATA_MATRIX, DRIVER_LICENSE, EAN13, EAN8, GS1128, GS1_EXPANDED, GS1_LIMITED, GS1_OMNI, HANXIN,
        I2OF5, ITF14, JAPANESE_POST, KIX_POST, KOREA_POST, MATRIX2OF5, MAXICODE, MICROPDF417, MSI, OCR,
        PDF417, PLANET_CODE, PLESSEY_CODE, POSICODE, POSTNET, QR_CODE, S2OF5IATA, TCL39, TELEPEN,
        TRIOPTIC, UPCA, UPCE, VERICODE
    }

    /** Order of KDCData._nfcTagType: the ordinal is the packet type minus 0x70. */
    public enum NFCTag {
        /**
         * Traced example: packet type 0x73 gives ordinal 3, which is CALYPSO, and UNDEFINED at
         * ordinal 14 matches 0x7E. Inserting a constant anywhere but the end would shift the
         * packet types of the constants after it.
         */
        NDEF_TYPE1, NDEF_TYPE2, RFID, CALYPSO, MIFARE_4K, TYPE_A, TYPE_B, FELICA, JEWEL, MIFARE_1K,
        MIFARE_UL_C, MIFARE_UL, MIFARE_DESFIRE, ISO15693, UNDEFINED
    }

    /** The ordinal is the track's bit in KDCMSRTrack: TRACK1 0x01, TRACK2 0x02, TRACK3 0x04. */
    public enum MSRTrack {
        /**
         * Each bit is 1 << ordinal, so TRACK3's ordinal 2 gives 0x04. Reordering the constants
         * changes the bits.
         */
        TRACK1, TRACK2, TRACK3
    }

    public enum ButtonLockType {
        UP_DOWN_SCAN, SCAN_BUTTON_ONLY, ALL_BUTTONS
    }

    /** The "Gb3" level is looked up plus one: level 0 is LOW, level 1 is HIGH. */
    public enum Volume {
        NONE, LOW, HIGH;

        /**
         * Expects the level already raised by one: level 1 plus one gives 2, which is HIGH, and
         * level 2 plus one gives 3, which is null.
         */
        public static Volume GetVolume(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum RecordDelimiter {
        LF, CR, CRnLF, TAB
    }

    public enum DataDelimiter {
        TAB, SPACE, COMMA, SEMICOLON
    }

    /** Sent by ordinal, so AES_128_BITS stands at code 0; getKeyLength() is the key size in bytes. */
    public enum AESBitLengths {
        AES_128_BITS(16);

        private final int keyLength;

        AESBitLengths(int keyLength) {
            this.keyLength = keyLength;
        }

        public int getKeyLength() {
            return keyLength;
        }

        /**
         * Only code 0 maps to a constant; every other code returns null.
         */
        public static AESBitLengths GetAESBitLengths(int n) {
            return byOrdinal(values(), n);
        }
    }

    /** Sent by ordinal: NONE is 0, AES is 1. */
    public enum MSRDataEncryption {
        NONE, AES;

        /**
         * Codes other than 0 and 1 return null.
         */
        public static MSRDataEncryption GetMSRDataEncryption(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum MSRDataType {
        PACKET;

        /**
         * With one constant, only code 0 maps; anything else returns null.
         */
        public static MSRDataType GetMSRDataType(int n) {
            return byOrdinal(values(), n);
        }
    }

    /** Sent by ordinal. The device info keeps the result and parcels its ordinal, so an unknown
     * code reads as PACKET_DATA, the format the reader sets at connect. */
    public enum DataFormat {
        PACKET_DATA;

        public static DataFormat GetDataFormat(int n) {
            DataFormat format = byOrdinal(values(), n);
            return format != null ? format : PACKET_DATA;
        }
    }

    public enum DataProcess {
        WEDGE_ONLY, STORE_ONLY, WEDGE_AND_STORE;

        /**
         * Maps 0, 1 and 2 in declaration order; any other code returns null.
         */
        public static DataProcess GetDataProcess(int n) {
            return byOrdinal(values(), n);
        }
    }

    /** The "GTG" reply is the decimal text of the ordinal that "GTS" sends. */
    public enum DataTerminator {
        NONE, CR, LF, CRnLF, TAB;

        public static DataTerminator GetDataTerminator(String text) {
            try {
                // Whitespace is trimmed before parsing, so "3" followed by a line break still
                // gives CRnLF. Null, non-numeric text and numbers outside 0 to 4 all return null.
                return text == null ? null : byOrdinal(values(), Integer.parseInt(text.trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public enum RereadDelay {
        SHORT, MEDIUM, LONG;

        public static RereadDelay GetRereadDelay(int n) {
            return byOrdinal(values(), n);
        }
    }

    /** One numbering for barcode, MSR and display partial data. */
    public enum PartialDataAction {
        DISABLE, KEEP, DISCARD;

        /**
         * Barcode, MSR and display share this one lookup, so all three depend on this declaration
         * order.
         */
        public static PartialDataAction GetActionFlag(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum MSRTrackSeparator {
        NONE, SPACE, COMMA, TAB, CRnLF;

        /**
         * Maps 0 to 4 in declaration order; any other code returns null.
         */
        public static MSRTrackSeparator GetMSRTrackSeparator(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum MSRCardType {
        ISO, JIS;

        public static MSRCardType GetMSRCardType(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum NFCDataFormat {
        HEX, DECIMAL;

        /**
         * 0 gives HEX and 1 gives DECIMAL; any other code returns null.
         */
        public static NFCDataFormat GetNFCDataFormat(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum BluetoothAutoPowerOnDelay {
        NONE, SECONDS_1, SECONDS_5, SECONDS_10;

        public static BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum LEDState {
        OFF, ON, BLINK
    }

    public enum FontSize {
        SMALL, MEDIUM, LARGE
    }

    /** The getter matches the "GwSLG" reply against the ordinals itself. */
    public enum WiFiProtocol {
        UDP
    }

    public enum TestDataSize {
        SIZE_1KB, SIZE_10KB, SIZE_100KB;

        public static TestDataSize getTestDataSize(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum UHFPowerTime {
        MS_100, MS_500, MS_1000;

        public static UHFPowerTime getPowerTime(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum UHFDataFormat {
        HEX, ASCII;

        public static UHFDataFormat getDataFormat(int n) {
            return byOrdinal(values(), n);
        }
    }

    public enum UHFPowerLevel {
        LOW, MEDIUM, HIGH;

        public static UHFPowerLevel getPowerLevel(int n) {
            return byOrdinal(values(), n);
        }
    }

    /** Each timeout carries the value "GnTS" sends and "GnTG" returns. */
    public enum SleepTimeout {
        /**
         * The carried values are seconds: MINUTES_5 carries 300.
         */
        SECONDS_30(30), MINUTES_1(60), MINUTES_5(300), MINUTES_10(600);

        private final int value;

        SleepTimeout(int value) {
            this.value = value;
        }

        public int GetSleepTimeout() {
            return value;
        }

        /**
         * Matches on the carried value, not on the ordinal: 60 gives MINUTES_1, and 45 gives null.
         */
        public static SleepTimeout GetSleepTimeout(int n) {
            for (SleepTimeout t : values()) {
                if (t.value == n) return t;
            }
            return null;
        }
    }

    public enum AIMIDStatus {
        /**
         * The values match the ordinals, but the lookup goes by value, so reordering these
         * constants would not change their wire numbers.
         */
        DISABLE(0), PREFIX(1), SUFFIX(2);

        private final int value;

        AIMIDStatus(int value) {
            this.value = value;
        }

        public int GetAIMIDStatus() {
            return value;
        }

        public static AIMIDStatus GetAIMIDStatus(int n) {
            for (AIMIDStatus s : values()) {
                if (s.value == n) return s;
            }
            return null;
        }
    }

    public enum GPSPowerMode {
        NORMAL(0), POWER_SAVE(1);

        private final int value;

        GPSPowerMode(int value) {
            this.value = value;
        }

        public int GetGPSPowerMode() {
            return value;
        }

        /**
         * Matches on the carried value: 1 gives POWER_SAVE, and any number other than 0 or 1 gives
         * null.
         */
        public static GPSPowerMode GetGPSPowerMode(int n) {
            for (GPSPowerMode m : values()) {
                if (m.value == n) return m;
            }
            return null;
        }
    }

    public enum OperationMode {
        NORMAL(0), SLAVE(1);

        private final int value;

        OperationMode(int value) {
            this.value = value;
        }

        public int GetMode() {
            return value;
        }

        /**
         * 0 gives NORMAL and 1 gives SLAVE; any other code returns null.
         */
        public static OperationMode GetOperationMode(int n) {
            for (OperationMode m : values()) {
                if (m.value == n) return m;
            }
            return null;
        }
    }

    /** Readers without flash report MEMORY_0P5M_3P5M; the code gives it no number, so it takes 0. */
    public enum MemoryConfiguration {
        MEMORY_0P5M_3P5M(0);

        private final int value;

        MemoryConfiguration(int value) {
            this.value = value;
        }

        public int GetMemoryConfiguration() {
            return value;
        }

        /**
         * Only 0 maps to a constant; any other reply returns null.
         */
        public static MemoryConfiguration GetMemoryConfiguration(int n) {
            for (MemoryConfiguration c : values()) {
                if (c.value == n) return c;
            }
            return null;
        }
    }

    public enum ChargingThreshold {
        PERCENT_20(20), PERCENT_50(50), PERCENT_80(80);

        private final int value;

        ChargingThreshold(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Looks up by the percentage itself: 50 gives PERCENT_50, and 30 gives null.
         */
        public static ChargingThreshold getThreshold(int n) {
            for (ChargingThreshold t : values()) {
                if (t.value == n) return t;
            }
            return null;
        }
    }

    /** The reader's own link, numbered in the order its setter names them ("bluetooth, WiFi"). */
    public enum KDCConnectionMode {
        BLUETOOTH(0), WIFI(1);

        private final int value;

        KDCConnectionMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * 0 gives BLUETOOTH and 1 gives WIFI; any other number returns null.
         */
        public static KDCConnectionMode getMode(int n) {
            for (KDCConnectionMode m : values()) {
                if (m.value == n) return m;
            }
            return null;
        }
    }

    /** "bT71" sends the minutes as decimal text and "bT70" answers with them. */
    public enum BluetoothAutoPowerOffDelay {
        // SetBluetoothAutoPowerOffTimeout: "10 minutes goes out as "10"".
        MINUTES_10(10);

        private final int minutes;

        BluetoothAutoPowerOffDelay(int minutes) {
            this.minutes = minutes;
        }

        public int GetMinutes() {
            return minutes;
        }

        /**
         * Only 10 maps to a constant; any other minute count in the reply returns null.
         */
        public static BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffDelay(int n) {
            for (BluetoothAutoPowerOffDelay d : values()) {
                if (d.minutes == n) return d;
            }
            return null;
        }
    }

    /** "GY" plus this number selects the screen layout (GY0 to GY5 in KDCCommands). */
    public enum DisplayFormat {
        DATA_TYPE_TIME(0), DATA_TIME_BATTERY_STATUS(1), DATA_TYPE_BATTERY_STATUS(2),
        MEMORY_STATUS(3), GPS_DATA(4), BARCODE_ONLY(5);

        private final int value;

        DisplayFormat(int value) {
            this.value = value;
        }

        /**
         * There is no lookup from a number back to a format, so this value only goes out.
         */
        public int GetDisplayFormat() {
            return value;
        }
    }

    public enum MessageTextAttribute {
        REVERSE_TEXT
    }

    /**
     * Each option has its bit in the C table (2D readers, 64 bits) and the L table (32 bits). The
     * options and their bits are this project's: the code names none.
     */
    public enum BarcodeOption {
        /**
         * EXTENSION_CODE's C bit 32 lies in the upper half of the 64-bit table.
         * MakeByteFromBitNumber(32) gives mask 0x01, the same mask as bit 0, so bits 32 and 0
         * differ only in the byte that holds them.
         */
        CHECK_DIGIT(0, 0), FULL_ASCII(1, 1), SYSTEM_DIGIT(2, 2), EXTENSION_CODE(32, 3);

        private final int bitC;
        private final int bitL;

        BarcodeOption(int bitC, int bitL) {
            this.bitC = bitC;
            this.bitL = bitL;
        }

        public int GetBitC() {
            return bitC;
        }

        public int GetBitL() {
            return bitL;
        }

        /** A new list on every call: KDCBarcodeOption hands its list out to callers. */
        public static ArrayList<BarcodeOption> GetAllBarcodeOptionsBitC() {
            return new ArrayList<BarcodeOption>(Arrays.asList(values()));
        }

        /**
         * Every option has both bits, so this returns the same list as the C form: all constants,
         * in declaration order.
         */
        public static ArrayList<BarcodeOption> GetAllBarcodeOptionsBitL() {
            return new ArrayList<BarcodeOption>(Arrays.asList(values()));
        }
    }
}
