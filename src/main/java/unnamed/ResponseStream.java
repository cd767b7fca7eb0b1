/*
 * Input stream over a response body that counts the bytes it hands out. With flag 2 set, every
 * byte read is added to counter[0], so a loader can show how much has arrived.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResponseStream extends FilterInputStream {
    /** Bit of `flags` that turns counting on. */
    private static final int COUNTING = 2;

    /** One-element array that receives the number of bytes read. */
    public int[] counter = null;
    public int flags = 0;

    public ResponseStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int value = super.read();
        if (value != -1) {
            this.count(1);
        }
        return value;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        if (read > 0) {
            this.count(read);
        }
        return read;
    }

    private void count(int read) {
        if (this.counter != null && StringUtils.hasFlag(this.flags, COUNTING)) {
            this.counter[0] += read;
        }
    }
}
