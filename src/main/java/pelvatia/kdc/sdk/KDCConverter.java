/*
 * Static helpers that pack and unpack the reader's bytes. They turn numbers into big-endian byte
 * arrays and back, write bytes as upper-case hex text, and convert clock values to and from the
 * reply text and the packed packet stamp. They also compute the checksum that POS frames carry. No
 * field holds state: each call builds its own Calendar.
 */
package pelvatia.kdc.sdk;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Byte and text conversions of the reader protocol. Every multi-byte number is big-endian, and a
 * null reply reads as 0 (false).
 */
class KDCConverter {

    static byte[] To2ByteArray(short value) {
        // The high byte comes first: 0x1234 gives {0x12, 0x34}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    static byte[] To4ByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** The bytes as one unsigned big-endian number: {0x01, 0x02} gives 258. */
    static int ToInt(byte[] bytes) {
        int value = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                // Each new byte shifts the earlier ones up. Beyond four bytes the first ones drop
                // out of the int, and with four bytes a top byte of 0x80 or more makes the result
                // negative. An empty array gives 0.
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }

    /** A numeric reply, read as ToInt reads it. */
    static int ToInt32(byte[] bytes) {
        return ToInt(bytes);
    }

    /** An on/off reply: bit 0, so both 0x01 and '1' read as true and 0x00 and '0' as false. */
    static boolean ToBoolean(byte[] bytes) {
        return ToBoolean(bytes, 1);
    }

    /** True when every bit of the mask is set in the reply, e.g. the "bT0" flags or '1' (0x31). */
    static boolean ToBoolean(byte[] bytes, int mask) {
        return (ToInt(bytes) & mask) == mask;
    }

    /** Hex text is upper case, at least two digits: (byte) 0x80 gives "80", 20 gives "14". */
    static String ToHexString(byte value) {
        return String.format(Locale.US, "%02X", value & 0xFF);
    }

    static String ToHexString(int value) {
        // The int is taken as it is, so values above 0xFF give more than two digits: 256 gives
        // "100".
        return String.format(Locale.US, "%02X", value);
    }

    static String ToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(ToHexString(b));
        }
        return sb.toString();
    }

    /** length bytes from offset as ASCII hex text, two characters per byte. */
    static byte[] HexArray2ASCIIHexArray(byte[] src, int offset, int length) {
        // The output is twice the length, and src must hold at least offset + length bytes.
        byte[] hex = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            String digits = ToHexString(src[offset + i]);
            hex[2 * i] = (byte) digits.charAt(0);
            hex[2 * i + 1] = (byte) digits.charAt(1);
        }
        return hex;
    }

    static int ByteToUnsignedInt(byte value) {
        return value & 0xFF;
    }

    /** The mask of bit n within its byte, lowest bit first: 0 gives 0x01, 9 gives 0x02. */
    static byte MakeByteFromBitNumber(int bitNumber) {
        // Gives only the position inside a byte; working out which byte holds the bit is up to the
        // caller.
        return (byte) (1 << (bitNumber % 8));
    }

    /**
     * The reader's clock as the "c" reply gives it and the "C" command sets it: the twelve
     * characters "yyMMddHHmmss" in local time (text, since a reply byte may not be '@' or '!').
     */
    static Date ToDateTime(byte[] bytes) {
        // A missing or short reply gives null; bytes after the twelfth are ignored.
        if (bytes == null || bytes.length < 12) {
            return null;
        }
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) {
            // Each field is two ASCII digits: the pair '0' '7' gives 7.
            f[i] = (bytes[2 * i] - '0') * 10 + (bytes[2 * i + 1] - '0');
        }
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The two-digit year counts from 2000, and Calendar months start at 0, hence the minus 1.
        // clear() zeroes the milliseconds, so the same text always gives equal Dates.
        cal.set(2000 + f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        return cal.getTime();
    }

    static String ToDateTimeText(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // The inverse of ToDateTime: the year modulo 100, the month plus one, and every field
        // padded to two digits.
        return String.format(Locale.US, "%02d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR) % 100,
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /**
     * The 4-byte time stamp after the data of a packet, local time, one big-endian word from the
     * top bit down: year - 2000 (6 bits), month (4), day (5), hour (5), minute (6), second (6).
     */
    static Date FourBytesToDateTime(byte[] bytes) {
        int t = ToInt(bytes);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The year uses >>> because a year field of 32 or more sets the sign bit and must stay
        // positive. Each other field is shifted down and masked to its width, and the month takes
        // minus 1 as in ToDateTime.
        cal.set(2000 + (t >>> 26), ((t >> 22) & 0x0F) - 1, (t >> 17) & 0x1F, (t >> 12) & 0x1F,
                (t >> 6) & 0x3F, t & 0x3F);
        return cal.getTime();
    }

    /**
     * The CRC of POS frames, which KDCBuffer checks and KPOSCommand appends: CRC-16/CCITT
     * (polynomial 0x1021, start 0xFFFF, no reflection), over the whole frame but its last two
     * bytes, which hold it big-endian.
     */
    static int CRC16(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            // Puts the next byte against the top of the 16-bit register.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // crc can grow past 16 bits here. Only bit 15 is tested, and the final mask drops
                // the higher bits.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
