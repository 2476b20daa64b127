/*
 * Carries one KVSPState. The public constructor leaves it null, and only code in this package can
 * set it.
 */
package pelvatia.kdc.sdk;

/**
 * What KDCReader reports to the service state listener about the reader service it starts and
 * binds.
 */
public class KVSPServiceInfo {

    public enum KVSPState {
        CONNECTED, DISCONNECTED, SERVICE_NOT_EXIST, SECURITY_PROBLEM, START_SERVICE_FAILED,
        BIND_SERVICE_FAILED, NULL_POINTER
    }

    private KVSPState stateCode;

    public KVSPServiceInfo() {
    }

    void setStateCode(KVSPState stateCode) {
        this.stateCode = stateCode;
    }

    public KVSPState getStateCode() {
        return stateCode;
    }
}
