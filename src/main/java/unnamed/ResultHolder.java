/*
 * Receives the body of a sub-resource that a page waits for.
 */
package unnamed;

import java.io.InputStream;

public final class ResultHolder {
    public InputStream dataStream = null;
}
