/*
 * Exercises downloads run by a PageLoader built from a DownloadRequest, against a local web server
 * that serves the same random bytes under three names. download joins the loader and checks that
 * the request reached config.downloads.finished. request fills in the address, both names, the
 * start offset and a FileStore file in a temporary downloads folder. The tests cover a range
 * download started from a page load, the final status codes, resuming from an offset and retries
 * after error answers.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.WebServer;

/** Downloads (loader mode 4) against the stand-in web server. */
public class DownloadTest {
    private static WebServer web;
    private static File folder;
    private static File downloads;
    private static String base;
    /**
     * Twice StringUtils.rangeSize plus 1000 bytes, so the data is more than two whole ranges long.
     */
    private static byte[] data = new byte[StringUtils.rangeSize * 2 + 1000];

    @BeforeClass
    public static void serve() throws IOException {
        folder = Files.createTempDirectory("www").toFile();
        downloads = Files.createTempDirectory("downloads").toFile();
        // A fixed seed gives the same bytes on every run, so a failure repeats.
        new Random(9).nextBytes(data);
        for (String name : new String[]{"big.bin", "flaky.bin", "down.bin"}) {
            Files.write(new File(folder, name).toPath(), data);
        }
        // The saved file must take this name with %20 decoded to a space; the .fail counts make
        // the first 2 or 4 requests fail, going by the retry test.
        Files.write(new File(folder, "big.bin.name").toPath(), "report%20final.bin".getBytes("UTF-8"));
        Files.write(new File(folder, "flaky.bin.fail").toPath(), "2".getBytes("UTF-8"));
        Files.write(new File(folder, "down.bin.fail").toPath(), "4".getBytes("UTF-8"));
        web = new WebServer(0, folder);
        base = "http://127.0.0.1:" + web.port() + "/";
        // ProxyLoadTest changes defaultConnMode, so it is set here for this class.
        DeviceState.defaultConnMode = 0;
        LocalHosts.pointAtThisMachine();
        DeviceState.gateway = "127.0.0.1:" + web.port();
    }

    @AfterClass
    public static void stop() {
        web.stop();
    }

    /** Runs the download of request to its end and returns it. */
    private static DownloadRequest download(DownloadRequest request, boolean stopped) throws InterruptedException {
        AppSettings config = new AppSettings();
        PageLoader loader = new PageLoader(config, config.mainSession, config.downloads, request);
        // close(true) before start means the run meets a stop request from the outset, which
        // theFinalStatus test expects to end with status 1.
        if (stopped) {
            loader.close(true);
        }
        loader.start();
        loader.join(30000);
        assertFalse("the download ended", loader.isAlive());
        assertTrue(config.downloads.finished.contains(request));
        return request;
    }

    private static DownloadRequest request(String name, int offset) {
        DownloadRequest request = new DownloadRequest();
        request.url = base + name;
        request.fileName = request.storedName = name;
        request.offset = offset;
        request.file = FileStore.open(new File(downloads, name).getPath());
        return request;
    }

    @Test
    public void aFileTheBrowserDoesNotShowIsDownloadedInRanges() throws Exception {
        // The loader saves under this static directory, so it is set before the load begins.
        AppSettings.downloadDirectory = downloads.getPath() + "/";
        AppSettings config = new AppSettings();
        // The lock is taken before start so that a notify on config.downloads at the end cannot
        // come before the wait begins; the wait is bounded at 30 s.
        synchronized (config.downloads) {
            new PageLoader(config, config.mainSession, DownloadTask.create(0, 0), "t:asb::" + base + "big.bin", 0, null, null, null, null, null, 0, null, 0).start();
            config.downloads.wait(30000);
        }
        DownloadRequest request = (DownloadRequest) config.downloads.finished.elementAt(0);
        assertEquals(2, request.status);
        assertTrue("stored from 206 answers", StringUtils.hasFlag(request.flags, 1));
        assertArrayEquals(data, Files.readAllBytes(new File(downloads, "report final.bin").toPath()));
        assertFalse(new File(downloads, "report%20final.bin").exists());
        assertTrue("counted", ((Hashtable) PageLoader.statsTables[2]).containsKey("127.0.0.1@bin"));
    }

    @Test
    public void theFinalStatusFollowsHowTheDownloadEnded() throws Exception {
        assertEquals("failed", 3, download(request("missing.bin", 0), false).status);
        assertFalse(new File(downloads, "missing.bin").exists());
        // Status 3 marks a failed download, 1 a stopped one and 2 a finished one, as the
        // assertions read them.
        assertEquals("stopped", 1, download(request("big.bin", 0), true).status);
        // Resuming at offset 70000 with the first 70000 bytes already on disk must end with a file
        // equal to the whole data.
        DownloadRequest resumed = request("big.bin", 70000);
        Files.write(resumed.file.file.toPath(), java.util.Arrays.copyOf(data, 70000));
        assertEquals(2, download(resumed, false).status);
        assertArrayEquals(data, Files.readAllBytes(resumed.file.file.toPath()));
    }

    @Test
    public void anErrorAnswerIsRetriedThriceWithoutRangeFromTheThirdRequest() throws Exception {
        DownloadRequest request = request("flaky.bin", 0);
        // storageType 3 keeps the body in request.memory, which the test reads back in place of a
        // file.
        request.storageType = 3;
        assertEquals("the third request is answered", 2, download(request, false).status);
        assertFalse("the whole file came in one 200", StringUtils.hasFlag(request.flags, 1));
        assertArrayEquals(data, request.memory.toByteArray());
        // down.bin fails four times, and with retries stopping after the third, the download ends
        // as failed.
        assertEquals("the fifth request is not made", 3, download(request("down.bin", 0), false).status);
    }
}
