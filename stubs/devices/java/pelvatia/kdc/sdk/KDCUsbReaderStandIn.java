/*
 * Stand-in for a KDC reader on USB, for tests under Robolectric: a device with a CDC
 * communication interface and a CDC data interface holding one bulk endpoint each way. Its driver
 * plugs it in and out of Robolectric's USB manager, with the system's attach and detach
 * broadcasts (plugging in grants the app permission, as a user confirming the prompt). Bulk
 * transfers on the data endpoints reach a KDCReaderStandIn (reader()), which plays the reader's
 * side of the protocol. It invents no values: the device name, vendor and product ids, the serial
 * and the replies come from its driver.
 *
 * Robolectric's connection shadow puts every bulk transfer into one outgoing pipe and returns -1;
 * UsbConnectionShadow (used with @Config(shadows = ...)) carries OUT transfers to the reader and
 * IN transfers back from it, waiting up to the transfer's timeout, and fails both once the device
 * is unplugged. (Not a pipe back: a pipe fails its writer once the app's reading thread has ended,
 * and the app reads on a new thread for each link.)
 */
package pelvatia.kdc.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class KDCUsbReaderStandIn {
    /** Plugged-in readers by device name. */
    private static final Map<String, KDCUsbReaderStandIn> plugged = new ConcurrentHashMap<>();

    private final UsbDevice device;
    private final PipedOutputStream toReader = new PipedOutputStream();
    /** What the reader sent, one write each, until the app reads it. */
    private final BlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
    private final KDCReaderStandIn reader;

    public KDCUsbReaderStandIn(String name, int vendorId, int productId) throws IOException {
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new Parcelable[] {control, data});
        // The version string is required by the builder and not read by the app.
        device = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0,
                null, null, "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());

        reader = new KDCReaderStandIn(new PipedInputStream(toReader), new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                toApp.add(Arrays.copyOfRange(b, off, off + len));
            }
        });
    }

    /** The reader behind the device. */
    public KDCReaderStandIn reader() {
        return reader;
    }

    public UsbDevice device() {
        return device;
    }

    /** Plugs the device in; the main looper delivers the broadcast. */
    public void attach() {
        plugged.put(device.getDeviceName(), this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    }

    /** Unplugs the device; the main looper delivers the broadcast. */
    public void detach() {
        plugged.remove(device.getDeviceName());
        toApp.clear();
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Carries bulk transfers between the app and the plugged-in reader of the connection's device. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbConnectionShadow extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
            KDCUsbReaderStandIn r = plugged.get(usbDevice.getDeviceName());
            try {
                if (r != null && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    r.toReader.write(buffer, 0, length);
                    return length;
                }
                // Each of the reader's writes fits the app's 2048-byte reads.
                byte[] bytes = r == null ? null : r.toApp.poll(timeout, TimeUnit.MILLISECONDS);
                if (bytes != null) {
                    System.arraycopy(bytes, 0, buffer, 0, Math.min(length, bytes.length));
                    return Math.min(length, bytes.length);
                }
            } catch (IOException e) {
                return -1;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return -1;
        }
    }
}
