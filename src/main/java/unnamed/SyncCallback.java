/*
 * Told when a proxy load is about to connect, with the page it was opened from.
 */
package unnamed;

public interface SyncCallback {
    void onConnect(PageLoader loader, DownloadTask from);
}
