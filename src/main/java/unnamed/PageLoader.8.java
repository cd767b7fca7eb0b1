/*
 * Runs an HTTP worker thread and keeps process-wide usage statistics that are periodically
 * uploaded. runPost sends the cache's pending bytes as a POST, checks for a binary 200 response
 * and passes the stream to a ResponseParser, then switches the controller mode by the result. The
 * statistics live in static state: five hashtables in cacheTable that map keys to int pairs, a
 * 23-slot timers array addressed by 100-based indices, and byte event counters. countEvent,
 * writeStats, readStats and uploadStats all share that state. cinitclone must run before any
 * static method, because clears sets the tables and timers back to null.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.HttpConnection;

import lib.Connector;

// Network worker thread; also keeps the usage statistics and uploads them.
public final class PageLoader extends Thread {
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    public DataInputStream inputStream = null;
    private ResponseStream responseStream = null;
    public DownloadTask task = null;
    public DownloadTask secondTask = null;
    public byte type = -1;
    public PageLoader linkedLoader = null;
    public static Vector pendingItems;
    private int position = 0;
    private boolean finished = false;
    private Vector items = null;
    private Controller controller = null;
    private LoadListener listener = null;
    public String url = null;
    private int requestCount = 0;
    public byte status = -1;
    public String[] params = null;
    public byte connectMode = 0;
    private byte priority = 1;
    public byte flags = 0;
    public Object tag = null;
    private ResponseParser activeParser = null;
    private byte level = 1;
    public static short[][] encryptionTable;
    public static byte[][] byteTable;
    /**
     * One-element array that receives the response length; runPost shares it with the
     * ResponseStream it creates.
     */
    public int[] lengthHolder = new int[1];
    private static byte retryCount;
    private static boolean initialized;
    private static String uaHeader;
    private static String deviceUaHeader;
    private static String deviceHeader;
    /**
     * Set to 1 by applyMode; sendPayload only uploads while it is 1.
     */
    private static byte connectState;
    private static Hashtable internTable;
    public static byte appMode;
    public static byte minVersion;
    public static byte flushMode;
    /**
     * Five hashtables indexed by the countEvent mode; each value is an int[2] whose slot 0 is the
     * count. Modes 0 and 1 also feed eventCount, mode 2 holds download keys and mode 3 holds
     * source keys.
     */
    public static Object[] cacheTable;
    /**
     * Number of mode 0 and mode 1 events not yet uploaded; it is a byte, so it wraps after 127.
     */
    public static byte eventCount;
    private static byte recentEventCount;
    private static long firstEventTime;
    private static long lastCheckTime;
    /**
     * Timer and counter slots addressed by the 100-based index constants below, so index 100 maps
     * to slot 0.
     */
    public static long[] timers;
    /**
     * The int fields from here to timerDone are timer indices rather than durations; cinitclone
     * gives them the values 100 to 122.
     */
    public static int connectTimeout;
    public static int readTimeout;
    public static int timerClose;
    public static int maxLength;
    public static int minLength;
    public static int bufferSize;
    public static int chunkSize;
    private static int timerWait;
    private static int timerRetry;
    private static int timerSend;
    private static int timerRecv;
    private static int timerAck;
    private static int timerProbe;
    private static int timerIdle;
    public static int textLength;
    public static int sessionCounter;
    public static int offset;
    public static int limit;
    public static int timerDone;
    private static byte busyFlag;
    private static long deadline;
    public static String agent;
    /**
     * Encoded host strings; sendPayload passes them through decodeHost before connecting.
     */
    private static String[] serviceHosts;
    private static String[] statsHosts;
    public static int blockSize;
    private static HttpConnection sharedConnection;
    private static DataInputStream sharedInput;
    private static long lastRequestTime;
    public static byte flushFlag;
    private static byte lockFlag;

    /**
     * Increments the count for key in table cacheTable[mode], creating a {1, 0} entry on first
     * sight, and returns at once when isStatsDisabled reports true. Modes 0 and 1 also advance
     * both event counters and stamp firstEventTime on the first event after a reset. It is
     * synchronized because several loader threads and the upload path touch the same tables. A
     * mode outside 0 to 4 throws from the array access.
     */
    public static final synchronized void countEvent(Object key, int mode) {
        if (isStatsDisabled()) {
            return;
        }
        Hashtable hashTable;
        if ((hashTable = (Hashtable) cacheTable[mode]).containsKey(key)) {
            ((int[]) hashTable.get(key))[0]++;
        } else {
            hashTable.put(key, new int[]{1, 0});
        }
        if (mode < 2) {
            eventCount++;
            recentEventCount++;
            if (firstEventTime == 0L) {
                firstEventTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Converts the 100-based index to a slot; indices outside 100 to 122 are ignored silently.
     * With accumulate set, the value is added unless the sum would go negative, in which case the
     * slot is overwritten with value. For example, addTimer(116, 1, true) with slot 16 at 3 leaves
     * 4 there.
     */
    public static final void addTimer(int index, long value, boolean accumulate) {
        index -= 100;
        if (index >= 0 && index < timers.length) {
            long[] array;
            int slot;
            long result;
            if (accumulate && timers[index] + value >= 0L) {
                array = timers;
                slot = index;
                result = array[slot] + value;
            } else {
                array = timers;
                slot = index;
                result = value;
            }
            array[slot] = result;
            return;
        }
    }

    /**
     * Reads with the same 100-based mapping as addTimer and returns -1 for an out-of-range index.
     */
    public static final long getTimer(int index) {
        index -= 100;
        if (index >= 0 && index < timers.length) {
            return timers[index];
        }
        return -1L;
    }

    /**
     * Counts only type 2 requests that have both a url and a name. The key is host@extension in
     * table 2. The host is the normalized url cut at its first ':' (char 58).
     */
    public static final synchronized void countRequest(DownloadRequest req) {
        if (req == null) {
            return;
        }
        if (req.type != 2) {
            return;
        }
        if (StringUtil.isEmpty(req.url)) {
            return;
        }
        if (StringUtil.isEmpty(req.name)) {
            return;
        }
        try {
            String hostName;
            int colonIndex;
            if ((colonIndex = (hostName = StringUtil.normalize(req.url)).indexOf(58)) != -1) {
                hostName = hostName.substring(0, colonIndex);
            }
            // The extension defaults to "unknow". A name containing "_jad" or "_jar" wins over any
            // dot suffix. Otherwise the text after the last dot is used, but only when that dot is
            // not the first character, so "song.mp3" gives "mp3" while ".hidden" stays "unknow".
            String ext = "unknow";
            String suffix;
            if (req.name.indexOf("_jad") != -1) {
                suffix = "jad";
                ext = suffix;
            } else if (req.name.indexOf("_jar") != -1) {
                suffix = "jar";
                ext = suffix;
            } else {
                int dotIndex;
                if ((dotIndex = req.name.lastIndexOf(46)) > 0 && dotIndex < req.name.length()) {
                    suffix = req.name.substring(dotIndex + 1, req.name.length());
                    ext = suffix;
                }
            }
            countEvent((Object) StringUtil.join(hostName, "@", ext), 2);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Builds a host@id key the same way as countRequest and counts it in table 3. Table 3 is above
     * mode 1, so it never moves eventCount.
     */
    private static synchronized void countSource(String source, String id) {
        if (StringUtil.isEmpty(source)) {
            return;
        }
        if (StringUtil.isEmpty(id)) {
            return;
        }
        String hostName;
        int colonIndex;
        if ((colonIndex = (hostName = StringUtil.normalize(source)).indexOf(58)) != -1) {
            hostName = hostName.substring(0, colonIndex);
        }
        countEvent((Object) StringUtil.join(hostName, "@", id), 3);
    }

    public static void uploadStats() {
        try {
            // Snapshot of the counter, so that events counted while the upload is in flight
            // survive the subtraction in resetStats.
            byte checkCount = eventCount;
            byte[] data;
            // A missing payload or one over 10240 bytes is not sent; all tables are cleared
            // instead.
            if ((data = WebClient.instance.getCache().readAll()) != null && data.length <= 10240) {
                // The second stats host is tried only when the first one fails.
                if (!sendPayload(statsHosts[0], data) && !sendPayload(statsHosts[1], data)) {
                    // upload failed: fold the pending counts back into the totals
                    for (int index = 0; index < cacheTable.length; index++) {
                        processTable((Hashtable) cacheTable[index], 1);
                    }
                } else {
                    resetStats(checkCount, false);
                }
            } else {
                resetStats(checkCount, true);
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs on every path, including thrown errors, so the next check interval starts now
            // and the busy marker is released.
            lastCheckTime = System.currentTimeMillis();
            recentEventCount = 0;
            busyFlag = 0;
        }
    }

    /**
     * Posts data to the decoded host with the query "/?dataver=pb" and returns true only when the
     * full acknowledgement pattern is read back. It does nothing when connectState is not 1. Every
     * exception leaves the result false.
     */
    private static boolean sendPayload(String s, byte[] data) {
        HttpConnection connection = null;
        OutputStream outputStream = null;
        boolean success = false;
        try {
            if (connectState == 1 && (connection = connect("http://", decodeHost(s), "/?dataver=pb")) != null) {
                connection.setRequestMethod("POST");
                (outputStream = connection.openOutputStream()).write(data);
                outputStream.close();
                outputStream = null;
                DataInputStream inputStream = null;
                try {
                    // the server acknowledges with 0x5E, two skipped bytes, 0xCC, 0x01
                    if ((inputStream = connection.openDataInputStream()).readByte() == 94) {
                        inputStream.skip(2L);
                        // The 0xFF mask is needed because readByte is signed; 0xCC would otherwise
                        // read as -52.
                        if ((0xFF & inputStream.readByte()) == 204 && inputStream.readByte() == 1) {
                            success = true;
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    StringUtil.closeQuietly((InputStream) inputStream);
                }
            }
        } catch (Throwable ignored) {
            StringUtil.closeQuietly(outputStream);
            StringUtil.closeQuietly(connection);
            return success;
        }
        StringUtil.closeQuietly((OutputStream) null);
        // The connection is closed on both the normal and the exception path.
        StringUtil.closeQuietly(connection);
        return success;
    }

    public static final void resetTimers() {
        for (int index = 0; index < timers.length; index++) {
            timers[index] = 0L;
        }
    }

    /**
     * With refresh set, every table is emptied. Otherwise processTable mode 0 drops only the
     * entries whose count is zero. Either way, count is subtracted from eventCount, and the
     * first-event time, the AppConfig counters, the root store table and all timers are reset.
     */
    public static final void resetStats(int count, boolean refresh) {
        for (int index = 0; index < cacheTable.length; index++) {
            if (refresh) {
                ((Hashtable) cacheTable[index]).clear();
            } else {
                processTable((Hashtable) cacheTable[index], 0);
            }
        }
        eventCount -= count;
        firstEventTime = 0L;
        AppConfig.resetCounters();
        StringUtil.processTable(Controller.getRoot().store.data, 0);
        resetTimers();
    }

    /**
     * Mode 0 removes entries whose slot 0 is zero. Mode 1 adds slot 1 into slot 0 and clears slot
     * 1, so {5, 3} becomes {8, 0}. Any other mode changes nothing. A null table is ignored.
     */
    private static final void processTable(Hashtable table, int mode) {
        if (table == null) {
            return;
        }
        Enumeration keys;
        int[] values;
        Object key;
        for (keys = table.keys(), key = null; keys.hasMoreElements(); ) {
            values = (int[]) table.get(key = keys.nextElement());
            if (mode == 0 && values[0] == 0) {
                table.remove(key);
            } else {
                if (mode != 1) {
                    continue;
                }
                values[0] += values[1];
                values[1] = 0;
            }
        }
    }

    /**
     * Writes tables start through end inclusive. Each table is written as its size, then a UTF key
     * and the slot 0 count for each entry; slot 1 is not written. Keys must be Strings or the cast
     * throws. After table 1, the first-event time, visit count and traffic count are appended, so
     * readStats must be given the same range.
     */
    public static final void writeStats(DataOutputStream out, int start, int end) throws IOException {
        Object key;
        Hashtable table;
        Enumeration keys;
        key = null;
        for (table = null; start <= end; start++) {
            table = (Hashtable) cacheTable[start];
            keys = table.keys();
            out.writeInt(table.size());
            while (keys.hasMoreElements()) {
                out.writeUTF((String) (key = keys.nextElement()));
                out.writeInt(((int[]) table.get(key))[0]);
            }
            if (start == 1) {
                out.writeLong(firstEventTime);
                out.writeInt(AppConfig.visitCount);
                out.writeInt(AppConfig.trafficCount);
            }
        }
    }

    /**
     * Mirrors writeStats, so start and end must match the writing call. Each entry is stored as
     * {count, 0} and replaces any entry with the same key. Counts read into tables 0 and 1 are
     * added back to both event counters. Table 1 is followed by the time and the two AppConfig
     * counters.
     */
    public static final void readStats(DataInputStream in, int start, int end) throws IOException {
        int count;
        int[] val;
        while (start <= end) {
            count = in.readInt();
            for (int index = 0; index < count; index++) {
                ((Hashtable) cacheTable[start]).put(in.readUTF(), val = new int[]{in.readInt(), 0});
                if (start < 2) {
                    eventCount += val[0];
                    recentEventCount += val[0];
                }
            }
            if (start == 1) {
                firstEventTime = in.readLong();
                AppConfig.visitCount = in.readInt();
                AppConfig.trafficCount = in.readInt();
            }
            start++;
        }
    }

    public static final void downloadConfig() {
        UpdateRecord record;
        // After more than 86400000 ms (one day) since the last update, the per-day count restarts
        // at zero.
        long lastUpdate = (record = UpdateRecord.get()).lastUpdate;
        long now;
        if ((now = System.currentTimeMillis()) - lastUpdate > 86400000L) {
            record.count = 0;
            record.lastUpdate = now;
        }
        String config;
        // Runs only when the record holds a url. That url is split into host and path parts and
        // posted through openPost.
        if (StringUtil.notEmpty(config = record.url)) {
            byte[] data;
            String[] parts;
            HttpConnection connection;
            ResponseStream resp;
            DataInputStream stream;
            connection = null;
            resp = null;
            stream = null;
            try {
                if ((data = record.buildBody()) == null) {
                    return;
                }
                parts = StringUtil.split(config);
                // The response is parsed only on HTTP 200, and the record count goes up only then.
                // The parser gets null controller, listener and task, so only its stream-level
                // handling applies.
                if ((connection = openPost("http://", parts[0], parts[1], data)) != null && connection.getResponseCode() == 200) {
                    (resp = new ResponseStream(connection.openInputStream())).lengthHolder = new int[1];
                    resp.flags |= 2;
                    stream = new DataInputStream(resp);
                    new ResponseParser(null, null, null, stream, resp).parse((Hashtable) null);
                    ++record.count;
                }
                return;
            } catch (Exception ignored) {
                return;
            } finally {
                // Streams and the connection are closed whether parsing succeeded, returned early
                // or threw.
                StringUtil.closeQuietly(resp);
                StringUtil.closeQuietly((InputStream) stream);
                StringUtil.closeQuietly(connection);
            }
        }
    }

    /**
     * Opens a POST connection and writes the whole body, closing the output stream before
     * returning so the request is sent. On any exception it still returns whatever connection was
     * opened, which may be null. Callers check the response code before trusting the result.
     */
    private static HttpConnection openPost(String protocol, String host, String path, byte[] data) {
        HttpConnection connection;
        OutputStream outputStream;
        connection = null;
        outputStream = null;
        try {
            (connection = connect(protocol, host, path)).setRequestMethod("POST");
            (outputStream = connection.openOutputStream()).write(data);
            return connection;
        } catch (Exception e) {
            return connection;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void runPost() {
        String config;
        boolean mainDomain;
        boolean success;
        int signal;
        boolean processed;
        if ((config = AppConfig.baseUrl).startsWith("http://")) {
            config = config.substring(7);
        }
        mainDomain = config.equals(url);
        signal = 1;
        success = false;
        processed = false;
        // Passing true as the third argument when no ad code is set changes the request. Only a
        // return of 1 lets the post go ahead.
        int assignment = requestAssignment((byte) 0, false, StringUtil.isEmpty(Controller.adCode));
        // If the thread was stopped while waiting for the assignment, signal 0 suppresses the
        // final UI notice and applyChange.
        if (!isRunning()) {
            signal = 0;
        }
        if (isRunning() && assignment == 1) {
            url = mainDomain ? AppConfig.baseUrl : url;
            byte[] data;
            if ((data = WebClient.instance.getCache().readPending()) != null) {
                int retry = 0;
                // The loop body runs at most once, because retry starts at 0 and is incremented
                // after a failed pass.
                while (retry <= 0) {
                    boolean aborted = false;
                    try {
                        String[] parts = StringUtil.split(url);
                        int result = postBytes("http://", parts[0], parts[1], data);
                        if (!isRunning()) {
                            aborted = true;
                        } else {
                            notifyUi(51);
                            if (isRunning() && result == 1) {
                                int responseCode = connection.getResponseCode();
                                String contentType = connection.getHeaderField("Content-Type");
                                // Only a 200 reply with an application/octet-stream body is
                                // parsed. Any other reply counts as a failure.
                                if (responseCode == 200 && "application/octet-stream".equals(contentType)) {
                                    responseStream = new ResponseStream(connection.openInputStream());
                                    responseStream.lengthHolder = lengthHolder = new int[1];
                                    responseStream.flags |= 2;
                                    inputStream = new DataInputStream(responseStream);
                                    // Flag 17 re-enables and flushes the cache before parsing.
                                    // Either flag 16 or flag 17 marks the result as processed for
                                    // applyChange.
                                    if (checkFlag(17)) {
                                        WebClient.instance.getCache().setEnabled(true);
                                        WebClient.instance.getCache().flush();
                                    }
                                    if (checkFlag(16) || checkFlag(17)) {
                                        processed = true;
                                    }
                                    activeParser = new ResponseParser(controller, listener, task, inputStream, responseStream);
                                    activeParser.owner = this;
                                    activeParser.parse(controller.getFlags());
                                    success = true;
                                    // Settings changed by the response are saved only after a
                                    // successful request to the main domain.
                                    if (mainDomain && Settings.changed) {
                                        Settings.changed = false;
                                        Settings.save();
                                    }
                                }
                            }
                        }
                    } catch (OutOfMemoryError ignored) {
                    } catch (Throwable ignored) {
                    }
                    // Streams are closed after every attempt, including ones that threw, before
                    // the outcome decides the controller mode.
                    closeStreams();
                    if (aborted) {
                        signal = 0;
                        break;
                    }
                    if (success) {
                        controller.setMode((byte) 1);
                        break;
                    }
                    retry++;
                }
                if (!success) {
                    controller.setMode((byte) 0);
                }
            }
        }
        // Each failed run adds 1 to the timerProbe slot, which is index 116 and so slot 16.
        if (!success) {
            addTimer(timerProbe, 1L, true);
        }
        if (signal != 0) {
            notifyUi(51);
            applyChange(processed);
        }
    }

    /**
     * Flag 16 takes precedence and sets the cache's active state. Flag 17 alone updates it with a
     * true second argument. With neither flag set, nothing happens.
     */
    public final void applyChange(boolean mode) {
        if (checkFlag(16)) {
            WebClient.instance.getCache().setActive(mode);
            return;
        }
        if (checkFlag(17)) {
            WebClient.instance.getCache().update(mode, true);
        }
    }

    /**
     * Normalizes value and returns null if normalization gives null. Behaviour 0 stores the string
     * and returns it. Behaviour 1 returns the stored instance, or null if none was stored. Any
     * other behaviour returns the normalized string without touching the table, which is created
     * on first use.
     */
    public static final String internString(String value, int behaviour) {
        String processed;
        if ((processed = StringUtil.normalize(value)) == null) {
            return null;
        }
        if (internTable == null) {
            internTable = new Hashtable(5);
        }
        if (behaviour == 0) {
            internTable.put(processed, processed);
        } else if (behaviour == 1) {
            processed = (String) internTable.get(processed);
        }
        return processed;
    }

    /**
     * Applies the mode only when not yet connected, or when flag forces it. Settings.apply is
     * called only when the stored state actually changes.
     */
    private void applyMode(int mode, boolean flag) {
        if (!isConnected() || flag) {
            connectState = 1;
            connectMode = (byte) mode;
            if (Settings.state != mode) {
                Settings.state = (byte) mode;
                Settings.apply();
            }
            if (AppContext.isTrial()) {
                setFlag(mode);
            }
        }
    }

    private static boolean isConnected() {
        return connectState == 1;
    }

    /**
     * Empty and https URLs never get a Referer header.
     */
    private static void addReferer(HttpConnection conn, String url) {
        if (!StringUtil.notEmpty(url)) {
            return;
        }
        if (url.toLowerCase().startsWith("https://")) {
            return;
        }
        addRefererHeader(conn, url);
    }

    private static void addRefererHeader(HttpConnection connection, String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (StringUtil.isDataUrl(url)) {
            return;
        }
        // On low memory, URLs of 256 characters or more are skipped.
        if (AppContext.isLowMemory() && url.length() >= 256) {
            return;
        }
        if (url.length() > 8 && url.substring(7).indexOf(47) == -1) {
            url = new StringBuffer().append(url).append("/").toString();
        }
        connection.setRequestProperty("Referer", new StringUtil(url, true).build());
    }

    /**
     * Returns null unless protocol, baseUrl and url are all non-empty. A non-empty adSpaceBaseUrl
     * replaces baseUrl, and the three parts are concatenated without separators.
     */
    private static HttpConnection openConnection(String protocol, String baseUrl, String url, String adSpaceBaseUrl) {
        if (StringUtil.isEmpty(protocol)) {
            return null;
        }
        if (StringUtil.isEmpty(baseUrl)) {
            return null;
        }
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        if (StringUtil.notEmpty(adSpaceBaseUrl)) {
            baseUrl = adSpaceBaseUrl;
        }
        return (HttpConnection) Connector.open(StringUtil.join(protocol, baseUrl, url), 3, true);
    }

    /**
     * Restores every static field to its starting value. It must run before the statistics and
     * timer methods, since they index cacheTable and timers directly.
     */
    public static void cinitclone() {
        PageLoader.pendingItems = new Vector<>(5);
        PageLoader.encryptionTable = new short[3][150];
        PageLoader.byteTable = new byte[5][92];
        PageLoader.initialized = false;
        PageLoader.uaHeader = "X-UCBrowser-UA";
        PageLoader.deviceUaHeader = "X-UCBrowser-Device-UA";
        PageLoader.deviceHeader = "X-UCBrowser-Device";
        PageLoader.connectState = 0;
        PageLoader.internTable = null;
        PageLoader.appMode = 1;
        PageLoader.minVersion = 1;
        PageLoader.flushMode = 0;
        PageLoader.cacheTable = new Object[] { new Hashtable<>(), new Hashtable<>(), new Hashtable<>(), new Hashtable<>(), new Hashtable<>() };
        PageLoader.eventCount = 0;
        PageLoader.recentEventCount = 0;
        PageLoader.firstEventTime = 0L;
        PageLoader.lastCheckTime = 0L;
        // 23 slots cover indices 100 through 122.
        PageLoader.timers = new long[23];
        PageLoader.connectTimeout = 100;
        PageLoader.readTimeout = 101;
        PageLoader.timerClose = 102;
        PageLoader.maxLength = 103;
        PageLoader.minLength = 104;
        PageLoader.bufferSize = 105;
        PageLoader.chunkSize = 106;
        PageLoader.timerWait = 108;
        PageLoader.timerRetry = 109;
        PageLoader.timerSend = 110;
        PageLoader.timerRecv = 111;
        PageLoader.timerAck = 112;
        PageLoader.timerProbe = 116;
        PageLoader.timerIdle = 117;
        PageLoader.textLength = 118;
        PageLoader.sessionCounter = 119;
        PageLoader.offset = 120;
        PageLoader.limit = 121;
        PageLoader.timerDone = 122;
        PageLoader.busyFlag = 0;
        PageLoader.deadline = 0L;
        PageLoader.agent = null;
        PageLoader.serviceHosts = new String[] { "m9rHxuL58sXA2obeu7anzZo=", "m5ec0LC8pImN1oSJub7uuQ==", "m5ec0Ofi7omN1oSJub6t+g==" };
        PageLoader.statsHosts = new String[] { "ndiP1q/79NCL28fQ7uOtn97KnQ==", "nc3HxuL58sXA2obeu7an3Is=" };
        PageLoader.blockSize = 1000;
        PageLoader.sharedConnection = null;
        PageLoader.sharedInput = null;
        PageLoader.lastRequestTime = 0L;
        PageLoader.flushFlag = 0;
        PageLoader.lockFlag = 1;
    }

    /**
     * Nulls or zeroes all static state, including retryCount, which cinitclone does not set. Any
     * static statistics call after this throws until cinitclone runs again.
     */
    public static void clears() {
        PageLoader.pendingItems = null;
        PageLoader.encryptionTable = null;
        PageLoader.byteTable = null;
        PageLoader.retryCount = 0;
        PageLoader.initialized = false;
        PageLoader.uaHeader = null;
        PageLoader.deviceUaHeader = null;
        PageLoader.deviceHeader = null;
        PageLoader.connectState = 0;
        PageLoader.internTable = null;
        PageLoader.appMode = 0;
        PageLoader.minVersion = 0;
        PageLoader.flushMode = 0;
        PageLoader.cacheTable = null;
        PageLoader.eventCount = 0;
        PageLoader.recentEventCount = 0;
        PageLoader.firstEventTime = 0L;
        PageLoader.lastCheckTime = 0L;
        PageLoader.timers = null;
        PageLoader.connectTimeout = 0;
        PageLoader.readTimeout = 0;
        PageLoader.timerClose = 0;
        PageLoader.maxLength = 0;
        PageLoader.minLength = 0;
        PageLoader.bufferSize = 0;
        PageLoader.chunkSize = 0;
        PageLoader.timerWait = 0;
        PageLoader.timerRetry = 0;
        PageLoader.timerSend = 0;
        PageLoader.timerRecv = 0;
        PageLoader.timerAck = 0;
        PageLoader.timerProbe = 0;
        PageLoader.timerIdle = 0;
        PageLoader.textLength = 0;
        PageLoader.sessionCounter = 0;
        PageLoader.offset = 0;
        PageLoader.limit = 0;
        PageLoader.timerDone = 0;
        PageLoader.busyFlag = 0;
        PageLoader.deadline = 0L;
        PageLoader.agent = null;
        PageLoader.serviceHosts = null;
        PageLoader.statsHosts = null;
        PageLoader.blockSize = 0;
        PageLoader.sharedConnection = null;
        PageLoader.sharedInput = null;
        PageLoader.lastRequestTime = 0L;
        PageLoader.flushFlag = 0;
        PageLoader.lockFlag = 0;
    }
}
