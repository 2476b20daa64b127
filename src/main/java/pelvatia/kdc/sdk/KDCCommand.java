/*
 * Builds the bytes of one reader command. The constructors write the code and then the parameter
 * as text into one buffer, and GetCommandBytes adds the terminator only when the bytes are read
 * out. Because of that, setTerminator can be called at any time before the send.
 */
package pelvatia.kdc.sdk;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * One reader command: its code, then its parameter, then the terminator ("#" unless
 * setTerminator changes it). Wire form, one rule for every form: numbers are decimal text,
 * booleans "1"/"0", several values are joined by "#", a length goes before its data as a number
 * and "#", text is sent in the platform charset and byte data as it is. So ("GM", 0, 0) is
 * "GM0#0#" and ("GESP", 3, "abc") without terminator is "GESP3#abc".
 */
class KDCCommand {
    /**
     * Holds the code and parameter bytes, never the terminator, so GetCommandWoTerminator and
     * GetCommandBytes can both be called, in any order and more than once.
     */
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private String terminator = KDCCommands.CMD_TERMINATOR;
    /**
     * Stays 0 unless the three-argument string constructor sets it.
     */
    private int waitTime;

    KDCCommand(String code) {
        append(code);
    }

    KDCCommand(String code, int value) {
        // Goes through String.valueOf, so a negative value goes out with its sign: -5 becomes
        // "-5".
        this(code, String.valueOf(value));
    }

    KDCCommand(String code, boolean enable) {
        this(code, enable ? KDCCommands.CMD_ON : KDCCommands.CMD_OFF);
    }

    /** A null parameter sends the code alone. */
    KDCCommand(String code, String parameter) {
        append(code);
        append(parameter);
    }

    /** waitMillis replaces the reader's default reply wait. */
    KDCCommand(String code, String parameter, int waitMillis) {
        this(code, parameter);
        waitTime = waitMillis;
    }

    KDCCommand(String code, int length, String data) {
        this(code, length + "#" + data);
    }

    /** All of data goes out after the length the caller gives. */
    KDCCommand(String code, int length, byte[] data) {
        // data must not be null, since data.length is read with no check.
        this(code, length + "#");
        command.write(data, 0, data.length);
    }

    KDCCommand(String code, int first, int second) {
        this(code, first + "#" + second);
    }

    KDCCommand(String code, int first, int second, int third) {
        this(code, first + "#" + second + "#" + third);
    }

    /** The text KDCConverter.ToDateTime reads back from the "c" reply. */
    KDCCommand(String code, Date dateTime) {
        this(code, KDCConverter.ToDateTimeText(dateTime));
    }

    private void append(String text) {
        if (text != null) {
            // getBytes() with no argument uses the platform default charset.
            byte[] bytes = text.getBytes();
            command.write(bytes, 0, bytes.length);
        }
    }

    void setTerminator(String terminator) {
        // Must not be null, since GetCommandBytes calls terminator.getBytes() without a check.
        this.terminator = terminator;
    }

    byte[] GetCommandWoTerminator() {
        return command.toByteArray();
    }

    byte[] GetCommandBytes() {
        // toByteArray returns a fresh copy, so changing the returned array leaves the command as
        // it was.
        byte[] body = command.toByteArray();
        byte[] end = terminator.getBytes();
        byte[] bytes = new byte[body.length + end.length];
        System.arraycopy(body, 0, bytes, 0, body.length);
        System.arraycopy(end, 0, bytes, body.length, end.length);
        return bytes;
    }

    /** 0 leaves the reader's default wait. */
    int GetWaitTime() {
        return waitTime;
    }
}
