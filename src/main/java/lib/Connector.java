/*
 * Opens connections through the MIDP Connector; a failure gives null instead of an exception.
 */
package lib;

import java.io.IOException;
import javax.microedition.io.Connection;

public final class Connector {
    public static Connection open(String name, int mode, boolean timeouts) {
        try {
            return javax.microedition.io.Connector.open(name, mode, timeouts);
        } catch (IOException e) {
            return null;
        }
    }
}
