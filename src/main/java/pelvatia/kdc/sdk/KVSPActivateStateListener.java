/*
 * A no-argument callback: it signals activation and carries no details.
 */
package pelvatia.kdc.sdk;

/** Told, on the main thread, when communication through the reader service is activated. */
public interface KVSPActivateStateListener {
    void onActivated();
}
