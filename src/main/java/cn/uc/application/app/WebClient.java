/*
 * The client application object: its settings, the statistics service and the data cache that
 * the loaders share.
 */
package cn.uc.application.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import unnamed.PageLoader;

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
     * The statistics tables as an upload, and data waiting to be posted to the main domain. While
     * inactive or disabled nothing is pending.
     */
    public static final class Cache {
        public boolean enabled = true;
        public boolean active = true;
        public ByteArrayOutputStream pending = new ByteArrayOutputStream();

        /**
         * All five statistics tables in writeStats form. The counts read move to slot 1 until the
         * upload ends: uploadStats drops them, or folds them back when no host took them.
         */
        public byte[] readAll() {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                synchronized (PageLoader.class) {
                    PageLoader.writeStats(new DataOutputStream(bytes), 0, 4);
                    for (int i = 0; i < PageLoader.cacheTable.length; i++) {
                        for (Enumeration counts = ((Hashtable) PageLoader.cacheTable[i]).elements(); counts.hasMoreElements(); ) {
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
            return this.enabled && this.active && this.pending.size() > 0 ? this.pending.toByteArray() : null;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /** Drops the data that was posted. */
        public synchronized void flush() {
            this.pending.reset();
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /** Sets the active state; with drop, an inactive cache also forgets its data. */
        public void update(boolean active, boolean drop) {
            this.active = active;
            if (!active && drop) {
                this.flush();
            }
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
