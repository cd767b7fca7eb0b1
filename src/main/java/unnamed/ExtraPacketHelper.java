/*
 * The cookie store: cookies kept per host, taken from Set-Cookie answers and from the proxy's
 * "cookie" pairs, and sent again to the same host.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.io.HttpConnection;

public final class ExtraPacketHelper {
    /** Payload tag of the cookies that go with a proxy request. */
    public static final int COOKIE_TAG = 70;
    private static ExtraPacketHelper instance;
    /** Host to a table of cookie name to value. */
    private final Hashtable hosts = new Hashtable();

    public static synchronized ExtraPacketHelper getInstance() {
        if (instance == null) {
            instance = new ExtraPacketHelper();
        }
        return instance;
    }

    private static String key(String host) {
        host = host.toLowerCase();
        return host.endsWith(":80") ? host.substring(0, host.length() - 3) : host;
    }

    /** Keeps a "name=value; attributes" cookie for host. */
    public synchronized void addCookie(String cookie, String host) {
        int equals = cookie.indexOf('=');
        if (equals <= 0 || StringUtils.isEmpty(host)) {
            return;
        }
        int end = cookie.indexOf(';');
        Hashtable cookies = (Hashtable) this.hosts.get(key(host));
        if (cookies == null) {
            this.hosts.put(key(host), cookies = new Hashtable());
        }
        cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1, end == -1 ? cookie.length() : end).trim());
    }

    /** Keeps every Set-Cookie of the answer for host. */
    public void readCookies(String host, HttpConnection connection) throws IOException {
        String name;
        for (int i = 0; (name = connection.getHeaderFieldKey(i)) != null; i++) {
            if (name.equalsIgnoreCase("set-cookie")) {
                this.addCookie(connection.getHeaderField(i), host);
            }
        }
    }

    /** The Cookie header value for host, or null when it has none. */
    public synchronized String getCookies(String host) {
        Hashtable cookies = (Hashtable) this.hosts.get(key(host));
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        StringBuffer header = new StringBuffer();
        for (Enumeration names = cookies.keys(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            header.append(header.length() == 0 ? "" : "; ").append(name).append('=').append(cookies.get(name));
        }
        return header.toString();
    }

    public void writeCookies(String host, String path, HttpConnection connection) throws IOException {
        String cookies = this.getCookies(host);
        if (cookies != null) {
            connection.setRequestProperty("Cookie", cookies);
        }
    }

    /** Writes the cookies of host into a proxy request: the tag, host, path and Cookie value. */
    public void write(String host, String path, DataOutputStream out) throws IOException {
        String cookies = this.getCookies(host);
        if (cookies != null) {
            out.writeByte(COOKIE_TAG);
            out.writeUTF(host);
            out.writeUTF(path);
            out.writeUTF(cookies);
        }
    }
}
