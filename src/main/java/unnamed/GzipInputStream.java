/*
 * Gzip decoder for a response body sent with Content-Encoding: gzip. It stops after `limit`
 * decoded bytes, so a reply cannot grow past what the loader allows.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class GzipInputStream extends GZIPInputStream {
    /** Most bytes handed out; reading ends there. */
    public int limit = 65536;
    private int decoded = 0;

    public GzipInputStream(InputStream in) throws IOException {
        super(in);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.decoded >= this.limit) {
            return -1;
        }
        int read = super.read(buffer, offset, Math.min(length, this.limit - this.decoded));
        if (read > 0) {
            this.decoded += read;
        }
        return read;
    }
}
