/*
 * Stand-in for the Bluetooth label printer, a device: it plays the printer at the far end of
 * Robolectric's Bluetooth socket. It keeps every byte the app sends. When the model query comes,
 * it answers with the reply its driver gave, part by part, each part once the app has read the one
 * before; it answers nothing else, and nothing when it was given no reply. On the test class path
 * only.
 */
package com.bixolon.labelprinter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.shadow.api.Shadow.extract;

public class PrinterStandIn extends Thread {
    // the model query as ServiceManager.executeCommand(5, 0) writes it
    private static final String MODEL_QUERY = "COMMAND 5,0\r\n";

    private final BluetoothSocket socket;
    private final String[] modelReply;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public PrinterStandIn( BluetoothDevice printer, String... modelReply ) throws IOException {
        // Robolectric serves one socket whatever the UUID: the one the app connects
        socket = printer.createRfcommSocketToServiceRecord( null );
        this.modelReply = modelReply;
        setDaemon( true );
    }

    /**
     * What the app has sent so far.
     */
    public synchronized String received() throws IOException {
        InputStream fromApp = ( ( ShadowBluetoothSocket ) extract( socket ) ).getOutputStreamSink();
        byte[] buffer = new byte[ 1024 ];
        while ( fromApp.available() > 0 ) {
            received.write( buffer, 0, fromApp.read( buffer, 0, Math.min( buffer.length, fromApp.available() ) ) );
        }
        return new String( received.toByteArray(), StandardCharsets.UTF_8 );
    }

    @Override
    public void run() {
        try {
            while ( !received().contains( MODEL_QUERY ) ) {
                Thread.sleep( 5 );
            }
            OutputStream toApp = ( ( ShadowBluetoothSocket ) extract( socket ) ).getInputStreamFeeder();
            // Only the first model query is answered: afterwards the thread only drains what the
            // app sends, while a real printer replies each time it is asked.
            for ( String part : modelReply ) {
                toApp.write( part.getBytes( StandardCharsets.UTF_8 ) );
                toApp.flush();
                while ( socket.getInputStream().available() > 0 ) {
                    Thread.sleep( 5 );
                }
            }
            // This thread wrote the reply, so it must live on: the app's pipe breaks once it ends.
            while ( true ) {
                received();
                Thread.sleep( 5 );
            }
        } catch ( IOException | InterruptedException e ) {
            throw new IllegalStateException( e );
        }
    }
}
