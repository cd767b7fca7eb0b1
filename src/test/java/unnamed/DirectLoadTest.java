/*
 * Drives direct loads against a local web server that serves files from a temporary folder. The
 * tests cover the browser started headless, redirects, a missing page, a long redirect chain, a
 * retried error, progress reporting and where each content type goes. Side files next to a page
 * (.302, .fail) shape how that page is answered, as the assertions show. Each load puts t:asb:: in
 * front of the address and waits only on the loader it starts. Recorder catches the bodies that
 * are not shown as pages.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.WebServer;

/** Direct loads (request mode 1) against the stand-in web server. */
public class DirectLoadTest {
    private static WebServer web;
    private static File folder;
    private static String base;

    @BeforeClass
    public static void serve() throws IOException {
        folder = Files.createTempDirectory("www").toFile();
        write("a.html", "<html><head><title>Page A</title></head><body><p>Welcome to A.</p><a href=\"b.html\">B</a></body></html>");
        write("b.html", "<html><head><title>Page B</title></head><body>This is B.</body></html>");
        write("old.html.302", "/b.html");
        write("flaky.html", "<html><head><title>Flaky</title></head><body>up again</body></html>");
        write("flaky.html.fail", "1");
        write("deck.wml", "<?xml version=\"1.0\"?><wml><card title=\"Deck\"><p>card text<br/>line two</p></card></wml>");
        write("file.bin", "binary");
        // r1 to r12 each redirect to the next, a chain longer than the loader follows.
        for (int i = 1; i <= 12; i++) {
            write("r" + i + ".html.302", "/r" + (i + 1) + ".html");
        }
        // These 29 bytes are the length the content-type test expects openData to receive.
        Files.write(new File(folder, "dot.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10,
                0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0});
        web = new WebServer(0, folder);
        base = "http://127.0.0.1:" + web.port() + "/";
        LocalHosts.pointAtThisMachine();
        // Set after pointAtThisMachine, which points the gateway at a closed port.
        DeviceState.gateway = "127.0.0.1:" + web.port();
    }

    @AfterClass
    public static void stop() {
        web.stop();
    }

    private static void write(String name, String text) throws IOException {
        Files.write(new File(folder, name).toPath(), text.getBytes("UTF-8"));
    }

    /** Settings that record what the loader hands over instead of showing it. */
    static class Recorder extends AppSettings {
        String opened;
        byte[] data;

        public void startDownload(PageSession session, String[] info) {
            this.opened = info[0];
        }

        public void openData(PageSession session, byte[] data, String url) {
            this.data = data;
        }
    }

    /** Loads url as the MIDlet's start does, waits for the end and returns the loader. */
    private static PageLoader load(AppSettings config, DownloadTask task, String url) throws InterruptedException {
        config.mainSession.activeLoader = new PageLoader(config, config.mainSession, task, "t:asb::" + url, 0, null, null, null, null, null, 0, null, 0);
        config.mainSession.activeLoader.start();
        PageLoader loader = config.mainSession.activeLoader;
        loader.join(20000);
        assertFalse("the load ended", loader.isAlive());
        return loader;
    }

    @Test
    public void theStartedBrowserShowsTheStartPage() throws Exception {
        // Both properties are set before Headless.main so that the app sees them when it starts.
        System.setProperty("browser.start", "t:asb::" + base + "a.html");
        System.setProperty("browser.gateway", DeviceState.gateway);
        // Runs AppSettings as the app in a headless emulator with an in-memory record store,
        // loaded by the system class loader, so AppSettings.getInstance below reaches the same
        // static state.
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.AppSettings"});
        AppSettings config = AppSettings.getInstance();
        // Polls up to 100 times at 100 ms, about ten seconds, for the display to show a PageView;
        // if it never does, the asserts below fail.
        for (int i = 0; i < 100 && !(config.display.getCurrent() instanceof PageView); i++) {
            Thread.sleep(100);
        }
        DownloadTask page = config.mainSession.currentTask();
        assertEquals("Page A", page.title);
        // Element 0 is the paragraph text and element 2 the link, a String array whose first entry
        // is the address resolved against base.
        assertEquals("Welcome to A.", page.content.elementAt(0));
        assertEquals(base + "b.html", ((String[]) page.content.elementAt(2))[0]);
        assertEquals("Page A", config.display.getCurrent().getTitle());
        // activeLoader may still be set once the page shows, so it is polled on its own, again for
        // up to about ten seconds.
        for (int i = 0; i < 100 && config.mainSession.activeLoader != null; i++) {
            Thread.sleep(100);
        }
        assertNull("the loader is released", config.mainSession.activeLoader);
    }

    @Test
    public void aRedirectShowsItsTarget() throws Exception {
        AppSettings config = new AppSettings();
        DownloadTask task = DownloadTask.create(0, 0);
        load(config, task, base + "old.html");
        assertEquals("Page B", task.title);
        assertEquals(base + "b.html", task.address);
        assertTrue(config.mainSession.contains(task));
    }

    @Test
    public void aMissingPageIsTriedThroughTheProxyAndEndsOnTheErrorPage() throws Exception {
        AppSettings config = new AppSettings();
        DownloadTask task = DownloadTask.create(0, 0);
        load(config, task, base + "missing.html");
        // The direct fetch gets no page and every assign host is a closed port, so the task ends
        // with message 498 as element 0 and no title.
        assertEquals("no assign server answers", Messages.get(498), task.content.elementAt(0));
        assertNull(task.title);
    }

    @Test
    public void redirectsStopAtTheNinthRequest() throws Exception {
        DownloadTask task = DownloadTask.create(0, 0);
        PageLoader loader = load(new AppSettings(), task, base + "r1.html");
        // r1 through r9 make nine requests; loader.url holds the last address asked for, so r10 is
        // never requested.
        assertEquals(base + "r9.html", loader.url);
        assertEquals("the 302 is not read as a page, so the error page shows", Messages.get(498), task.content.elementAt(0));
    }

    @Test
    public void anErrorStatusIsTriedOnceMore() throws Exception {
        DownloadTask task = DownloadTask.create(0, 0);
        load(new AppSettings(), task, base + "flaky.html");
        assertEquals("Flaky", task.title);
    }

    @Test
    public void progressReachesTheSessionWhileTheLoaderRuns() {
        AppSettings config = new AppSettings();
        PageLoader loader = new PageLoader(config, config.mainSession, DownloadTask.create(0, 0), base, 0, null, null, null, null, null, 0, null, 0);
        loader.setState(2);
        assertEquals("nothing is reported before the run", 0, config.mainSession.progress);
        // While runState keeps its initial value, setState leaves progress at 0; setting it to 1
        // here makes the loader report as a running one would.
        loader.runState = 1;
        loader.setState(2);
        assertEquals(config.mainSession.connectedProgress, config.mainSession.progress);
        loader.updateProgress();
        // updateProgress adds 3 to the connected value, and state 3 then sets progress to 100.
        assertEquals(config.mainSession.connectedProgress + 3, config.mainSession.progress);
        loader.setState(3);
        assertEquals(100, config.mainSession.progress);
    }

    @Test
    public void theContentTypeChoosesWhereTheBodyGoes() throws Exception {
        Recorder config = new Recorder();
        DownloadTask task = DownloadTask.create(0, 0);
        load(config, task, base + "deck.wml");
        assertEquals("Deck", task.title);
        // The WML card's title becomes the task title, and its first paragraph up to the break
        // becomes element 0, trimmed here.
        assertEquals("card text", task.content.elementAt(0).toString().trim());

        // An image goes to openData with its bytes and an unknown binary to startDownload with its
        // address, and Recorder keeps both.
        load(config, DownloadTask.create(0, 0), base + "dot.png");
        assertEquals(29, config.data.length);

        load(config, DownloadTask.create(0, 0), base + "file.bin");
        assertEquals(base + "file.bin", config.opened);
    }
}
