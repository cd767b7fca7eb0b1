/*
 * One browser window: the pages it holds, the page on show, the loader working for it and the
 * progress that loader reports. Code that waits for a load can wait on the session; it is
 * notified when a load finishes.
 */
package unnamed;

import java.util.Vector;

public final class PageSession {
    /** Progress shown once a connection answers, out of 100. */
    public int connectedProgress = 60;
    public int progress = 0;
    public String statusText = null;
    public String pending = null;
    public int loadKind = 0;
    public int mode = 0;
    public boolean loading = false;
    public boolean closed = false;
    public PageSession parent = null;
    public PageLoader activeLoader = null;
    /** Progress screen shown over this session while fonts are uploaded. */
    public ProgressScreen progressScreen = null;
    private final Vector pages = new Vector();
    private DownloadTask current = null;

    public DownloadTask currentTask() {
        return this.current;
    }

    public boolean contains(DownloadTask task) {
        return this.pages.contains(task);
    }

    public boolean isActive() {
        AppSettings config = AppSettings.getInstance();
        return config != null && config.currentSession() == this;
    }

    /** Makes task the page on show and puts it on screen when this session is the active one. */
    public void show(DownloadTask task) {
        if (task == null) {
            return;
        }
        if (!this.pages.contains(task)) {
            this.pages.addElement(task);
        }
        if (this.current != null) {
            this.current.clearFlag(3);
        }
        this.current = task;
        task.setFlag(3);
        AppSettings config = AppSettings.getInstance();
        if (this.isActive() && config.display != null) {
            config.display.setCurrent(new PageView(task));
        }
    }

    /** Shows task again when it is the page on show, so a refreshed page is seen. */
    public static void refresh(DownloadTask task) {
        AppSettings config = AppSettings.getInstance();
        PageSession session = config == null ? null : config.currentSession();
        if (session != null && session.current == task) {
            session.show(task);
        }
    }

    public void record(String text, int value) {
        this.progress = value;
        if (text != null) {
            this.statusText = text;
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void update(int from, int mode, int loadKind, int to, boolean repaint) {
        this.mode = mode;
        this.loadKind = loadKind;
        if (repaint) {
            refresh(this.current);
        }
    }

    public synchronized void onStart(DownloadTask task) {
        this.loading = true;
        this.progress = 0;
    }

    public synchronized void onFinish(DownloadTask task) {
        this.finishLoading();
    }

    public synchronized void finishLoading() {
        this.loading = false;
        this.notifyAll();
    }
}
