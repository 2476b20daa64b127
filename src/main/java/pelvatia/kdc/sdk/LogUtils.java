/*
 * Debug logging passes two gates: the compile-time switch and the per-tag level that
 * Log.isLoggable checks. A message is written only when both allow it.
 */
package pelvatia.kdc.sdk;

import android.util.Log;

class LogUtils {

    /**
     * Debug switch of the SDK. With it on, a tag's log level decides what is written
     * ("adb shell setprop log.tag.KDCReaderW DEBUG" turns on the byte dumps of writes).
     */
    static final boolean LOGGING_ENABLED = true;

    static void LOGD(String tag, String msg) {
        if (LOGGING_ENABLED && Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }
}
