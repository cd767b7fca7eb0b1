/*
 * Builds the argument arrays that hand pages and sessions to the "ext:" dispatcher and to the
 * frame opener.
 */
package unnamed;

public final class PageBridge {
    /** Session, page opened from, priority and page for the dispatcher. */
    public static Object[] buildParams(PageSession session, DownloadTask from, byte priority, DownloadTask task) {
        return new Object[]{session, from, new Byte(priority), task};
    }

    /** Session, page and new frame page for openFrames. */
    public static Object[] buildArgs(PageSession session, DownloadTask task, DownloadTask frame) {
        return new Object[]{session, task, frame};
    }

    public static DownloadTask createTask(int frame) {
        return DownloadTask.create(0, frame);
    }

    /** The frame addresses of a local address "local:a|b". */
    public static Object[] parseFrames(String url) {
        String[] frames = StringUtils.split(url.substring(url.indexOf(':') + 1), "|");
        for (int i = 0; i < frames.length; i++) {
            frames[i] = StringUtils.concat("local:", frames[i]);
        }
        return frames;
    }
}
