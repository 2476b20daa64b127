/*
 * A plain holder with package-level fields that KDCReader reads and writes directly; the two
 * delimiter fields start null.
 */
package pelvatia.kdc.sdk;

/**
 * What KDCReader adds to each data record and how it separates fields and records; all off and
 * no delimiters until the app sets them.
 */
class KDCSyncOptions {
    boolean _attachSerialNumber;
    boolean _attachType;
    boolean _attachLocation;
    boolean _attachTimestamp;
    KDCConstants.DataDelimiter _dataDelimiter;
    KDCConstants.RecordDelimiter _recordDelimiter;
}
