/*
 * Drives PageLoader's sub-resource side in three ways. The first is a page load whose worker
 * thread fetches the page's images into the task's cacheBuffer. The second calls the private
 * getCacheLifetime by reflection, with a proxy HttpConnection that returns header values. The
 * third checks the rules enqueueRequest applies before putting a request on the worker's queue.
 * The image test captures System.out, where the local web server prints each request, and counts
 * those lines over two loads of the same page. The queue test waits for the worker to take every
 * request and start waiting before it closes the loader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.io.HttpConnection;
import org.junit.Test;
import stubs.WebServer;

/** The sub-resource worker: images of a page, the cache and the queue's rules. */
public class SubResourceTest {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 2, 0, 0, 0, 1, 8, 0};
    private static final byte[] GIF = "GIF89a\1\0\1\0\0\0\0,\0\0\0\0\1\0\1\0\0\2\2D\1\0;".getBytes();

    private static PageLoader load(AppSettings config, DownloadTask task, String url) throws Exception {
        // The loader is stored as the session's activeLoader before it is started.
        PageLoader loader = config.mainSession.activeLoader = new PageLoader(config, config.mainSession, task, "t:asb::" + url, 0, null, null, null,
                null, null, 0, null, 0);
        loader.start();
        loader.join(20000);
        // The loader thread can end before its images are fetched, so the worker is joined as
        // well; only then are the cache and the request log complete.
        loader.worker.join(20000);
        assertFalse("the page's worker ends", loader.worker.isAlive());
        return loader;
    }

    private static int count(String log, String line) {
        // With a limit of -1, split keeps trailing empty pieces, so the number of pieces minus one
        // equals the number of occurrences, including one at the very end of the log.
        return log.split(line, -1).length - 1;
    }

    @Test
    public void theImagesOfAPageReachItsHandlerOnceAndStayCached() throws Exception {
        File folder = Files.createTempDirectory("images").toFile();
        Files.write(new File(folder, "pics.html").toPath(), ("<html><head><title>Pics</title></head><body><img src=\"p1.png\">"
                + "<img src=\"p2.gif\"><img src=\"p1.png\"><img src=\"p3.png\"></body></html>").getBytes());
        Files.write(new File(folder, "p1.png").toPath(), PNG);
        Files.write(new File(folder, "p2.gif").toPath(), GIF);
        // This marker file is what separates p2.gif from p1.png: the assertion labelled no-store
        // expects p2.gif to be fetched on both loads.
        Files.write(new File(folder, "p2.gif.nostore").toPath(), new byte[0]);
        WebServer web = new WebServer(0, folder);
        String page = "http://127.0.0.1:" + web.port() + "/pics.html";
        // Image requests are queued only while allowPrefetch is 1, as the queue test below shows.
        DeviceState.allowPrefetch = 1;
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            DownloadTask task = DownloadTask.create(0, 0);
            load(new AppSettings(), task, page);
            // Four img tags name three distinct addresses and p3.png does not exist, so the buffer
            // ends with two slots: slot 0 holds p1.png's bytes and slot 1 holds p2.gif's.
            assertEquals(2, task.cacheBuffer.slots.size());
            assertEquals(PNG.length, ((byte[]) task.cacheBuffer.slots.get(new Integer(0))).length);
            assertEquals(GIF.length, ((byte[]) task.cacheBuffer.slots.get(new Integer(1))).length);
            // The second load uses a fresh AppSettings and a fresh task, so any cache hit must
            // come from outside the first task.
            load(new AppSettings(), DownloadTask.create(0, 0), page);
        } finally {
            System.setOut(out);
            web.stop();
        }
        String lines = log.toString();
        // p1.png appears twice in the page, yet it is requested only once across both loads;
        // p2.gif and the missing p3.png are requested once per load.
        assertEquals("kept in the cache", 1, count(lines, "GET /p1.png Referer: " + page));
        assertEquals("no-store", 2, count(lines, "GET /p2.gif Referer: " + page));
        assertEquals("missing", 2, count(lines, "GET /p3.png Referer: " + page));
    }

    @Test
    public void theCacheLifetimeFollowsTheHeaders() throws Exception {
        assertEquals(3600000L, lifetime(1));
        assertEquals(120000L, lifetime(1, "Cache-Control", "public, max-age=120"));
        assertEquals("capped", 3600000L, lifetime(1, "Cache-Control", "max-age=7200"));
        assertEquals(-3L, lifetime(1, "Cache-Control", "max-age=60, no-store"));
        assertEquals(-2L, lifetime(1, "Cache-Control", "max-age=soon"));
        assertEquals(-4L, lifetime(1, "Pragma", "no-cache"));
        assertEquals(-2L, lifetime(1, "Expires", "tomorrow"));
        // An Expires date ten minutes ahead gives the time left; the range allows for the seconds
        // the date format drops and the time the call takes.
        long expires = lifetime(1, "Expires", new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() + 600000L)));
        assertTrue(expires > 590000L && expires <= 600000L);
        // For types 3 and 4, no-cache and max-age=120 both give 300000 ms.
        assertEquals("types 3 and 4 keep five minutes", 300000L, lifetime(4, "Cache-Control", "no-cache"));
        assertEquals(300000L, lifetime(3, "Cache-Control", "max-age=120"));
    }

    private static long lifetime(int type, String... headers) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            fields.put(headers[i].toLowerCase(), headers[i + 1]);
        }
        // The proxy takes the first argument of any call as a header name, looks it up in lower
        // case, and returns null for headers that were not given.
        Object connection = Proxy.newProxyInstance(SubResourceTest.class.getClassLoader(), new Class[]{HttpConnection.class},
                (proxy, method, args) -> fields.get(((String) args[0]).toLowerCase()));
        PageLoader loader = new PageLoader(DownloadTask.create(0, 0));
        // The same proxy is placed in the private connection field and also passed as the
        // argument.
        Field field = PageLoader.class.getDeclaredField("connection");
        field.setAccessible(true);
        field.set(loader, connection);
        Method method = PageLoader.class.getDeclaredMethod("getCacheLifetime", HttpConnection.class, int.class);
        method.setAccessible(true);
        return (Long) method.invoke(loader, connection, type);
    }

    @Test
    public void theQueueTakesKnownTypesOnceAndEndsWhenClosed() throws Exception {
        PageLoader loader = new PageLoader(DownloadTask.create(0, 0));
        Object waiter = new Object();
        String url = "http://127.0.0.1:9/x.png";
        // A request is an Object[] of an int pair and an address; type 0 is refused and, as the
        // next check shows, starts no worker.
        assertFalse("type 0", loader.enqueueRequest(new Object[]{new int[]{0, 0}, url}, null, true));
        assertFalse("no worker for nothing", loader.worker != null);
        DeviceState.allowPrefetch = 0;
        assertFalse("images while prefetch is off", loader.enqueueRequest(new Object[]{new int[]{1, 0}, url}, null, true));
        DeviceState.allowPrefetch = 1;
        assertTrue(loader.enqueueRequest(new Object[]{new int[]{1, 0}, url}, null, true));
        // The same address with type 1 again, under another index, is refused as a duplicate.
        assertFalse("a duplicate", loader.enqueueRequest(new Object[]{new int[]{1, 1}, url}, null, true));
        // The same address under type 2 is accepted, with waiter as its wait object and false as
        // the last argument.
        assertTrue(loader.enqueueRequest(new Object[]{new int[]{2, 2}, url}, waiter, false));
        // Type 3 carries the string "1;2" where the other requests carry an address.
        assertTrue(loader.enqueueRequest(new Object[]{new int[]{3, 3}, "1;2"}, new Object(), true));
        assertEquals(3, loader.worker.requestQueue.size());
        Field attachment = PageLoader.class.getDeclaredField("attachment");
        attachment.setAccessible(true);
        // The worker's attachment keeps the waiter from the type 2 request, even though the type 3
        // request passes another object.
        assertTrue("the first wait object stays", attachment.get(loader.worker) == waiter);
        // This polls up to ten seconds, until the worker has taken all three requests and is
        // WAITING, so close finds it idle.
        for (int i = 0; i < 200 && (loader.worker.nextRequestIndex < 3 || loader.worker.getState() != Thread.State.WAITING); i++) {
            Thread.sleep(50);
        }
        loader.close(true);
        loader.worker.join(5000);
        assertFalse("a closed worker ends", loader.worker.isAlive());
    }
}
