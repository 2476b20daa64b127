/*
 * Callbacks a download reports through: its start, its progress counts, then completion or
 * failure.
 */
package pelvatia.kdc.sdk;

/** Follows the download of stored data: the count done out of the total, and on failure the count read. */
public interface KDCProgressListener {
    void onStarted();

    void onProgress(int total, int current);

    void onCompleted();

    void onFailed(int count);
}
