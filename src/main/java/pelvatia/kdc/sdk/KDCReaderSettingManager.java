/*
 * Records which reader setting flags are on, in a list kept free of duplicates; every method locks
 * the manager, so add's check and insert cannot interleave with another thread's call.
 */
package pelvatia.kdc.sdk;

import java.util.ArrayList;

class KDCReaderSettingManager {
    private ArrayList<Setting> settings = new ArrayList<Setting>();

    synchronized void add(Setting state) {
        if (!this.exist(state)) {
            synchronized (this) {
                settings.add(state);
            }
        }
    }

    synchronized void remove(Setting state) {
        settings.remove(state);
    }

    synchronized boolean exist(Setting state) {
        return settings.contains(state);
    }

    enum Setting {
        ACTIVATED,
        AUTO_CONNECTION_MODE,
        AUTO_USB_RECONNECTION
    }
}
