/*
 * Wraps a connection target (a Bluetooth or USB device, or any other Parcelable) with string type
 * and subtype tags and display names. The public constructor inspects the wrapped object to fill
 * in type, subtype and names, while the package constructors and setters let other code assign
 * them directly. The wrapper is parcelled through a Bundle that carries the device as a nested
 * Parcelable.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import static pelvatia.kdc.sdk.LogUtils.LOGD;

public class KDCDevice<T extends Parcelable> implements Parcelable {

    private static final String TAG = "KDCDevice";

    /**
     * Start as UNKNOWN rather than null, so a wrapper built from an unrecognised object still
     * reports a tag.
     */
    private String type = Type.UNKNOWN;
    private String subtype = Subtype.UNKNOWN;
    private String deviceName;
    private String kdcName;
    private T device;

    KDCDevice() {
    }

    /**
     * Reads the keys written by writeToParcel; the class loader lets the Bundle recreate the
     * nested device as its concrete class.
     */
    protected KDCDevice(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        type = bundle.getString("type");
        subtype = bundle.getString("subtype");
        deviceName = bundle.getString("deviceName");
        kdcName = bundle.getString("kdcName");
        device = bundle.getParcelable("device");
    }

    /**
     * A null or unrecognised object leaves type and subtype UNKNOWN and device null. A Bluetooth
     * device counts as classic unless, on API 18 or later, it reports LE or dual mode, so a
     * dual-mode device becomes SMART. For USB, only deviceName is set and kdcName stays null.
     */
    public KDCDevice(T object) {
        if (object != null) {
            if (object instanceof BluetoothDevice) {
                BluetoothDevice bluetoothDevice = (BluetoothDevice) object;
                type = Type.BLUETOOTH;
                device = object;
                deviceName = bluetoothDevice.getName();
                kdcName = bluetoothDevice.getName();
                subtype = Subtype.BLUETOOTH_CLASSIC;
                // From API 18 on, the device type tells whether it's a BLE device
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    int deviceType = bluetoothDevice.getType();
                    LOGD(TAG, "Bluetooth Type: " + deviceType);
                    if (deviceType == BluetoothDevice.DEVICE_TYPE_LE || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL)
                        subtype = Subtype.BLUETOOTH_SMART;
                }
            }

            // UsbDevice first appears at this API level, so the instanceof check sits behind the
            // version test.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                if (object instanceof UsbDevice) {
                    UsbDevice usbDevice = (UsbDevice)object;
                    type = Type.USB;
                    subtype = Subtype.USB_DEVICE;
                    device = object;
                    deviceName = usbDevice.getDeviceName();
                }
            }
        }
    }

    KDCDevice(String type) {
        this.type = type;
    }

    KDCDevice(String type, String subType) {
        this.type = type;
        this.subtype = subType;
    }

    KDCDevice(String type, String subType, T device) {
        this.type = type;
        this.subtype = subType;
        this.device = device;
    }

    public String GetType() {
        return type;
    }

    public String GetSubType() {
        return subtype;
    }

    public String GetDeviceName() {
        return deviceName;
    }

    public String GetKdcName() {
        return kdcName;
    }

    public T GetDevice() {
        return device;
    }

    void setType(String type) {
        this.type = type;
    }

    void setSubType(String subType) {
        this.subtype = subType;
    }

    void setDeviceName(String name) {
        this.deviceName = name;
    }

    void setKdcName(String name) {
        this.kdcName = name;
    }

    void setDevice(T device) {
        this.device = device;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Declared with the raw type, so unparcelled instances carry no generic check on the wrapped
     * device.
     */
    public static final Creator<KDCDevice> CREATOR = new Creator<KDCDevice>() {
        @Override
        public KDCDevice createFromParcel(Parcel source) {
            return new KDCDevice(source);
        }

        @Override
        public KDCDevice[] newArray(int size) {
            return new KDCDevice[size];
        }
    };

    /**
     * The type bound guarantees the device is Parcelable for putParcelable; a null device is
     * stored as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("subtype", subtype);
        bundle.putString("deviceName", deviceName);
        bundle.putString("kdcName", kdcName);
        bundle.putParcelable("device", device);
        dest.writeBundle(bundle);
    }

    /**
     * Plain strings rather than enums, so they pass through the Bundle with putString and compare
     * by value.
     */
    public static class Type {
        public static final String BLUETOOTH = "BLUETOOTH";
        public static final String USB = "USB";
        public static final String UNKNOWN = "UNKNOWN";
    }

    public static class Subtype {
        public static final String BLUETOOTH_CLASSIC = "CLASSIC";
        public static final String BLUETOOTH_SMART = "SMART";
        public static final String USB_DEVICE = "USB";
        public static final String UNKNOWN = "UNKNOWN";
    }
}
