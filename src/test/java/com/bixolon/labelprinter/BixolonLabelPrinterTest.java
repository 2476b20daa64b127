package com.bixolon.labelprinter;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BixolonLabelPrinterTest {
    private static final String ADDRESS = "00:10:20:30:40:50";

    private final List<Message> toApp = new ArrayList<>();
    private BixolonLabelPrinter printer;

    @Before
    public void setUp() {
        Handler app = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message after handleMessage returns, so a copy is kept for
                // await to inspect later.
                toApp.add(Message.obtain(msg));
            }
        };
        printer = new BixolonLabelPrinter(RuntimeEnvironment.getApplication(), app, null);
    }

    /**
     * Setting the bonded set to just this device, or to none, decides what findBluetoothPrinters
     * reports.
     */
    private PrinterStandIn printerDevice(boolean bonded, String... modelReply) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                bonded ? Collections.singleton(device) : Collections.<BluetoothDevice>emptySet());
        PrinterStandIn standIn = new PrinterStandIn(device, modelReply);
        standIn.start();
        return standIn;
    }

    /** Runs the main looper until the app's handler got message what/arg1. */
    private Message await(int what, int arg1) throws InterruptedException {
        // 500 rounds of idling plus a 10 ms sleep give other threads about five seconds; each
        // round rescans every message kept so far.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : toApp) {
                if (m.what == what && m.arg1 == arg1) {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + what + "/" + arg1 + " in " + toApp);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void findsConnectsAndPrintsALabel() throws Exception {
        PrinterStandIn device = printerDevice(true, "MODEL-4\r\n");

        printer.findBluetoothPrinters();
        Set<BluetoothDevice> found = (Set<BluetoothDevice>) await(7, 0).obj;
        printer.connect(found.iterator().next().getAddress(), 0);
        // Message 1/2 holds the model name in obj without its line end, and arg2 is 4 for this
        // reply.
        Message model = await(1, 2);
        assertEquals("MODEL-4", model.obj);
        assertEquals(4, model.arg2);

        assertTrue(printer.isConnected());
        printer.drawBlock(30, 30, 800, 180, 66, 2);
        printer.drawText("Partner Co", 320, 70, 54, 1, 1, 0, 0, false, false, 48);
        printer.drawBlock(30, 180, 800, 330, 66, 2);
        printer.drawText("BL-1234", 80, 220, 54, 1, 1, 0, 0, false, false, 48);
        printer.drawBlock(30, 330, 800, 780, 66, 2);
        printer.drawQrCode("QR-DATA-77", 300, 450, 2, 77, 9, 0);
        printer.drawBlock(30, 780, 800, 930, 66, 2);
        printer.drawText("Packing No.: 5", 80, 820, 57, 1, 1, 0, 0, false, false, 48);
        printer.drawBlock(30, 930, 800, 1200, 66, 2);
        printer.drawText("SKYLINE FREIGHT", 60, 1020, 54, 1, 1, 0, 0, false, false, 48);
        printer.print(1, 1);
        printer.clearBuffer();

        String label = device.received();
        for (String text : new String[] {"Partner Co", "BL-1234", "QR-DATA-77", "Packing No.: 5", "SKYLINE FREIGHT"}) {
            assertThat(label, containsString(text));
        }
    }

    @Test
    public void noModelWithinTenSecondsDisconnects() throws Exception {
        printerDevice(true);
        printer.connect(ADDRESS, 0);
        await(1, 1);
        // Waits up to about five seconds for isConnected to turn true before the looper clock is
        // advanced.
        for (int i = 0; i < 500 && !printer.isConnected(); i++) {
            Thread.sleep(10);
        }

        // idleFor advances the looper's clock. Still connected after 9 seconds, then message 1/0
        // and a disconnect after one more second, puts the limit between 9 and 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(printer.isConnected());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(1, 0);
        assertFalse(printer.isConnected());
    }

    @Test
    public void joinsAModelReplySplitOverReads() throws Exception {
        // The reply arrives in three pieces with CRLF split across two, yet a single model name
        // without CRLF must result.
        printerDevice(true, "MOD", "EL-4\r", "\n");
        printer.connect(ADDRESS, 0);
        assertEquals("MODEL-4", await(1, 2).obj);
    }

    @Test
    public void withoutAPrinterNothingIsFoundOrSent() throws Exception {
        PrinterStandIn device = printerDevice(false, "MODEL-4\r\n");

        printer.findBluetoothPrinters();
        // With no bonded devices, the 7/0 message carries null rather than an empty set.
        assertNull(await(7, 0).obj);
        printer.drawText("Partner Co", 320, 70, 54, 1, 1, 0, 0, false, false, 48);
        printer.print(1, 1);
        assertEquals("", device.received());
    }
}
