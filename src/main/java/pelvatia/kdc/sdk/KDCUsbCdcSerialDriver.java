/*
 * Drives a CDC ACM device through Android's USB host API. open finds the communication and data
 * interfaces, picks the bulk IN and OUT endpoints, claims both interfaces and raises DTR and RTS.
 * read and write then move bytes through the inherited buffers under their locks, while
 * setParameters and the control-line setters go out as class control requests. usbDeviceConnection
 * serves as the open flag: close clears it first, and every other method takes a local copy and
 * treats null as closed.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import java.io.IOException;

/**
 * Driver for the reader's USB serial (CDC ACM) interface: bulk transfers on the data interface,
 * line coding and control lines through class requests on the control interface.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class KDCUsbCdcSerialDriver extends KDCUsbSerialDriver {
    // CDC class requests
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;   // host to interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private static final int CONTROL_WAIT_TIME = 5000;  // milliseconds

    /**
     * Null when the device has no communication-class interface; open still succeeds then, but
     * sends no control-line request, and later requests use index 0.
     */
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;

    /**
     * The last values requested; getDTR and getRTS report these, not a state read from the device.
     */
    private boolean dtr = false;
    private boolean rts = false;

    KDCUsbCdcSerialDriver(Context context) {
        super(context);
    }

    /**
     * Claims the CDC interfaces and raises DTR and RTS, as a port opened on a host does. The line
     * coding is left at the device's default. Returns false when the device can't be opened or has
     * no CDC data interface with bulk endpoints.
     */
    @Override
    synchronized boolean open(UsbDevice device) throws IOException {
        // Releases any earlier connection first, so reopening does not leave the old one claimed.
        close();

        controlInterface = null;
        dataInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM)
                controlInterface = usbInterface;
            else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                dataInterface = usbInterface;
        }
        if (dataInterface == null)
            return false;

        readEndpoint = null;
        writeEndpoint = null;
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
                    readEndpoint = endpoint;
                else
                    writeEndpoint = endpoint;
            }
        }
        // Both endpoints are checked before openDevice, so returning false here leaves nothing
        // open.
        if (readEndpoint == null || writeEndpoint == null)
            return false;

        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null)
            return false;

        // The true flag makes Android detach a kernel driver bound to the interface. If either
        // claim fails, the connection is closed and the call throws instead of returning false.
        if ((controlInterface != null && !connection.claimInterface(controlInterface, true))
                || !connection.claimInterface(dataInterface, true)) {
            connection.close();
            throw new IOException("Could not claim the CDC interfaces");
        }

        // The connection is published only after both claims succeed, so read and write never see
        // a half-opened device.
        usbDevice = device;
        usbDeviceConnection = connection;

        if (controlInterface != null) {
            dtr = true;
            rts = true;
            try {
                // A failed control-line request undoes the open before the exception is rethrown.
                setControlLines();
            } catch (IOException e) {
                close();
                throw e;
            }
        }
        return true;
    }

    /**
     * Safe to call any number of times, also while read() blocks on another thread.
     */
    @Override
    synchronized void close() throws IOException {
        // Taking and clearing the field first makes a second call find null and do nothing. A read
        // that then gets -1 sees the null field and returns 0 instead of throwing.
        UsbDeviceConnection connection = usbDeviceConnection;
        usbDeviceConnection = null;

        if (connection != null) {
            if (controlInterface != null)
                connection.releaseInterface(controlInterface);
            connection.releaseInterface(dataInterface);
            connection.close();
        }
    }

    /**
     * Returns 0 on timeout or once closed. Throws when the device is gone, so the caller can
     * report the loss.
     */
    @Override
    int read(byte[] dest, int timeoutMillis) throws IOException {
        // The local copy keeps one connection for the whole call even if close clears the field
        // meanwhile.
        UsbDeviceConnection connection = usbDeviceConnection;
        if (connection == null)
            return 0;

        synchronized (readBufferLock) {
            // Asks for at most the smaller of dest and the shared buffer, so a 64-byte dest never
            // requests more than 64 bytes.
            int readLength = Math.min(dest.length, readBuffer.length);
            int numBytes = connection.bulkTransfer(readEndpoint, readBuffer, readLength, timeoutMillis);

            // -1 stands for both a timeout and an error
            if (numBytes < 0) {
                // Tells a timeout from a detach by checking whether the device is still in the USB
                // manager's list. The null check keeps a read ended by close from throwing.
                if (usbDeviceConnection != null && !usbManager.getDeviceList().containsValue(usbDevice))
                    throw new IOException("USB device is detached");

                return 0;
            }

            // The copy stays under the lock because another read would overwrite the shared
            // buffer.
            System.arraycopy(readBuffer, 0, dest, 0, numBytes);
            return numBytes;
        }
    }

    /**
     * Writes all bytes, in pieces of at most the write buffer's size. Throws when a transfer
     * fails.
     */
    @Override
    int write(byte[] src, int timeoutMillis) throws IOException {
        UsbDeviceConnection connection = usbDeviceConnection;
        if (connection == null)
            throw new IOException("USB device is not open");

        // A short transfer advances offset by the bytes actually sent. For example, with a 64-byte
        // buffer, 100 bytes go out as 64 and then 36.
        int offset = 0;
        while (offset < src.length) {
            int numBytes;
            synchronized (writeBufferLock) {
                int writeLength = Math.min(src.length - offset, writeBuffer.length);
                System.arraycopy(src, offset, writeBuffer, 0, writeLength);
                numBytes = connection.bulkTransfer(writeEndpoint, writeBuffer, writeLength, timeoutMillis);
            }

            // Zero also counts as failure, which keeps the loop from spinning without progress.
            if (numBytes <= 0)
                throw new IOException("USB write failed: " + numBytes);

            offset += numBytes;
        }

        return offset;
    }

    @Override
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // Stop bit codes 1, 3 (1.5) and 2 are sent as 0, 1 and 2
        int charFormat = (stopBits == STOPBITS_2) ? 2 : (stopBits == STOPBITS_1_5) ? 1 : 0;

        // Seven bytes: the baud rate little-endian in four bytes, then stop-bit code, parity and
        // data bits, each cut to one byte. For example, 9600 becomes 0x80 0x25 0x00 0x00.
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits
        };
        sendAcmControlMessage(SET_LINE_CODING, 0, lineCoding);
    }

    /**
     * The input lines come in CDC notifications, which this driver does not read.
     */
    @Override
    boolean getCD() throws IOException {
        return false;
    }

    @Override
    boolean getCTS() throws IOException {
        return false;
    }

    @Override
    boolean getDSR() throws IOException {
        return false;
    }

    @Override
    boolean getDTR() throws IOException {
        return dtr;
    }

    @Override
    boolean getRI() throws IOException {
        return false;
    }

    @Override
    boolean getRTS() throws IOException {
        return rts;
    }

    @Override
    void setDTR(boolean on) throws IOException {
        // The field is set before the request, so it keeps the new value even when the request
        // throws.
        dtr = on;
        setControlLines();
    }

    @Override
    void setRTS(boolean on) throws IOException {
        rts = on;
        setControlLines();
    }

    /**
     * CDC ACM has no flow control request.
     */
    @Override
    void setFlowControl(int flowControl) throws IOException {
    }

    private void setControlLines() throws IOException {
        // DTR is bit 0 and RTS is bit 1 of the request value, so both on gives 3; there is no data
        // stage.
        sendAcmControlMessage(SET_CONTROL_LINE_STATE, (dtr ? 0x1 : 0) | (rts ? 0x2 : 0), null);
    }

    private void sendAcmControlMessage(int request, int value, byte[] buffer) throws IOException {
        UsbDeviceConnection connection = usbDeviceConnection;
        if (connection == null)
            throw new IOException("USB device is not open");

        // Index 0 is used when no control interface was found, and any negative return from the
        // transfer counts as failure.
        int index = (controlInterface != null) ? controlInterface.getId() : 0;
        int length = (buffer != null) ? buffer.length : 0;
        if (connection.controlTransfer(USB_RT_ACM, request, value, index, buffer, length, CONTROL_WAIT_TIME) < 0)
            throw new IOException("USB control request " + request + " failed");
    }
}
