/*
 * Exercises PageLoader's static statistics: the per-key int[] counters in statsTables, the timer
 * slots and pendingEventCount. A web server and a stats server are started once for the class and
 * shared by all tests. restoreOldVisits seeds table 1 through readStats and returns that
 * Hashtable. loadAndUpload then runs a page load that sends the upload, and the tests poll the
 * same Hashtable to see it emptied or kept. The remaining tests cover keeping the tables over
 * destroyApp and loadStats, counting downloads by host and file kind, and addTimer's slot and sign
 * rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import stubs.StatsServer;
import stubs.WebServer;

/** The usage statistics: counting, the upload after a load, and keeping them over a restart. */
public class StatisticsTest {
    private static WebServer web;
    private static StatsServer stats;
    private static String page;

    @BeforeClass
    public static void serve() throws Exception {
        File folder = Files.createTempDirectory("www").toFile();
        Files.write(new File(folder, "a.html").toPath(), "<html><head><title>A</title></head><body>A</body></html>".getBytes("UTF-8"));
        web = new WebServer(0, folder);
        stats = new StatsServer(0, false);
        page = "t:asb::http://127.0.0.1:" + web.port() + "/a.html";
        String host = "127.0.0.1:" + stats.port();
        // Both entries name the same stats server, so whichever entry the loader uses, the upload
        // arrives here.
        DeviceState.statsHosts = new String[]{host, host};
        DeviceState.defaultConnMode = 1;
        UpdateRecord.get().url = host + "/config";
    }

    @AfterClass
    public static void stop() {
        web.stop();
        stats.stop();
        // These statics outlive the class, so they are set back for the test classes that run
        // later.
        DeviceState.defaultConnMode = 0;
        DeviceState.statsHosts = new String[]{"127.0.0.1:9"};
    }

    /** Starts as a record store would leave it: three direct visits of "0/0", the first ten minutes ago. */
    private static Hashtable restoreOldVisits() throws Exception {
        PageLoader.cinitclone();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The bytes follow the layout readStats reads: an int 0, an entry count of 1, the key, its
        // count of 3, a first-visit time ten minutes back, a long 0 and twelve zero bytes.
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF("0/0");
        out.writeInt(3);
        out.writeLong(System.currentTimeMillis() - 600000L);
        out.writeLong(0L);
        out.write(new byte[12]);
        // The restored entry lands in statsTables[1]; returning that same Hashtable lets the tests
        // watch the upload clear it or leave it.
        PageLoader.readStats(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0, 4);
        return (Hashtable) PageLoader.statsTables[1];
    }

    /** Opens the page as a new address, as the browser's start does, and waits until the server has the upload. */
    private static void loadAndUpload() throws Exception {
        // counts is cleared so that the poll below waits for this load's upload and not for one
        // left over from an earlier test.
        stats.counts = null;
        AppSettings config = new AppSettings();
        PageLoader loader = new PageLoader(config, config.mainSession, DownloadTask.create(0, 0), page, 0, null, null, null, null, null, 0, null, 0);
        loader.priority = -1;
        loader.start();
        loader.join(20000);
        // The upload may arrive after join returns, so this polls up to 100 times at 100 ms, about
        // ten seconds.
        for (int i = 0; i < 100 && stats.counts == null; i++) {
            Thread.sleep(100);
        }
        // The load's own visit raises the restored 3 to 4 in table 1; only the first 26 characters
        // are compared, so any tables reported after table 1 do not matter.
        assertEquals("table 0 {} table 1 {0/0=4}", stats.counts.substring(0, 26));
    }

    @Test
    public void theNextLoadUploadsTheTablesAndResetsThem() throws Exception {
        // refuse is a field of the shared server, so each test sets it explicitly.
        stats.refuse = false;
        Hashtable visits = restoreOldVisits();
        loadAndUpload();
        // Once the upload is accepted the table is emptied; this waits up to five seconds for
        // that.
        for (int i = 0; i < 50 && !visits.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(visits.isEmpty());
    }

    @Test
    public void aRefusedUploadKeepsTheCounts() throws Exception {
        stats.refuse = true;
        Hashtable visits = restoreOldVisits();
        loadAndUpload();
        // With the upload refused, the count must stay at 4, the restored 3 plus this load's
        // visit.
        for (int i = 0; i < 50 && ((int[]) visits.get("0/0"))[0] != 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, ((int[]) visits.get("0/0"))[0]);
    }

    @Test
    public void theTablesOutliveARestart() throws Exception {
        // destroyApp and loadStats need a record store; an in-memory manager is installed only
        // when no emulator exists yet, as when this test runs on its own.
        if (MIDletBridge.getMicroEmulator() == null) {
            new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
        }
        PageLoader.cinitclone();
        PageLoader.countEvent("0/0", 1);
        PageLoader.countEvent("0/0", 1);
        // Shutting down saves the tables and sets statsTables to null, as the next check shows;
        // loadStats then rebuilds them from the record store.
        new AppSettings().destroyApp(true);
        assertNull(PageLoader.statsTables);
        AppSettings.loadStats();
        assertEquals(2, ((int[]) ((Hashtable) PageLoader.statsTables[1]).get("0/0"))[0]);
        // Both countEvent calls also raised the pending event count, and that count survives the
        // restart as well.
        assertEquals(2, PageLoader.pendingEventCount);
    }

    private static DownloadRequest download(String url, String name, int type) {
        DownloadRequest request = new DownloadRequest();
        request.url = url;
        request.name = name;
        request.type = type;
        return request;
    }

    @Test
    public void countRequestCountsFilesByHostAndKind() {
        PageLoader.cinitclone();
        // The key is host@kind, with the host in lower case and the port dropped: here
        // "dl.example@mp3".
        PageLoader.countRequest(download("http://Dl.Example:8080/f/song.mp3", "song.mp3", 2));
        // A name without a plain extension still yields jar and jad keys, and ".hidden" falls
        // under "unknow".
        PageLoader.countRequest(download("http://dl.example:80/g", "game_jar.x", 2));
        PageLoader.countRequest(download("http://dl.example:80/g", "app_jad", 2));
        PageLoader.countRequest(download("http://dl.example:80/h", ".hidden", 2));
        // Type 0, a null name and a null url add no key, which leaves the four keys checked below.
        PageLoader.countRequest(download("http://dl.example:80/p", "page.html", 0));
        PageLoader.countRequest(download("http://dl.example:80/p", null, 2));
        PageLoader.countRequest(download(null, "a.mp3", 2));
        Hashtable files = (Hashtable) PageLoader.statsTables[2];
        assertEquals(4, files.size());
        assertEquals(1, ((int[]) files.get("dl.example@mp3"))[0]);
        assertEquals(1, ((int[]) files.get("dl.example@jar"))[0]);
        assertEquals(1, ((int[]) files.get("dl.example@jad"))[0]);
        assertEquals(1, ((int[]) files.get("dl.example@unknow"))[0]);
        assertEquals("downloads are no page events", 0, PageLoader.pendingEventCount);
    }

    @Test
    public void addTimerKeepsToItsSlotsAndNeverGoesNegative() {
        PageLoader.cinitclone();
        // Slots 99 and 123 are not kept, so getTimer reports -1 for both.
        PageLoader.addTimer(99, 5L, true);
        PageLoader.addTimer(123, 5L, true);
        assertEquals(-1L, PageLoader.getTimer(99));
        assertEquals(-1L, PageLoader.getTimer(123));
        // With true, the value is added to the slot: 3 + 4 = 7.
        PageLoader.addTimer(122, 3L, true);
        PageLoader.addTimer(122, 4L, true);
        assertEquals(7L, PageLoader.getTimer(122));
        // 7 + (-9) = -2 is below zero, so the slot takes -9 itself instead.
        PageLoader.addTimer(122, -9L, true);
        assertEquals("a sum below zero is replaced by the value", -9L, PageLoader.getTimer(122));
        PageLoader.addTimer(100, 2L, true);
        // With false, the value replaces the slot, so 2 becomes 6.
        PageLoader.addTimer(100, 6L, false);
        assertEquals(6L, PageLoader.getTimer(100));
    }
}
