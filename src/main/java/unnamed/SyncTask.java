/*
 * Background work started after a page load. Kind 0 is the update check: it uploads the usage
 * statistics and downloads the configuration. Kind 1 has a loader post the visited addresses that
 * History holds to the main domain (the sync host), one per line.
 */
package unnamed;

import cn.uc.application.app.WebClient;

public final class SyncTask extends Thread {
    private final int kind;

    /** The argument is the page the task was started for; neither kind needs one. */
    public SyncTask(int kind, Object argument) {
        this.kind = kind;
    }

    public void run() {
        if (this.kind == 0) {
            PageLoader.uploadStats();
            PageLoader.downloadConfig();
        } else {
            this.sync();
        }
    }

    /**
     * A loader of request mode 61 posts the pending addresses to the main domain while the cache
     * is not yet active, one of mode 62 once it is; a sync that leaves the cache inactive counts as
     * failed. The main domain is named without "http://", as runPost knows it.
     */
    private void sync() {
        History history = History.getInstance();
        String mainDomain = AppConfig.baseUrl.startsWith("http://") ? AppConfig.baseUrl.substring(7) : AppConfig.baseUrl;
        PageLoader loader = new PageLoader(AppSettings.getInstance(), new PageSession(), DownloadTask.create(0, 0), mainDomain,
                0, null, null, null, null, null, WebClient.instance.getCache().active ? 62 : 61, null, 0);
        loader.start();
        try {
            loader.join();
        } catch (InterruptedException e) {
        }
        history.failures = WebClient.instance.getCache().active ? 0 : (byte) (history.failures + 1);
    }
}
