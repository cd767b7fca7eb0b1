/*
 * Stand-in statistics and update server on 127.0.0.1. A POST to "/?dataver=pb" holds the five
 * statistics tables as PageLoader.writeStats writes them: it prints the counts and answers with
 * the acknowledgement 0x5E, two bytes, 0xCC, 0x01, or with 503 when started with "refuse". A POST
 * to "/config" holds the client's version, platform and build as UTF strings: it prints them and
 * answers with name and value UTF pairs, here the newest version it knows.
 *
 * java -cp target/test-classes stubs.StatsServer PORT [refuse]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StatsServer extends StandIn {
    public volatile boolean refuse;
    /** The counts of the last upload, as printed. */
    public volatile String counts;
    public String newestVersion = "8.9.1";

    public StatsServer(int port, boolean refuse) throws IOException {
        super(port);
        this.refuse = refuse;
        this.server.createContext("/config", this::update);
    }

    protected void serve(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        StringBuilder text = new StringBuilder();
        for (int table = 0; table < 5; table++) {
            text.append(" table ").append(table).append(" {");
            for (int i = in.readInt(); i > 0; i--) {
                text.append(in.readUTF()).append('=').append(in.readInt()).append(i > 1 ? ", " : "");
            }
            text.append('}');
            if (table == 1) {
                text.append(" first event ").append(in.readLong()).append(" visits ").append(in.readInt())
                        .append(" traffic ").append(in.readInt());
            }
        }
        this.counts = text.substring(1);
        System.out.println((this.refuse ? "stats refused: " : "stats: ") + this.counts);
        byte[] ack = {0x5E, 0, 0, (byte) 0xCC, 1};
        exchange.sendResponseHeaders(this.refuse ? 503 : 200, this.refuse ? -1 : ack.length);
        exchange.getResponseBody().write(this.refuse ? new byte[0] : ack);
        exchange.close();
    }

    private void update(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        System.out.println("update: version " + in.readUTF() + ", platform " + in.readUTF() + ", build " + in.readUTF());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("version");
        out.writeUTF(this.newestVersion);
        exchange.sendResponseHeaders(200, bytes.size());
        exchange.getResponseBody().write(bytes.toByteArray());
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        StatsServer server = new StatsServer(Integer.parseInt(args[0]), args.length > 1 && "refuse".equals(args[1]));
        System.out.println("statistics on 127.0.0.1:" + server.port() + (server.refuse ? ", refusing" : ""));
    }
}
