/*
 * Each test runs a PageLoader on a "t:cp:" address against a local service server, then reads the
 * DownloadTask's title and its content vector. The content holds plain strings for text lines and
 * two-element String arrays of link target and label. One test reads the rendered reply and its
 * links, and also checks the "t:acp:" form. The other stops the server before loading, so the
 * fetch fails and the error page is built instead.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import stubs.ServiceServer;

/** Request mode 5: the service page built from the service's reply, and the error page without it. */
public class ServicePageTest {
    private static final String NEXT = "http://127.0.0.1:9/next.html";

    /** Loads url with the service at port, which also stands in for the gateway; returns the page. */
    private static DownloadTask load(String url, int port) throws InterruptedException {
        // These static settings are shared by every test class, so each load sets them again; with
        // the gateway equal to the service host, either route reaches the same server.
        AppSettings.serviceHost = "127.0.0.1:" + port;
        DeviceState.gateway = AppSettings.serviceHost;
        DeviceState.assignFallback = "127.0.0.1:9";
        DeviceState.assignHosts = new String[]{"127.0.0.1:9"};
        AppSettings config = new AppSettings();
        DownloadTask task = DownloadTask.create(0, 0);
        PageLoader loader = new PageLoader(config, config.mainSession, task, url, 0, null, null, null, null, null, 0, null, 0);
        loader.start();
        // join waits at most 30 seconds, and the isAlive check then tells a hung load from a
        // finished one.
        loader.join(30000);
        assertFalse("the load ended", loader.isAlive());
        return task;
    }

    @Test
    public void theServiceReplyBecomesAPage() throws Exception {
        ServiceServer service = new ServiceServer(0, NEXT);
        try {
            DownloadTask task = load("t:cp:" + NEXT, service.port());
            assertEquals(Messages.get(581), task.title);
            assertEquals("The service says:version " + AppSettings.version + " is current.", task.content.elementAt(0));
            assertEquals("platform: " + AppSettings.platform, task.content.elementAt(4));
            // Index 8 is a link whose target embeds the next address taken from after the "t:cp:"
            // prefix; its label is a message padded with six trailing spaces.
            assertArrayEquals(new String[]{"ext:CC00:ext:a:" + NEXT, Messages.get(328) + "      "}, (String[]) task.content.elementAt(8));
            assertArrayEquals(new String[]{"ext:CC01:ext:back", Messages.get(324)}, (String[]) task.content.elementAt(9));

            // The "t:acp:" prefix gives a different page, whose third entry is a plain link to the
            // next address.
            task = load("t:acp:" + NEXT, service.port());
            assertArrayEquals("request code 1 is answered with a menu", new String[]{"ext:a:" + NEXT, Messages.get(572)}, (String[]) task.content.elementAt(2));
        } finally {
            service.stop();
        }
    }

    @Test
    public void aFailedServiceFetchShowsTheErrorPage() throws Exception {
        ServiceServer service = new ServiceServer(0, NEXT);
        // The server is stopped before the load, so its port no longer answers and the error page
        // is shown.
        service.stop();
        DownloadTask task = load("t:cp:" + NEXT, service.port());
        assertEquals(Messages.get(498), task.content.elementAt(0));
        // The back and refresh links are found by counting from the end, so the test does not
        // depend on how many lines come before them.
        int end = task.content.size() - 1;
        assertArrayEquals(new String[]{"ext:back", Messages.get(502)}, (String[]) task.content.elementAt(end - 2));
        assertArrayEquals(new String[]{"ext:refresh", Messages.get(472)}, (String[]) task.content.elementAt(end - 1));
    }
}
