/*
 * Pages visited: visit counts by page key in `data`, and the addresses still to be sent to the
 * sync host in `pending`. A SyncTask sends them every `interval` milliseconds.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class History {
    private static History instance;

    /** Not read: the sync posts the pending visits to AppConfig.baseUrl, the main domain. */
    public String syncUrl = "http://sync-host.example/sync";
    public long interval = 3600000L;
    public long lastSync = 0L;
    public byte failures = 0;
    public final Vector pending = new Vector();
    /** Visit counts: key to int[]{count, 0}. */
    public final Hashtable data = new Hashtable();

    public static synchronized History getInstance() {
        if (instance == null) {
            instance = new History();
        }
        return instance;
    }

    /** A visit through the proxy (mode 0) or direct (mode 1) is also an event of that statistics table. */
    public synchronized void record(String key, String url, byte mode) {
        if (mode < 2) {
            PageLoader.countEvent(key, mode);
        }
        int[] count = (int[]) this.data.get(key);
        if (count == null) {
            this.data.put(key, new int[]{1, 0});
        } else {
            count[0]++;
        }
        this.pending.addElement(url);
    }
}
