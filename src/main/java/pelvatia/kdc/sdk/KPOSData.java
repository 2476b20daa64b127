/*
 * Copies one received event frame. ParseData then splits out the event code and the data between
 * the header and the CRC, and passes the data of a card-read event to KPOSCardDataEncSpec2. The
 * getters return what the last ParseData set, so they read 0 and null before it runs.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;

/**
 * One event frame of a payment reader, laid out as a reply (see KPOSCommand): 'E' at [1], the
 * event code at [10..11] and the data from [12] up to the CRC. The event of a card read carries
 * the code of ReadCard_POS, 0x5003, and card data that KPOSCardDataEncSpec2 reads.
 */
public class KPOSData {
    private static final int MIN_LENGTH = 14;
    private static final int CARD_DATA_EVENT = 0x5003;

    private final byte[] _frame;
    private int _eventCode;
    private byte[] _data;
    private KPOSCardDataEncSpec2 _cardData;

    KPOSData(byte[] frame, int length) {
        // Copies only the first length bytes, so the caller can reuse its receive buffer.
        _frame = Arrays.copyOf(frame, length);
    }

    /** False for a frame too short to hold a code, or a card event whose card data can't be read. */
    boolean ParseData() {
        // 14 bytes is a frame with no data: a 12-byte header plus the 2-byte CRC. Such a frame
        // yields an empty data array.
        if (_frame.length < MIN_LENGTH) {
            return false;
        }
        _eventCode = KDCConverter.ToInt(new byte[]{_frame[10], _frame[11]});
        _data = Arrays.copyOfRange(_frame, 12, _frame.length - 2);
        if (_eventCode == CARD_DATA_EVENT) {
            _cardData = new KPOSCardDataEncSpec2();
            return _cardData.ParseData(_data);
        }
        return true;
    }

    public int GetEventCode() {
        return _eventCode;
    }

    public byte[] GetData() {
        return _data;
    }

    /** The card data of a card event, null for other events. */
    KPOSCardDataEncSpec2 GetCardData() {
        return _cardData;
    }
}
