/*
 * Holds what is known about one connected scanner: a model looked up from a ten-character serial
 * number, plus firmware, Bluetooth and data format values set later through package-private
 * setters. Capability queries such as IsNFC or IsMSR delegate to the model configuration chosen in
 * the constructor, or to UNKNOWN when none matched. Instances are Parcelable, so writeToParcel and
 * the Parcel constructor must keep the same field order, with each string preceded by a marker
 * byte and the two enums written as ordinals.
 */
package pelvatia.kdc.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class KDCDeviceInfo implements Parcelable {

    private String _serialNumber;
    private String _firmwareVersion;
    private String _btName;
    private String _btAddress;
    private String _btFirmware;
    private String _modelByte;
    private KDCConstants.DataFormat _dataFormat;
    /**
     * Never null after construction: initialize sets it to UNKNOWN, and it changes only on a model
     * match or when read back from a Parcel.
     */
    private KDCConstantsPrivate.ModelConfig _connectKDC;
    /**
     * Marker bytes written before each string field so the reader knows whether a string follows.
     */
    private static final byte NULL = 0;
    private static final byte NOT_NULL = 1;
    private static final String STR_EMPTY = "";
    private static final String TAG = "KDCDeviceInfo";

    /**
     * Only a serial number of exactly ten characters is used. Anything else, including null,
     * leaves every field at the initialize defaults, so the serial number reads back as an empty
     * string rather than the rejected value.
     */
    KDCDeviceInfo(String serialNumber) {
        // Must run first so that a rejected or unmatched serial still leaves non-null fields and a
        // usable UNKNOWN model.
        initialize();

        if (serialNumber == null || serialNumber.length() != 10) {
            Log.d(TAG, "KDCDeviceInfo:Invalid Serial Number: " + serialNumber);
            return;
        }

        _serialNumber = serialNumber;
        // the third character of the serial number identifies the model
        _modelByte = _serialNumber.substring(2, 3);

        // Scans constants in declaration order and keeps the first whose model number equals the
        // extracted character; for serial "ABCDEFGHIJ" the character compared is "C".
        for (KDCConstantsPrivate.ModelConfig mc : KDCConstantsPrivate.ModelConfig.values()) {
            if (mc.GetModelNumber().equals(_modelByte)) {
                _connectKDC = mc;
                Log.d(TAG, "KDCDeviceInfo:Found model" + _connectKDC.GetModelName());
                return;
            }
        }

        // Reached only when no constant matched, so _connectKDC still holds UNKNOWN.
        Log.d(TAG, "KDCDeviceInfo:Found model" +_connectKDC.GetModelName());

    }

    private void initialize() {
        _serialNumber = STR_EMPTY;
        _firmwareVersion = STR_EMPTY;
        _btName = STR_EMPTY;
        _btAddress = STR_EMPTY;
        _btFirmware = STR_EMPTY;
        _modelByte = STR_EMPTY;
        _dataFormat = KDCConstants.DataFormat.PACKET_DATA;
        _connectKDC = KDCConstantsPrivate.ModelConfig.UNKNOWN;
    }

    public String GetModelName() {
        return _connectKDC.GetModelName();
    }

    KDCConstantsPrivate.ModelConfig getModelConfig() {
        return _connectKDC;
    }

    public String GetFirmwareVersion() {
        return _firmwareVersion;
    }

    public String GetSerialNumber() {
        return _serialNumber;
    }

    public String GetBluetoothName() {
        return _btName;
    }

    public String GetBluetoothAddress() {
        return _btAddress;
    }

    public String GetBluetoothFirmware() {
        return _btFirmware;
    }

    public KDCConstants.DataFormat GetDataFormat() {
        return _dataFormat;
    }

    /**
     * Package-private, so code outside the package sees these values only through the public
     * getters.
     */
    void setFirmwareVersion(String fw) {
        _firmwareVersion = fw;
    }

    void setSerialNumber(String sn) {
        _serialNumber = sn;
    }

    void setBluetoothName(String btName) {
        _btName = btName;
    }

    void setBluetoothAddress(String btAddress) {
        _btAddress = btAddress;
    }

    void setBluetoothFirmware(String btFw) {
        _btFirmware = btFw;
    }

    void setDataFormat(KDCConstants.DataFormat format) {
        _dataFormat = format;
    }

    /**
     * Only the first character matters: "3.01" gives true, while a null or empty version gives
     * false.
     */
    public boolean IsFlash() {
        return (_firmwareVersion != null && _firmwareVersion.startsWith("3"));
    }

    public boolean IsBluetooth() {
        // True for every model except KBMXP67, including UNKNOWN.
        return _connectKDC != KDCConstantsPrivate.ModelConfig.KBMXP67;
    }

    public boolean IsModel2D() {
        return _connectKDC.Is2DModel();
    }

    public boolean IsMSR() {
        return _connectKDC.IsMSR();
    }

    public boolean IsNFC() {
        return _connectKDC.IsNFC();
    }

    public boolean IsGPS() {
        return _connectKDC.IsGPS();
    }

    public boolean IsUHF() {
        return _connectKDC.IsUHF();
    }

    public boolean IsCDMA() {
        return _connectKDC.IsCDMA();
    }

    public boolean IsWiFi() {
        return _connectKDC.IsWiFi();
    }

    public boolean IsKeypad() {
        return _connectKDC.IsKeypad();
    }

    public boolean IsVib() {
        return _connectKDC.IsVib();
    }

    public boolean IsDisp() {
        return _connectKDC.IsDisp();
    }

    boolean IsBarcode() {
        return _connectKDC.IsBarcode();
    }

    public boolean IsPOS() {
        return _connectKDC.IsPOS();
    }

    public boolean IsPassportReader() {
        return _connectKDC.IsPassport();
    }

    public boolean IsFingerPrint() {
        return _connectKDC.IsFingerPrint();
    }

    /**
     * Expects a non-null version, since length() is called before any other check. The comparisons
     * are lexicographic on single characters, so letters after 'S' also pass the tenth-character
     * test, and in the '3' branch any character from '6' on, letters included, passes.
     */
    public boolean IsFirmwareVersionS() {
        // Reads the firmware string by position. With '2' second it needs at least 10 characters
        // and checks the tenth, so "x2xxxxxxxS" gives true. With '3' second it checks that the
        // fourth character is '6' or later. A version too short for its check gives false.
        return (_firmwareVersion.length() >= 10 && _firmwareVersion.substring(1, 2).equals("2") && _firmwareVersion.substring(9, 10).compareTo("S") >= 0) || (_firmwareVersion.length() >= 4 && _firmwareVersion.substring(1, 2).equals("3") && _firmwareVersion.substring(3, 4).compareTo("6") >= 0);

    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings are written as marker then value in the order serial, firmware, Bluetooth name,
        // address, Bluetooth firmware, model byte; the Parcel constructor reads them in this same
        // order.
        if (_serialNumber != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._serialNumber);
        } else {
            dest.writeByte(NULL);
        }

        if (_firmwareVersion != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._firmwareVersion);
        } else {
            dest.writeByte(NULL);
        }

        if (_btName != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._btName);
        } else {
            dest.writeByte(NULL);
        }

        if (_btAddress != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._btAddress);
        } else {
            dest.writeByte(NULL);
        }

        if (_btFirmware != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._btFirmware);
        } else {
            dest.writeByte(NULL);
        }

        if (_modelByte != null) {
            dest.writeByte(NOT_NULL);
            dest.writeString(this._modelByte);
        } else {
            dest.writeByte(NULL);
        }

        // The reading side rebuilds these with values()[ordinal], so both sides need the same enum
        // constant order.
        dest.writeInt(this._dataFormat.ordinal());
        dest.writeInt(this._connectKDC.ordinal());
    }

    protected KDCDeviceInfo(Parcel in) {
        // A field whose marker is NULL keeps the empty string from initialize, so a null written
        // out comes back as "".
        initialize();

        byte hasSerialNo = in.readByte();
        // Any marker other than NOT_NULL counts as absent, and no string is read for that field.
        if (hasSerialNo == NOT_NULL) {
            this._serialNumber = in.readString();
        }

        byte hasFwVersion = in.readByte();
        if (hasFwVersion == NOT_NULL) {
            this._firmwareVersion = in.readString();
        }

        byte hasBtName = in.readByte();
        if (hasBtName == NOT_NULL) {
            this._btName = in.readString();
        }

        byte hasBtAddr = in.readByte();
        if (hasBtAddr == NOT_NULL) {
            this._btAddress = in.readString();
        }

        byte hasBtFw = in.readByte();
        if (hasBtFw == NOT_NULL) {
            this._btFirmware = in.readString();
        }

        byte hasModelByte = in.readByte();
        if (hasModelByte == NOT_NULL) {
            this._modelByte = in.readString();
        }

        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
        this._dataFormat = KDCConstants.DataFormat.values()[in.readInt()];
        this._connectKDC = KDCConstantsPrivate.ModelConfig.values()[in.readInt()];

    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor and allocate
     * arrays of them.
     */
    public static final Parcelable.Creator<KDCDeviceInfo> CREATOR = new Parcelable.Creator<KDCDeviceInfo>() {
        @Override
        public KDCDeviceInfo createFromParcel(Parcel source) {
            return new KDCDeviceInfo(source);
        }

        @Override
        public KDCDeviceInfo[] newArray(int size) {
            return new KDCDeviceInfo[size];
        }
    };
}
