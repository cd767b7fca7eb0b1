/*
 * One download: what to fetch, where it goes, and how far it got. storageType 3 keeps the bytes
 * in memory; otherwise they go to `file`. flags: bit 1 a partial (Range) download, bit 2 use the
 * stored cookies and the server's file name, bit 8 send postData.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public final class DownloadRequest {
    public String url = null;
    public String name = null;
    public String fileName = null;
    public String storedName = null;
    public String directory = null;
    public String contentType = null;
    public String cookie = null;
    public byte[] postData = null;
    public byte flags = 0;
    /** 2 for a file the user asked for. */
    public int type = 0;
    public int requestType = 0;
    /** 0 running, 1 stopped, 2 complete, 3 failed. */
    public byte status = 0;
    public byte storageType = 0;
    public FileStore file = null;
    public ByteArrayOutputStream memory = new ByteArrayOutputStream();
    public int offset = 0;
    public int totalLength = -1;
    public int receivedBytes = 0;
    public int speed = 0;
    public long startTime = 0L;
    public long elapsedTime = 0L;

    /** A stream into memory that keeps the first `offset` bytes and writes after them. */
    public OutputStream openMemoryStream() {
        byte[] kept = this.memory.toByteArray();
        this.memory = new ByteArrayOutputStream();
        this.memory.write(kept, 0, Math.min(this.offset, kept.length));
        return this.memory;
    }
}
