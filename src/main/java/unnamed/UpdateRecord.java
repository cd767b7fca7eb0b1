/*
 * State of the configuration download from the update host: where it goes, and how often it ran
 * today.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UpdateRecord {
    /** Most downloads in one day. */
    public static final int DAILY_LIMIT = 3;
    private static UpdateRecord instance;

    public String url = "update-host.example/config";
    public int count = 0;
    public long lastUpdate = 0L;

    public static synchronized UpdateRecord get() {
        if (instance == null) {
            instance = new UpdateRecord();
        }
        return instance;
    }

    /** The request: the client's version, platform and build as UTF strings; null past the limit. */
    public byte[] buildBody() throws IOException {
        if (this.count >= DAILY_LIMIT) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(AppSettings.version);
        out.writeUTF(AppSettings.platform);
        out.writeUTF(AppSettings.buildId);
        return bytes.toByteArray();
    }
}
