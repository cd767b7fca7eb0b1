package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.HttpConnection;

public final class PageLoader extends Thread {
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    public DataInputStream inputStream = null;
    private InflaterInput responseStream = null;
    public RequestData context = null;
    public RequestData backupLink = null;
    public byte loadKind = -1;
    public PageLoader nextThread = null;
    private int responseCode = 200;
    public int retryCount = 0;
    public static Vector pendingItems;
    private String combinedMessage = null;
    private int attemptCount = 0;
    private boolean cacheEnabled = false;
    private boolean retry = false;
    private Vector queue = null;
    private AdConfig config = null;
    public String url = null;
    public byte priority = -100;
    public String[] formValues = null;
    public byte connMode = 0;
    private byte defaultCacheMode = 1;
    public byte mode = 0;
    public int bytesRead = 0;
    private boolean dirty = false;
    public Object pendingCallback = null;
    private int errorCode = 0;
    private byte mode3 = 1;
    public static short[][] encryptionTable;
    public int[] lengthHolder = new int[1];
    public int activeRequests = 0;
    private Object[] cache = null;
    private static boolean initialized;
    private static String userAgent;
    private StateHolder callback = null;
    private static int activeCount;
    private static int busyCode;
    private static String[] allowedHosts;
    public static int blockSize;
    public static byte flushFlag;
    private static byte lockFlag;

    // runSync: orchestrates sync with server selection and error handling
    private final int runSync() {
        closeStreams();
        int result = 0;

        if (AppConfig.containsHost(AppConfig.localServerHosts, this.url)) {
            result = 1;
        }

        int assignResult = requestAssignment((byte) result, false, !isPaused() && lockFlag == 2);

        boolean hasLocalServer = this.backupLink != null && this.backupLink.hasFlag(22) && this.priority == 0 || result == 1 && isLocalServerSet();
        if (this.mode == 6) {
            finishLoad(true);
            this.config.showView(this.config.homeView, null);
            return assignResult;
        }
        fetchSsidConfig();
        if (!isRunning()) {
            closeStreams();
            return assignResult;
        }
        if (this.pendingCallback != null) {
            ((SyncCallback) this.pendingCallback).onConnect(this, this.backupLink);
            this.pendingCallback = null;
        }
        if (!isRunning()) {
            closeStreams();
            return assignResult;
        }
        if (!hasLocalServer) {
            if (StringUtil.isEmpty(AdConfig.assignServer) || !isPaused() && lockFlag == 2) {
                AdConfig.assignServer = "assign-host.example:80";
                lockFlag = 3;
            }
            if (isPaused() && this.lengthHolder != null) {
                this.activeRequests = this.lengthHolder[0];
                this.lengthHolder[0] = 0;
            }
            int c = probeServer(AdConfig.assignServer);
            if (c == 1 && isRunning() && lockFlag == 1) {
                lockFlag = 2;
            }
            if (c != 1 && isRunning() && lockFlag == 1) {
                lockFlag = 2;
                closeStreams();
                c = runSync();
            } else if (c != 1 && isRunning() && !"assign-host.example:80".equals(AdConfig.assignServer) && lockFlag == 3) {
                closeStreams();
                int reassign = requestAssignment((byte) 0, true, false);
                if (reassign == 1) {
                    c = tryConnect(AdConfig.assignServer);
                }
            }
            result = c;
        } else {
            int localResult = probeServer(AdConfig.localServer);
            if (localResult != 1 && isRunning() && !"0".equals(AdConfig.localServer) && lockFlag == 3) {
                closeStreams();
                int reassign = requestAssignment((byte) 1, true, false);
                if (reassign == 1) {
                    localResult = tryConnect(AdConfig.localServer);
                }
            }
            result = localResult;
            this.context.clearFlag(22);
        }

        try {
            if (result == 1 && this.connection != null) {
                result = this.connection.getResponseCode() >= 500 ? -1 : result;
            }
        } catch (Exception e2) {
        }

        if (result != 1 && isRunning()) {
            this.errorCode = StringUtil.addFlag(this.errorCode, 1 << 3);
        }

        return result;
    }

    // isLocalServerSet: check if local server is configured
    private static boolean isLocalServerSet() {
        return StringUtil.isNotEmpty(AdConfig.localServer) && !"0".equals(AdConfig.localServer);
    }

    // probeServer: try connecting to server with retry logic
    private int probeServer(String host) {
        int lastResult = 0;

        for (int i = 0; i < 3; i++) {
            try {
                lastResult = tryConnect(host);
                if (lastResult != 1 && !isConnected()) {
                    this.connMode = (byte) (this.connMode == 0 ? 1 : 0);
                }
                if (lastResult == 1) {
                    applyMode(this.connMode, false);
                }
                if (this.connection != null) {
                    int responseCode = this.connection.getResponseCode();
                    if (lastResult == 1 && responseCode != 504) {
                        return lastResult;
                    }
                    if (!isRunning()) {
                        return lastResult;
                    }
                    closeStreams();
                    Thread.sleep(i == 1 ? 2000 : 500);
                }
            } catch (Exception e) {
            }
        }
        return lastResult;
    }

    // tryConnect: establish connection at current block size, fall back to 1000
    private int tryConnect(String host) {
        int threadPriority = getPriority();
        setPriority(8);
        byte[] payload = buildPayload(false);
        int result = sendChunks(host, payload, blockSize);
        if (blockSize > 1000 && result != 1) {
            result = sendChunks(host, payload, 1000);
            if (result == 1) {
                blockSize = 1000;
            }
        }
        setPriority(threadPriority);
        return result;
    }

    // sendChunks: split payload into chunks and POST each
    private int sendChunks(String host, byte[] payload, int chunkSize) {
        int status = 0;
        byte[][] chunks = StringUtil.chunk(StringUtil.compress(payload), chunkSize);
        long requestId = new Random().nextLong();

        int index = 0;
        while (index < chunks.length) {
            try {
                byte[] chunkData = chunks[index];
                closeStreams();
                if (!isRunning()) {
                    return status;
                }
                this.connection = openWith("http://", host,
                        new StringBuffer().append("/?ucid=").append(StringUtil.encodeParam(AdConfig.deviceName)).toString(), 0);
                if (this.connection == null || !isRunning()) {
                    return -2;
                }
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Content-Type", "text/xml");
                if (Settings.cookieState == -1) {
                    this.connection.setRequestProperty("Cookie", "COOKIE=SYNC_TEST");
                }
                boolean isLastChunk = index >= chunks.length - 1;
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                if (chunks.length > 1) {
                    dataStream.writeByte(1);
                    dataStream.writeInt((int) requestId);
                    dataStream.writeByte(2);
                    dataStream.writeShort(index + 1);
                }
                dataStream.writeByte(4);
                dataStream.writeByte(2);
                dataStream.writeByte(15);
                dataStream.writeByte(isLastChunk ? 1 : 0);
                dataStream.write(chunkData);
                byte[] combined = byteStream.toByteArray();
                dataStream.close();
                byteStream.close();
                if (!isRunning()) {
                    return status;
                }
                this.outputStream = this.connection.openOutputStream();
                this.outputStream.write(combined, 0, combined.length);
                if (!isRunning()) {
                    return status;
                }
                status = closeRequest();
                if (this.connection != null && this.connection.getResponseCode() == 200) {
                    status = 1;
                }
                if (isLastChunk || status != 1 || !isRunning()) {
                    return status;
                }
            } catch (Exception e) {
            } finally {
                if (status != 1 || !isRunning()) {
                    closeStreams();
                }
            }
            index++;
        }
        return status;
    }

    // fetchSsidConfig: fetch SSID params and user agent from the phone number server
    private final boolean fetchSsidConfig() {
        if (AdConfig.phoneNumberRequests > 0 || StringUtil.isEmpty(AdConfig.phoneNumberServerUrl)) {
            return false;
        }
        try {
            while (true) {
                closeStreams();
                this.connection = openUrl(AdConfig.phoneNumberServerUrl, 1, null);
                if (this.connection == null) {
                    return false;
                }
                this.connection.setRequestProperty("Content-Type", "text/xml");
                this.connection.setRequestMethod("GET");

                // follow redirects to the new location
                if (this.connection.getResponseCode() == 302 && !StringUtil.isEmpty(AdConfig.phoneNumberServerUrl = this.connection.getHeaderField("Location"))) {
                    continue;
                }

                String userAgentHeader = this.connection.getHeaderField("HTTP_USER_AGENT");
                if (StringUtil.isNotEmpty(userAgentHeader)) {
                    AdConfig.browserUserAgent = userAgentHeader;
                }

                this.inputStream = this.connection.openDataInputStream();
                Hashtable entries = readEntries(this.inputStream);
                if (entries.containsKey("ssid1")) {
                    AdConfig.ssid = StringUtil.bytesToString((byte[]) entries.get("ssid1"));
                }
                if (entries != null) {
                    entries.clear();
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            AdConfig.phoneNumberRequests++;
            closeStreams();
        }
    }

    // requestAssignment: request assignment server from UC assign service
    private final int requestAssignment(byte serverType, boolean forceRequest, boolean useCache) {
        if (serverType == 0) {
            if (!useCache && StringUtil.isNotEmpty(AdConfig.assignServer) && !forceRequest && this.mode != 6) {
                return 1;
            }
        } else if (!useCache && StringUtil.isNotEmpty(AdConfig.localServer) && !forceRequest) {
            return 1;
        }

        if (useCache) {
            forceRequest = false;
        }
        int result = 0;
        boolean noSerial = StringUtil.isEmpty(AdConfig.serialNumber);
        int maxAttempts = 3;
        boolean isMode6 = this.mode == 6;
        int attempt;

        if (noSerial || isMode6) {
            notifyUi(20);
            maxAttempts = 4;
        }

        for (attempt = 0; (result != 1 || attempt < maxAttempts) && isRunning(); attempt++) {
            String host = unwrapPayload(isMode6 ? allowedHosts[Settings.hostIndex % allowedHosts.length] : allowedHosts[attempt % allowedHosts.length]);
            try {
                Vector params = new Vector();
                params.addElement(new String[]{"sn", StringUtil.encodeParam(AdConfig.serialNumber)});
                params.addElement(new String[]{"version", AdConfig.version});
                params.addElement(new String[]{"platform", AdConfig.platform});
                params.addElement(new String[]{"useragent", StringUtil.escapeValue(AdConfig.browserUserAgent)});
                params.addElement(new String[]{"last_server", forceRequest ? (serverType == 0 ? AdConfig.assignServer : AdConfig.localServer) : ""});

                if (serverType == 0) {
                    params.addElement(new String[]{"reassign", String.valueOf(forceRequest && StringUtil.isNotEmpty(AdConfig.assignServer))});
                } else if (serverType == 1) {
                    if (forceRequest && isLocalServerSet()) {
                        params.addElement(new String[]{"reassign", "true"});
                        params.addElement(new String[]{"localserver", "1"});
                    } else {
                        params.addElement(new String[]{"reassign", "false"});
                        if (StringUtil.isEmpty(AdConfig.localServer) && !"0".equals(AdConfig.localServer)) {
                            params.addElement(new String[]{"localserver", "1"});
                        }
                    }
                }

                params.addElement(new String[]{"m_bid", AdConfig.buildId});
                if (StringUtil.isNotEmpty(AdConfig.channel)) {
                    params.addElement(new String[]{"m_ch", StringUtil.escapeValue(AdConfig.channel)});
                }
                if (StringUtil.isNotEmpty(AdConfig.browserType)) {
                    params.addElement(new String[]{"btype", StringUtil.escapeValue(AdConfig.browserType)});
                }
                if (StringUtil.isNotEmpty(AdConfig.browserMode)) {
                    params.addElement(new String[]{"bmode", StringUtil.escapeValue(AdConfig.browserMode)});
                }

                params.addElement(new String[]{"prd", AdConfig.product});
                params.addElement(new String[]{"lang", AdConfig.language});
                params.addElement(new String[]{"pver", AdConfig.protocolVersion});
                params.addElement(new String[]{"m_pfid", AdConfig.platformId});
                params.addElement(new String[]{"m_bseq", "13012415"});
                params.addElement(new String[]{"m_ss", new StringBuffer().append(AdConfig.getScreen().getWidth()).append("x").append(AdConfig.getScreen().getHeight()).toString()});

                if (StringUtil.isNotEmpty(AppContext.getInstance().imei)) {
                    params.addElement(new String[]{"m_imei", StringUtil.escapeValue(AppContext.getInstance().imei)});
                }
                params.addElement(new String[]{"m_dn", AdConfig.deviceName});
                params.addElement(new String[]{"m_ssid1", AdConfig.ssid});

                result = postBytes("http://", host, "/", StringUtil.toBytes(StringUtil.concat("<assign data=\"", new String(StringUtil.encode(buildXmlElement("assign", params))), "\"/>")));
                if (result != 1 && isMode6) {
                    notifyUi(attempt + 20);
                }
                if (result == 1) {
                    result = parseAssignResponse(serverType);
                }
            } catch (Exception e) {
            } finally {
                closeStreams();
            }

            if (result == 1 || attempt == maxAttempts - 1) {
                break;
            }
            if (!isMode6) {
                if (result != 1 && !isConnected()) {
                    this.connMode = (byte) (this.connMode == 0 ? 1 : 0);
                }
            } else {
                switch (attempt) {
                    case 0:
                        Settings.hostIndex = 0;
                        this.connMode = (byte) (this.connMode == 0 ? 1 : 0);
                        this.defaultCacheMode = 1;
                        break;
                    case 1:
                        Settings.hostIndex = 1;
                        this.connMode = 0;
                        this.defaultCacheMode = 1;
                        break;
                    case 2:
                        Settings.hostIndex = 1;
                        this.connMode = 0;
                        this.defaultCacheMode = 2;
                        break;
                    default:
                        break;
                }
            }
        }

        if (result == 1) {
            applyMode(this.connMode, isMode6);
        } else if (result != 1 && attempt == maxAttempts - 1 && isRunning() && noSerial && this.config != null) {
            this.config.onAssignFailed();
        }

        if (noSerial || isMode6) {
            if (isMode6) {
                if (isRunning() && attempt != 4 && result == 1) {
                    this.config.showMessage(MessageTable.getText(42));
                } else if (isRunning() && attempt >= 4 || result != 1) {
                    this.config.showMessage(MessageTable.getText(43));
                }
                notifyUi(99);
            } else if (isRunning() && checkFlag(16)) {
                notifyUi(50);
            }
        }

        return result;
    }

    // unwrapPayload: decode a stored assign host
    private static final String unwrapPayload(String s) {
        try {
            byte[] decoded = StringUtil.decode(s.toCharArray());
            StringUtil.decrypt(decoded);
            return new String(decoded, 0, decoded.length - 2);
        } catch (Exception e) {
            return s;
        }
    }

    // postBytes: simple POST with byte array body
    private final int postBytes(String scheme, String host, String path, byte[] data) {
        this.connection = openWith(scheme, host, path, 1);
        if (this.connection == null) {
            return -2;
        }
        try {
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Type", "text/xml");
            this.outputStream = this.connection.openOutputStream();
            this.outputStream.write(data);
            return closeRequest();
        } catch (Exception e) {
            return 0;
        } finally {
            this.outputStream = null;
        }
    }

    // closeRequest: finishes the request; 1 on success, -4 on a connection error, 0 when stopped
    private int closeRequest() {
        if (isRunning()) {
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                    this.outputStream = null;
                } else {
                    this.connection.getResponseCode();
                }
                return 1;
            } catch (Exception e) {
                closeStreams();
                if (isRunning() && AppContext.shouldWaitAfterError()) {
                    StringUtil.sleep(6000L);
                }
                return -4;
            }
        }
        return 0;
    }

    // parseAssignResponse: parse assign/phone-number-server/upd params from response
    private final byte parseAssignResponse(byte serverType) {
        int statusCode = 0;
        String assignValue = null;
        String phoneNumberServer = null;
        String updServerUrl = null;
        String updInterval = null;
        String updMisc = null;
        String usServerUrl = null;
        String useGetMod = null;

        try {
            int responseCode = this.connection.getResponseCode();
            if (responseCode == 200) {
                this.inputStream = this.connection.openDataInputStream();
                if (serverType == 1 && this.inputStream.available() == 0) {
                    AdConfig.localServer = "0";
                    return 1;
                }
                Hashtable entries = readEntries(this.inputStream);
                if (entries.containsKey("data")) {
                    byte[] dataBlob = (byte[]) entries.get("data");
                    if (dataBlob == null) {
                        if (serverType == 1) {
                            AdConfig.localServer = "0";
                        }
                        return 0;
                    }
                    int length = dataBlob.length - 2;
                    byte[] decrypted = dataBlob;
                    StringUtil.decrypt(decrypted);

                    int offset = 0;
                    while (offset < length) {
                        String key = StringUtil.readString(decrypted, offset).toLowerCase();
                        int valueOffset = offset + StringUtil.readLength(decrypted, offset) + 2;
                        String value = StringUtil.readString(decrypted, valueOffset);
                        offset = valueOffset + StringUtil.readLength(decrypted, valueOffset) + 2;

                        if (serverType == 1) {
                            if ("assign".equals(key)) {
                                AdConfig.localServer = value;
                                return 1;
                            }
                            continue;
                        }
                        if ("assign".equals(key)) {
                            assignValue = value;
                        } else if ("phone-number-server".equals(key)) {
                            phoneNumberServer = value;
                        } else if ("upd_svr_url".equals(key)) {
                            updServerUrl = value;
                        } else if ("upd_interval".equals(key)) {
                            updInterval = value;
                        } else if ("upd_misc".equals(key)) {
                            updMisc = value;
                        } else if ("carry_arg".equals(key)) {
                            AdConfig.carryArg = value;
                        } else if ("us_srv_url".equals(key)) {
                            usServerUrl = value;
                        } else if ("use_get_mod".equals(key)) {
                            useGetMod = value;
                        } else if ("cd_recycle".equals(key)) {
                            try {
                                WebClient.instance.getStatsService().setRecycle(Integer.parseInt(value));
                            } catch (Exception e) {
                            }
                        }
                    }
                    entries.clear();
                }

                if (StringUtil.isNotEmpty(assignValue) && assignValue.indexOf(":") != -1) {
                    AdConfig.assignServer = assignValue;
                    lockFlag = 3;
                    statusCode = 1;
                }
                if (StringUtil.isNotEmpty(phoneNumberServer) && phoneNumberServer.indexOf(":") != -1) {
                    String phonePortion = "";
                    String[] parts = StringUtil.split(phoneNumberServer, ":");
                    if (parts.length == 3) {
                        phonePortion = new StringBuffer().append("http://").append(parts[0]).append(":").append(parts[1]).append(parts[2]).toString();
                    } else if (parts.length == 2) {
                        phonePortion = new StringBuffer().append("http://").append(parts[0]).append(":").append(parts[1]).toString();
                    }
                    AdConfig.phoneNumberServerUrl = phonePortion;
                }
                if (updServerUrl == null) {
                    updServerUrl = "";
                }
                AdConfig.updateServerUrl = !updServerUrl.startsWith("http://") && updServerUrl.length() > 5
                        ? StringUtil.join("http://", updServerUrl) : updServerUrl;
                long days = StringUtil.parseLong(updInterval);
                long cycleDuration = (days == 0 ? 1 : days) * 24L * 3600L * 1000L;
                Settings.updateInterval = cycleDuration;

                if (updMisc != null) {
                    AdConfig.updateMisc = updMisc;
                }

                if (StringUtil.isNotEmpty(usServerUrl)) {
                    if (usServerUrl.startsWith("http://")) {
                        usServerUrl = usServerUrl.substring("http://".length());
                    }
                    AppConfig.usServerHost = usServerUrl;
                    WebClient.instance.getStatsService().setServerUrl(usServerUrl);
                }
                AdConfig.useGetMode = useGetMod != null && useGetMod.toLowerCase().equals("true");
            } else if (responseCode == 504) {
                statusCode = -1;
            }
        } catch (Throwable th) {
            return (byte) statusCode;
        } finally {
            flushFlag = 0;
        }
        return (byte) statusCode;
    }

    // closeStreams: close all streams and connection
    private void closeStreams() {
        StringUtil.close(this.responseStream);
        this.responseStream = null;
        StringUtil.close((InputStream) this.inputStream);
        this.inputStream = null;
        StringUtil.close(this.outputStream);
        this.outputStream = null;
        StringUtil.close(this.connection);
        this.connection = null;
    }
}
