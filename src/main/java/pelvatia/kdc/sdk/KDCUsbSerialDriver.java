package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.IOException;

/**
 * Base for USB serial drivers. Subclasses implement open, close, read, write and line control;
 * this class holds the UsbManager, the endpoints and the transfer buffers.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
abstract class KDCUsbSerialDriver {
    /**
     * Values passed as baudRate to setParameters.
     */
    protected static final int BAUDRATE_9600    = 9600;    // 9600baud
    protected static final int BAUDRATE_14400   = 14400;   // 14400baud
    protected static final int BAUDRATE_28800   = 28800;   // 28800baud
    protected static final int BAUDRATE_19200   = 19200;   // 19200baud
    protected static final int BAUDRATE_38400   = 38400;   // 38400baud
    protected static final int BAUDRATE_57600   = 57600;   // 57600baud
    protected static final int BAUDRATE_115200  = 115200;  //115200baud

    protected static final int DATABITS_5       = 5;       // data bits
    protected static final int DATABITS_6       = 6;
    protected static final int DATABITS_7       = 7;
    protected static final int DATABITS_8       = 8;

    protected static final int STOPBITS_1       = 1;       // stop bits
    protected static final int STOPBITS_2       = 2;
    /**
     * Stop bit values are codes, not counts. 1.5 stop bits is encoded as 3.
     */
    protected static final int STOPBITS_1_5     = 3;

    protected static final int PARITY_NONE      = 0;       // parity
    protected static final int PARITY_ODD       = 1;
    protected static final int PARITY_EVEN      = 2;
    protected static final int PARITY_MARK      = 3;
    protected static final int PARITY_SPACE     = 4;

    /**
     * Flow control codes are 0, 1, 2 and 4, passed to setFlowControl.
     */
    protected static final int FLOWCONTROL_NONE     = 0;   // flow control
    protected static final int FLOWCONTROL_RTSCTS   = 1;
    protected static final int FLOWCONTROL_DTRDSR   = 2;
    protected static final int FLOWCONTROL_XONXOFF  = 4;

    private static final int DEFAULT_READ_BUFFER_SIZE = 2048;
    private static final int DEFAULT_WRITE_BUFFER_SIZE = 2048;

    /**
     * The setters replace the buffer arrays under these locks. Code using readBuffer or
     * writeBuffer must hold the same lock to work on one array throughout.
     */
    protected final Object readBufferLock = new Object();
    protected final Object writeBufferLock = new Object();

    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;

    protected UsbManager usbManager;
    protected UsbDevice usbDevice;
    protected UsbDeviceConnection usbDeviceConnection;

    protected byte[] readBuffer;
    protected byte[] writeBuffer;

    /**
     * Buffers start at 2048 bytes each. The context is used only to look up the USB service.
     */
    public KDCUsbSerialDriver(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        readBuffer = new byte[DEFAULT_READ_BUFFER_SIZE];
        writeBuffer = new byte[DEFAULT_WRITE_BUFFER_SIZE];
    }

    abstract boolean open(UsbDevice device) throws IOException;
    abstract void close() throws IOException;
    abstract int read(final byte[] dest, int timeoutMillis) throws IOException;
    abstract int write(final byte[] src, final int timeoutMillis) throws IOException;

    /**
     * Sets various serial port parameters.
     *
     * @param baudRate one of {@code BAUDRATE_} values in the {@link KDCUsbSerialDriver} class.
     * @param dataBits one of {@code DATABITS_} values in the {@link KDCUsbSerialDriver} class.
     * @param stopBits one of {@code STOPBITS_} values in the {@link KDCUsbSerialDriver} class.
     * @param parity one of {@code PARITY_} values in the {@link KDCUsbSerialDriver} class.
     * @throws IOException if operation is failed
     */
    abstract void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Returns the current state of the CD (Carrier Detect indicator).
     * @return the current state of the CD
     * @throws IOException if the operation fails
     */
    abstract boolean getCD() throws IOException;

    /**
     * Returns the current state of the CTS received.
     * @return the current state of the CTS
     * @throws IOException if the operation fails
     */
    abstract boolean getCTS() throws IOException;

    /**
     * Returns the current state of the DSR received.
     * @return the current state of the DSR
     * @throws IOException if the operation fails
     */
    abstract boolean getDSR() throws IOException;

    /**
     * Returns the current state of the DTR transmitted.
     * @return the current state of the DTR
     * @throws IOException if the operation fails
     */
    abstract boolean getDTR() throws IOException;

    /**
     * Returns the current state of the RI received.
     * @return the current state of the RI
     * @throws IOException if the operation fails
     */
    abstract boolean getRI() throws IOException;

    /**
     * Returns the current state of the RTS transmitted.
     * @return the current state of the RTS
     * @throws IOException if the operation fails
     */
    abstract boolean getRTS() throws IOException;

    /**
     * Sets the current state of the DTR transmitted.
     * @param on DTR on/off.
     * @throws IOException if the operation fails
     */
    abstract void setDTR(boolean on) throws IOException;

    /**
     * Sets the current state of the RTS transmitted.
     * @param on RTS on/off.
     * @throws IOException if the operation fails
     */
    abstract void setRTS(boolean on) throws IOException;

    /**
     * Sets serial port's flow control.
     *
     * @param flowControl a flow control value, one of {@code FLOWCONTROL_*} values in the {@link KDCUsbSerialDriver} class.
     * @throws IOException if operation is failed
     */
    abstract void setFlowControl(int flowControl) throws IOException;

    /**
     * Returns the current {@link UsbDevice}.
     * @return the current {@code UsbDevice}.
     */
    final UsbDevice getDevice() {
        return usbDevice;
    }

    /**
     * Sets the read buffer size by re-creating it.
     * @param size Size of the read buffer in bytes.
     */
    final void setReadBufferSize(int size) {
        // A different size replaces the array and discards its contents. The same size keeps the
        // current array. A negative size throws NegativeArraySizeException.
        synchronized (readBufferLock) {
            if (size != readBuffer.length) {
                readBuffer = new byte[size];
            }
        }
    }

    /**
     * Sets the write buffer size by re-creating it.
     * @param size Size of the write buffer in bytes.
     */
    final void setWriteBufferSize(int size) {
        synchronized (writeBufferLock) {
            if (size != writeBuffer.length) {
                writeBuffer = new byte[size];
            }
        }
    }
}
