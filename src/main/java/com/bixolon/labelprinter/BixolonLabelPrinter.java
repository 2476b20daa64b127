/*
 * Presents the printer to the app as a label builder on top of a ServiceManager link and a
 * PrinterHandler. The constructor wires the handler into the manager. The draw methods only append
 * text lines to mBuffer, and print sends mBuffer plus a PRINT line as UTF-8 in one write. The
 * buffer survives print, so it must be cleared between labels or the next print repeats the old
 * drawing.
 */
package com.bixolon.labelprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.labelprinter.service.PrinterHandler;
import com.bixolon.labelprinter.service.ServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * The label printer as the app sees it. Drawing appends one command line per call to a buffer,
 * "NAME arg,arg,...\r\n" with the arguments in call order and the text or data last; print sends
 * the buffer. The printer's state and model reach the app's handler through the PrinterHandler.
 */
public class BixolonLabelPrinter {

    // set by the PrinterHandler while the model query is answered
    public static boolean MESSAGE_CHECKED_MODEL_NAME = false;

    private final ServiceManager mServiceManager;
    private final PrinterHandler mPrinterHandler;
    private final StringBuilder mBuffer = new StringBuilder();

    public BixolonLabelPrinter( Context context, Handler handler, Looper looper ) {
        mServiceManager = new ServiceManager();
        if ( looper == null ) {
            mPrinterHandler = new PrinterHandler( mServiceManager, context, handler );
        } else {
            mPrinterHandler = new PrinterHandler( mServiceManager, context, handler, looper );
        }
        // Must come before connect, because the manager posts every link state and received chunk
        // to this handler.
        mServiceManager.setPrinterHandler( mPrinterHandler );
    }

    /**
     * Posts message 7 with the bonded devices, or null when there are none.
     */
    public void findBluetoothPrinters() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        // An empty bond list also becomes null, so the receiver of message 7 handles "no printers"
        // the same way as a device without a Bluetooth adapter.
        if ( devices != null && devices.isEmpty() ) {
            devices = null;
        }
        mPrinterHandler.obtainMessage( 7, devices ).sendToTarget();
    }

    /**
     * port 0 is Bluetooth, the only one here.
     */
    public void connect( String address, int port ) {
        // The port argument is not used.
        mServiceManager.connect( address );
    }

    public boolean isConnected() {
        return mServiceManager.isConnected();
    }

    public void disconnect() {
        mServiceManager.disconnect();
    }

    public void drawBlock( int x1, int y1, int x2, int y2, int mode, int thickness ) {
        mBuffer.append( line( "BLOCK", x1, y1, x2, y2, mode, thickness ) );
    }

    public void drawText( String data, int x, int y, int font, int width, int height, int spacing,
                          int rotation, boolean reverse, boolean bold, int alignment ) {
        mBuffer.append( line( "TEXT", x, y, font, width, height, spacing, rotation, reverse, bold, alignment, data ) );
    }

    public void drawQrCode( String data, int x, int y, int model, int eccLevel, int size, int rotation ) {
        mBuffer.append( line( "QR", x, y, model, eccLevel, size, rotation, data ) );
    }

    /**
     * Sends the buffer and the print command; returns once they are written. The buffer is kept.
     */
    public void print( int set, int copies ) {
        // For example drawBlock(0,0,10,10,1,2) then print(1,2) sends "BLOCK 0,0,10,10,1,2\r\nPRINT
        // 1,2\r\n".
        String label = mBuffer + line( "PRINT", set, copies );
        // Without a link the manager drops the bytes silently, so print gives no sign that nothing
        // was sent.
        mServiceManager.write( label.getBytes( StandardCharsets.UTF_8 ) );
    }

    public void clearBuffer() {
        mBuffer.setLength( 0 );
    }

    private static String line( String name, Object... args ) {
        StringBuilder line = new StringBuilder( name );
        for ( int i = 0; i < args.length; i++ ) {
            // The first argument follows a space and the rest follow a comma, and booleans appear
            // as true or false. A call with no arguments yields just the name, and line("QR", 5,
            // 6, "x") gives "QR 5,6,x\r\n".
            line.append( i == 0 ? ' ' : ',' ).append( args[ i ] );
        }
        return line.append( "\r\n" ).toString();
    }
}
