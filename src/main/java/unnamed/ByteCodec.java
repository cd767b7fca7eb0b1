/*
 * The service request and reply: the request is the 16-byte frame a reply also opens with,
 * then a WBXML document in the tags of WbxmlParser.TAGS. Also keeps the traffic that reads did
 * not count.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.kxml2.kdom.Element;
import org.kxml2.wap.WbxmlSerializer;

public final class ByteCodec {
    /** Service that answers sub-resource requests of types 3 and 4. */
    public static String serviceUrl = null;
    /** Bytes of finished loads that reads did not count, since the last reset. */
    public static int uncounted = 0;

    /** Frame byte 96, two zero bytes, 208, twelve zero bytes, then <rsp> holding code, data and info. */
    public static byte[] buildRequest(byte method) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(96);
        out.write(new byte[2]);
        out.write(208);
        out.write(new byte[12]);
        WbxmlSerializer writer = new WbxmlSerializer();
        writer.setOutput(out, null);
        writer.setTagTable(0, WbxmlParser.TAGS);
        writer.startDocument(null, null);
        writer.startTag(null, "rsp");
        writer.startTag(null, "code").text(String.valueOf(method)).endTag(null, "code");
        writer.startTag(null, "data").text(AppSettings.version).endTag(null, "data");
        writer.startTag(null, "info").text(AppSettings.platform).endTag(null, "info");
        writer.endTag(null, "rsp");
        writer.endDocument();
        return out.toByteArray();
    }

    public static Element newElement() {
        return new Element();
    }

    public static String stringValue(Element element, String fallback) {
        if (element == null || element.getChildCount() == 0 || !element.isText(0)) {
            return fallback;
        }
        return element.getText(0);
    }

    public static int intValue(Element element, int fallback) {
        return StringUtils.parseInt(stringValue(element, null), fallback);
    }

    /** Adds a finished load's bytes to the traffic count. */
    public static void update(int total, int notCounted) {
        AppConfig.trafficCount += total;
        uncounted += notCounted;
    }

    public static void reset() {
        uncounted = 0;
    }
}
