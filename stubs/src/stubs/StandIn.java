/*
 * What the stand-in servers of stubs/ share: an HTTP server on 127.0.0.1 (port 0 picks a free
 * one) that hands every request to the stand-in's serve, each on a thread of its own, so that a
 * request forwarded through the gateway stand-in may lead to another request of that stand-in.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public abstract class StandIn {
    public final HttpServer server;

    protected StandIn(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::serve);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.start();
    }

    protected abstract void serve(HttpExchange exchange) throws IOException;

    public int port() {
        return this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }
}
