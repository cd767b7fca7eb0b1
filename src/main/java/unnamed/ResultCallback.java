/*
 * A page part that waits for text results (request type 2, by name) and service results
 * (request type 4). Also writes a multipart form body.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

public class ResultCallback {
    public final ResultHolder resultHolder = new ResultHolder();
    public final Hashtable results = new Hashtable();

    public void onResult(String name, String text) {
        this.results.put(name, text);
    }

    /** Writes the fields as multipart/form-data with the boundary openAndSend announces. */
    public static void writeMultipart(String[] names, String[] values, String charset, OutputStream out, DownloadTask from,
                                      PageLoader loader) throws IOException {
        for (int i = 0; names != null && i < names.length; i++) {
            if (StringUtils.isEmpty(names[i]) || values == null || i >= values.length) {
                continue;
            }
            out.write(StringUtils.toBytes(StringUtils.concat("--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"",
                    names[i], "\"\r\n\r\n")));
            out.write(StringUtils.encode(StringUtils.nonNull(values[i]), charset));
            out.write(StringUtils.toBytes("\r\n"));
        }
        out.write(StringUtils.toBytes("--FlPm4LpSXsE--\r\n"));
    }
}
