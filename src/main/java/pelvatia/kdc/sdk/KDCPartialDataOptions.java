/*
 * An immutable value holder. The constructor fixes the three settings, and the getters only read
 * them back. The constructor takes the values as given, with no range or null check.
 */
package pelvatia.kdc.sdk;

/**
 * The partial data setting of barcode or MSR data: where the part starts, how long it is and what
 * is done with it.
 */
public class KDCPartialDataOptions {
    private final int _startingPosition;
    private final int _length;
    private final KDCConstants.PartialDataAction _dataAction;

    public KDCPartialDataOptions(int startingPosition, int length, KDCConstants.PartialDataAction action) {
        _startingPosition = startingPosition;
        _length = length;
        _dataAction = action;
    }

    public int GetStartingPosition() {
        return _startingPosition;
    }

    public int GetLength() {
        return _length;
    }

    public KDCConstants.PartialDataAction GetDataAction() {
        return _dataAction;
    }
}
