/*
 * Connects to the reader through a bound service app instead of a local transport. setService
 * binds or unbinds the binder, and every other method reads the current service once, forwards the
 * call, and logs any RemoteException. Events come back through one callback object whose two gates
 * the owner switches. State changes go out on a fresh thread, and received data goes straight to
 * the data listener.
 */
package pelvatia.kdc.sdk;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Connection through the reader service app. Each call is forwarded to the service's
 * IEzVSPService binder; the service hands state changes and received bytes back through an
 * IEzVSPCallback. With no service bound, calls return false or null, or do nothing.
 */
class KDCServiceConnection implements KDCConnection {
    private static final String TAG = "KDCServiceConn";

    private static final String SERVICE_STATE_THREAD_NAME = "ServiceStateThread";

    /**
     * Each method copies this into a local once, so a setService(null) running at the same time
     * can't empty it between the null check and the remote call.
     */
    private volatile IEzVSPService mService;
    /**
     * Kept here so it can be sent when a service binds and returned when none is bound.
     */
    private boolean mSecureSocket;

    // Connection observer
    private KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx;
    private KDCConnectionObserver.HandleDataListener dataListener;
    /**
     * Local gates on what the service hands back. Received data waits for
     * ActivateVSPCommunication, as commands do.
     */
    private volatile boolean isConnectionListenerEnabled = true;
    /**
     * Starts false, so received bytes are dropped until enableHandleDataListener(true).
     */
    private volatile boolean isHandleDataListenerEnabled = false;

    /**
     * States are reported on a new thread, as the other connections do: state 6 configures the
     * reader inside the listener, which waits for bytes that come through this same callback.
     */
    private final IEzVSPCallback.Stub mCallback = new IEzVSPCallback.Stub() {
        @Override
        public void onConnectionChangedEx(final KDCDevice device, final int state) {
            LogUtils.LOGD(TAG, "onConnectionChangedEx() " + state);

            // The listener and its gate are read when the thread runs, not when the callback
            // arrived, so a gate change made in between still applies.
            Thread thread = new Thread(SERVICE_STATE_THREAD_NAME) {
                @Override
                public void run() {
                    if (stateListenerEx != null && isConnectionListenerEnabled)
                        stateListenerEx.onConnectionChangedEx(device, state);
                }
            };
            thread.start();
        }

        @Override
        public void onHandleReceivedData(byte[] data, int length) {
            // Data is passed on directly, on the same thread the service calls in on.
            if (dataListener != null && isHandleDataListenerEnabled)
                dataListener.onHandleReceivedData(data, length);
        }
    };

    /**
     * Either listener may be null; the callback then drops those events.
     */
    KDCServiceConnection(KDCConnectionObserver.ConnectionStateListenerEx connectionListener,
                         KDCConnectionObserver.HandleDataListener dataListener,
                         boolean secureSocket) {
        this.stateListenerEx = connectionListener;
        this.dataListener = dataListener;
        mSecureSocket = secureSocket;
    }

    /**
     * With a binder, registers the callback with the service and passes on the secure socket
     * setting. With null, unregisters from the service in use and drops it.
     */
    @Override
    public synchronized void setService(String name, IBinder service) {
        // synchronized keeps a bind and an unbind from interleaving. The other methods take no
        // lock and rely on the volatile read.
        if (service != null) {
            mService = IEzVSPService.Stub.asInterface(service);
            try {
                // A RemoteException here is only logged, and mService stays set even if
                // registration failed.
                mService.registerCallback(name, mCallback);
                mService.enableSecureSocket(mSecureSocket);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            if (mService != null) {
                try {
                    mService.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Cleared even when unregistering threw.
            mService = null;
        }
    }

    @Override
    public boolean connect(KDCDevice device) {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                // A RemoteException falls through to false, the same result as having no service.
                return service.connect(device);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void start() {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                service.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop(boolean isUserRequest) {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                service.stop(isUserRequest);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isConnected() {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                return service.isConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean writeCommand(byte[] command) throws RemoteException {
        // By default the command is sent with the delay.
        return writeCommand(command, true);
    }

    @Override
    public boolean writeCommand(byte[] command, boolean withDelay) throws RemoteException {
        IEzVSPService service = mService;
        // Unlike the other calls, this one lets a RemoteException reach the caller. With no
        // service it returns false without any remote call.
        return service != null && service.writeCommand(command, withDelay);
    }

    @Override
    public boolean isWakeupNeeded() {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                return service.isWakeupNeeded();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void enableSecureSocket(boolean enable) {
        // Stored before the remote call, so a later setService still sends it when no service is
        // bound now.
        mSecureSocket = enable;

        IEzVSPService service = mService;
        if (service != null) {
            try {
                service.enableSecureSocket(enable);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isSecureSocket() {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                return service.isSecureSocket();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Falls back to the local flag when there is no service or the call failed.
        return mSecureSocket;
    }

    @Override
    public KDCDevice getDevice() {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                return service.getDevice();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                return service.getCachedKDCDeviceInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {
        IEzVSPService service = mService;
        if (service != null) {
            try {
                service.setCachedKDCDeviceInfo(deviceInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void enableHandleDataListener(boolean isEnable) {
        // Only changes the local gate; the service is not told.
        isHandleDataListenerEnabled = isEnable;
    }

    @Override
    public void enableConnectionStateListener(boolean isEnable) {
        isConnectionListenerEnabled = isEnable;
    }

    /**
     * The service has no scan.
     */
    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener listener) {
        // Returns false without using the listener, and stopScan does nothing.
        return false;
    }

    @Override
    public void stopScan() {
    }

    @Override
    public void release() {
        // Releasing is the same as unbinding: the callback is unregistered and the service
        // dropped. The listeners stay set.
        setService(null, null);
    }
}
