/*
 * Feeds hand-built proxy replies to a PageLoader's reply readers, with no network involved. reply
 * writes each Integer as an int, each Byte as a byte and every other part as a UTF string,
 * matching the reads of a DataInputStream. readHeaderPairs takes a pair count followed by name and
 * value strings, which set task properties, static settings or the load's address. readMarkers
 * then reads byte-tagged values from loader.inputStream, and the replies here end them with a -1
 * byte.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/** The proxy's framed reply: header pairs, then markers, read by the loader itself. */
public class FramedReplyTest {
    private final DownloadTask task = DownloadTask.create(0, 0);
    private final PageLoader loader = new PageLoader(new AppSettings(), new PageSession(), this.task, "http://a.example/x",
            0, null, null, null, null, null, 0, null, 0);

    private static DataInputStream reply(Object... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.writeInt((Integer) part);
            } else if (part instanceof Byte) {
                out.writeByte((Byte) part);
            } else {
                out.writeUTF((String) part);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void headerPairsThenMarkersSetThePageAndTheClient() throws IOException {
        // clientId and presetId are static, so they are cleared to keep earlier tests from
        // deciding these checks.
        AppSettings.clientId = null;
        AppSettings.presetId = null;
        this.loader.inputStream = reply(3, "pageinfo", "info-1", "ext2", "e2", "remain", "2",
                (byte) 0, "http%3A%2F%2Fb.example%2F", (byte) 1, "client-123", (byte) 2, "TRUE", (byte) -1);
        // readMarkers works on loader.inputStream, and runState 1 is set by hand as a running
        // loader would have it.
        this.loader.runState = 1;

        // Three pairs give a result of 1: pageinfo goes to properties[4] and ext2 to
        // AppSettings.extension2.
        assertEquals(1, this.loader.readHeaderPairs(this.loader.inputStream));
        assertEquals("info-1", this.task.properties[4]);
        assertEquals("e2", AppSettings.extension2);

        // Marker 0 carries a URL-encoded address that is decoded into task.address, marker 1 a
        // client id, and marker 2 sets the server flag from TRUE.
        assertEquals(1, this.loader.readMarkers());
        assertEquals("http://b.example/", this.task.address);
        assertEquals("client-123", AppSettings.clientId);
        assertTrue(this.task.serverFlag);
    }

    @Test
    public void tooManyPairsAreNotRead() throws IOException {
        DataInputStream in = reply(300, "pageinfo", "never");
        // A count of 300 is refused with result 4 before any pair is read, so properties[4] stays
        // null.
        assertEquals(4, this.loader.readHeaderPairs(in));
        assertEquals(null, this.task.properties[4]);
    }

    @Test
    public void directAddressReplacesTheUrlAndSwitchesToADirectLoad() throws IOException {
        // directwap 1 together with direct_wap_url replaces the loader's url and sets
        // task.loadMode to 1, and the result is 0.
        assertEquals(0, this.loader.readHeaderPairs(reply(2, "directwap", "1", "direct_wap_url", "http://c.example/")));
        assertEquals("http://c.example/", this.loader.url);
        assertEquals(1, this.task.loadMode);
    }

    @Test
    public void aShortClientIdIsNotTaken() throws IOException {
        AppSettings.clientId = null;
        AppSettings.presetId = null;
        this.loader.inputStream = reply((byte) 1, "abc", (byte) -1);
        this.loader.runState = 1;
        // A 3-character id is refused: readMarkers returns -1 and clientId stays null.
        assertEquals(-1, this.loader.readMarkers());
        assertEquals(null, AppSettings.clientId);
    }
}
