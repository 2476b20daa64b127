/*
 * Stand-in for a KDC reader on Bluetooth LE, for tests under Robolectric. It advertises the UART
 * service on the LE scanner (a scan started later finds it), offers that service with its TX
 * (write) and RX (notify) characteristics to the GATT client the app opens on its device, and
 * takes the link when the main looper next runs, after connectGatt has returned. What the app
 * writes to TX goes to a KDCReaderStandIn (reader()), which plays the reader's side of the
 * protocol; what that reader sends comes back as RX notifications of at most 20 bytes. It invents
 * no values: the device with its name and type, the serial and the replies come from its driver.
 *
 * Robolectric's GATT shadow keeps only the last write; GattShadow (used with
 * @Config(shadows = ...)) hands every TX write to the reader.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class KDCLeReaderStandIn {
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final PipedOutputStream toReader = new PipedOutputStream();
    private final KDCReaderStandIn reader;
    private volatile BluetoothGatt gatt;

    /** Starts advertising as the given LE device. */
    public KDCLeReaderStandIn(BluetoothDevice device) throws IOException {
        service.addCharacteristic(new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // This CCCD can only be written, while the Bluetooth specification makes it both readable
        // and writable on a real peripheral.
        rx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        reader = new KDCReaderStandIn(new PipedInputStream(toReader), new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                notifyApp(Arrays.copyOfRange(b, off, off + len));
            }
        });

        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(newGatt -> {
            GattShadow shadow = Shadow.extract(newGatt);
            shadow.reader = this;
            shadow.addDiscoverableService(service);
            gatt = newGatt;
            new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
        });

        // Advertising data: the complete list of 128-bit service UUIDs, holding the UART service.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07).putLong(UART.getLeastSignificantBits()).putLong(UART.getMostSignificantBits());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // RSSI and timestamp are fixed at 0, while a real scan reports the measured signal
        // strength and the time the device was seen.
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.array()), 0, 0));
    }

    /** The reader behind the link. */
    public KDCReaderStandIn reader() {
        return reader;
    }

    /** Sends the bytes as RX notifications, while the link is open. */
    private void notifyApp(byte[] bytes) {
        BluetoothGatt link = gatt;
        ShadowBluetoothGatt shadow = link == null ? null : Shadow.extract(link);
        // Notifications go out whether or not the app has written the CCCD, while a real
        // peripheral notifies only after the client writes it.
        for (int i = 0; i < bytes.length && shadow != null && shadow.isConnected(); i += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            rx.setValue(chunk);
            shadow.getGattCallback().onCharacteristicChanged(link, rx, chunk);
        }
    }

    /** Hands every write to TX to the reader of the device it was opened on. */
    @Implements(BluetoothGatt.class)
    public static class GattShadow extends ShadowBluetoothGatt {
        private volatile KDCLeReaderStandIn reader;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            KDCLeReaderStandIn r = reader;
            if (r != null && TX.equals(characteristic.getUuid())) {
                try {
                    r.toReader.write(characteristic.getValue());
                } catch (IOException e) {
                    return false;
                }
            }
            return super.writeCharacteristic(characteristic);
        }
    }
}
