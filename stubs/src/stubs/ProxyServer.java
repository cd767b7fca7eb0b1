/*
 * Stand-in for the browser's proxy server, on 127.0.0.1. It joins the blocks the loader POSTs,
 * inflates the request payload, reads its tags as the loader writes them and prints them, fetches
 * the target address (tag 65) and answers in the framed form the loader reads: header pairs, the
 * markers (the page's address, then the end), the title and the page records (1 text, 2 line
 * break, 3 link, 0 end). A target that is not HTML is answered with the pair "directwap", so the
 * loader fetches it directly.
 *
 * java -cp target/test-classes stubs.ProxyServer PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyServer extends StandIn {
    /**
     * How each payload tag's value is written: b byte, s short, i int, u UTF, p two UTFs (a key
     * and its value), t three UTFs, h short and UTF, l short length and bytes.
     */
    private static final String FORMATS = "15b 179b 17u 18b 144s 21u 33u 34s 35s 36u 37b 113i 50b 51b 52s 74u 82p 83p "
            + "208u 213u 53b 224l 177b 54u 178b 76u 19u 49b 114i 115i 65u 66b 67b 68u 72p 71h 69b 70t 73u 75u 209u 176b "
            + "210u 211u 225l 240l 145b 146u 147u";
    private static final Pattern TOKENS = Pattern.compile("(?is)<(script|style)\\b.*?</\\1\\s*>|<a\\s[^>]*?href\\s*=\\s*[\"']?([^\"'\\s>]*)[^>]*>(.*?)</a\\s*>"
            + "|</?(br|p|div|li|tr|h\\d)\\b[^>]*>|<[^>]*>|([^<]+)");

    /** The payloads read, in order: tag (with the key for pairs, as "83:bid") to value. */
    public final List<Map<String, Object>> payloads = new CopyOnWriteArrayList<>();
    /** Header pairs to answer with the next page as well; tests set them. */
    public final Map<String, String> pairs = new ConcurrentHashMap<>();
    /** Blocks of payloads still coming in, by request id. */
    private final Map<Integer, ByteArrayOutputStream> pending = new ConcurrentHashMap<>();

    public ProxyServer(int port) throws IOException {
        super(port);
    }

    protected void serve(HttpExchange exchange) throws IOException {
        DataInputStream block = new DataInputStream(exchange.getRequestBody());
        int id = 0;
        int tag;
        // Block header: 1 request id, 2 block number, 4 compression, 15 last-block flag.
        while ((tag = block.readUnsignedByte()) != 15) {
            if (tag == 1) {
                id = block.readInt();
            } else if (tag == 2) {
                block.readShort();
            } else {
                block.readByte();
            }
        }
        boolean last = block.readByte() == 1;
        ByteArrayOutputStream joined = this.pending.computeIfAbsent(id, key -> new ByteArrayOutputStream());
        joined.write(block.readAllBytes());
        if (!last) {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        this.pending.remove(id);
        Map<String, Object> payload = read(AssignServer.inflate(joined.toByteArray()));
        this.payloads.add(payload);
        System.out.println("payload: " + payload);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        Map<String, String> pairs = new LinkedHashMap<>(this.pairs);
        this.pairs.clear();
        answer((String) payload.get("65"), pairs, new DataOutputStream(reply));
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }

    /** Reads the payload's tags by FORMATS; reading stops at a tag it does not know. */
    public static Map<String, Object> read(byte[] payload) throws IOException {
        Map<String, Object> fields = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        while (in.available() > 0) {
            int tag = in.readUnsignedByte();
            Matcher format = Pattern.compile("\\b" + tag + "([a-z])").matcher(FORMATS);
            if (!format.find()) {
                fields.put(String.valueOf(tag), "?");
                break;
            }
            switch (format.group(1).charAt(0)) {
                case 'b': fields.put(String.valueOf(tag), in.readByte()); break;
                case 's': fields.put(String.valueOf(tag), in.readShort()); break;
                case 'i': fields.put(String.valueOf(tag), in.readInt()); break;
                case 'u': fields.put(String.valueOf(tag), in.readUTF()); break;
                case 'p': fields.put(tag + ":" + in.readUTF(), in.readUTF()); break;
                case 't': fields.put(tag + ":" + in.readUTF(), in.readUTF() + " " + in.readUTF()); break;
                case 'h': fields.put(tag + ":" + in.readShort(), in.readUTF()); break;
                default: in.readFully(new byte[in.readShort()]); fields.put(String.valueOf(tag), "bytes"); break;
            }
        }
        return fields;
    }

    /** Fetches target and writes the framed reply: pairs, markers, then the title and records. */
    private static void answer(String target, Map<String, String> pairs, DataOutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        String type = String.valueOf(connection.getContentType());
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String html = body == null ? "" : new String(body.readAllBytes(), "UTF-8");
        String address = connection.getURL().toString();
        if (!type.startsWith("text/html")) {
            pairs.put("directwap", "1");
        }
        out.writeInt(pairs.size());
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            out.writeUTF(pair.getKey());
            out.writeUTF(pair.getValue());
        }
        if (pairs.containsKey("directwap")) {
            out.writeByte(-1);
            return;
        }
        out.writeByte(0);
        out.writeUTF(URLEncoder.encode(address, "UTF-8"));
        out.writeByte(-1);
        Matcher title = Pattern.compile("(?is)<title>(.*?)</title>").matcher(html);
        out.writeUTF(title.find() ? text(title.group(1)) : "");
        int start = html.toLowerCase().indexOf("<body");
        Matcher token = TOKENS.matcher(html.substring(Math.max(start, 0)));
        while (token.find()) {
            if (token.group(2) != null) {
                out.writeByte(3);
                out.writeUTF(new URL(new URL(address), token.group(2)).toString());
                out.writeUTF(text(token.group(3).replaceAll("<[^>]*>", "")));
            } else if (token.group(4) != null) {
                out.writeByte(2);
            } else if (token.group(5) != null && !text(token.group(5)).isEmpty()) {
                out.writeByte(1);
                out.writeUTF(text(token.group(5)));
            }
        }
        out.writeByte(0);
    }

    private static String text(String markup) {
        return markup.replaceAll("\\s+", " ").trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&nbsp;", " ").replace("&amp;", "&");
    }

    public static void main(String[] args) throws IOException {
        ProxyServer server = new ProxyServer(Integer.parseInt(args[0]));
        System.out.println("proxy on 127.0.0.1:" + server.port());
    }
}
