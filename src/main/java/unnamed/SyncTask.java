/*
 * Background work started after a page load. Kind 0 is the update check: it uploads the usage
 * statistics and downloads the configuration. Kind 1 posts the visited addresses that History
 * holds to its sync host, one per line.
 */
package unnamed;

import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;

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

    private void sync() {
        History history = History.getInstance();
        Vector sent;
        synchronized (history) {
            sent = (Vector) history.pending.clone();
        }
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < sent.size(); i++) {
            body.append(sent.elementAt(i)).append('\n');
        }
        HttpConnection connection = null;
        OutputStream out = null;
        try {
            StringUtils address = new StringUtils(history.syncUrl);
            connection = PageLoader.fetch("http://", address.host, address.path);
            connection.setRequestMethod(HttpConnection.POST);
            out = connection.openOutputStream();
            out.write(StringUtils.toBytes(body.toString()));
            out.close();
            out = null;
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception();
            }
            synchronized (history) {
                for (int i = 0; i < sent.size(); i++) {
                    history.pending.removeElement(sent.elementAt(i));
                }
                history.failures = 0;
            }
        } catch (Exception e) {
            history.failures++;
        } finally {
            StringUtils.closeQuietly(out);
            StringUtils.closeQuietly(connection);
        }
    }
}
