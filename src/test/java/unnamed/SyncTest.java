/*
 * Runs SyncTask and PageLoader against local servers started once for the class: a web server, a
 * proxy, an assign server that names the proxy, a sync server and a number server. If no emulated
 * device exists yet, serve boots the headless emulator on the page's start address and waits for
 * its first task, so the app instance and WebClient exist. Before each test, reset sets back the
 * shared statics: connection mode, hosts, PageLoader's statistics, the assign server's log and
 * optional answers, the sync address, and the history queue. It also turns WebClient's cache off.
 * stop shuts the servers and resets probeMode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.AssignServer;
import stubs.NumberServer;
import stubs.ProxyServer;
import stubs.SyncServer;
import stubs.WebServer;

/** The history sync (request modes 61 and 62), re-assignment (mode 7), the phone-number server and the gateway. */
public class SyncTest {
    private static WebServer web;
    private static ProxyServer proxy;
    private static AssignServer assign;
    private static SyncServer sync;
    private static NumberServer number;
    private static AppSettings config;

    @BeforeClass
    public static void serve() throws Exception {
        File folder = Files.createTempDirectory("www").toFile();
        Files.write(new File(folder, "a.html").toPath(), "<html><head><title>Page A</title></head><body>A</body></html>".getBytes("UTF-8"));
        web = new WebServer(0, folder);
        proxy = new ProxyServer(0);
        assign = new AssignServer(0, "127.0.0.1:" + proxy.port());
        sync = new SyncServer(0);
        number = new NumberServer(0);
        if (org.microemu.device.DeviceFactory.getDevice() == null) {
            // History's lastSync is set to the current time before the app is booted.
            History.getInstance().lastSync = System.currentTimeMillis();
            System.setProperty("browser.start", "t:asb::http://127.0.0.1:" + web.port() + "/a.html");
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.AppSettings"});
            // This polls up to ten seconds for the app instance and its first task to appear.
            for (int i = 0; i < 100 && (AppSettings.getInstance() == null || AppSettings.getInstance().mainSession.currentTask() == null); i++) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stop() {
        web.stop();
        proxy.stop();
        assign.stop();
        sync.stop();
        number.stop();
        DeviceState.probeMode = 0;
    }

    @Before
    public void reset() {
        DeviceState.defaultConnMode = 1;
        // Unless a test changes it, the gateway is the web server itself.
        DeviceState.gateway = "127.0.0.1:" + web.port();
        DeviceState.assignHosts = new String[]{"127.0.0.1:" + assign.port()};
        DeviceState.assignFallback = "127.0.0.1:9";
        DeviceState.statsHosts = new String[]{"127.0.0.1:9"};
        PageLoader.cinitclone();
        AppSettings.assignServer = null;
        assign.requests.clear();
        // Answers added by single tests are removed, so the next assign reply carries only the
        // proxy.
        assign.answers.remove("phone-number-server");
        assign.answers.remove("upd_interval");
        config = new AppSettings();
        History history = History.getInstance();
        AppConfig.baseUrl = "http://127.0.0.1:" + sync.port() + "/sync";
        history.failures = 0;
        history.pending.removeAllElements();
        // The history starts each test with two queued addresses for the sync to send.
        history.pending.addElement("http://x.example/1");
        history.pending.addElement("http://x.example/2");
        // The cache starts off, so the tests can see a successful sync turn it on.
        WebClient.instance.getCache().active = false;
    }

    private static PageLoader run(PageLoader loader) throws InterruptedException {
        loader.start();
        loader.join(20000);
        assertFalse("the loader ended", loader.isAlive());
        return loader;
    }

    @Test
    public void theSyncPostsTheQueuedAddressesAndThenDropsThem() {
        // The assign answer carries upd_interval 3, which shows up below as three days in
        // milliseconds: 3 × 86400000 = 259200000.
        assign.answers.put("upd_interval", "3");
        DeviceState.updateInterval = 0L;
        // The first run is mode 61: it asks the assign server once, posts the queued addresses
        // each ending in a newline, turns the cache on and sets config.mode to 1, but keeps the
        // queue.
        new SyncTask(1, null).run();
        assertEquals("http://x.example/1\nhttp://x.example/2\n", sync.received.get(sync.received.size() - 1));
        assertEquals("mode 61 asks for a server first", 1, assign.requests.size());
        assertTrue(WebClient.instance.getCache().active);
        assertEquals(1, config.mode);
        assertEquals("mode 61 keeps what it sent", 2, History.getInstance().pending.size());
        // Zeroing the interval and calling refresh shows that the new interval was saved, not only
        // held in memory.
        DeviceState.updateInterval = 0L;
        DeviceState.refresh();
        assertEquals("the changed settings were saved", 3 * 86400000L, DeviceState.updateInterval);

        int posts = sync.received.size();
        // The second run is mode 62: it posts once more and then empties the queue.
        new SyncTask(1, null).run();
        assertEquals(posts + 1, sync.received.size());
        assertTrue(WebClient.instance.getCache().active);
        assertTrue("mode 62 drops what it sent", History.getInstance().pending.isEmpty());
    }

    @Test
    public void aSyncWithTheHostDownSetsMode0AndCountsTheFailure() {
        // With the sync address unreachable, the run sets mode 0, adds one to timer slot 116,
        // turns the cache off, counts one history failure and leaves both addresses queued.
        AppConfig.baseUrl = "http://127.0.0.1:9/sync";
        WebClient.instance.getCache().active = true;
        config.mode = 1;
        long failures = PageLoader.getTimer(116);
        new SyncTask(1, null).run();
        assertEquals(0, config.mode);
        assertEquals(failures + 1, PageLoader.getTimer(116));
        assertFalse(WebClient.instance.getCache().active);
        assertEquals(1, History.getInstance().failures);
        assertEquals("the addresses stay queued", 2, History.getInstance().pending.size());
    }

    @Test
    public void aMode7LoaderAsksForAServerAgain() throws Exception {
        // A mode 7 loader with an empty address asks the assign server again even though a server
        // is already set; its request carries reassign="false", and the proxy named in the reply
        // replaces the old value.
        AppSettings.assignServer = "127.0.0.1:1";
        run(new PageLoader(config, config.mainSession, DownloadTask.create(0, 0), "", 0, null, null, null, null, null, 0, null, 7));
        assertEquals(1, assign.requests.size());
        assertTrue(assign.requests.get(0).contains("reassign=\"false\""));
        assertEquals("127.0.0.1:" + proxy.port(), AppSettings.assignServer);
    }

    @Test
    public void thePhoneNumberServerOfTheAssignAnswerGivesTheSsid() throws Exception {
        // The value has the form host:port:path; following the number server's 302 leads to /ssid,
        // and the last value the server issued becomes AppSettings.ssid.
        assign.answers.put("phone-number-server", "127.0.0.1:" + number.port() + ":/number");
        // The request counter and ssid are cleared before this load.
        AppSettings.phoneNumberRequests = 0;
        AppSettings.ssid = null;
        DownloadTask task = DownloadTask.create(0, 0);
        run(new PageLoader(config, config.mainSession, task, "http://127.0.0.1:" + web.port() + "/a.html", 0, null, null, null, null, null, 0, null, 0));
        assertEquals("Page A", task.title);
        assertEquals(number.issued.get(number.issued.size() - 1), AppSettings.ssid);
        assertEquals("the 302 was followed", "http://127.0.0.1:" + number.port() + "/ssid", AppSettings.phoneNumberServerUrl);
        assertTrue(AppSettings.browserUserAgent.startsWith("ExampleCo/2.0"));
    }

    @Test
    public void inConnectionMode0TheLoadAndItsProbeGoThroughTheGateway() throws Exception {
        // A mode 7 run comes first, so AppSettings.assignServer, which reset cleared, again names
        // the proxy.
        run(new PageLoader(config, config.mainSession, DownloadTask.create(0, 0), "", 0, null, null, null, null, null, 0, null, 7));
        WebServer gateway = new WebServer(0, Files.createTempDirectory("gateway").toFile());
        // A second, empty web server acts as the gateway while connection mode 0 and probing are
        // on.
        DeviceState.gateway = "127.0.0.1:" + gateway.port();
        DeviceState.defaultConnMode = 0;
        DeviceState.probeMode = 1;
        AppSettings.probeSetting = "on";
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        DownloadTask task = DownloadTask.create(0, 0);
        DownloadTask unreachable = DownloadTask.create(0, 0);
        try {
            run(new PageLoader(config, config.mainSession, task, "t:asb::http://127.0.0.1:" + web.port() + "/a.html", 0, null, null, null, null, null, 0, null, 0));
            run(new PageLoader(config, config.mainSession, unreachable, "t:asb::http://127.0.0.1:1/a.html", 0, null, null, null, null, null, 0, null, 0));
        } finally {
            System.setOut(out);
            DeviceState.probeMode = 0;
            gateway.stop();
        }
        assertEquals("Page A", task.title);
        // A page on port 1 cannot be reached through the gateway, which answers 502, so that task
        // gets no title.
        assertNull("the gateway answers 502 for a host that cannot be reached", unreachable.title);
        String requests = log.toString("UTF-8");
        // Requests are matched by the line each server prints: the method and path, then Referer,
        // Range and X-Online-Host.
        String host = "X-Online-Host: 127.0.0.1:" + web.port() + " forwarded to http://127.0.0.1:" + web.port();
        // The probe is a GET of / for the target host, and it must be logged before the page
        // request.
        int probe = requests.indexOf("GET / Referer: null Range: null " + host);
        assertTrue(requests, probe != -1);
        int page = requests.indexOf("GET /a.html Referer: null Range: null " + host);
        assertTrue(requests, page > probe);
        // After the gateway's line, the web server logs the forwarded request, which has no
        // X-Online-Host header.
        assertTrue("the web stand-in gets the forwarded request", requests.indexOf("GET /a.html Referer: null Range: null X-Online-Host: null") > page);
    }
}
