/*
 * Pins the bytes KDCCommand builds for each constructor form: the command text, then each argument
 * followed by the terminator, which is '#' unless set otherwise. Two forms instead end with raw
 * text and carry a wait time. KDCCommandResult keeps the reply bytes and gives them back as text.
 */
package pelvatia.kdc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class KDCCommandTest {

    /**
     * Decodes with the platform charset, which is enough since these commands are ASCII.
     */
    private static String bytes(KDCCommand command) {
        return new String(command.GetCommandBytes());
    }

    @Test
    public void eachArgumentFormWritesItsBytes() {
        assertEquals("V#", bytes(new KDCCommand("V")));
        assertEquals("T2500#", bytes(new KDCCommand("T", 2500)));
        // Booleans are written as 1 or 0.
        assertEquals("GNS1#", bytes(new KDCCommand("GNS", true)));
        assertEquals("GRFS0#", bytes(new KDCCommand("GRFS", false)));
        // A null string adds nothing, leaving only the command and the terminator.
        assertEquals("GW0#", bytes(new KDCCommand("GW0", (String) null)));
        // Each integer is followed by its own '#', so two zeros give GM0#0#.
        assertEquals("GM0#0#", bytes(new KDCCommand("GM", 0, 0)));
        assertEquals("GMBC100#50#3#", bytes(new KDCCommand("GMBC", 100, 50, 3)));

        KDCCommand ip = new KDCCommand("GwSIS", "10.0.0.1");
        ip.setTerminator("\r");
        assertEquals("GwSIS10.0.0.1\r", bytes(ip));

        // Here the string follows the integer's '#' with no terminator of its own, and the wait
        // time defaults to 0.
        KDCCommand prefix = new KDCCommand("GESP", 3, "1ab");
        assertEquals("GESP3#1ab", new String(prefix.GetCommandWoTerminator()));
        assertEquals(0, prefix.GetWaitTime());

        // The third argument is only the wait time; the string, carriage return included, is sent
        // as given.
        KDCCommand message = new KDCCommand("GMQ", "OK?\r", 60000);
        assertEquals("GMQOK?\r", new String(message.GetCommandWoTerminator()));
        assertEquals(60000, message.GetWaitTime());

        // Byte data goes out unchanged, bytes above 0x7F included.
        assertArrayEquals(new byte[]{'G', 'R', 'W', '3', '#', 0x03, (byte) 0xFE, 0x00, '#'},
                new KDCCommand("GRW", 3, new byte[]{0x03, (byte) 0xFE, 0x00}).GetCommandBytes());

        Calendar cal = Calendar.getInstance();
        // clear also zeroes the milliseconds, which the date comparison below would otherwise see.
        cal.clear();
        cal.set(2024, Calendar.FEBRUARY, 9, 8, 7, 6);
        KDCCommand setTime = new KDCCommand("C", cal.getTime());
        // Written as a two-digit year, then month, day, hour, minute and second, each zero-padded;
        // Calendar's zero-based month appears one higher.
        assertEquals("C240209080706#", bytes(setTime));
        // The "c" reply in the same text reads back as the same time.
        assertEquals(cal.getTime(), KDCConverter.ToDateTime("240209080706".getBytes()));
    }

    @Test
    public void resultKeepsReplyBytesAndText() {
        KDCCommandResult result = new KDCCommandResult(new KDCCommand("M"));
        result.setRawResult("AB70012345".getBytes());
        result.setStatus(true);
        assertEquals("AB70012345", result.getResult());
        assertEquals(true, result.getStatus());

        // A null raw reply gives null text rather than an empty string.
        result.setRawResult(null);
        assertNull(result.getRawResult());
        assertNull(result.getResult());
    }
}
