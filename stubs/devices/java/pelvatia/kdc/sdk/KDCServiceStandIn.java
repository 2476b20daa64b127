/*
 * Stand-in for the reader service app, for tests under Robolectric: a bound IEzVSPService that
 * carries bytes between its one reader, a KDCReaderStandIn (reader()), and the app that registered
 * its callback. install() makes it a service answering the given actions and hands it out when
 * the app binds. connect() takes the link to the reader at once and reports it (state 3) with the
 * device the app asked for; stop() ends a link (state 0). Without a link it refuses writes and
 * drops what the reader sends. It keeps the device info the app caches in it, and asks for a
 * wakeup before each command, as its Bluetooth link to the reader does. It invents no values:
 * the serial and the replies come from its driver.
 */
package pelvatia.kdc.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class KDCServiceStandIn extends IEzVSPService.Stub {
    private final PipedOutputStream toReader = new PipedOutputStream();
    private final KDCReaderStandIn reader;
    private final AtomicInteger carried = new AtomicInteger();
    private volatile IEzVSPCallback callback;
    private volatile KDCDevice device;
    private volatile KDCDeviceInfo cachedInfo;
    private volatile boolean linked;
    private volatile boolean secureSocket;

    public KDCServiceStandIn() throws IOException {
        reader = new KDCReaderStandIn(new PipedInputStream(toReader), new PipedOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                IEzVSPCallback app = callback;
                if (linked && app != null) {
                    try {
                        app.onHandleReceivedData(Arrays.copyOfRange(b, off, off + len), len);
                    } catch (RemoteException e) {
                        throw new IOException(e);
                    }
                    carried.addAndGet(len);
                }
            }
        });
    }

    /** Installs the service app as the given component, answering the given intent actions. */
    public void install(ComponentName component, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        for (String action : actions) {
            packageManager.addIntentFilterForService(component, new IntentFilter(action));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(component, this);
    }

    /** The reader behind the service. */
    public KDCReaderStandIn reader() {
        return reader;
    }

    /** Bytes of the reader's handed to the app's callback so far. */
    public int carried() {
        return carried.get();
    }

    private void report(int state) throws RemoteException {
        IEzVSPCallback app = callback;
        if (app != null) {
            app.onConnectionChangedEx(device, state);
        }
    }

    @Override
    public boolean connect(KDCDevice device) throws RemoteException {
        this.device = device;
        linked = true;
        report(3);
        return true;
    }

    @Override
    public void stop(boolean isUserRequest) throws RemoteException {
        if (linked) {
            linked = false;
            report(0);
        }
    }

    @Override
    public void start() {
    }

    @Override
    public boolean isConnected() {
        return linked;
    }

    @Override
    public boolean writeCommand(byte[] command, boolean withDelay) {
        if (!linked) {
            return false;
        }
        try {
            toReader.write(command);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isWakeupNeeded() {
        return true;
    }

    @Override
    public KDCDevice getDevice() {
        return device;
    }

    @Override
    public void enableSecureSocket(boolean secureSocket) {
        this.secureSocket = secureSocket;
    }

    @Override
    public boolean isSecureSocket() {
        return secureSocket;
    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        return cachedInfo;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) {
        cachedInfo = deviceInfo;
    }

    @Override
    public boolean registerCallback(String packageName, IEzVSPCallback callback) {
        this.callback = callback;
        return true;
    }

    @Override
    public boolean unregisterCallback(IEzVSPCallback callback) {
        this.callback = null;
        return true;
    }
}
