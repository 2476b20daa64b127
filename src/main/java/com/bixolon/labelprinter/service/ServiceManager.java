/*
 * Owns at most one LinkThread at a time, which opens an RFCOMM socket to the given address and
 * then reads from it until it ends. connect and disconnect replace or drop that thread under the
 * monitor. The thread reports back through linkUp and linkEnded, which compare it with mLinkThread
 * so that a replaced thread changes nothing. Writes go straight to the published output stream
 * from the caller's thread, and the model name set from outside drives getPrinterInch.
 */
package com.bixolon.labelprinter.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps the Bluetooth serial link to the printer. It tells the PrinterHandler the link state
 * (what 1: 0 none, 1 connecting, 2 connected), each chunk it reads (what 2) and a lost or failed
 * link (what 5, a toast).
 */
public class ServiceManager {

    // serial port profile
    private static final UUID SPP_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );

    private PrinterHandler mPrinterHandler;
    private LinkThread mLinkThread;
    /**
     * Volatile because write reads it without the monitor while linkUp publishes it from the link
     * thread.
     */
    private volatile OutputStream mOutStream;
    private volatile int mState = 0;

    private String mPrinterModel = "";

    public void setPrinterHandler( PrinterHandler printerHandler ) {
        mPrinterHandler = printerHandler;
    }

    public boolean isConnected() {
        return mState == 2;
    }

    /**
     * Opens the link in the background; the states follow as messages.
     */
    public synchronized void connect( String address ) {
        // Closing the old socket makes its thread fail, and linkEnded then finds it replaced and
        // reports nothing.
        if ( mLinkThread != null ) {
            mLinkThread.cancel();
        }
        // Cleared so writes made before the new link is up send nothing instead of reaching the
        // old printer.
        mOutStream = null;
        mLinkThread = new LinkThread( BluetoothAdapter.getDefaultAdapter().getRemoteDevice( address ) );
        // Posted before the thread starts, so the handler always sees state 1 ahead of the 2 or 0
        // that the thread reports.
        setState( 1 );
        mLinkThread.start();
    }

    public synchronized void disconnect() {
        if ( mLinkThread != null ) {
            mLinkThread.cancel();
            // Nulled before setState so the ending thread's linkEnded returns early and no
            // lost-connection toast follows a deliberate disconnect.
            mLinkThread = null;
        }
        mOutStream = null;
        mPrinterModel = "";
        setState( 0 );
    }

    /**
     * Writes to the printer and returns once written; without a link nothing is sent.
     */
    public void write( byte[] data ) {
        // Read once so a disconnect between the check and the write cannot turn it into null.
        OutputStream out = mOutStream;
        if ( out == null ) {
            return;
        }
        try {
            out.write( data );
            out.flush();
        } catch ( IOException e ) {
            // A failed write is only logged; the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * The reply is parsed by the PrinterHandler as the given process.
     */
    public void executeCommand( int process, int value ) {
        // Set before the command goes out so the reply is read as this process; executeCommand(7,
        // 1) sends "COMMAND 7,1\r\n".
        mPrinterHandler.setCurrentProcess( process );
        write( ( "COMMAND " + process + "," + value + "\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
    }

    public String getPrinterModel() {
        return mPrinterModel;
    }

    public void setPrinterModel( String model ) {
        mPrinterModel = model;
    }

    /**
     * The first digit in the model name is the printer's width in inches; 0 when it has none.
     */
    public int getPrinterInch() {
        // Only the first digit counts, so a model "X42" gives 4 and an empty model gives 0.
        for ( char c : mPrinterModel.toCharArray() ) {
            if ( Character.isDigit( c ) ) {
                return c - '0';
            }
        }
        return 0;
    }

    /**
     * No command here sets a reply length, so a process 7 reply is taken whole.
     */
    public int getResponseLength() {
        return 0;
    }

    private void setState( int state ) {
        mState = state;
        mPrinterHandler.obtainMessage( 1, state, -1 ).sendToTarget();
    }

    private synchronized void linkUp( LinkThread link, OutputStream out ) {
        // A thread replaced by a later connect publishes nothing.
        if ( mLinkThread == link ) {
            mOutStream = out;
            setState( 2 );
        }
    }

    private synchronized void linkEnded( LinkThread link, String toast ) {
        // a link closed by disconnect() or a newer connect() reports nothing
        if ( mLinkThread != link ) {
            return;
        }
        mLinkThread = null;
        mOutStream = null;
        // The toast goes out before state 0, so the handler sees the reason first.
        Message msg = mPrinterHandler.obtainMessage( 5 );
        Bundle bundle = new Bundle();
        bundle.putString( "toast", toast );
        msg.setData( bundle );
        mPrinterHandler.sendMessage( msg );
        setState( 0 );
    }

    /**
     * Connects, then reads until the link ends.
     */
    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;
        /**
         * Volatile so cancel, called from another thread, sees the socket that run created.
         */
        private volatile BluetoothSocket mSocket;

        LinkThread( BluetoothDevice device ) {
            mDevice = device;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord( SPP_UUID );
                mSocket.connect();
                in = mSocket.getInputStream();
                linkUp( this, mSocket.getOutputStream() );
            } catch ( IOException e ) {
                linkEnded( this, "Unable to connect device" );
                return;
            }
            byte[] buffer = new byte[ 1024 ];
            try {
                int bytes;
                // read returns -1 at the end of the stream, and cancel's close makes it throw;
                // both leave the loop.
                while ( ( bytes = in.read( buffer ) ) > 0 ) {
                    // Copied because the next read reuses buffer while the message may still be
                    // queued.
                    mPrinterHandler.obtainMessage( 2, bytes, -1, Arrays.copyOf( buffer, bytes ) ).sendToTarget();
                }
            } catch ( IOException e ) {
                // the link broke or was closed
            }
            // Reached after a normal end, a failure and a cancel alike; linkEnded tells them apart
            // by whether this thread is still current.
            linkEnded( this, "Device connection was lost" );
        }

        void cancel() {
            try {
                if ( mSocket != null ) {
                    // Wakes run from a blocking connect or read.
                    mSocket.close();
                }
            } catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }
}
