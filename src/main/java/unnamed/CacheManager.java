/*
 * Follows downloads: takes the status a loader reports, copies the body into the download's
 * storage, and lets waiting code know when a download is over.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class CacheManager implements DownloadCallback {
    /** 0 when a network was up as the download started, 1 otherwise. */
    public byte connectionState = 0;
    public byte priority = 0;
    public final Vector finished = new Vector();

    public void updateStatus(DownloadRequest request, byte status) {
        request.status = status;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    /** Copies the body while the loader runs, moving the download's offset and speed on. */
    public void transfer(InputStream in, OutputStream out, DownloadRequest request, PageLoader loader) throws IOException {
        byte[] buffer = new byte[2048];
        int read;
        while (loader.isRunning() && (read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            request.offset += read;
            request.receivedBytes += read;
            request.elapsedTime = System.currentTimeMillis() - request.startTime;
            request.speed = (int) (request.receivedBytes * 1000L / Math.max(1L, request.elapsedTime));
        }
        out.flush();
    }

    /** A download has ended: it is counted, kept in `finished` and its outcome printed. */
    public synchronized void finishRequest(DownloadRequest request) {
        PageLoader.countRequest(request);
        this.finished.addElement(request);
        System.out.println("download " + request.storedName + ": status " + request.status + ", " + request.offset
                + " of " + request.totalLength + " bytes");
    }

    public synchronized void onDownloadFinished() {
        this.notifyAll();
    }

    public static String decodeFileName(String name) {
        try {
            return java.net.URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            return name;
        }
    }

    /** The total size in "bytes 0-99/1234", or -1 when it is not given. */
    public static long parseContentRange(String header) {
        int slash = header == null ? -1 : header.lastIndexOf('/');
        return slash == -1 ? -1L : StringUtils.parseLong(header.substring(slash + 1)) > 0L
                ? StringUtils.parseLong(header.substring(slash + 1)) : -1L;
    }

    /** Gives the stored file, written or still to be written, the server's name; a failed rename fails the download. */
    public static void renameFile(DownloadRequest request, String name) {
        if (request.file != null) {
            File renamed = new File(request.file.file.getParentFile(), name);
            if (request.file.file.exists() && !request.file.file.renameTo(renamed)) {
                request.status = 3;
                return;
            }
            request.file = FileStore.open(renamed.getPath());
        }
        request.fileName = name;
        request.storedName = name;
    }
}
