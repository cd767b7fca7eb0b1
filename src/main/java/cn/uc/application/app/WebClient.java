/*
 * The client application object: its settings, the statistics service and the data cache that
 * the loaders share.
 */
package cn.uc.application.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import unnamed.History;
import unnamed.PageLoader;
import unnamed.StringUtils;

public final class WebClient {
    public static WebClient instance = new WebClient();

    /** Client settings the loaders read. */
    public static final class Settings {
        /** On: no background checks run after a page load. */
        public boolean silent = false;

        public boolean isSilent() {
            return this.silent;
        }
    }

    /** Where and how often statistics are reported. */
    public static final class StatsService {
        public int recycle = 0;
        public String serverUrl = null;

        public void setRecycle(int recycle) {
            this.recycle = recycle;
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
        }
    }

    /**
     * The statistics tables as an upload, and the data waiting to be posted to the sync host: the
     * addresses History queued, one a line. Nothing is pending while disabled; a sync that got an
     * answer makes the cache active, one that failed inactive.
     */
    public static final class Cache {
        public boolean enabled = true;
        public boolean active = false;
        /** The addresses readPending handed out last; flush drops them from History. */
        private Vector sent = new Vector();

        /**
         * All five statistics tables in writeStats form. The counts read move to slot 1 until the
         * upload ends: uploadStats drops them, or folds them back when no host took them.
         */
        public byte[] readAll() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                synchronized (PageLoader.class) {
                    PageLoader.writeStats(new DataOutputStream(bytes), 0, 4);
                    for (int i = 0; i < PageLoader.statsTables.length; i++) {
                        for (Enumeration counts = ((Hashtable) PageLoader.statsTables[i]).elements(); counts.hasMoreElements(); ) {
                            int[] count = (int[]) counts.nextElement();
                            count[1] = count[0];
                            count[0] = 0;
                        }
                    }
                }
                return bytes.toByteArray();
            } catch (Exception e) {
                return null;
            }
        }

        public synchronized byte[] readPending() {
            History history = History.getInstance();
            synchronized (history) {
                if (!this.enabled || history.pending.isEmpty()) {
                    return null;
                }
                this.sent = (Vector) history.pending.clone();
            }
            StringBuffer lines = new StringBuffer();
            for (int i = 0; i < this.sent.size(); i++) {
                lines.append(this.sent.elementAt(i)).append('\n');
            }
            return StringUtils.toBytes(lines.toString());
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** Drops the data that was posted. */
        public synchronized void flush() {
            History history = History.getInstance();
            synchronized (history) {
                for (int i = 0; i < this.sent.size(); i++) {
                    history.pending.removeElement(this.sent.elementAt(i));
                }
            }
            this.sent = new Vector();
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /** Sets the active state and turns the cache on or off; what is queued stays for the next sync. */
        public void update(boolean active, boolean enabled) {
            this.active = active;
            this.enabled = enabled;
        }
    }

    private final Settings settings = new Settings();
    private final StatsService statsService = new StatsService();
    private final Cache cache = new Cache();
    public long lastActivity = 0L;

    public Settings getSettings() {
        return this.settings;
    }

    public StatsService getStatsService() {
        return this.statsService;
    }

    public Cache getCache() {
        return this.cache;
    }

    public void onNetworkActivity() {
        this.lastActivity = System.currentTimeMillis();
    }
}
