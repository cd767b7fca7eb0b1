/*
 * Tests loads made through the proxy, with local web, proxy and assign servers started once for
 * the class. The class setup starts the whole app headless, with the start page and hosts given as
 * system properties. It waits for the first page and keeps the start task, the assign requests and
 * the first proxy payload for the first test. Before each test the hosts, connection mode,
 * assigned server and recorded traffic are reset, and load runs one PageLoader on fresh settings
 * and joins it. The tests cover the assign step, sending in blocks, the payload fields and how
 * reply pairs shape a following request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.AssignServer;
import stubs.ProxyServer;
import stubs.WebServer;

/** Loads through the proxy (request mode 0) against the assign, proxy and web stand-ins. */
public class ProxyLoadTest {
    private static WebServer web;
    private static ProxyServer proxy;
    private static AssignServer assign;
    private static String base;
    private static List<String> startRequests;
    private static Map<String, Object> startPayload;
    private static DownloadTask startTask;

    @BeforeClass
    public static void serve() throws Exception {
        File folder = Files.createTempDirectory("www").toFile();
        Files.write(new File(folder, "a.html").toPath(), ("<html><head><title>Page A</title></head><body><p>Welcome to A.</p>"
                + "<a href=\"b.html\">B</a></body></html>").getBytes("UTF-8"));
        Files.write(new File(folder, "deck.wml").toPath(), "<?xml version=\"1.0\"?><wml><card title=\"Deck\"><p>card</p></card></wml>".getBytes("UTF-8"));
        web = new WebServer(0, folder);
        proxy = new ProxyServer(0);
        // The assign server answers with the proxy's address, which is how loads find the proxy.
        assign = new AssignServer(0, "127.0.0.1:" + proxy.port());
        base = "http://127.0.0.1:" + web.port() + "/";
        System.setProperty("browser.start", base + "a.html");
        System.setProperty("browser.gateway", "127.0.0.1:" + web.port());
        System.setProperty("browser.assignHosts", "127.0.0.1:" + assign.port());
        System.setProperty("browser.assign", "127.0.0.1:9");
        AppSettings.assignServer = null;
        DeviceState.assignHosts = new String[]{"127.0.0.1:" + assign.port()};
        PageLoader.cinitclone();
        History.getInstance().lastSync = System.currentTimeMillis();
        // The instance from before the start is kept so that the wait below can tell when the app
        // has made a new one.
        AppSettings before = AppSettings.getInstance();
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.AppSettings"});
        // Waits up to 200 times at 100 ms, about 20 seconds, for a new instance with a display, no
        // active loader and a PageView showing.
        for (int i = 0; i < 200 && (AppSettings.getInstance() == before || AppSettings.getInstance().display == null
                || AppSettings.getInstance().mainSession.activeLoader != null || !(AppSettings.getInstance().display.getCurrent() instanceof PageView)); i++) {
            Thread.sleep(100);
        }
        startTask = AppSettings.getInstance().mainSession.currentTask();
        // Copies are taken because reset clears assign.requests and proxy.payloads before each
        // test.
        startRequests = new ArrayList<>(assign.requests);
        startPayload = proxy.payloads.isEmpty() ? null : proxy.payloads.get(0);
    }

    @AfterClass
    public static void stop() {
        web.stop();
        proxy.stop();
        assign.stop();
    }

    @Before
    public void reset() {
        DeviceState.gateway = "127.0.0.1:" + web.port();
        DeviceState.assignHosts = new String[]{"127.0.0.1:" + assign.port()};
        DeviceState.assignFallback = "127.0.0.1:9";
        DeviceState.defaultConnMode = 0;
        PageLoader.cinitclone();
        AppSettings.assignServer = null;
        assign.answers.put("assign", "127.0.0.1:" + proxy.port());
        assign.requests.clear();
        proxy.payloads.clear();
    }

    private static DownloadTask load(String url) throws InterruptedException {
        AppSettings config = new AppSettings();
        DownloadTask task = DownloadTask.create(0, 0);
        PageLoader loader = new PageLoader(config, config.mainSession, task, url, 0, null, null, null, null, null, 0, null, 0);
        loader.start();
        loader.join(20000);
        assertFalse("the load ended", loader.isAlive());
        return task;
    }

    @Test
    public void theStartedBrowserShowsTheStartPageThroughTheAssignedProxy() {
        DownloadTask task = startTask;
        assertEquals("Page A", task.title);
        assertEquals("Welcome to A.", task.content.elementAt(0));
        assertEquals(base + "b.html", ((String[]) task.content.elementAt(2))[0]);
        assertEquals(base + "a.html", task.address);
        // Exactly one assign request is made during startup, and its XML opens with an empty sn
        // and version 8.9.0.
        assertEquals(1, startRequests.size());
        assertTrue(startRequests.get(0).startsWith("<assign sn=\"\" version=\"8.9.0\""));
        // Payload key 65 carries the page address.
        assertEquals(base + "a.html", startPayload.get("65"));
    }

    @Test
    public void aPayloadLargerThanABlockIsSentInBlocks() throws Exception {
        // With 100-byte blocks the page request no longer fits in one block.
        PageLoader.blockSize = 100;
        int traffic = AppConfig.trafficCount;
        int visits = AppConfig.visitCount;
        assertEquals("Page A", load(base + "a.html").title);
        assertTrue("the load's bytes reach the traffic count", AppConfig.trafficCount > traffic);
        // visitCount must rise by exactly one for a proxied page load.
        assertEquals("the proxy page request counts as a visit", visits + 1, AppConfig.visitCount);
        assertEquals(base + "a.html", proxy.payloads.get(0).get("65"));
    }

    @Test
    public void aBlockWhoseConnectionDropsEndsTheSend() throws Exception {
        List<Integer> blocks = new CopyOnWriteArrayList<>();
        ProxyServer dropping = new ProxyServer(0) {
            protected void serve(HttpExchange exchange) throws IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                // A payload in blocks starts with 1, the request id, 2 and the block number.
                int block = body[0] == 1 ? (body[6] << 8) + body[7] : 0;
                blocks.add(block);
                // Block 2 is dropped by closing the exchange with no reply, so the sender sees a
                // failed connection.
                if (block == 2) {
                    exchange.close();
                    return;
                }
                // The body has already been read, so it is put back for the parent serve to parse;
                // a null output stream leaves the response stream unchanged.
                exchange.setStreams(new ByteArrayInputStream(body), null);
                super.serve(exchange);
            }
        };
        try {
            // The drop is checked first in mode 1 and then in mode 0, and in both no block may
            // follow block 2.
            DeviceState.defaultConnMode = 1;
            assign.answers.put("assign", "127.0.0.1:" + dropping.port());
            assertEquals("a payload in one block gets through", "Page A", load(base + "a.html").title);
            // The load above went in one block; from here on blocks are 100 bytes.
            PageLoader.blockSize = 100;
            load(base + "a.html");
            assertTrue(blocks.contains(2));
            assertFalse("no block follows the one that failed", blocks.contains(3));
            blocks.clear();
            DeviceState.defaultConnMode = 0;
            load(base + "a.html");
            assertTrue(blocks.contains(2));
            assertFalse("nor one that the gateway answers with an error", blocks.contains(3));
        } finally {
            dropping.stop();
        }
    }

    @Test
    public void anAssignAnswerWithoutAPortLeavesTheFallbackProxy() throws Exception {
        // An answer with no port is not taken as a proxy address, so AppSettings.assignServer ends
        // as the fallback, which here is the working proxy.
        assign.answers.put("assign", "no-port");
        DeviceState.assignFallback = "127.0.0.1:" + proxy.port();
        assertEquals("Page A", load(base + "a.html").title);
        assertEquals(DeviceState.assignFallback, AppSettings.assignServer);
    }

    @Test
    public void aDirectwapPairLoadsThePageDirectly() throws Exception {
        // The .wml load switches the task to loadMode 1 and fetches the page directly, so only one
        // payload reaches the proxy.
        DownloadTask task = load(base + "deck.wml");
        assertEquals("Deck", task.title);
        assertEquals(1, task.loadMode);
        assertEquals(1, proxy.payloads.size());
    }

    @Test
    public void pairsOfTheReplyShapeTheNextRequest() throws Exception {
        // remain 3 makes the loader ask for the rest, and the second payload carries 3 under key
        // 69; intact_req 1 sets key 179 to 1 and leaves key 17 out.
        proxy.pairs.put("remain", "3");
        proxy.pairs.put("intact_req", "1");
        assertEquals("Page A", load(base + "a.html").title);
        assertEquals("the remaining part is asked for", 2, proxy.payloads.size());
        Map<String, Object> next = proxy.payloads.get(1);
        assertEquals((byte) 3, next.get("69"));
        assertEquals("intact_req 1 leaves out the client fields", (byte) 1, next.get("179"));
        assertNull(next.get("17"));
    }

    @Test
    public void withoutTheProxyTheLoadEndsOnTheErrorPage() throws Exception {
        // The assign server now names a closed port, so no payload reaches the proxy and the task
        // ends on message 498 with no title.
        assign.answers.put("assign", "127.0.0.1:9");
        DownloadTask task = load(base + "a.html");
        assertNull(task.title);
        assertEquals(Messages.get(498), task.content.elementAt(0));
        assertTrue(proxy.payloads.isEmpty());
    }

    @Test
    public void thePayloadCarriesTheFormAndTheHeadersWithKeys() throws IOException {
        PageLoader loader = new PageLoader(new AppSettings(), new PageSession(), DownloadTask.create(0, 0), "http://a.example/f",
                1, new String[]{"q"}, new String[]{"v"}, new String[]{"Referer", "X-Other"}, new String[]{"http://r.example/", "z"},
                new String[]{null, "multipart/form-data", "utf-8"}, 0, null, 0);
        // ProxyServer.read parses the payload into a map keyed by field number, with form values
        // under 72: plus the field name and headers under 71: plus a key; key 145 set to 4 shows
        // that the parse reached the end.
        Map<String, Object> fields = ProxyServer.read(loader.buildPayload(false));
        assertEquals("http://a.example/f", fields.get("65"));
        assertEquals((byte) 1, fields.get("66"));
        assertEquals((byte) 1, fields.get("67"));
        assertEquals("utf-8", fields.get("68"));
        assertEquals("v", fields.get("72:q"));
        assertEquals("http://r.example/", fields.get("71:2"));
        assertFalse("a header without a key is not sent", fields.containsKey("71:0"));
        assertTrue((Integer) fields.get("113") < 0);
        assertEquals("the whole payload was read", (byte) 4, fields.get("145"));

        // A form whose only field is named command leaves key 65, the target address, out of the
        // payload.
        loader = new PageLoader(new AppSettings(), new PageSession(), DownloadTask.create(0, 0), "http://a.example/c", 0,
                new String[]{"command"}, new String[]{"x"}, null, null, null, 0, null, 0);
        assertNull("a command form sends no target", ProxyServer.read(loader.buildPayload(false)).get("65"));
    }
}
