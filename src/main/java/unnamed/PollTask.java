/*
 * Repeating timer task of a loader: kind 0 moves the progress on while the load runs.
 */
package unnamed;

import java.util.TimerTask;

public final class PollTask extends TimerTask {
    private final int kind;
    private final PageLoader loader;

    public PollTask(int kind, PageLoader loader) {
        this.kind = kind;
        this.loader = loader;
    }

    public void run() {
        if (!this.loader.isRunning()) {
            this.cancel();
        } else if (this.kind == 0) {
            this.loader.updateProgress();
        }
    }
}
