/*
 * Stand-in sync host on 127.0.0.1. It prints the body of each POST (the addresses the browser
 * visited, one a line) and answers 200 with an application/octet-stream page that says how many
 * lines it took.
 *
 * java -cp target/test-classes stubs.SyncServer PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SyncServer extends StandIn {
    /** The bodies received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public SyncServer(int port) throws IOException {
        super(port);
    }

    protected void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
        this.received.add(body);
        int lines = body.isEmpty() ? 0 : body.split("\n").length;
        System.out.println("sync: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ", " + lines + " lines: " + body.replace('\n', ' ').trim());
        byte[] page = ("<html><head><title>Synced</title></head><body>" + lines + " addresses taken.</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(Integer.parseInt(args[0]));
        System.out.println("syncing on 127.0.0.1:" + server.port());
    }
}
