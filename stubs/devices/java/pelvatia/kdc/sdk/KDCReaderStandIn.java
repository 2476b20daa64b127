/*
 * Stand-in for a KDC barcode reader at the far end of a Bluetooth serial link, for tests under
 * Robolectric. It sits on the pipes of Robolectric's shadow socket (the sink of what the app
 * writes, the feeder of what the app reads) and plays the reader's side of the command exchange:
 * it answers every wakeup "W" with "@" (or with the replies its driver queued), every command with
 * the reply its driver set for that command code (by default "@"), the serial-number command "M"
 * with the serial its driver set, a POS request frame with the reply frame its driver set for its
 * command code, and sends a scan packet or other bytes when told. It invents no values: serial,
 * replies, scan data, type and timestamp all come from its driver (a test or a run).
 *
 * Robolectric gives every device one static socket for createRfcommSocketToServiceRecord, but
 * does not shadow the insecure variant; InsecureRfcommShadow (used with @Config(shadows = ...))
 * hands out that same socket for it. ListeningShadow keeps the server socket the app last listened
 * on, so the reader can open a link to the app.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class KDCReaderStandIn {
    private static final byte ACK = '@';

    private final PipedInputStream fromApp;
    private final PipedOutputStream toApp;
    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> posReplies = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> toSend = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> wakeupReplies = new LinkedBlockingQueue<>();
    private final List<String> commands = new ArrayList<>();
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final Thread thread;
    private volatile boolean running = true;
    private volatile boolean model2D;

    /**
     * Starts the reader on the given shadow socket: for a link the app opens, the one from
     * device.createRfcommSocketToServiceRecord; for a link the reader opens, the one
     * ShadowBluetoothServerSocket.deviceConnected returns.
     */
    public KDCReaderStandIn(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        fromApp = shadow.getOutputStreamSink();
        toApp = shadow.getInputStreamFeeder();
        // One long-lived thread feeds the app: a pipe's reader fails once its last writer died.
        thread = new Thread(this::run, "KDCReaderStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts the reader on other links' pipes (BLE, USB, the service app): fromApp carries what the
     * app writes, toApp what the reader sends (written from this reader's one thread).
     */
    public KDCReaderStandIn(PipedInputStream fromApp, PipedOutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        thread = new Thread(this::run, "KDCReaderStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    /** The 10-character serial "M" answers with; the model it names sets the scan packets' layout. */
    public void setSerialNumber(String serial) {
        setReply("M", serial + "@");
        model2D = new KDCDeviceInfo(serial).getModelConfig().Is2DModel();
    }

    /**
     * The exact reply (payload, then "@"; or "!") to a command starting with code; the longest
     * matching code wins.
     */
    public void setReply(String code, String reply) {
        replies.put(code, reply);
    }

    /** The whole reply frame to a POS request frame with this 2-byte command code (none: no reply). */
    public void setPOSReply(int code, byte[] frame) {
        posReplies.put(code, frame);
    }

    /** The replies to the next wakeups, one each ("" for none); later wakeups get "@" again. */
    public void answerWakeups(String... replies) {
        for (String reply : replies) {
            wakeupReplies.add(reply);
        }
    }

    /** Sends bytes as they are, e.g. a reply that comes late. */
    public void send(String bytes) {
        toSend.add(bytes.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Sends one scan packet in the layout of the model it plays (1D: 03 L2 L1 L0 n type data T[4]
     * 0A; 2D: 03 L2 L1 L0 m1 m0 type data T[4] 0A), where L counts the bytes after L0 except the last.
     */
    public void sendScan(int type, byte[] data, byte[] timestamp) {
        sendPacket(0x03, model2D, type, data, timestamp);
    }

    /** Sends one NFC packet, which starts with AA and always has the two-byte length. */
    public void sendNfcScan(int type, byte[] data, byte[] timestamp) {
        sendPacket(0xAA, true, type, data, timestamp);
    }

    private void sendPacket(int start, boolean model2D, int type, byte[] data, byte[] timestamp) {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        int length = data.length + (model2D ? 10 : 9);
        packet.write(start);
        packet.write(length >> 16);
        packet.write(length >> 8);
        packet.write(length);
        if (model2D) {
            packet.write((data.length + 7) >> 8);
            packet.write(data.length + 7);
        } else {
            packet.write(data.length + 5);
        }
        packet.write(type);
        packet.write(data, 0, data.length);
        packet.write(timestamp, 0, 4);
        packet.write(0x0A);
        toSend.add(packet.toByteArray());
    }

    /** Commands received so far, without wakeups and terminators; POS frames whole, as ISO-8859-1 text. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Switches the reader off: the app reads the end of the stream. */
    public void switchOff() throws InterruptedException {
        running = false;
        thread.join();
        try {
            toApp.close();
        } catch (IOException ignored) {
        }
    }

    private void run() {
        while (running) {
            try {
                byte[] packet = toSend.poll();
                if (packet != null) {
                    toApp.write(packet);
                    toApp.flush();
                } else if (fromApp.available() > 0) {
                    byte[] bytes = new byte[fromApp.available()];
                    int n = fromApp.read(bytes);
                    for (int i = 0; i < n; i++) {
                        receive(bytes[i], i == n - 1);
                    }
                } else {
                    Thread.sleep(5);
                }
            } catch (IOException e) {
                // The app's threads come and go; a pipe may report a dead peer meanwhile.
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A command ends with "\r", or with the last byte written at once (a "#" there, like the "\r",
     * is its terminator; elsewhere "#" separates arguments). A POS request frame (STX first) ends
     * at the length in its bytes 2 and 3. A "W" that starts a command is a wakeup; leading 0x00
     * bytes are skipped. So a command the app sends without waiting (D, p) must be read (see
     * commands()) before the app writes again, or it runs on into the next one.
     */
    private void receive(byte b, boolean last) throws IOException {
        if (command.size() == 0 && b == 0x00) {
            return;
        }
        if (command.size() == 0 && b == 'W') {
            String reply = wakeupReplies.poll();
            toApp.write(reply == null ? new byte[]{ACK} : reply.getBytes(StandardCharsets.ISO_8859_1));
            toApp.flush();
            return;
        }
        command.write(b);
        byte[] bytes = command.toByteArray();
        if (bytes[0] == 0x02) {
            if (bytes.length >= 12 && bytes.length == (((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF))) {
                byte[] reply = posReplies.get(((bytes[10] & 0xFF) << 8) | (bytes[11] & 0xFF));
                answer(new String(bytes, StandardCharsets.ISO_8859_1), reply == null ? new byte[0] : reply);
            }
        } else if (b == '\r' || last) {
            int end = (b == '\r' || b == '#') ? bytes.length - 1 : bytes.length;
            String text = new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
            answer(text, replyTo(text).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private void answer(String text, byte[] reply) throws IOException {
        command.reset();
        synchronized (commands) {
            commands.add(text);
        }
        toApp.write(reply);
        toApp.flush();
    }

    private String replyTo(String text) {
        String code = "";
        for (String key : replies.keySet()) {
            if (text.startsWith(key) && key.length() > code.length()) {
                code = key;
            }
        }
        return code.isEmpty() ? "@" : replies.get(code);
    }

    /**
     * Hands out the device's one shadow socket for insecure RFCOMM too.
     */
    @Implements(BluetoothDevice.class)
    public static class InsecureRfcommShadow extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Android gives a separate, unauthenticated socket for the insecure call; this shadow
            // returns exactly what the secure call returns, so a test cannot tell which of the two
            // the app asked for.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * Keeps the server socket the app last listened on (insecure RFCOMM, as the app listens).
     */
    @Implements(BluetoothAdapter.class)
    public static class ListeningShadow extends ShadowBluetoothAdapter {
        private static volatile BluetoothServerSocket serverSocket;

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            serverSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            return serverSocket;
        }

        /** The reader's end of a new link to that server socket. */
        public static BluetoothSocket connectToApp(BluetoothDevice device) {
            ShadowBluetoothServerSocket shadow = Shadow.extract(serverSocket);
            return shadow.deviceConnected(device);
        }
    }
}
