/*
 * A file that downloads are written to.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class FileStore {
    public final File file;

    private FileStore(File file) {
        this.file = file;
    }

    public static FileStore open(String path) {
        return new FileStore(new File(path));
    }

    /** Writes the file from its start, dropping what it held. */
    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(this.file);
    }

    /** Writes the file from offset on, keeping the bytes before it. */
    public OutputStream openAppendStream(int offset) throws IOException {
        final RandomAccessFile out = new RandomAccessFile(this.file, "rw");
        out.setLength(offset);
        out.seek(offset);
        return new OutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                out.close();
            }
        };
    }

    public long freeSpace() {
        File folder = this.file.getAbsoluteFile().getParentFile();
        return folder == null ? 0L : folder.getUsableSpace();
    }
}
