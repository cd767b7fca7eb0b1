/*
 * Timed reload of the page on show, as a page asks for with a refresh time. reset stops it, so a
 * page that is cleared is not reloaded.
 */
package unnamed;

import java.util.Timer;

public final class Refresher {
    public static Timer timer = null;

    public static void reset() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
