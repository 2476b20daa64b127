/*
 * Collects the fields of one payment reader reply through package-level setters, each converting
 * the raw reply bytes at once, and exposes them through public getters. Fields never set stay
 * null, 0 or false. Text is decoded up to the first zero byte, one-byte values are masked to
 * 0..255 and flag bytes are true for any non-zero value. The byte-array setters store copies, but
 * the getters return the stored array itself.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * What a *_POS read gives back: the result code and the fields of the reply. Setters copy or
 * convert at once, since the reader reuses its buffers. Text fields end at the first 0 byte, and
 * one-byte fields read unsigned.
 */
public class KPOSResult {
    private int _resultCode;
    private String _serialNumber;
    private String _loaderVersion;
    private String _firmwareVersion;
    private String _applicationVersion;
    private String _bluetoothVersion;
    private String _btName;
    private short _barcodeType;
    private short _batteryStatus;
    private int _numOfEMVBatchData;
    private short _cardEnableStatus;
    private boolean _keypadMenuEntryEnabled;
    private short _keytoneVolume;
    private short _beepVolume;
    private boolean _beepSound;
    private boolean _beepOnPowerOnEvent;
    private boolean _beepOnBarcodeScanEvent;
    private boolean _beepOnConnectionEvent;
    private Date _dateTime;
    private byte[] _rklSerialNumber;
    private byte[] _rklSerialNumberSignature;
    private byte[] _kdcPublicKey;
    private byte[] _kdcPublicKeySignature;
    private byte[] _randomNumber;
    private String _ktcHWModelNumber;
    private byte[] _kiccSessionKeyBytes;
    private KPOSKeyCheckValue[] _keyCheckValueList;
    private byte _supportedLocales;

    /**
     * Scans from offset to end and stops at the first zero byte, so 'A','B',0,'C' gives "AB". With
     * no zero byte the whole range is used, and offset equal to end gives an empty string.
     * Decoding uses the platform's default charset.
     */
    private static String toText(byte[] bytes, int offset, int end) {
        int i = offset;
        while (i < end && bytes[i] != 0) {
            i++;
        }
        return new String(bytes, offset, i - offset);
    }

    private static String toText(byte[] bytes) {
        return toText(bytes, 0, bytes.length);
    }

    /**
     * Keeps the low byte so that a signed byte widened to short reads unsigned; for example,
     * (short) -56 becomes 200.
     */
    private static short unsigned(short value) {
        return (short) (value & 0xFF);
    }

    void setResultCode(int resultCode) {
        _resultCode = resultCode;
    }

    /** The two bytes at offset, read as KPOSCommandResult reads its result code. */
    void setResultCode(byte[] message, int offset) {
        // Throws ArrayIndexOutOfBoundsException when fewer than two bytes remain at offset.
        _resultCode = KDCConverter.ToInt(new byte[]{message[offset], message[offset + 1]});
    }

    public int GetResultCode() {
        return _resultCode;
    }

    void setSerialNumber(byte[] serialNumber) {
        // A null array throws here, as it does in every other text setter.
        _serialNumber = toText(serialNumber);
    }

    public String GetSerialNumber() {
        return _serialNumber;
    }

    void setLoaderVersion(byte[] version) {
        _loaderVersion = toText(version);
    }

    public String GetLoaderVersion() {
        return _loaderVersion;
    }

    void setFirmwareVersion(byte[] version) {
        _firmwareVersion = toText(version);
    }

    public String GetFirmwareVersion() {
        return _firmwareVersion;
    }

    void setApplicationVersion(byte[] version) {
        _applicationVersion = toText(version);
    }

    public String GetApplicationVersion() {
        return _applicationVersion;
    }

    void setBluetoothVersion(byte[] version) {
        _bluetoothVersion = toText(version);
    }

    public String GetBluetoothVersion() {
        return _bluetoothVersion;
    }

    void setBTName(byte[] name) {
        _btName = toText(name);
    }

    public String GetBTName() {
        return _btName;
    }

    void setBarcodeType(short barcodeType) {
        _barcodeType = unsigned(barcodeType);
    }

    public short GetBarcodeType() {
        return _barcodeType;
    }

    void setBatteryStatus(short batteryStatus) {
        _batteryStatus = unsigned(batteryStatus);
    }

    public short GetBatteryStatus() {
        return _batteryStatus;
    }

    /** The two bytes at offset, big-endian. */
    void setNumOfEMVBatchData(byte[] message, int offset) {
        _numOfEMVBatchData = KDCConverter.ToInt(new byte[]{message[offset], message[offset + 1]});
    }

    public int GetNumOfEMVBatchData() {
        return _numOfEMVBatchData;
    }

    void setCardEnableStatus(short status) {
        _cardEnableStatus = unsigned(status);
    }

    public short GetCardEnableStatus() {
        return _cardEnableStatus;
    }

    void setKeypadMenuEntryEnabled(short enabled) {
        // Any non-zero value counts as enabled, 1 and 0xFF alike.
        _keypadMenuEntryEnabled = enabled != 0;
    }

    public boolean IsKeypadMenuEntryEnabled() {
        return _keypadMenuEntryEnabled;
    }

    void setKeytoneVolume(short volume) {
        _keytoneVolume = unsigned(volume);
    }

    public short GetKeytoneVolume() {
        return _keytoneVolume;
    }

    void setBeepVolume(short volume) {
        _beepVolume = unsigned(volume);
    }

    public short GetBeepVolume() {
        return _beepVolume;
    }

    void setBeepSoundFlag(short flag) {
        _beepSound = flag != 0;
    }

    public boolean IsBeepSound() {
        return _beepSound;
    }

    void setBeepOnPowerOnEvent(short flag) {
        _beepOnPowerOnEvent = flag != 0;
    }

    public boolean IsBeepOnPowerOnEvent() {
        return _beepOnPowerOnEvent;
    }

    void setBeepOnBarcodeScanEvent(short flag) {
        _beepOnBarcodeScanEvent = flag != 0;
    }

    public boolean IsBeepOnBarcodeScanEvent() {
        return _beepOnBarcodeScanEvent;
    }

    void setBeepOnConnectionEvent(short flag) {
        _beepOnConnectionEvent = flag != 0;
    }

    public boolean IsBeepOnConnectionEvent() {
        return _beepOnConnectionEvent;
    }

    /** The reader's local time as SyncDateTime_POS sends it: year - 2000, month from 1. */
    void setDateTime(int year, int month, int day, int hour, int minute, int second) {
        // clear() drops the milliseconds and other fields that getInstance filled from the current
        // time, so replies with the same fields give equal Dates. The time is read in the device's
        // default time zone.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The year is offset by 2000 and the month lowered by 1, because Calendar counts months
        // from 0. Calendar is lenient by default, so month 13 rolls into the next year instead of
        // throwing.
        cal.set(2000 + year, month - 1, day, hour, minute, second);
        _dateTime = cal.getTime();
    }

    public Date GetDateTime() {
        return _dateTime;
    }

    void setRKLSerialNumber(byte[] serialNumber, int length) {
        // Copies only the first length bytes; a length beyond the array pads with zeros.
        _rklSerialNumber = Arrays.copyOf(serialNumber, length);
    }

    public byte[] GetRKLSerialNumber() {
        return _rklSerialNumber;
    }

    void setRKLSerialNumberSignature(byte[] signature) {
        // clone() copies the whole array, unlike the setters that take a length.
        _rklSerialNumberSignature = signature.clone();
    }

    public byte[] GetRKLSerialNumberSignature() {
        return _rklSerialNumberSignature;
    }

    void setKDCPublicKey(byte[] publicKey, int length) {
        _kdcPublicKey = Arrays.copyOf(publicKey, length);
    }

    public byte[] GetKDCPublicKey() {
        return _kdcPublicKey;
    }

    void setKDCPublicKeySignature(byte[] signature) {
        _kdcPublicKeySignature = signature.clone();
    }

    public byte[] GetKDCPublicKeySignature() {
        return _kdcPublicKeySignature;
    }

    void setRandomNumber(byte[] randomNumber, int length) {
        _randomNumber = Arrays.copyOf(randomNumber, length);
    }

    public byte[] GetRandomNumber() {
        return _randomNumber;
    }

    /** The text from offset up to the reply's CRC. */
    void setKTCHWModelNumber(byte[] message, int offset) {
        // Stops two bytes before the end so the CRC is never read as text. Math.max keeps end from
        // falling below offset, so a 14-byte message with offset 12 gives an empty string.
        _ktcHWModelNumber = toText(message, offset, Math.max(offset, message.length - 2));
    }

    public String GetKTCHWModelNumber() {
        return _ktcHWModelNumber;
    }

    void setKICCSessionKeyBytes(byte[] key, int length) {
        _kiccSessionKeyBytes = Arrays.copyOf(key, length);
    }

    public byte[] GetKICCSessionKeyBytes() {
        return _kiccSessionKeyBytes;
    }

    void setKeyCheckValueList(KPOSKeyCheckValue[] list) {
        // Only the array is cloned; the KPOSKeyCheckValue objects are shared.
        _keyCheckValueList = list.clone();
    }

    public KPOSKeyCheckValue[] GetKeyCheckValueList() {
        return _keyCheckValueList;
    }

    void setSupportedLocales(byte locales) {
        // Not masked, so a byte with its top bit set reads as negative.
        _supportedLocales = locales;
    }

    /** The reply byte as it came. */
    public byte GetSupportedLocales() {
        return _supportedLocales;
    }
}
