/*
 * Passes USB attach and detach broadcasts on to KDCReader.handleUsbStatusChanged, with true for
 * attach and false for detach. Broadcasts are dropped when isSupportedDevice rejects the device or
 * the reader has already been collected.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.lang.ref.WeakReference;

/**
 * Tells the reader when a supported USB device is attached or detached. Other USB devices are
 * ignored, so that unplugging them does not move the reader to Bluetooth.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class KDCUsbBroadcastReceiver extends BroadcastReceiver {
    /**
     * Held weakly, as KDCReader's own threads hold it.
     */
    private final WeakReference<KDCReader> wrReader;

    KDCUsbBroadcastReceiver(KDCReader reader) {
        wrReader = new WeakReference<>(reader);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null once the reader has been garbage-collected, because the receiver keeps no strong
        // hold on it; the broadcast is then dropped.
        KDCReader reader = wrReader.get();
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (reader == null || !KDCUsbConnection.isSupportedDevice(usbDevice))
            return;

        // Any other action is ignored, even for a supported device.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
            reader.handleUsbStatusChanged(true);
        else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
            reader.handleUsbStatusChanged(false);
    }
}
