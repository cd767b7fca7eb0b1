/*
 * Builds and opens HTTP connections for a page-loading thread that keeps its own URL, anchor,
 * connection mode and result fields. A page request goes openDefault, then openUrl (splits host
 * and path, adds device parameters for certain addresses, rewrites the path), then openConnection
 * (User-Agent, optional profile and device headers, Accept by request type), then connectWithProbe
 * (optional throttled probe read, space escaping), then connectRouted (proxy and port choice). The
 * probe uses static shared state: sharedConnection, sharedInput and lastCheckTime2. readEntries
 * decodes key and byte-array records, and buildXmlElement encodes attribute pairs as one packed
 * UTF-8 element.
 */
package unnamed;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.HttpConnection;

/**
 * PageLoader 页面加载线程
 */
public final class PageLoader extends Thread {

    public RequestData backupLink = null;

    public long timestamp = 0L;

    public String body = null;
    public byte[] data = null;

    public int retryCount = 0;

    private int attemptCount = 0;
    private boolean aborted2 = false;

    private Vector queue = null;

    // 加载
    public String url = null;   // 要访问的地址
    public String fragment = null;    // 要定位的锚点
    /**
     * Passed on as the connection mode: 0 makes connectRouted route through the gateway proxy and
     * add X-Online-Host.
     */
    public byte connMode = 0;  // 默认连接方式
    /**
     * Passed into openConnection, where the value 1 appends " Mobile" to the built User-Agent.
     */
    private byte defaultCacheMode = 1;

    public Vector buffers = null;

    // 请求头名称
    private static String baseUrl3;
    /**
     * Holds a header name, not a User-Agent value: openConnection sends device.userHeaderValue
     * under this name, and the device header value under deviceHeaderName, whenever rt is nonzero.
     */
    private static String userAgent;
    private static String deviceHeaderName;

    public static byte status;
    public static int counter;

    /* 将地址中 # 之后的部分拆分为锚点 */
    private final boolean splitFragment() {
        // Splits only at the first '#' and only when it is not the first character: "a.html#top"
        // gives url "a.html" and fragment "top", while "#top" stays whole. A null url, or one with
        // no split, leaves url and any earlier fragment unchanged, and the method always returns
        // true.
        String current;
        String[] parts;
        if ((current = this.url) == null) {
            parts = null;
        } else {
            String[] split = null;
            int index;
            if ((index = current.indexOf('#')) > 0) {
                split = new String[]{current.substring(0, index), current.substring(index + 1)};
            }
            parts = split;
        }
        if (parts != null && parts.length == 2) {
            this.url = parts[0];
            fragment = parts[1];
        }
        return true;
    }

    /* 解析地址并创建连接 */
    private HttpConnection openUrl(String url, int requestType, String customUserAgent) {
        // 解析URL，获取主机和路径
        StringUtil su = new StringUtil(url, true);
        String ol = su.getHostPath();
        String onlineHost[] = StringUtil.splitHostPath(ol);// 取出URL中的域名和路径
        String urlStart = "http://";
        // Without a scheme in the address the URL defaults to plain http.
        if (StringUtil.isNotEmpty(su.scheme)) urlStart = StringUtil.concat(su.scheme, "://"); // 自带协议头时使用自带的,否则默认加入HTTP头部

        StringBuffer um = new StringBuffer();
        //特定地址在参数中追加屏幕尺寸、平台等信息
        if (url != null && (url.indexOf("uc_support_flash") != -1 || (url.indexOf("down2.vendor.example") != -1 ||url.indexOf("portal.example") != -1 || url.indexOf("uc123_pn") != -1 || url.indexOf("uc_common_param") != -1) && url.indexOf("dn=") == -1)) {
            // Screen size comes from the canvas, for example a 240 by 320 canvas gives
            // "ss=240x320&pf=" followed by the platform.
            um.append("ss=").append(AdConfig.getCanvas().getWidth()).append('x').append(AdConfig.getCanvas().getHeight()).append("&pf=").append(AdConfig.platform);
            if (url.indexOf("dn=") == -1)
                um.append("&dn=").append(StringUtil.nonNull(AdConfig.deviceName));

            if (url.indexOf("uc_support_flash") != -1) {
                um.append("&ver=").append("8.9.0");
                um.append("&ua=").append(StringUtil.urlEncode(AdConfig.deviceModel));
            }

            if (StringUtil.isNotEmpty(AppConfig.cpParam)) {
                um.append("&cp=").append(StringUtil.urlEncode(AppConfig.cpParam));
            }
        }
        String addu;
        if (um.length() > 0) addu = um.toString();
        else addu = "";


        if (addu.length() > 0) {
            // The separator depends on the existing path: "/a" becomes "/a?ss=...", and "/a?b=1"
            // becomes "/a?b=1&ss=...".
            String q = StringUtil.isEmpty(onlineHost[1]) || onlineHost[1].indexOf('?') == -1 ?
                    "?" : "&";
            onlineHost[1] = StringUtil.isEmpty(onlineHost[1]) || onlineHost[1].indexOf('?') == -1 ?
                    StringUtil.nonNull(onlineHost[1])
                    : onlineHost[1];
            onlineHost[1] = StringUtil.concat3(onlineHost[1], q, addu);
        }
        if (true) {
            // Rewriting runs after the parameters are appended, so AppConfig.rewritePath sees the
            // host and the full query.
            onlineHost[1] = AppConfig.rewritePath(onlineHost[0], onlineHost[1]);
        }
        return openConnection(urlStart, onlineHost[0], onlineHost[1],
                connMode, defaultCacheMode, requestType, customUserAgent);
    }

    /**
     * Request type 1 asks for the page Accept list, and a null User-Agent override makes
     * openConnection build the default one.
     */
    private HttpConnection openDefault(String url) {
        return openUrl(url, 1, null);
    }

    /******* 已知域名和路径时，打开被请求的地址 *********/
    private HttpConnection openWith(String protocal, String host, String path, int rt) {
        // Skips URL parsing and parameter appending; the caller supplies protocol, host and path
        // already split.
        return openConnection(protocal, host, path, connMode, defaultCacheMode, rt, null);
    }


    /********* 使用全局设置的连接方式打开请求 ********/
    public static final HttpConnection fetch(String protocal, String serverName, String requestFile) {
        // Static variant that takes the connection and cache modes from Settings instead of a
        // loader instance, always as a page request with the built User-Agent.
        return openConnection(protocal, serverName, requestFile, Settings.defaultConnMode, Settings.defaultCacheMode, 1, null);
    }

     /*** 初始化HTTP头部 和参数 ***/
    private static final HttpConnection openConnection(String protocal, String serverName, String requestFile, int mode, int defaultCacheMode, int rt, String requestMethod) {
        // Returns null when no connection could be made; otherwise headers are added in order:
        // User-Agent, then profile and device headers, then Accept.
        HttpConnection hc = connectWithProbe(protocal, serverName, requestFile, mode);
        if (hc == null) return null;

        try {
            //初始化HTTP头部
            String UA = requestMethod;
            if (UA == null) {
                int ucVersionType = defaultCacheMode;
                UA = StringUtil.concatAll("ExampleCo/2.0 (Java; U; MIDP-2.0; ", getLocale(), "; ", AdConfig.deviceModel, new StringBuffer().append(") U2/1.0.0 ExampleApp/").append(AdConfig.version).toString(), " U2/1.0.0");
                if (ucVersionType == 1) {
                    UA = StringUtil.concat(UA, " Mobile");
                }
            }

            if (StringUtil.isNotEmpty(UA)) {
                hc.setRequestProperty("User-Agent", UA);
            }
            // Type 0 (XML) requests carry no profile or device headers; every other type carries
            // the device headers, and the profile header only in trial mode.
            if (rt != 0) {
                if (isTrialMode()) {
                    String pf = buildProfileParams();
                    hc.setRequestProperty(baseUrl3, pf);
                }
                Device device = Device.getInstance();
                hc.setRequestProperty(userAgent, device.userHeaderValue);
                hc.setRequestProperty(deviceHeaderName, device.deviceHeaderValue);
            }

            String accept = null;
            switch (rt) {
                case 0: //application/xml
                    // The first list entry plus its comma is 30 characters, so characters 30 to 45
                    // give just the second entry, "application/xml".
                    accept = "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6".substring(30, 45);
                    break;
                case 1: //页面
                    final String PREFIX = "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6";
                    // An extra type is appended as "extension/platform" after the full page list.
                    if (StringUtil.isNotEmpty(AppConfig.acceptExtension)) accept = StringUtil.concatAll(PREFIX, ",", AppConfig.acceptExtension, "/", AdConfig.platform);
                    else
                        accept = PREFIX;
                    break;
                case 2: //css
                    accept = "text/css,*/*;q=0.1";
                    break;
                case 3: //图片
                    accept = "image/png,image/*;q=0.8,*/*;q=0.5";
                    break;
            }
            // Any rt outside 0 to 3 leaves accept null here.
            hc.setRequestProperty("Accept", accept);
            // Records the time the headers were last set.
            deadline = System.currentTimeMillis();
        } catch (Exception e) {
        }
        // Header errors are swallowed above, so the connection is still returned even if some
        // headers were not set.
        return hc;
    }

    //Profile 头信息
    private static String buildProfileParams() {
        // Produces "key(value);" pairs, for example "pf(Java);la(en-US);..."; pi and ss both carry
        // width*height such as 240*320, pm is 0 when pmFlag is set, and im is 1 when imSetting is
        // 0.
        StringBuffer buf = new StringBuffer();
        buf.append("pf").append("(").append("Java").append(")").append(";");
        buf.append("la").append("(").append(getLocale()).append(")").append(";");
        buf.append("re").append("(").append("U2/1.0.0").append(")").append(";");
        buf.append("dv").append("(").append(AdConfig.deviceModel).append(")").append(";");
        buf.append("pr").append("(").append("ExampleApp/").append(AdConfig.version).append(")").append(";");
        buf.append("ov").append("(").append("MIDP-2.0").append(")").append(";");
        buf.append("pi").append("(").append(AdConfig.getCanvas().getWidth()).append("*").append(AdConfig.getCanvas().getHeight()).append(")").append(";");
        buf.append("ss").append("(").append(AdConfig.getCanvas().getWidth()).append("*").append(AdConfig.getCanvas().getHeight()).append(")").append(";");
        buf.append("up").append("(").append("U2/1.0.0").append(")").append(";");
        buf.append("er").append("(").append("U").append(")").append(";");
        buf.append("bt").append("(").append(AdConfig.buildType).append(")").append(";");
        buf.append("pm").append("(").append((Settings.pmFlag ? 0 : 1)).append(")").append(";");
        buf.append("bv").append("(").append(Settings.buildVersion).append(")").append(";");
        buf.append("nm").append("(").append(Settings.networkMode).append(")").append(";");
        buf.append("im").append("(").append(Settings.imSetting == 0 ? 1 : 0).append(")").append(";");
        buf.append("sr").append("(").append("0").append(")").append(";");
        buf.append("nt").append("(").append(Settings.getNetworkType()).append(")").append(";");
        return buf.toString();
    }
    /**
     * Time of the last probe, used by connectWithProbe to throttle probing.
     */
    static private long lastCheckTime2 = 0L;
    static private long deadline = 0L; // 最近一次设置请求头的时间
    private static String getLocale() {
        String locale = null;
        // A two-part language like "zh-cn" becomes "zh-CN"; values without exactly one hyphen pass
        // unchanged, and an empty language falls back to en-US.
        if (StringUtil.isNotEmpty(locale = AdConfig.language)) {
            String[] locales = StringUtil.split(locale, "-");
            if (locales.length == 2) locale = StringUtil.concat3(locales[0], "-", locales[1].toUpperCase());
        } else {
            locale = "en-US";
        }
        return locale;
    }



    /** 清除检测用连接

     @param fc 是否实际关闭输入流和连接
     @return 关闭时是否出错
     */
    private static boolean closeProbe(boolean fc) {
        // The input is closed before the connection, and if closing the input threw, the
        // connection close is skipped; both references are always nulled, so with fc false they
        // are only dropped.
        boolean ex = false;
        try {
            if (fc && sharedInput != null) sharedInput.close();
        } catch (Exception e) {
            ex = true;
        }
        sharedInput = null;
        try {
            if (!ex && fc && sharedConnection != null) sharedConnection.close();
        } catch (Exception e) {
            ex = true;
        }
        sharedConnection = null;
        return ex;
    }
    private static HttpConnection sharedConnection = null;
    private static DataInputStream sharedInput = null;
    /**
     * 发送请求，必要时先通过检测连接探测网络
     *
     * @param protocal
     * @param serverName
     * @param requestFile  发送的请求
     * @param s101 连接方式
     * @return 创建的连接，失败时为 null
     */
    private static final HttpConnection connectWithProbe(String protocal, String serverName, String requestFile, int s101) {
        // Probing needs probe mode 1, a non-empty probe setting and a live network; the real
        // request below is attempted whatever the probe outcome.
        if (Settings.probeMode == 1 && StringUtil.isNotEmpty(AdConfig.probeSetting) && isConnected()) { // 检测网络状况
            long ct = System.currentTimeMillis();
            // After 120000 ms (two minutes) the shared probe connection is closed so it is
            // reopened below.
            if (ct - lastCheckTime2 >= 120000) {
                closeProbe(true);
            }

            // Probes run at most once every 4000 ms; calls in between go straight to the request.
            if (ct - lastCheckTime2 >= 4000) { //避免不断判断
                lastCheckTime2 = System.currentTimeMillis();
                boolean exBool = false;

                // 使用同一个连接依次读取
                try {
                    // The probe always uses http and the path "/" on the target host, reads the
                    // response code and keeps the stream open for later probes.
                    if (sharedInput == null) {
                        sharedConnection = connectRouted("http://", serverName, "/", s101);
                        sharedConnection.setRequestMethod(HttpConnection.GET);
                        sharedConnection.getResponseCode();
                        sharedInput = sharedConnection.openDataInputStream();
                    }
                    // Each probe reads two bytes from the shared stream; any exception while
                    // opening or reading drops the shared references.
                    sharedInput.read();
                    sharedInput.read();
                } catch (Exception e) {
                    exBool = true;
                }

                if (exBool) {
                    closeProbe(false);
                }
            }
        }

        // Spaces in the path are escaped before the connection is opened.
        if (StringUtil.isNotEmpty(requestFile) && requestFile.indexOf(' ') != -1) {
            requestFile = StringUtil.escapeSpaces(requestFile);
        }

        try {
            return connectRouted(protocal, serverName, requestFile, s101);
        } catch (Exception e) {
        }
        return null;
    }

    /**建立连接
    * protocal:协议头
    * serverName:主机
    * s101:连接方式，为 0 时经网关代理

     @param protocal
     @param serverName
     @param requestFile
     @param s101
     @return
     */
    private static final HttpConnection connectRouted(String protocal, String serverName, String requestFile, int s101) {
        // An empty host gives null without opening anything.
        if (StringUtil.isEmpty(serverName)) return null;

        String apeName3 = null; // 代理的地址
        // The proxy is used in mode 0, or for https on devices that need a proxy while gatewayMode
        // is 0.
        if (s101 == 0 ||
                (Device.needsProxy()
                        && Settings.gatewayMode == 0
                        && "https://".equals(protocal.toLowerCase()))
                ) {
            apeName3 = "10.0.0.172";
        }

        // When the path contains ':' but the host has none, ":80" is appended to the host in mode
        // 1 and to the proxy address otherwise.
        if (Device.needsPortFix()) {
            if (requestFile != null && requestFile.indexOf(":") != -1 && serverName.indexOf(":") == -1) {
                //主机未带端口时补上 :80
                if (s101 == 1) {
                    serverName = StringUtil.concat(serverName, ":80");
                } else {
                    apeName3 = StringUtil.concat(apeName3, ":80");
                }
            }
        }


        HttpConnection hc = null;
        // The StringUtil.checkFlag results choose between a proxied open and a direct one; when
        // neither branch matches, the method returns null.
        if (StringUtil.checkFlag(3, 1) && StringUtil.checkFlag(3, 2)) {
            hc = openHttp(protocal, serverName, requestFile, apeName3);
            // Through the proxy the real host travels in X-Online-Host.
            if (s101 == 0) {
                hc.setRequestProperty("X-Online-Host", serverName);
            }
        } else if (StringUtil.checkFlag(3, 4)) {
            hc = openHttp(protocal, serverName, requestFile, (String) null);
        }
        return hc;
    }

    /* 拼装 XML 元素 */
    private static final byte[] buildXmlElement(String name, Vector vp) {
        // Null or empty input gives a zero-length array instead of an element.
        if (vp == null || vp.isEmpty()) return new byte[0];
        StringBuffer sb = new StringBuffer();
        sb.append("<" + name);
        for (int i = 0; i < vp.size(); i++) {
            String[] pair = (String[]) vp.elementAt(i);
            // Each vector element is a String[] of name and value, so name "a" with {"k","v"}
            // builds <a k="v" /> before UTF-8 encoding and packing.
            sb.append(" " + pair[0] + "=").append("\"" + pair[1] + "\"");
        }

        if (StringUtil.isNotEmpty(null)) {
            sb.append(">");
            sb.append((String) null);
            sb.append("</" + name + ">");
        } else {
            sb.append(" />");
        }

        String xml = sb.toString();
        return StringUtil.pack(StringUtil.encodeUtf8(xml));
    }

    /**
     * 读取HashTable
     * 依次读取键和字节数组，直到流结束
     *
     * @param din 输入流
     * @return 读取到的键值表，键为小写
     */
    private static Hashtable readEntries(DataInputStream din) {
        // Records are a UTF key, a short length, then that many bytes. Reading stops at the first
        // exception, end of stream included, so complete earlier records are kept and a partial
        // last one is dropped. Keys are lower-cased, so a later key differing only in case
        // replaces an earlier one.
        Hashtable htl = new Hashtable();
        try {
            while (true) {
                String key = din.readUTF();
                byte[] data = new byte[din.readShort()];
                din.readFully(data);
                htl.put(key.toLowerCase(), data);
            }
        } catch (Exception e) {
        }
        return htl;
    }
}
