/*
 * A screen with a gauge shown over a session while fonts are uploaded. At 100 it closes and the
 * session's page comes back.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class ProgressScreen extends Form {
    private final PageSession parent;
    private final Gauge gauge = new Gauge(null, false, 100, 0);

    public ProgressScreen(PageSession parent, int kind) {
        super(Messages.get(578));
        this.parent = parent;
        this.append(this.gauge);
    }

    public void increment(int step) {
        this.setProgress(this.gauge.getValue() + step);
    }

    public void setProgress(int value) {
        this.gauge.setValue(Math.min(value, 100));
        if (value >= 100 && this.parent.progressScreen == this) {
            this.parent.progressScreen = null;
            AppSettings config = AppSettings.getInstance();
            if (config != null) {
                config.display(this.parent, null);
            }
        }
    }
}
