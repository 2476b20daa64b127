/*
 * Reads the result code and the payload from the raw response held by the base class, treating a
 * message under 14 bytes as too short to parse.
 */
package pelvatia.kdc.sdk;

class KPOSCommandResult extends KDCCommandResult
{
    private final static int RESP_MSG_MIN_LENGTH = 14;

    KPOSCommandResult(KPOSCommand command) {
        super(command);
    }

    int getResultCode() {
        // With no response at all the result is 1, and with fewer than 14 bytes it is 4; otherwise
        // bytes 10-11 give the code.
        int retCode = 1;    // fail
        if (_rawResult != null) {
            if (_rawResult.length >= RESP_MSG_MIN_LENGTH) {
                byte[] result = new byte[] {_rawResult[10], _rawResult[11]};
                retCode = KDCConverter.ToInt(result);
            } else {
                retCode = 4;    // invalid
            }
        }

        return retCode;
    }

    int getResponseDataLength() {
        int dataLength = 0;
        if (_rawResult != null  && _rawResult.length >= RESP_MSG_MIN_LENGTH) {
            byte[] result = new byte[] {_rawResult[2], _rawResult[3]};
            // Bytes 2-3 give the whole message length, and the 14 framing bytes are taken off it,
            // with a negative result clamped to zero: 20 gives 6 data bytes.
            dataLength = KDCConverter.ToInt(result) - RESP_MSG_MIN_LENGTH;
            dataLength = Math.max(0, dataLength);
        }
        return dataLength;
    }

    byte[] getResponseData() {
        byte[] responseData = null;
        int offset = 12;    // start of the response data
        int dataLength = getResponseDataLength();
        if (_rawResult != null  && dataLength > 0) {
            responseData = new byte[dataLength];
            System.arraycopy(_rawResult, offset, responseData, 0, dataLength);
        }

        return responseData;
    }
}
