/*
 * Callback that receives a KVSPServiceInfo whose getStateCode gives the outcome.
 */
package pelvatia.kdc.sdk;

/** Told what became of starting and binding the reader service. */
public interface KVSPServiceStateListener {
    void onServiceStateChanged(KVSPServiceInfo info);
}
