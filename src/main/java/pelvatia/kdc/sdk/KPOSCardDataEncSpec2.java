/*
 * Repacks raw card data into a fixed 127-byte block and keeps it, with a 4-character code taken
 * from its head, in a form that can cross Android parcels. ParseData fills both fields, the
 * getters return them, and RemoveData zeroes the block. writeToParcel and the Parcel constructor
 * carry both fields through a Bundle.
 */
package pelvatia.kdc.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

class KPOSCardDataEncSpec2 implements Parcelable {
    private String _vanCode = null;
    private byte[] _cardData = null;

    /**
     * Two fixed 4-byte prefixes that fill output bytes 0-7 of every parsed block.
     */
    private final static byte[] SECU = {0x53, 0x45, 0x43, 0x55};
    private final static byte[] K500 = {0x4B, 0x35, 0x30, 0x30};

    KPOSCardDataEncSpec2() {
        _vanCode = null;
        _cardData = null;
    }

    KPOSCardDataEncSpec2(Parcel in) {
        readFromParcel(in);
    }

    boolean ParseData(byte[] cardData)
    {
        boolean bRet = false;
        if (cardData != null)
        {
            int offset = 0;
            int cardDataOffset = 0;
            try {
                byte[] vanCodeBytes = new byte[4];
                // The output is always 127 bytes, pre-filled with spaces, so bytes not copied
                // below (14-15 and 100-126) read as 0x20.
                _cardData = new byte[127];
                Arrays.fill(_cardData, (byte)0x20);

                System.arraycopy(cardData, offset, vanCodeBytes, 0, vanCodeBytes.length);
                offset += vanCodeBytes.length;
                _vanCode = new String(vanCodeBytes);

                System.arraycopy(SECU, 0, _cardData, cardDataOffset, SECU.length);
                cardDataOffset += SECU.length;
                System.arraycopy(K500, 0, _cardData, cardDataOffset, K500.length);
                cardDataOffset += K500.length;

                // From here, input bytes 4-7 go to output 8-11, input 8-9 to 12-13, input 10-11
                // are skipped, input 12-31 go to 16-35 and input 32-95 to 36-99, so the input
                // needs at least 96 bytes.
                System.arraycopy(cardData, offset, _cardData, cardDataOffset, 4);
                offset += 4;
                cardDataOffset += 4;

                System.arraycopy(cardData, offset, _cardData, cardDataOffset, 2);
                offset += 2;
                cardDataOffset += 2;
                offset += 2;    //skip 2 bytes
                cardDataOffset += 2;

                System.arraycopy(cardData, offset, _cardData, cardDataOffset, 20);
                offset += 20;
                cardDataOffset += 20;

                System.arraycopy(cardData, offset, _cardData, cardDataOffset, 64);

                bRet = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    String GetVANCode() {
        return _vanCode;
    }

    byte[] GetCardDataBytes() {
        return _cardData;
    }

    /**
     * Zeroes the array in place, so any holder of the array from GetCardDataBytes sees it cleared;
     * the code string is kept.
     */
    void RemoveData() {
        if (_cardData != null)
            Arrays.fill(_cardData, (byte)0x00);
    }

    private void readFromParcel(Parcel in)
    {
        // These keys must match the ones that writeToParcel stores.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        _vanCode = bundle.getString("_vanCode");
        _cardData = bundle.getByteArray("_cardData");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        Bundle bundle = new Bundle();

        bundle.putString("_vanCode", _vanCode);
        bundle.putByteArray("_cardData", _cardData);

        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public KPOSCardDataEncSpec2 createFromParcel(Parcel source)
        {
            return new KPOSCardDataEncSpec2(source);
        }

        @Override
        public KPOSCardDataEncSpec2[] newArray(int size)
        {
            return new KPOSCardDataEncSpec2[size];
        }
    };
}
