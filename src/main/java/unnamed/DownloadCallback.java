/*
 * Receives the progress of a download; CacheManager is the kind the downloads use.
 */
package unnamed;

public interface DownloadCallback {
}
