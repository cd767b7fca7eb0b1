/*
 * Stand-in for the service that builds service pages, on 127.0.0.1. A POST holds the 16-byte
 * frame (byte 96, two bytes, byte 208, twelve bytes) and a WBXML <rsp> with code, data (the
 * client's version) and info (its platform), in the tags of unnamed.WbxmlParser.TAGS. The answer
 * opens with the same frame, then a WBXML <rsp> written with kXML from that request: code 1, a
 * title, type 0 (a message, two lines and a link to the address the stand-in was given) for
 * request code 0, type 1 (a menu at that address) for request code 1. Anything else answers 400.
 *
 * java -cp target/test-classes:$(cat target/cp.txt) stubs.ServiceServer PORT LINK
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;

public final class ServiceServer extends StandIn {
    private final String link;

    public ServiceServer(int port, String link) throws IOException {
        super(port);
        this.link = link;
    }

    protected void serve(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        byte[] body;
        try {
            if (request.length < 16 || request[0] != 96 || (request[3] & 0xff) != 208) {
                throw new IOException("no frame");
            }
            body = answer(read(request));
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/vnd.wap.wbxml");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The texts of the request's elements by tag name. */
    private static Map<String, String> read(byte[] request) throws Exception {
        WbxmlParser parser = new WbxmlParser();
        parser.setTagTable(0, unnamed.WbxmlParser.TAGS);
        parser.setInput(new ByteArrayInputStream(request, 16, request.length - 16), null);
        Map<String, String> values = new HashMap<>();
        String tag = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.TEXT && tag != null) {
                values.put(tag, parser.getText());
            }
        }
        return values;
    }

    private byte[] answer(Map<String, String> request) throws IOException {
        boolean menu = "1".equals(request.get("code"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{96, 0, 0, (byte) 208, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        WbxmlSerializer writer = new WbxmlSerializer();
        writer.setOutput(out, null);
        writer.setTagTable(0, unnamed.WbxmlParser.TAGS);
        writer.startDocument(null, null);
        writer.startTag(null, "rsp");
        String[][] children = {{"code", "1"}, {"title", "Service for " + request.get("info")}, {"type", menu ? "1" : "0"},
                {"url", this.link}, {"menu", this.link}, {"data", request.get("data")}, {"info", request.get("info")},
                {"message", "version " + request.get("data") + " is current"},
                {"lines", "version: " + request.get("data") + "\r\nplatform: " + request.get("info")}};
        for (String[] child : children) {
            writer.startTag(null, child[0]).text(child[1]).endTag(null, child[0]);
        }
        writer.endTag(null, "rsp");
        writer.endDocument();
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        ServiceServer server = new ServiceServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("service on 127.0.0.1:" + server.port() + ", linking to " + server.link);
    }
}
