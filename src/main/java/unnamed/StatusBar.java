/*
 * The status line over the page: whether a load runs and how the network is reached. refresh
 * puts it on the screen on show as a ticker.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Ticker;

public final class StatusBar {
    /** 1 while a page loads, 0 otherwise. */
    public static byte loadState = 0;
    /** The loader's cache mode, shown beside the load state. */
    public static byte networkMode = 0;
    /** 0 while the user has not typed or scrolled since the start. */
    public static byte inputDirection = 0;
    /** On: finished pages are shown only where autoShowModes allows. */
    public static boolean autoShow = false;
    /** Bit 1 lets pages opened from a page show, bit 2 pages opened from outside the browser. */
    public static int autoShowModes = 3;

    public static boolean autoShowPage() {
        return autoShow && StringUtils.hasFlag(autoShowModes, 1);
    }

    public static boolean autoShowExternal() {
        return autoShow && StringUtils.hasFlag(autoShowModes, 2);
    }

    public static void refresh() {
        AppSettings config = AppSettings.getInstance();
        Displayable screen = config == null || config.display == null ? null : config.display.getCurrent();
        if (screen != null) {
            PageSession session = config.currentSession();
            screen.setTicker(loadState == 0 ? null : new Ticker(StringUtils.concat(String.valueOf(session.progress), "% ",
                    StringUtils.nonNull(session.statusText))));
        }
    }
}
