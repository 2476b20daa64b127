/*
 * Relays connection events and printer replies from a ServiceManager to a UI Handler, turning raw
 * reply bytes into UI messages. handleMessage forwards most events as they arrive. When the
 * connection reaches state 2 it first asks for the model name and reports the connection only
 * after that reply comes back, using the static BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME
 * flag. Callers set mCurrentProcess before a command so that parseReadData knows how to read the
 * next reply. A CountDownTimer disconnects if no model name arrives.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bixolon.labelprinter.BixolonLabelPrinter;

import java.util.Arrays;

public class PrinterHandler extends Handler {

    private static final String TAG = "PrinterHandler";
    private final static boolean D = false;

    private ServiceManager mServiceManager;
    private Handler mUiHandler;

    /**
     * Chooses how parseReadData reads the next reply. Each handled reply sets it back to 0, and
     * data that arrives while it is 0 matches no case and is dropped.
     */
    private int mCurrentProcess;

    /**
     * Model-name timeout started in state 1. It is cancelled and cleared once a model-name reply
     * has been parsed.
     */
    private CountDownTimer countDownTimer = null;

    /**
     * Handler's no-looper constructor binds this handler to the looper of the calling thread.
     */
    public PrinterHandler( ServiceManager serviceManager, Context context, Handler uiHandler ) {
        mServiceManager = serviceManager;
        mUiHandler = uiHandler;
        mCurrentProcess = 0;
    }

    /**
     * Lets the caller choose the thread that runs handleMessage.
     */
    public PrinterHandler( ServiceManager serviceManager, Context context, Handler uiHandler, Looper looper ) {
        super( looper );
        mServiceManager = serviceManager;
        mUiHandler = uiHandler;
        mCurrentProcess = 0;
    }

    public int getCurrentProcess() {
        return mCurrentProcess;
    }

    public void setCurrentProcess( int process ) {
        mCurrentProcess = process;
    }

    @Override
    public void handleMessage( Message msg ) {
        switch ( msg.what ) {
            case 1:
                // state change
                if ( msg.arg1 == 2 ) {
                    // connected: ask the printer for its model name before reporting the state
                    BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = true;
                    try {
                        // Waits 300 ms before the model-name request. This blocks this handler's
                        // thread, so no other message is handled during the wait.
                        Thread.sleep( 300 );

                    } catch ( InterruptedException e ) {
                        e.printStackTrace();
                    }
                    // The reply comes back as a case 2 message. Because the flag is now set,
                    // parseReadData treats it as the model name, and the UI learns of the
                    // connection only then.
                    mServiceManager.executeCommand( 5, 0 );
                } else if ( msg.arg1 == 1 ) {
                    mUiHandler.obtainMessage( msg.what, msg.arg1, msg.arg2 ).sendToTarget();

                    // Starts the timeout only if no model name is known yet.
                    if ( mServiceManager.getPrinterModel().equals( "" ) ) {
                        // give up if no model name arrived within 10 seconds
                        countDownTimer = new CountDownTimer( 10 * 1000, 10 * 1000 ) {
                            @Override
                            public void onTick( long millisUntilFinished ) {
                            }

                            @Override
                            public void onFinish() {
                                if ( mServiceManager.getPrinterModel().equals( "" ) ) {
                                    mServiceManager.disconnect();
                                    // Still no model after 10 seconds, so it reports state 0 to
                                    // the UI after disconnecting.
                                    mUiHandler.obtainMessage( 1, 0, -1, null ).sendToTarget();
                                }
                            }
                        };
                        countDownTimer.start();
                    }
                } else {
                    mUiHandler.obtainMessage( msg.what, msg.arg1, msg.arg2 ).sendToTarget();
                }
                break;
            case 2:
                parseReadData( ( byte[] ) msg.obj );
                break;
            case 3:
                break;
            case 4:
                // Copies the bundle value into a fresh message. mUiHandler.sendMessage retargets
                // that message to the UI handler.
                String connectedDeviceName = msg.getData().getString( "device_name" );
                msg = obtainMessage( 4 );
                Bundle bundle = new Bundle();
                bundle.putString( "device_name", connectedDeviceName );
                msg.setData( bundle );
                mUiHandler.sendMessage( msg );
                break;
            case 5:
                String toast = msg.getData().getString( "toast" );
                msg = obtainMessage( 5 );
                bundle = new Bundle();
                bundle.putString( "toast", toast );
                msg.setData( bundle );
                mUiHandler.sendMessage( msg );
                // Clears the stored model along with the toast, so the next state-1 event starts
                // the timeout again.
                mServiceManager.setPrinterModel( "" );
                break;
            case 6:
                String log = msg.getData().getString( "log" );
                msg = obtainMessage( 6 );
                bundle = new Bundle();
                bundle.putString( "log", log );
                msg.setData( bundle );
                mUiHandler.sendMessage( msg );
                break;
            case 7:
            case 10:
            case 12:
                mUiHandler.obtainMessage( msg.what, msg.obj ).sendToTarget();
                break;
        }

    }

    /**
     * Holds line-based replies that arrive over several reads. It persists between calls until a
     * full reply is parsed.
     */
    public byte[] tempBuffer = new byte[1024];
    public int tempPos = 0;

    private void parseReadData( byte[] message ) {
        switch ( mCurrentProcess ) {
            case 3:
                mCurrentProcess = 0;
                // Passes on only the first byte of the reply. For process 4 it passes the first
                // two bytes.
                mUiHandler.obtainMessage( 2, 2, -1, Arrays.copyOfRange( message, 0, 1 ) ).sendToTarget();
                break;
            case 4:
                mCurrentProcess = 0;
                mUiHandler.obtainMessage( 2, 2, -1, Arrays.copyOfRange( message, 0, 2 ) ).sendToTarget();
                break;
            case 5:
            case 6:
                // collect bytes until the response ends with a line feed
                for ( int i = 0; message != null && i < message.length && tempPos < tempBuffer.length; i++ ) {
                    tempBuffer[ tempPos++ ] = message[ i ];
                }

                if ( message == null || message.length == 0 ) {
                    break;
                }
                byte marker = message[ message.length - 1 ];
                // Only a chunk whose last byte is a line feed completes a reply. Otherwise the
                // bytes stay in the buffer for the next read.
                if ( marker != 0x0A ) {
                    break;
                }

                // the response text runs up to the carriage return
                int textLength = 0;
                // The text ends at the first CR. "ABC\r\n" gives textLength = 3 and the response
                // "ABC". With no CR, or a 0x00 first, textLength stays 0 and the response is empty.
                for ( int i = 0; i < tempBuffer.length; i++ ) {
                    if ( tempBuffer[ i ] == 0x00 ) {
                        break;
                    }
                    if ( tempBuffer[ i ] == 0x0D ) {
                        textLength = i;
                        break;
                    }
                }
                String response = new String( tempBuffer, 0, textLength );
                // Clears the buffer so the zero check in the scan above works for the next reply.
                Arrays.fill( tempBuffer, ( byte ) 0x00 );
                tempPos = 0;

                // True only while a model-name request sent on connect is pending.
                if ( BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME ) {
                    mServiceManager.setPrinterModel( response );

                    // An empty model name counts as a failed connection, so the UI gets state 0
                    // with the empty response. Either outcome stops the timeout.
                    if ( mServiceManager.getPrinterModel().equals( "" ) ) {
                        mUiHandler.obtainMessage( 1, 0, -1, response ).sendToTarget();
                        if ( countDownTimer != null ) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                    } else {
                        // arg2 carries the printer inch value that ServiceManager reports for the
                        // model just stored.
                        mUiHandler.obtainMessage( 1, 2, mServiceManager.getPrinterInch(), response ).sendToTarget();
                        if ( countDownTimer != null ) {
                            countDownTimer.cancel();
                            countDownTimer = null;
                        }
                    }
                    mCurrentProcess = 0;
                    BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
                    break;
                } else {
                    mUiHandler.obtainMessage( 2, mCurrentProcess, -1, response ).sendToTarget();
                    mCurrentProcess = 0;
                    break;
                }
            case 7:
                int responseLength = mServiceManager.getResponseLength();
                // Trims the reply to the expected length when that length is set and shorter than
                // the data. For example, a length of 4 with 10 bytes received gives the first 4
                // bytes. Otherwise all bytes are used.
                if ( responseLength > 0 && responseLength < message.length ) {
                    response = new String( message, 0, responseLength );
                } else {
                    response = new String( message );
                }
                mUiHandler.obtainMessage( 2, 7, -1, response ).sendToTarget();
                mCurrentProcess = 0;
                break;
        }
    }
}
