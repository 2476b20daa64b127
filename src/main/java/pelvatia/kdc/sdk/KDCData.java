package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class KDCData implements Parcelable {
    /**
     * Type-byte boundaries: barcode types run from _BARCODE_START up to the 1D or 2D end value,
     * depending on the reader, and the GPS and key-event codes sit just past those ends.
     */
    private static final int _BARCODE_START = 0x00;
    private static final int _BARCODE_1D_END = 0x1D;
    private static final int _BARCODE_2D_END = 0x3D;
    private static final int _KEY_EVENT = 0x3F;
    private static final int _GPS_1D = 0x1E;
    private static final int _GPS_2D = 0x3E;
    private static final int _MSR_ENCRYPTED = 0xFE;
    private static final int _MSR_NON_ENCRYPTED = 0x7E;
    private static final int _NFC_START = 0x70;
    private static final int _NFC_END = 0x7D;
    /**
     * Masks a sign-extended byte back to 0..255 so comparisons against values like 0xFE work; e.g.
     * (byte)0xFE widened to int is -2, and -2 & 0xFF is 254.
     */
    private static final int BIT_MASK = 0xFF;

    /**
     * Set outside this class; parseMSRData attempts decryption only when this is true.
     */
    boolean _isEncrypted;
    /**
     * Stays -1 until parseGPSData computes a signed decimal-degree value.
     */
    private float _longitude = -1f;
    private float _latitude = -1f;
    private String _keyEvent;
    /**
     * Text markers that follow the payload: parseGPSData splits _data at GPS_SUFFIX, and
     * parseMSRData cuts decrypted MSR text at MSR_SUFFIX.
     */
    private static final String GPS_SUFFIX = "<G|P/S]";
    private static final String MSR_SUFFIX = "<M/S|R]";

    byte[] _rawData;
    KDCConstants.DataType _dataType = KDCConstants.DataType.UNKNOWN;
    Date _timestamp;
    int _dataAndHeaderLength;
    int _dataLength;
    KDCConstants.Symbology _barcodeSymbology = KDCConstants.Symbology.UNDEFINED;
    String _data;

    String _record;

    KDCConstants.NFCTag _nfcTag = KDCConstants.NFCTag.UNDEFINED;
    String _nfcUID;
    String _nfcUIDReversed;
    String _nfcData;
    byte[] _nfcRawData;

    String _msrData;
    byte[] _msrRawData;
    String _gpsData;

    /**
     * Indexed by laser symbology code 0x00-0x12, with unused codes mapped to UNDEFINED; a code
     * past the end throws ArrayIndexOutOfBoundsException, so lookups must stay within the array
     * length.
     */
    static final KDCConstants.Symbology[] _laserSymbologyMap = {
            KDCConstants.Symbology.EAN13, KDCConstants.Symbology.EAN8, KDCConstants.Symbology.UPCA, KDCConstants.Symbology.UPCE,	//  00 - 03
            KDCConstants.Symbology.CODE39, KDCConstants.Symbology.ITF14, KDCConstants.Symbology.CODE128, KDCConstants.Symbology.I2OF5,	//  04 - 07
            KDCConstants.Symbology.CODABAR, KDCConstants.Symbology.GS1128, KDCConstants.Symbology.CODE93, KDCConstants.Symbology.CODE35,	//  08 - 0B
            KDCConstants.Symbology.UNDEFINED, KDCConstants.Symbology.UNDEFINED, KDCConstants.Symbology.BOOKLANDEAN, KDCConstants.Symbology.GS1_OMNI,	//	0C - 0F
            KDCConstants.Symbology.GS1_LIMITED, KDCConstants.Symbology.GS1_EXPANDED, KDCConstants.Symbology.UNDEFINED		//  10 - 12
    };

    /**
     * Indexed by camera symbology code 0x00-0x2D, with the same bounds rule as the laser table.
     */
    static final KDCConstants.Symbology[] _cameraSymbologyMap = {
            KDCConstants.Symbology.CODE32, KDCConstants.Symbology.TRIOPTIC, KDCConstants.Symbology.KOREA_POST, KDCConstants.Symbology.AUSTRALIAN_POST,	//	00 - 03
            KDCConstants.Symbology.BRITISH_POST, KDCConstants.Symbology.CANADIAN_POST, KDCConstants.Symbology.EAN8, KDCConstants.Symbology.UPCE,	//	04 - 07
            KDCConstants.Symbology.GS1128, KDCConstants.Symbology.JAPANESE_POST, KDCConstants.Symbology.KIX_POST, KDCConstants.Symbology.PLANET_CODE,	//	08 - 0B
            KDCConstants.Symbology.OCR, KDCConstants.Symbology.POSTNET, KDCConstants.Symbology.CHINA_POST, KDCConstants.Symbology.MICROPDF417,	//	0C - 0F
            KDCConstants.Symbology.TCL39, KDCConstants.Symbology.POSICODE, KDCConstants.Symbology.CODABAR, KDCConstants.Symbology.CODE39,	//	10 - 13
            KDCConstants.Symbology.UPCA, KDCConstants.Symbology.EAN13, KDCConstants.Symbology.I2OF5, KDCConstants.Symbology.S2OF5IATA,	//	14 - 17
            KDCConstants.Symbology.MSI, KDCConstants.Symbology.CODE11, KDCConstants.Symbology.CODE93, KDCConstants.Symbology.CODE128,	//	18 - 1B
            KDCConstants.Symbology.CODE49, KDCConstants.Symbology.MATRIX2OF5, KDCConstants.Symbology.PLESSEY_CODE, KDCConstants.Symbology.CODE16K,	//	1C - 1F
            KDCConstants.Symbology.CODABLOCK_F, KDCConstants.Symbology.PDF417, KDCConstants.Symbology.QR_CODE, KDCConstants.Symbology.TELEPEN,	//	20 - 23
            KDCConstants.Symbology.VERICODE, KDCConstants.Symbology.DATA_MATRIX, KDCConstants.Symbology.MAXICODE, KDCConstants.Symbology.GS1_OMNI,	//	24 - 27
            KDCConstants.Symbology.GS1_LIMITED, KDCConstants.Symbology.AZTEC_CODE, KDCConstants.Symbology.GS1_EXPANDED,  KDCConstants.Symbology.HANXIN,	//  28 - 2B
            KDCConstants.Symbology.UNDEFINED, KDCConstants.Symbology.DRIVER_LICENSE     //	2C - 2D
    };

    /**
     * Indexed by NFC tag code 0x00-0x0E; the last slot is UNDEFINED.
     */
    static final KDCConstants.NFCTag[] _nfcTagType = {
            KDCConstants.NFCTag.NDEF_TYPE1, KDCConstants.NFCTag.NDEF_TYPE2, KDCConstants.NFCTag.RFID, KDCConstants.NFCTag.CALYPSO,	//	00 - 03
            KDCConstants.NFCTag.MIFARE_4K, KDCConstants.NFCTag.TYPE_A, KDCConstants.NFCTag.TYPE_B, KDCConstants.NFCTag.FELICA,		//	04 - 07
            KDCConstants.NFCTag.JEWEL, KDCConstants.NFCTag.MIFARE_1K, KDCConstants.NFCTag.MIFARE_UL_C, KDCConstants.NFCTag.MIFARE_UL,	//	08 - 0B
            KDCConstants.NFCTag.MIFARE_DESFIRE, KDCConstants.NFCTag.ISO15693, KDCConstants.NFCTag.UNDEFINED					//  0C - 0E
    };

    KDCData() {
    }

    /**
     * Used by CREATOR; all state is restored through readFromParcel.
     */
    KDCData(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns the field itself, not a copy, so changes made by the caller are visible to this
     * object and to GetBarcodeDataBytes.
     */
    public byte[] GetDataBytes() {
        return _rawData;
    }

    public int GetDataBytesLength() {
        return _dataLength;
    }

    public String GetData() {
        return _data;
    }

    public byte[] GetBarcodeDataBytes() {
        return _rawData;
    }

    public int GetBarcodeDataBytesLength() {
        return _dataLength;
    }

    public String GetBarcodeData() {
        return _data;
    }

    /**
     * Holds the decrypted bytes when parseMSRData decrypted successfully; otherwise it is the same
     * array as _rawData.
     */
    public byte[] GetMSRDataBytes() {
        return _msrRawData;
    }

    public int GetMSRDataBytesLength() {
        return _dataLength;
    }

    public String GetMSRData() {
        return _msrData;
    }

    public String GetGPSData() {
        return _gpsData;
    }

    public String GetNFCUID() {
        return _nfcUID;
    }

    public String GetNFCUIDReversed() {
        return _nfcUIDReversed;
    }

    public String GetNFCData() {
        return _nfcData;
    }

    public byte[] GetNFCDataBytes() {
        return _nfcRawData;
    }

    /**
     * Returns 0 when no NFC payload was parsed, for example when the raw data is 16 bytes or
     * shorter.
     */
    public int GetNFCDataBytesLength() {
        return _nfcRawData == null ? 0 : _nfcRawData.length;
    }

    /**
     * Base64.DEFAULT breaks long output into lines and ends the string with a newline.
     */
    public String GetNFCDataBase64() {
        return _nfcRawData == null ? null : Base64.encodeToString(_nfcRawData, Base64.DEFAULT);
    }

    public Date GetTimestamp() {
        return _timestamp;
    }

    public KDCConstants.Symbology GetBarcodeSymbology() {
        return _barcodeSymbology;
    }

    public KDCConstants.NFCTag GetNFCTagType() {
        return _nfcTag;
    }

    public String GetRecord() {
        return _record;
    }

    public KDCConstants.DataType GetDataType() {
        return _dataType;
    }

    public String GetKeyEvent() {
        return _keyEvent;
    }

    /**
     * Accepts masked values from 0 through 0x1D for 1D readers, or through 0x3D for 2D readers;
     * e.g. 0x3E is rejected in both modes.
     */
    boolean IsBarcodeData(boolean Is2D, int type) {
        int bcType = type & BIT_MASK;
        boolean ret = true;
        if (bcType < 0 || (!Is2D && bcType > _BARCODE_1D_END) || (Is2D && bcType > _BARCODE_2D_END)) {
            ret = false;
        }
        return ret;
    }

    /**
     * Matches only the GPS code for the reader kind: 0x1E for 1D and 0x3E for 2D.
     */
    boolean IsGPSData(boolean Is2D, int type) {
        int bcType = type & BIT_MASK;
        return Is2D ? bcType == _GPS_2D : bcType == _GPS_1D;
    }

    /**
     * True for 0x70 through 0x7D inclusive.
     */
    boolean IsNFCData(int type) {
        int bcType = type & BIT_MASK;
        return !(bcType < _NFC_START | bcType > _NFC_END);
    }

    /**
     * The plain and encrypted MSR codes differ only in the top bit (0x7E vs 0xFE), so the mask is
     * needed to recognise 0xFE coming from a signed byte.
     */
    boolean IsMSRNonEncrypted(int type) {
        return (type & BIT_MASK) == _MSR_NON_ENCRYPTED;
    }

    boolean IsMSREncrypted(int type) {
        return (type & BIT_MASK) == _MSR_ENCRYPTED;
    }

    boolean isKeyEvent(int type) {
        return (type & BIT_MASK) == _KEY_EVENT;
    }

    /**
     * Acts only on MSR records. When the record is flagged encrypted and decryption is enabled, it
     * decrypts _rawData with key and strips everything from MSR_SUFFIX onward. If decryption fails
     * or isn't requested, the MSR fields simply alias _rawData and _data.
     */
    void parseMSRData(boolean isDecryptEnabled, byte[] key) {
        boolean isDecrypted = false;
        if(_dataType == KDCConstants.DataType.MSR) {
            if(_isEncrypted && isDecryptEnabled) {
                byte[] msrRawData = decryptMSRData(key);
                if (msrRawData != null) {
                    _msrRawData = msrRawData;
                    // new String decodes with the platform default charset.
                    _msrData = new String(msrRawData);
                    int index = _msrData.indexOf(MSR_SUFFIX);
                    // index > 0 leaves a marker at position 0 in place, so the text is cut only
                    // when something comes before the marker.
                    if (index > 0) {
                        _msrData = _msrData.substring(0, index);
                    }
                    isDecrypted = true;
                }
            }

            if(!isDecrypted) {
                _msrRawData = _rawData;
                _msrData = _data;
            }
        }
    }

    /**
     * For one specific model config, the whole raw buffer is the NFC payload and no UID is
     * extracted. Otherwise byte 0 gives the UID length, the UID follows it, and everything from
     * offset 16 on is the payload. For example, raw 07 04 A1 B2 C3 D4 E5 F6 gives UID
     * 04A1B2C3D4E5F6 and the reversed UID F6E5D4C3B2A104.
     */
    void parseNFCData(KDCDeviceInfo kdcDeviceInfo) {
        if(kdcDeviceInfo != null && kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.ModelConfig.KDC450UHF) {
            _nfcRawData = new byte[_rawData.length];
            System.arraycopy(_rawData, 0, _nfcRawData, 0, _rawData.length);
            _nfcData = convertBytesToHexString(_nfcRawData);
        } else if (_rawData.length > 0) {
            // Clamped to the bytes actually present so arraycopy cannot overrun; e.g. a length
            // byte of 10 in a 5-byte buffer yields a 4-byte UID.
            int uidLength = Math.min(_rawData[0] & BIT_MASK, _rawData.length - 1);
            byte[] uid = new byte[uidLength];
            System.arraycopy(_rawData, 1, uid, 0, uidLength);
            _nfcUID = convertBytesToHexString(uid);

            // Reverses uid in place, after the forward hex string has already been built from it.
            reverseArray(uid);
            _nfcUIDReversed = convertBytesToHexString(uid);

            // The payload offset is fixed at 16 and does not depend on uidLength.
            if (_rawData.length > 16) {
                _nfcRawData = new byte[_rawData.length - 16];
                System.arraycopy(_rawData, 16, _nfcRawData, 0, _rawData.length - 16);
                _nfcData = convertBytesToHexString(_nfcRawData);
            }
        }
    }

    /**
     * Expects GPS_SUFFIX followed by "lat,N|S;lon,E|W;" in degrees-and-minutes form. The marker
     * and everything after it are removed from _data, and _gpsData becomes "lat,lon" in signed
     * decimal degrees. Each field is located with indexOf, so a missing ',' or ';' makes substring
     * throw StringIndexOutOfBoundsException. Example: "4651.00,N;00712.50,W;" gives about 46.85
     * and -7.2083.
     */
    void parseGPSData() {
        int gps = _data.indexOf(GPS_SUFFIX);
        if(gps > -1) {
            String rest = _data.substring(gps);
            _data = _data.substring(0, gps);
            // Skips past the ']' that closes the marker.
            int pos = rest.indexOf("]")+1;
            rest = rest.substring(pos);

            pos = rest.indexOf(",");
            String latitude = rest.substring(0, pos);
            rest = rest.substring(pos+1);

            pos = rest.indexOf(";");
            String northSouth = rest.substring(0, pos);
            // Any hemisphere text other than N, including an empty field, makes the latitude
            // negative, whereas only W makes the longitude negative.
            boolean isSouth = !"N".equalsIgnoreCase(northSouth);
            rest = rest.substring(pos+1);

            pos = rest.indexOf(",");
            String longitude = rest.substring(0, pos);
            rest = rest.substring(pos+1);

            pos = rest.indexOf(";");
            String eastWest = rest.substring(0, pos);
            boolean isWest = "W".equalsIgnoreCase(eastWest);

            calculateLocation(isSouth, isWest, latitude, longitude);

            // Locale.US keeps '.' as the decimal separator on every device locale, so the ','
            // delimiter between the two values stays unambiguous.
            _gpsData = String.format(Locale.US,"%f,%f", _latitude, _longitude);
        }
    }

    /**
     * Decodes the raw bytes as text with the default charset only for a key-event record; every
     * other case clears _keyEvent.
     */
    void parseKeyEvent() {
        if (_dataType == KDCConstants.DataType.KEY_EVENT && _rawData != null) {
            _keyEvent = new String(_rawData);
        } else
            _keyEvent = null;
    }

    /**
     * Converts both degrees-and-minutes strings to decimal degrees, then applies the hemisphere
     * signs.
     */
    private void calculateLocation(boolean isSouth, boolean isWest, String latitude, String longitude) {
        _latitude = convertStringToFloat(latitude);
        _longitude = convertStringToFloat(longitude);

        if(isSouth)
            _latitude = -_latitude;
        if(isWest)
            _longitude = -_longitude;
    }

    private static void reverseArray(byte[] bytes) {
        int i,j;
        byte temp;
        // Swaps from both ends toward the middle; an empty or one-byte array is left unchanged.
        for (i = 0, j = bytes.length - 1; i < j; i++, j--) {
            temp = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = temp;
        }
    }

    /**
     * Produces uppercase hex, two digits per byte with no separators. The mask prevents negative
     * bytes from printing as eight digits; e.g. (byte)0xA1 prints as A1, not FFFFFFA1.
     */
    private static String convertBytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02X", b & BIT_MASK));
        return sb.toString();
    }

    /**
     * Null input is treated as 0 and converts to 0; a non-numeric string makes Float.valueOf throw
     * NumberFormatException.
     */
    private float convertStringToFloat(String str) {
        float floatNum = 0f;
        if(str != null)
            floatNum = Float.valueOf(str.trim());
        int degrees = (int) floatNum / 100;	// e.g. 4651 / 100 = 46 (whole degrees)
        return degrees + (floatNum - (degrees * 100)) / 60.0f;		// e.g. 46 + (4651 - 46 * 100) / 60.0 = 46 + 0.85, the remaining minutes converted to degrees
    }

    /**
     * Decrypts all of _rawData with AES/ECB/NoPadding, using key as the raw AES key. Returns null
     * when the cipher is unavailable, when the key is rejected (AES accepts 16, 24 or 32 bytes),
     * or when _rawData is not a multiple of 16 bytes. parseMSRData then falls back to the
     * undecrypted data.
     */
    private byte[] decryptMSRData(byte[] key) {
        Cipher cipher = null;
        SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        byte[] msrRawData = null;
        if (cipher != null) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, sKeySpec);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return null;
            }

            try {
                msrRawData = cipher.doFinal(_rawData);
            } catch (IllegalBlockSizeException | BadPaddingException e) {
                e.printStackTrace();
            }
        }

        return msrRawData;
    }

    /**
     * Reads back the Bundle written by writeToParcel under the same keys; the class loader lets
     * the Bundle unparcel its contents. Enums are rebuilt from ordinals, so the enum declaration
     * order must be identical on the writing and reading sides.
     */
    private void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        _isEncrypted = bundle.getBoolean("_isEncrypted");
        _dataAndHeaderLength = bundle.getInt("_dataAndHeaderLength");
        _dataLength = bundle.getInt("_dataLength");
        _rawData = bundle.getByteArray("_rawData");
        _data = bundle.getString("_data");
        _gpsData = bundle.getString("_gpsData");
        _record = bundle.getString("_record");
        _nfcUID = bundle.getString("_nfcUID");
        _nfcUIDReversed = bundle.getString("_nfcUIDReversed");
        _nfcData = bundle.getString("_nfcData");
        _nfcRawData = bundle.getByteArray("_nfcRawData");
        _msrData = bundle.getString("_msrData");
        _msrRawData = bundle.getByteArray("_msrRawData");
        _timestamp = (Date)bundle.getSerializable("_timestamp");
        _dataType = KDCConstants.DataType.values()[bundle.getInt("_dataType")];
        _barcodeSymbology = KDCConstants.Symbology.values()[bundle.getInt("_barcodeSymbology")];
        _nfcTag = KDCConstants.NFCTag.values()[bundle.getInt("_nfcTag")];
        _keyEvent = bundle.getString("_keyEvent");
        _longitude = bundle.getFloat("_longitude");
        _latitude = bundle.getFloat("_latitude");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Creator<KDCData> CREATOR = new Creator<KDCData>() {
        @Override
        public KDCData createFromParcel(Parcel in) {
            return new KDCData(in);
        }

        @Override
        public KDCData[] newArray(int size) {
            return new KDCData[size];
        }
    };

    /**
     * Puts every field into one Bundle so readFromParcel can fetch them by key. _dataType,
     * _barcodeSymbology and _nfcTag must not be null, because their ordinals are taken.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("_isEncrypted", _isEncrypted);
        bundle.putInt("_dataAndHeaderLength", _dataAndHeaderLength);
        bundle.putInt("_dataLength", _dataLength);
        bundle.putByteArray("_rawData", _rawData);
        bundle.putString("_data", _data);
        bundle.putString("_gpsData", _gpsData);
        bundle.putString("_record", _record);
        bundle.putString("_nfcUID", _nfcUID);
        bundle.putString("_nfcUIDReversed", _nfcUIDReversed);
        bundle.putString("_nfcData", _nfcData);
        bundle.putByteArray("_nfcRawData", _nfcRawData);
        bundle.putString("_msrData", _msrData);
        bundle.putByteArray("_msrRawData", _msrRawData);
        bundle.putSerializable("_timestamp", _timestamp);
        bundle.putInt("_dataType", _dataType.ordinal());
        bundle.putInt("_barcodeSymbology", _barcodeSymbology.ordinal());
        bundle.putInt("_nfcTag", _nfcTag.ordinal());
        bundle.putString("_keyEvent", _keyEvent);
        bundle.putFloat("_longitude", -1f);
        bundle.putFloat("_latitude", -1f);
        dest.writeBundle(bundle);
    }
}
