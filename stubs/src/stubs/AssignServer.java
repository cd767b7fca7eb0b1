/*
 * Stand-in server-assignment host for runs and tests, on 127.0.0.1. It reads the loader's
 * <assign data="..."/> request (Base64 of the deflated assign element), prints the element and
 * answers the records the loader reads: a "data" record whose bytes are length-prefixed key and
 * value strings, "assign" naming the proxy, then two bytes the loader skips. The bytes are in the
 * plain form that the loader's decrypt stand-in leaves as they are.
 *
 * java -cp target/test-classes stubs.AssignServer PORT PROXY_HOST:PORT [KEY=VALUE ...] (more answers)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

public final class AssignServer extends StandIn {
    /** The keys and values answered in the "data" record; "assign" names the proxy. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    /** The assign elements received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public AssignServer(int port, String proxy) throws IOException {
        super(port);
        this.answers.put("assign", proxy);
    }

    protected void serve(HttpExchange exchange) throws IOException {
        Matcher data = Pattern.compile("<assign data=\"([^\"]*)\"").matcher(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
        if (!data.find()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String element = new String(inflate(Base64.getDecoder().decode(data.group(1))), "UTF-8");
        this.requests.add(element);
        System.out.println("assign request: " + element);
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pairs);
        for (Map.Entry<String, String> answer : this.answers.entrySet()) {
            out.writeUTF(answer.getKey());
            out.writeUTF(answer.getValue());
        }
        out.writeShort(0);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(reply);
        record.writeUTF("data");
        record.writeShort(pairs.size());
        record.write(pairs.toByteArray());
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }

    /** Undoes the deflate (zlib) compression the loader applies. */
    static byte[] inflate(byte[] data) throws IOException {
        try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    public static void main(String[] args) throws IOException {
        AssignServer server = new AssignServer(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            server.answers.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        System.out.println("assigning " + args[1] + " on 127.0.0.1:" + server.port());
    }
}
