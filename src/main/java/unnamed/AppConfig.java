/*
 * Address rules and counters of the client: which hosts go through a proxy or a local server,
 * parameters added to some addresses, and the visit and traffic counts the statistics report.
 */
package unnamed;

import java.util.Hashtable;

public final class AppConfig {
    /** Hosts loaded through Device's proxy. */
    public static String[] proxyHosts = {};
    /** Hosts served by the local proxy server. */
    public static String[] localServerHosts = {};
    /** Hosts whose requests tell the proxy that a local server is set. */
    public static String[] checkKey = {};
    /** Host to a path prefix that requests to that host get. */
    public static Hashtable rewrites = new Hashtable();
    public static String cpParam = null;
    public static String cpValue = null;
    public static String acceptExtension = null;
    public static String usServerHost = null;
    /** The main domain that pending data is posted to. */
    public static String baseUrl = "http://main-host.example/";
    public static int visitCount = 0;
    public static int trafficCount = 0;

    /** True when the host of url is one of hosts or below one of them. */
    public static boolean containsHost(String[] hosts, String url) {
        String host = StringUtils.getHost(url);
        if (host == null || hosts == null) {
            return false;
        }
        host = host.toLowerCase();
        for (int i = 0; i < hosts.length; i++) {
            if (host.equals(hosts[i]) || host.endsWith(StringUtils.concat(".", hosts[i]))) {
                return true;
            }
        }
        return false;
    }

    public static String rewritePath(String host, String path) {
        String prefix = host == null ? null : (String) rewrites.get(host.toLowerCase());
        return prefix == null ? path : StringUtils.concat(prefix, path);
    }

    /** Decodes %XX escapes and '+' in an address the proxy sent. */
    public static String decodeUrl(String url) {
        try {
            return java.net.URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Replaces "uc_param_str=codes" in path with the client values the two-letter codes name:
     * dn device name, pf platform, ve version, la language, ss screen size.
     */
    public static String mergeParams(String origin, String path) {
        int start = path.indexOf("uc_param_str=");
        int end = path.indexOf('&', start);
        String codes = path.substring(start + 13, end == -1 ? path.length() : end);
        StringBuffer params = new StringBuffer();
        for (int i = 0; i + 1 < codes.length(); i += 2) {
            String code = codes.substring(i, i + 2);
            String value = code.equals("dn") ? AppSettings.deviceName : code.equals("pf") ? AppSettings.platform
                    : code.equals("ve") ? AppSettings.version : code.equals("la") ? AppSettings.language
                    : code.equals("ss") ? StringUtils.concat(String.valueOf(AppSettings.getCanvas().getWidth()), "x",
                    String.valueOf(AppSettings.getCanvas().getHeight())) : null;
            if (value != null) {
                params.append(params.length() == 0 ? "" : "&").append(code).append('=').append(StringUtils.urlEncode(value));
            }
        }
        return StringUtils.concat(path.substring(0, start), params.toString(), end == -1 ? "" : path.substring(end));
    }

    public static void resetCounters() {
        visitCount = 0;
        trafficCount = 0;
    }
}
