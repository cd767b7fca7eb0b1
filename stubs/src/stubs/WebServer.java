/*
 * Stand-in web server for runs and tests: serves the files of one folder on 127.0.0.1, and stands
 * in for the operator's gateway: a request whose X-Online-Host names another host:port is sent on
 * to that host, and its answer comes back unchanged, or 502 when the host cannot be reached. A
 * request with no X-Online-Host, or one naming this server, is served from the folder. A file
 * NAME.302 answers NAME with a 302 to the address it holds; a file NAME.fail holding n makes the
 * first n requests of NAME answer 503; a file NAME.name gives NAME's Content-Disposition file name;
 * a file NAME.nostore makes NAME answer with Cache-Control: no-store. Ranges are served as 206.
 * Each request is printed with its Referer, Range and X-Online-Host, and where it was forwarded;
 * DELAY (milliseconds, none by default) holds back every answer, so that a run can stop the server
 * in the middle of a load.
 *
 * java -cp target/test-classes stubs.WebServer PORT FOLDER [DELAY]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebServer extends StandIn {
    private final File folder;
    /** Requests made so far of each path that has a NAME.fail file. */
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private long delay = 0L;

    public WebServer(int port, File folder) throws IOException {
        super(port);
        this.folder = folder;
    }

    protected void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("X-Online-Host");
        boolean forward = host != null && !host.equals("127.0.0.1:" + port());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Referer: " + exchange.getRequestHeaders().getFirst("Referer")
                + " Range: " + exchange.getRequestHeaders().getFirst("Range") + " X-Online-Host: " + host + (forward ? " forwarded to http://" + host : ""));
        try {
            Thread.sleep(this.delay);
        } catch (InterruptedException e) {
        }
        if (forward) {
            forward(exchange, host);
            return;
        }
        File file = new File(this.folder, path);
        File redirect = new File(this.folder, path + ".302");
        byte[] body;
        int status = 200;
        File failing = new File(this.folder, path + ".fail");
        if (failing.isFile() && this.failures.merge(path, 1, Integer::sum) <= Integer.parseInt(new String(Files.readAllBytes(failing.toPath()), "UTF-8").trim())) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        if (redirect.isFile()) {
            exchange.getResponseHeaders().add("Location", new String(Files.readAllBytes(redirect.toPath()), "UTF-8").trim());
            status = 302;
            body = new byte[0];
        } else if (!file.isFile() || !file.getCanonicalPath().startsWith(this.folder.getCanonicalPath())) {
            status = 404;
            body = "<html><head><title>Not Found</title></head><body>missing</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html");
        } else {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().add("Content-Type", type(file.getName()));
            File name = new File(this.folder, path + ".name");
            if (name.isFile()) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + new String(Files.readAllBytes(name.toPath()), "UTF-8").trim() + "\"");
            }
            if (new File(this.folder, path + ".nostore").isFile()) {
                exchange.getResponseHeaders().add("Cache-Control", "no-store");
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] ends = range.substring(6).split("-");
                int from = Integer.parseInt(ends[0]);
                int to = ends.length > 1 ? Math.min(Integer.parseInt(ends[1]), body.length - 1) : body.length - 1;
                if (from >= body.length) {
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                byte[] part = new byte[to - from + 1];
                System.arraycopy(body, from, part, 0, part.length);
                body = part;
                status = 206;
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Sends the request on to host as a gateway does and hands its answer back unchanged; 502 when host cannot be reached. */
    private static void forward(HttpExchange exchange, String host) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + exchange.getRequestURI()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!header.getKey().equalsIgnoreCase("X-Online-Host")) {
                for (String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 502;
        byte[] answer = new byte[0];
        try {
            if (body.length > 0) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body);
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            answer = in == null ? answer : in.readAllBytes();
            status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getKey().equalsIgnoreCase("Content-Length") && !header.getKey().equalsIgnoreCase("Transfer-Encoding")) {
                    exchange.getResponseHeaders().put(header.getKey(), header.getValue());
                }
            }
        } catch (IOException e) {
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static String type(String name) {
        return name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".xhtml") ? "application/xhtml+xml"
                : name.endsWith(".wml") ? "text/vnd.wap.wml" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".gif") ? "image/gif" : "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        WebServer server = new WebServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/www"));
        server.delay = args.length > 2 ? Long.parseLong(args[2]) : 0L;
        System.out.println("serving " + server.folder + " on 127.0.0.1:" + server.port());
    }
}
