/*
 * Stand-in phone-number server on 127.0.0.1. A GET of any path but "/ssid" answers 302 to
 * "/ssid"; "/ssid" answers the caller's User-Agent in the header HTTP_USER_AGENT and an "ssid1"
 * record (UTF key, short length, bytes) made from the caller's address and User-Agent.
 *
 * java -cp target/test-classes stubs.NumberServer PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NumberServer extends StandIn {
    /** The ssid1 values answered, in order. */
    public final List<String> issued = new CopyOnWriteArrayList<>();

    public NumberServer(int port) throws IOException {
        super(port);
    }

    protected void serve(HttpExchange exchange) throws IOException {
        System.out.println("number: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (!exchange.getRequestURI().getPath().equals("/ssid")) {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + port() + "/ssid");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        String agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
        String ssid = "ssid-" + Integer.toHexString((exchange.getRemoteAddress().getAddress().getHostAddress() + agent).hashCode());
        this.issued.add(ssid);
        System.out.println("number: ssid1 " + ssid);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        record.writeUTF("ssid1");
        record.writeShort(ssid.length());
        record.writeBytes(ssid);
        exchange.getResponseHeaders().add("HTTP_USER_AGENT", agent);
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        NumberServer server = new NumberServer(Integer.parseInt(args[0]));
        System.out.println("phone numbers on 127.0.0.1:" + server.port());
    }
}
