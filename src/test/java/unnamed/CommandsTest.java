/*
 * Checks that t: commands joined by | at the front of an address are run and cut off before the
 * page is fetched, and that a mode 7 load fills its task exactly once. A local server started for
 * the class serves b.html from a temporary folder, and load follows each loader hand-off through
 * mainSession.activeLoader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.WebServer;

/** The "t:" commands that run strips from an address, and controller loads (request mode 7). */
public class CommandsTest {
    private static WebServer web;
    private static String page;

    @BeforeClass
    public static void serve() throws Exception {
        File folder = Files.createTempDirectory("www").toFile();
        Files.write(new File(folder, "b.html").toPath(), "<html><head><title>Page B</title></head><body>B</body></html>".getBytes("UTF-8"));
        web = new WebServer(0, folder);
        page = "http://127.0.0.1:" + web.port() + "/b.html";
        // pointAtThisMachine also resets the gateway, so the gateway is set after it.
        LocalHosts.pointAtThisMachine();
        DeviceState.gateway = "127.0.0.1:" + web.port();
    }

    @AfterClass
    public static void stop() {
        web.stop();
    }

    /** Runs a loader to its end, then any loader it handed the page to. */
    private static DownloadTask load(String url, int requestMode) throws InterruptedException {
        AppSettings config = new AppSettings();
        DownloadTask task = DownloadTask.create(0, 0);
        config.mainSession.activeLoader = new PageLoader(config, config.mainSession, task, url, 0, null, null, null, null, null, requestMode, null, 0);
        config.mainSession.activeLoader.start();
        // A loader may put a successor into activeLoader; the loop joins each one in turn and
        // stops when the field is null or unchanged after a join.
        for (PageLoader loader = config.mainSession.activeLoader, last = null; loader != null && loader != last; last = loader, loader = config.mainSession.activeLoader) {
            loader.join(20000);
            assertFalse("the load ended", loader.isAlive());
        }
        return task;
    }

    @Test
    public void commandsAreStrippedBeforeTheLoad() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals("Page B", load("t:slp:1|ext:a:" + page, 0).title);
        // slp:1 must hold the load back at least 1000 ms.
        assertTrue("it waited a second", System.currentTimeMillis() - start >= 1000);
        assertEquals("an ext: address after the wait goes to dispatch", "Page B", load("t:slp:0|ext:CC00:ext:a:" + page, 0).title);
        assertEquals("Page B", load("t:ppff|t:wsr1|t:asb::" + page, 0).title);
        // A command-only address, with no page in it, must still end before the join timeout.
        load("t:ppff", 0);
    }

    @Test
    public void aControllerLoadFillsThePage() throws Exception {
        DownloadTask task = load(page, 7);
        assertEquals("Page B", task.title);
        assertEquals(1, task.loadCount);
    }
}
