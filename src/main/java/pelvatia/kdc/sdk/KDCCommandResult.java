/*
 * Holds what came back for one command. The sender fills in the status and the bytes through the
 * setters, and callers read them back as raw bytes or as text.
 */
package pelvatia.kdc.sdk;

/**
 * The outcome of one command: the status (the reply ended in '@') and the reply bytes, which for
 * KDC commands leave out that last status byte and for POS commands are the whole frame.
 */
class KDCCommandResult {
    private boolean _status;
    /**
     * Protected, so subclasses can read or replace the reply bytes directly without going through
     * setRawResult.
     */
    protected byte[] _rawResult;

    KDCCommandResult(KDCCommand command) {
    }

    void setStatus(boolean status) {
        _status = status;
    }

    boolean getStatus() {
        return _status;
    }

    void setRawResult(byte[] rawResult) {
        _rawResult = rawResult;
    }

    /** The reply bytes as received, null when there were none. */
    byte[] getRawResult() {
        return _rawResult;
    }

    /** The reply as text in the platform charset, null when there were no reply bytes. */
    String getResult() {
        return _rawResult == null ? null : new String(_rawResult);
    }
}
