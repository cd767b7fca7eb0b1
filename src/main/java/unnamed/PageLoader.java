/*
 * Runs one page-load job on its own thread, and `mode` picks the job: modes 0, 2, 3, 5 and 6 load
 * a URL, mode 1 processes a queue, mode 4 performs a download and mode 7 applies a change. For URL
 * loads, `run` first strips leading "t:" command prefixes. It then goes through the connection
 * checks and calls one request routine, chosen by `requestMode`, for up to eight rounds. Progress goes
 * to the owning PageSession through `setState`, which turns stage numbers into progress values and
 * posts events through AppSettings. Static fields hold timeouts, counters and the shared
 * `pendingItems` list. Every run ends in `release`, which moves cached entries into the context's
 * cache buffer and drops all references.
 *
 * A thread that runs one page request: it strips command prefixes from the URL, connects with
 * retries that switch the connection mode, and routes the response by HTTP status and content type
 * to markup parsing, a download handoff or a reset. executeRequest drives a load. It calls
 * fetchWithRedirects, reads the headers into contentType, charset and responseLength, and wraps the body in
 * responseStream and inputStream. requestServicePage and parseTextMessage handle a separate service request whose
 * WBXML reply is turned into a text page in context. Static fields keep counters and timestamps
 * shared by every loader, such as failedLoadCount and the update-check state that afterLoad reads and
 * writes.
 *
 * Runs one page load on a background thread, fetching the address over an HttpConnection and
 * rendering the reply into the DownloadTask held in context. fetchWithRedirects builds the
 * request, follows 3xx replies and retries one error status, calling openAndSend for each attempt.
 * readResponse then reads a framed reply in a fixed order: readHeaderPairs, then readMarkers, then
 * the page body through a WbxmlParser. The connection, streams, url and the retry, repeatLoad and
 * remainCount fields are shared across these steps. readHeaderPairs and resetLoad set those
 * fields to tell the caller to load again instead of rendering.
 *
 * Builds and opens HTTP connections for a page-loading thread that keeps its own URL, anchor,
 * connection mode and result fields. A page request goes openDefault, then openUrl (splits host
 * and path, adds device parameters for certain addresses, rewrites the path), then openConnection
 * (User-Agent, optional profile and device headers, Accept by request type), then connectWithProbe
 * (optional throttled probe read, space escaping), then connectRouted (proxy and port choice). The
 * probe uses static shared state: sharedConnection, sharedInput and lastProbeTime. readEntries
 * decodes key and byte-array records, and buildXmlElement encodes attribute pairs as one packed
 * UTF-8 element.
 *
 * Builds the binary request body for a page load and fetches sub-resources over HTTP, following
 * redirects and turning responses into cache results. buildPayload writes a sequence of one-byte
 * tags, each followed by its value (byte, short, int, long or modified UTF string), into a
 * DataOutputStream. It draws on static settings in AppSettings, DeviceState, Device and AppConfig
 * and on this loader's per-request fields, and it clears some of those fields as it goes.
 * fetchResource opens connections through openUrl, reads the body through openContentStream and
 * hands the bytes to Messages.buildResult. dispatchResult routes a finished response to a
 * handler chosen by request type; it and fetchResource do work only while isRunning() holds.
 *
 * Runs HTTP work on a background thread in two roles. In the queue role, enqueueRequest appends
 * request arrays (an int[] type plus a URL) to a worker's requestQueue vector and notifies its lock.
 * processQueue on that worker waits on the lock, walks the vector by the nextRequestIndex index, serves
 * each request from the Messages cache or fetchResource, and wakes the caller's wait object for
 * types 2 to 4. In the download role, the four-argument constructor binds a DownloadRequest and a
 * CacheManager, and performDownload fetches the resource in Range chunks with redirects, retries
 * and resume, writing to a file or memory stream and reporting status codes to the CacheManager.
 * Static helpers open a possibly gzip-encoded response stream, keep per-host counters in
 * statsTables[4] and compare static mode bytes.
 *
 * Runs an HTTP worker thread and keeps process-wide usage statistics that are periodically
 * uploaded. runPost sends the cache's pending bytes as a POST, checks for a binary 200 response
 * and passes the stream to a WbxmlParser, then switches the config mode by the result. The
 * statistics live in static state: five hashtables in statsTables that map keys to int pairs, a
 * 23-slot timers array addressed by 100-based indices, and byte event counters. countEvent,
 * writeStats, readStats and uploadStats all share that state. cinitclone must run before any
 * static method, because clears sets the tables and timers back to null.
 */
package unnamed;
import cn.uc.application.app.WebClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import org.kxml2.kdom.Element;

/**
 * Thread that owns one connection at a time; closeStreams is called before each new request and
 * after each failed or finished step, so at most one connection and one parser are open.
 * PageLoader 页面加载线程
 */
// Network worker thread; also keeps the usage statistics and uploads them.
public final class PageLoader extends Thread {
    /**
     * Bit that readHeaderPairs sets in its returned flags when an "uploadfont" pair arrives.
     */
    private static final int FLUSH_UPLOAD_FONT = 2;
    /**
     * HTTP 连接
     * Replaced on every attempt in performDownload, which calls closeStreams before opening the
     * next one.
     */
    private HttpConnection connection = null;

    /**
     * 输出流
     */
    private OutputStream outputStream = null;
    /**
     * 输入流
     */
    public DataInputStream inputStream = null;

    /**
     * 输入流
     * Counting wrapper over the connection's input; readResponse points its counter at a fresh
     * lengthHolder so the number of bytes read can be seen from outside.
     */
    private ResponseStream responseStream = null;

    /**
     * The task being loaded; the full constructor calls `setUrl` on it, and `run` resets its
     * status and progress when loading ends.
     * 页面数据
     */
    public DownloadTask context = null;

    /**
     * Must be non-null for the full constructor to gather `pendingItems` into `combinedMessage`.
     * 备份页面数据
     */
    public DownloadTask backupLink = null;
    /**
     * Read and then reset to false by every non-initial buildPayload call. While it is false, bit
     * 4 is added to the header flags.
     */
    private boolean headerSent = false;

    /**
     * Last state accepted by `setState`; `getByteCount` reports nothing while it is 1 and uses
     * `worker`'s requests while it is 3.
     * Selects the progress step in updateProgress: 1 climbs by 2 up to 60, 2 by 3 up to 99, 3 by 2
     * up to 99.
     */
    public byte loadStage = -1;
    /**
     * Closed together with this loader by `close`, and its active request count is counted when
     * `loadStage` is 3.
     * Worker thread created lazily by enqueueRequest on the first accepted request; all later
     * requests from this instance go to the same worker.
     */
    public PageLoader worker = null;
    /**
     * 内容长度
     */
    public long responseLength = 0L;
    /**
     * HTTP 响应码
     */
    private int responseCode = HttpConnection.HTTP_OK;

    /**
     * 内容类型
     */
    private String contentType = null;
    /**
     * 字符集
     */
    public String charset = null;

    public byte[] prereadData = null;

    public int prereadLength = 0;

    /**
     * Shared by all loaders; the full constructor empties it into one newline-joined message when
     * the request mode is 0.
     */
    public static Vector pendingItems;
    private String combinedMessage = null;
    /**
     * Taken from the "remain" header value and reset to 0 whenever a redirect, font upload or
     * direct address makes the load repeat.
     */
    private int remainCount = 0;

    /**
     * One-shot flag. When it is set and url is non-empty, buildPayload writes an extra host/path
     * packet and clears the flag.
     */
    private boolean aborted = false;

    private boolean cacheEnabled = false;

    /**
     * Set by header pairs that ask for another load; once set, readResponse closes the streams and
     * returns before parsing the body.
     */
    private boolean retry = false;

    /**
     * Chooses the parseResponse argument for markup (4 instead of 1 for WML, 3 or 5 instead of 2
     * or 0 for XHTML/HTML), and is cleared after each such parse.
     */
    private boolean headless = false;

    private boolean repeatLoad = false;

    /**
     * Addresses from "cookie" header pairs, one per line; readMarkers adds a cookie for each of
     * them under the host of a marker-0 address.
     */
    private Vector pendingCookies = null;

    /**
     * Receives UI events, page display and dialog queries; notifyUi sends nothing while it is null
     * or the loader is stopped.
     */
    private AppSettings config = null;
    private PageSession listener = null;

    /**
     * 请求地址
     * 加载
     * 要访问的地址
     */
    public String url = null;

    public byte formMethod = 0;

    /**
     * Bit set written by `setFlag` and read by `checkFlag`; bit n is the mask 1 << n, so only bits
     * 0 to 31 are meaningful.
     */
    private int flags = 0;

    public String refererUrl = null;
    private String formEnctype = null;

    private String formCharset = null;

    public String cookieValue = null;

    /**
     * Request mode that selects the branch of the inner load loop in `run`; a "t:asb:" prefix
     * changes it to 1.
     * 请求模式
     */
    private byte requestMode = 0;

    /**
     * afterLoad records history for -1, 5 and 6 when not in background; for 0 only when backupLink
     * carries flag 13 or 14.
     */
    public byte priority = -100;

    /**
     * Run state: -1 before `run`, 1 while running, 0 once closed or finished; `isRunning` tests
     * for 1.
     * Set to 0 whenever performDownload ends, whether it returns normally or fails.
     */
    public byte runState = -1;

    /**
     * 要定位的锚点
     */
    public String fragment = null;

    /**
     * Used as form field names, paired by index with formValues. A first entry of "command"
     * suppresses the URL field in the payload.
     */
    public String[] formNames = null;

    public String[] formValues = null;

    /**
     * Parallel to headerValues. Each name is mapped to a numeric key by StringUtils.keyIndexOf
     * before it is written.
     */
    private String[] headerNames = null;
    private String[] headerValues = null;

    /**
     * Toggled between 0 and 1 after each failed connect unless the connection is fixed, and saved
     * through applyMode on success.
     * Passed on as the connection mode: 0 makes connectRouted route through the gateway proxy and
     * add X-Online-Host.
     * 默认连接方式
     */
    public byte connMode = 0;
    /**
     * Copied into StatusBar.networkMode by setLoadState.
     * Passed into openConnection, where the value 1 appends " Mobile" to the built User-Agent.
     */
    private byte userAgentMode = 1;

    /**
     * Only when this is 0 does afterLoad run internString and record history.
     */
    public byte mode = 0;

    /**
     * Queue of request arrays for this worker. Items are never removed, so the vector keeps every
     * request ever enqueued.
     */
    public Vector requestQueue = null;

    /**
     * Index of the next request in requestQueue to process, not a byte count; requests before it have
     * already been handled.
     */
    public int nextRequestIndex = 0;

    /**
     * 0 while running, 1 asks processQueue to stop once the queue is drained, 2 once processQueue
     * has exited.
     */
    public byte closeState = 0;
    /**
     * Monitor that processQueue waits on when the queue is empty and that enqueueRequest notifies
     * after each append.
     */
    public Object lock = null;
    /**
     * Monitor notified after every type 2, 3 or 4 request. It is taken from the first waitLock
     * passed in and is never replaced afterwards.
     */
    private Object attachment = null;

    /**
     * When set, executeRequest reads the URL as "seconds;url" and waits before loading, 5000 ms by
     * default.
     */
    public boolean forceReload = false;
    public boolean forceReloadAlt = false;

    private boolean dirty = false;
    public Object pendingCallback = null;
    /**
     * Set to 1 when connecting fails or the HTTP status is not accepted; afterLoad skips history
     * and target handling when it is non-zero.
     */
    private int errorCount = 0;
    /**
     * Holds the HTTP status of a rejected response, or gains flag 2 through mergeFlag when
     * connecting fails.
     */
    private int errorCode = 0;
    /**
     * Non-null means a timer is pending; cancelTimer clears it and bumps context.version.
     */
    private Timer pollTimer = null;

    private WbxmlParser activeParser = null;
    private String scheme = null;
    /**
     * Keeps a -2 or -4 connect result so the next executeRequest run can move it into retryCause.
     */
    private byte savedRetryCause = 1;
    private byte retryCause = 1;
    /**
     * While non-null, updateProgress leaves the progress bar alone.
     * Names compared against StringUtils.keyName of the six slot ids. Each match makes buildPayload
     * add that slot to the nested upload block.
     */
    private String[] fontUploads = null;

    public static short[][] encryptionTable;
    public static byte[][] byteTable;
    /**
     * One-element array that request routines fill with a count; `run` adds it to the byte tally
     * and `getByteCount` reads it.
     * Replaced by a new one-element array each time openContentStream is called.
     * Replaced by a new one-element array for each response, so a holder kept from an earlier load
     * stops counting.
     * Replaced with a fresh one-element array before every 200 response is opened, and passed to
     * openContentStream.
     * A new array is created for each transfer and passed as the counter of the response stream.
     * One-element array that receives the response length; runPost shares it with the
     * ResponseStream it creates.
     */
    public int[] lengthHolder = new int[1];

    /**
     * Accumulates the total number of body bytes read by fetchResource; it is never reset here.
     */
    public int bytesLoaded = 0;

    public int totalBytes = 0;

    /**
     * Shared across loaders: counts failed loads under flag 25, capped at 2 and reset to 0 on
     * success.
     */
    private static byte failedLoadCount;
    private String requestHost;
    /**
     * Two Hashtables: `release` clears index 0 and writes each entry of index 1 into the context's
     * cache buffer.
     * Two Hashtables, created on first use and handed to every WbxmlParser of this loader, so
     * they last across its loads.
     */
    private Object[] cache = null;

    public boolean reportable = false;
    /**
     * Once true, Device.shouldPrompt is no longer consulted.
     */
    private static boolean initialized;
    /**
     * 请求头名称
     */
    private static String profileHeaderName;
    /**
     * Holds a header name, not a User-Agent value: openConnection sends device.userHeaderValue
     * under this name, and the device header value under deviceHeaderName, whenever rt is nonzero.
     */
    private static String userHeaderName;

    private static String deviceHeaderName;
    /**
     * Always used through a CacheManager cast; that object receives status updates, byte transfers
     * and the finish notifications.
     */
    private DownloadCallback callback = null;
    /**
     * The download being served. It is cleared to null when performDownload finishes, so that
     * method runs once per request.
     */
    private DownloadRequest downloadRequest = null;

    public byte errorLevel = 0;
    /**
     * Set to 1 by applyMode; sendPayload only uploads while it is 1.
     */
    private static byte connectState;
    private static Hashtable internedStrings;
    public static byte appMode;
    public static byte minVersion;
    public static byte flushMode;
    /**
     * Index 4 holds the Hashtable that recordSiteStats updates.
     * Five hashtables indexed by the countEvent mode; each value is an int[2] whose slot 0 is the
     * count. Modes 0 and 1 also feed eventCount, mode 2 holds download keys and mode 3 holds
     * source keys.
     */
    public static Object[] statsTables;

    /**
     * At 60 or more, afterLoad reports this level instead of starting an update check.
     * Number of mode 0 and mode 1 events not yet uploaded; it is a byte, so it wraps after 127.
     */
    public static byte pendingEventCount;
    /**
     * At 20 or more, an update check may run before the 86400000 ms interval since lastCheckTime
     * has passed.
     */
    private static byte eventsSinceCheck;
    /**
     * An update check also needs more than 300000 ms since this time.
     */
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
    private static int loadTimeout;

    /**
     * These four values are passed as the first argument to addTimer on a 404, a 500, low free
     * space and any other failure.
     */
    private static int download404Timer;
    private static int download500Timer;
    private static int lowSpaceTimer;
    private static int downloadFailTimer;
    private static int syncFailTimer;
    private static int imageFailTimer;

    public static int textLength;

    public static int sessionCounter;
    public static int offset;
    public static int limit;
    public static int timerDone;

    /**
     * 0 lets afterLoad try an update check; it is set to 1 while trying and back to 0 when no task
     * was started.
     */
    private static byte busyFlag;

    /**
     * While 0 and StatusBar.inputDirection is 0, executeRequest allows three connect attempts
     * instead of two.
     * 最近一次设置请求头的时间
     */
    private static long lastRequestTime;

    public static String agent;

    /**
     * Encoded host strings; sendPayload passes them through unwrapPayload before connecting.
     */
    private static String[] assignHosts;
    private static String[] statsHosts;

    public static int blockSize;

    private static HttpConnection sharedConnection;
    private static DataInputStream sharedInput;
    /**
     * Time of the last probe, used by connectWithProbe to throttle probing.
     */
    private static long lastProbeTime;

    /**
     * When it equals 1, a non-initial payload drops the whole descriptive header block and writes
     * only tag 179 with value 1.
     */
    public static byte flushFlag;
    private static byte assignState;

    static {
        Static.regClass(23);
        PageLoader.cinitclone();
    }

    /**
     * Light constructor, used with mode 1; it creates the buffer list and lock and copies the
     * device defaults, and sets no URL or session.
     */
    public PageLoader(DownloadTask context) {
        this.context = context;
        this.mode = 1;
        this.requestQueue = new Vector(6);
        this.lock = new Object();
        this.connMode = DeviceState.defaultConnMode;
        this.userAgentMode = DeviceState.userAgentMode;
    }

    /**
     * When `urls` is non-null it must hold at least three entries, which fill `refererUrl`,
     * `formEnctype` and `formCharset` in that order.
     */
    public PageLoader(AppSettings config, PageSession listener, DownloadTask context, String url, int formMethod, String[] formNames,
                      String[] formValues, String[] headerNames, String[] headerValues, String[] urls, int requestMode, DownloadTask backupLink,
                      int mode) {
        this.context = context;
        this.backupLink = backupLink;
        this.config = config;
        this.listener = listener;
        this.mode = ((byte) mode);
        this.url = url;
        this.formMethod = ((byte) formMethod);
        if (urls != null) {
            this.refererUrl = urls[0];
            this.formEnctype = urls[1];
            this.formCharset = urls[2];
        }

        this.requestMode = ((byte) requestMode);
        this.formNames = formNames;
        this.formValues = formValues;
        this.headerNames = headerNames;
        this.headerValues = headerValues;
        // The context learns its URL here, before any flags are set, so observers see the target
        // even if the load never starts.
        this.context.setUrl(url);
        this.dirty = true;
        this.connMode = DeviceState.defaultConnMode;
        this.userAgentMode = DeviceState.userAgentMode;
        // Flag 2 later stops `run` from remembering the URL unless `requestMode` is 0 or 1.
        if (this.mode == 2) {
            this.setFlag(2);
        }

        // Request modes 61 to 64 all set flag 1, which makes `canReportProgress` false, so these loads post
        // no progress and are never remembered; each mode also sets its own bit (16, 17, 23 or
        // 24).
        if ((requestMode == 61) || (requestMode == 62) || (requestMode == 63) || (requestMode == 64)) {
            this.setFlag(1);
            this.setFlag(2);
            if (requestMode == 61) {
                this.setFlag(16);
            } else if (requestMode == 62) {
                this.setFlag(17);
            } else if (requestMode == 63) {
                this.setFlag(23);
            } else {
                this.setFlag(24);
            }
        }

        // Joins the shared items with a newline only between them; for "a", "b", "c" the message
        // is "a\nb\nc", and a single item gets no separator.
        if ((PageLoader.pendingItems.size() > 0) && (requestMode == 0) && (this.backupLink != null)) {
            StringBuffer buffer = new StringBuffer();
            int size = PageLoader.pendingItems.size();
            for (int index = 0; index < size; ++index) {
                buffer.append(PageLoader.pendingItems.elementAt(index));
                if ((size > 1) && (index < size - 1)) {
                    buffer.append("\n");
                }
            }

            this.combinedMessage = buffer.toString();
            // The list is shared, so it is emptied right after it is copied and a later loader
            // will not send the same items again.
            PageLoader.pendingItems.removeAllElements();
        }
    }

    public final void close() {
        this.close(false);
    }

    /**
     * A normal close leaves loaders in modes 2 and 5 running; only `force` stops them. In every
     * case the delay timer is cancelled.
     */
    public final void close(boolean force) {
        if (force || ((this.mode != 2) && (this.mode != 5))) {
            this.runState = 0;
            this.endQueue();

            // Chained loaders are closed without force, so a chained loader in mode 2 or 5 keeps
            // going.
            if (this.worker != null) {
                this.worker.close(false);
            }
        }

        this.cancelTimer();
    }

    /** A worker (mode 1) ends once its queue is drained; one waiting on its lock is woken. */
    private void endQueue() {
        if (this.lock != null) {
            synchronized (this.lock) {
                if (this.closeState == 0) {
                    this.closeState = 1;
                }
                this.lock.notify();
            }
        }
    }

    /**
     * A nonzero attempt count makes `run` repeat the current load round and marks the load as
     * headless.
     */
    private boolean hasRemaining() {
        if (this.remainCount != 0) {
            return true;
        }
        return false;
    }

    public final boolean isRunning() {
        if (this.runState == 1) {
            return true;
        }
        return false;
    }

    private final boolean checkFlag(int bit) {
        return StringUtils.hasFlag(this.flags, 1 << bit);
    }

    private final void setFlag(int bit) {
        this.flags |= 1 << bit;
    }

    /**
     * A loader closed before it starts keeps state 0, because the state moves to 1 only from -1.
     * All later running checks then fail, and the load does little before cleanup.
     */
    public final void run() {
        if (this.runState == -1) {
            this.runState = 1;
        }

        Thread.yield();
        this.setPriority(3);
        try {
            switch (this.mode) {
                case 0:
                case 2:
                case 3:
                case 5:
                case 6: {
                    int bytesCounted = 0;
                    try {
                        try {
                            // Leaving this labelled block ends the load early, but the `finally`
                            // cleanup below still runs.
                            load: {
                                byte prefixRounds = 0;
                                while (true) {
                                    // "t:" prefixes carry commands ahead of the actual URL
                                    if (this.url != null && this.url.startsWith("t:")) {
                                        int slept = 0;
                                        // A sleep prefix is the only case that may hand an "ext:"
                                        // URL to the AppSettings dispatcher instead of loading it.
                                        if (this.url.startsWith("t:slp:")) {
                                            this.handleSleep();
                                            slept = 1;
                                        } else if (this.url.startsWith("t:asb:")) {
                                            // For "t:asb:x:page" the rest is "x:page"; the first
                                            // ':' (character 58) splits it into scheme "x" and
                                            // target "page", and the request mode becomes 1.
                                            // Without a colon the whole rest becomes the URL.
                                            String rest = this.url.substring("t:asb:".length(), this.url.length());
                                            int separator = rest.indexOf(58);
                                            if (separator != -1) {
                                                String schemePart = rest.substring(0, separator);
                                                String target = rest.substring(separator + 1, rest.length());
                                                if (StringUtils.isNotEmpty(schemePart)) {
                                                    this.scheme = schemePart;
                                                }

                                                this.requestMode = 1;
                                                this.parseUrl(target);
                                            } else {
                                                this.url = rest;
                                            }
                                        } else if (this.url.startsWith("t:cp:")) {
                                            this.consumePrefix("t:cp:", 20);
                                        } else if (this.url.startsWith("t:acp:")) {
                                            this.consumePrefix("t:acp:", 21);
                                            this.setFlag(1);
                                            this.setFlag(4);
                                        } else if (this.url.startsWith("t:ppff")) {
                                            // If no '|' is present, indexOf gives -1 and the
                                            // substring starts at 0, so the URL stays the same and
                                            // the loop repeats until the round limit.
                                            this.url = this.url.substring(this.url.indexOf('|') + 1);
                                        } else if (this.url.startsWith("t:wsr")) {
                                            this.url = this.url.substring(this.url.indexOf('|') + 1);
                                            this.setFlag(25);
                                        }

                                        if ((slept != 0) && (this.url != null) && (this.url.startsWith("ext:"))) {
                                            Object[] params = PageBridge.buildParams(this.listener, this.backupLink, this.priority, this.context);
                                            this.context.args[0] = this.url;
                                            // A dispatch that succeeds skips the whole load, and
                                            // the loader still goes through cleanup.
                                            if (AppSettings.getInstance().dispatch(this.context.args, params)) {
                                                break load;
                                            }
                                        }

                                        // Stops before loading when this loader was closed or the
                                        // parent of its session is closed.
                                        if (!this.isRunning() || (this.listener.parent != null && this.listener.parent.closed)) {
                                            break load;
                                        }

                                        // At most eleven prefix passes are made; after that the
                                        // URL goes to loading as it is, even if it still starts
                                        // with "t:".
                                        if (++prefixRounds <= 10) {
                                            continue;
                                        }
                                    }

                                    short loadRounds = 0;
                                    // Flag 22 suppresses the initial "started" state, along with
                                    // its progress reset and poll timer.
                                    if (!this.checkFlag(22)) {
                                        this.setState(1);
                                    }

                                    if ((this.isRunning()) && (this.listener != null) && (this.listener.currentTask() == AppSettings.MODE_A)) {
                                        this.setFlag(2);
                                        this.listener.onStart(this.context);
                                    }

                                    // When a connection is needed but missing, when mode 6 finds
                                    // the device not busy, or when a device change is pending, the
                                    // connection mode is applied again before loading. The pending
                                    // flag is cleared so only one loader handles it.
                                    if ((StringUtils.isEnabled(AppSettings.OPTION_A) && !PageLoader.isConnected())
                                            || (!Device.isBusy() && this.mode == 6) || DeviceState.pendingFlag) {
                                        if (this.mode == 6) {
                                            this.connMode = 1;
                                            this.notifyUi(20);
                                        }

                                        if ((Device.isReady()) || (Device.isBusy())) {
                                            this.applyMode(1, this.mode == 6 || DeviceState.pendingFlag);
                                        }

                                        this.setLoadState(1);
                                        DeviceState.pendingFlag = false;
                                    }

                                    // Each pass runs one request round. A round repeats only while
                                    // aborted or paused and still running, up to eight rounds;
                                    // after that the loop falls through to finishing.
                                    while (true) {
                                        if (++loadRounds <= 8) {
                                            this.headless = this.hasRemaining();
                                            this.repeatLoad = false;
                                            this.retry = false;
                                            this.retryCause = 1;
                                            switch (this.requestMode) {
                                                case 0:
                                                    this.splitFragment();
                                                    this.readResponse();
                                                    // Counts the bytes reported by each read; the
                                                    // cleanup uses this count to find the uncounted part
                                                    // of `totalBytes`.
                                                    bytesCounted += this.lengthHolder[0];
                                                    this.bytesLoaded += this.lengthHolder[0];
                                                    break;
                                                case 1:
                                                    // Runs at least once and runs again while a forced
                                                    // reload is set and the loader is still running. The
                                                    // fragment and the length holder are reset each pass
                                                    // so values from one pass do not carry into the
                                                    // next.
                                                    do {
                                                        this.splitFragment();
                                                        this.executeRequest();
                                                        if ((StringUtils.isNotEmpty(this.fragment)) && (this.context != null) && (this.context.isVisible())) {
                                                            // A URL fragment is sent as "name#fragment" only
                                                            // when the context is visible.
                                                            this.config.notify(new StringBuffer().append(this.context.name).append('#')
                                                                    .append(this.fragment).toString(), this.listener);
                                                        }

                                                        this.fragment = null;
                                                        this.lengthHolder = new int[1];
                                                    } while (((this.forceReload) || (this.forceReloadAlt)) && (this.isRunning()));

                                                    if ((this.context != null) && (this.context.hasPending())) {
                                                        // A context with pending work gets a timer using the
                                                        // shared load timeout.
                                                        addTimer(PageLoader.loadTimeout, 1L, true);
                                                    }
                                                    break;
                                                case 5:
                                                    // Skipped when flag 21 is set and option B is
                                                    // enabled.
                                                    if ((this.checkFlag(21)) && (StringUtils.isEnabled(AppSettings.OPTION_B))) {
                                                        break;
                                                    }

                                                    this.requestAssignment((byte) 0, false, StringUtils.isEnabled(AppSettings.OPTION_B));
                                                    // A failed fetch marks an error only when flag 20 is
                                                    // set; the error then triggers `showErrorPage` during
                                                    // cleanup.
                                                    this.errorCount = (this.requestServicePage() != 1) && (this.checkFlag(20)) ? 1 : 0;
                                                    this.config.refresh();
                                                    break;
                                                case 7: {
                                                    String pageUrl = this.url;
                                                    // States 2 and 4 around the load report full
                                                    // progress and then the end, and the load count goes
                                                    // up afterwards.
                                                    this.setState(2);
                                                    this.config.loadPage(pageUrl, this.context, this.listener);
                                                    this.setState(4);
                                                    ++this.context.loadCount;
                                                    this.config.post(0x24007A);
                                                    break;
                                                }
                                                case 61:
                                                case 62:
                                                    this.runPost();
                                                    break;
                                                default:
                                                    break;
                                            }

                                            if ((this.repeatLoad || this.hasRemaining()) && this.isRunning()) {
                                                continue;
                                            }
                                        }

                                        if (this.listener != null) {
                                            this.listener.onFinish(this.context);
                                        }

                                        Thread.yield();
                                        this.context.setStatus(0);
                                        this.context.progress = 0;
                                        // The URL is remembered only when the app is not
                                        // suspended, flag 1 is clear, and flag 2 is clear or the
                                        // request mode is 0 or 1.
                                        if (!AppSettings.isBackground() && !this.checkFlag(1)
                                                && (!this.checkFlag(2) || this.requestMode == 0 || this.requestMode == 1)) {
                                            AppSettings.remember(this.context, this.url);
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception during loading is treated like a failed fetch, so
                            // cleanup calls `showErrorPage`.
                            this.errorCount = 1;
                        }
                    } finally {
                        // Passes the total and the part not counted by reads; with 1000 total
                        // bytes and 600 counted, the call is update(1000, 400).
                        if ((this.requestMode == 0) && (this.bytesLoaded > 0)) {
                            ByteCodec.update(this.bytesLoaded, this.bytesLoaded - bytesCounted);
                        }

                        try {
                            if (this.errorCount == 1) {
                                this.showErrorPage();
                            }
                        } catch (Throwable ignored) {
                        }

                        // The running state is read before `runState` is cleared, so
                        // `processPending` learns whether the load ended while it was still
                        // active. `setState(4)` must also come before the clear, because it acts
                        // only while running.
                        boolean running = this.isRunning();
                        this.setState(4);
                        this.runState = 0;
                        this.afterLoad(running);
                        this.showPage();
                        this.config.finishLoad();
                        // Flag 5 drops the context's result list after the load.
                        if ((this.checkFlag(5)) && (this.context.resultList != null)) {
                            this.context.resultList.removeAllElements();
                            this.context.resultList = null;
                        }

                        if (this.reportable) {
                            ByteCodec.reset();
                        }
                    }
                    break;
                }
                case 1:
                    Messages.counter++;
                    this.processQueue();
                    this.runState = 0;
                    break;
                case 4:
                    if (((Device.isReady()) || (Device.isBusy())) && (!PageLoader.isConnected()) || (DeviceState.pendingFlag)) {
                        this.applyMode(1, DeviceState.pendingFlag);
                        this.setLoadState(1);

                        DeviceState.pendingFlag = false;
                    }

                    this.performDownload();
                    this.runState = 0;
                    break;
                case 7:
                    this.requestAssignment((byte) 0, false, true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any failure force-closes the loader, even in modes 2 and 5. Errors that are not
            // Exceptions also notify the settings object, and `release` runs in all cases.
            this.close(true);
        } catch (Throwable e) {
            this.close(true);
            if (this.config != null) {
                this.config.onError();
            }
        } finally {
            this.release();
        }
    }

    /**
     * Ends the loader's life. Streams and the parser are closed, cached entries move to the
     * context, and every reference is dropped. Any exception is swallowed so cleanup never fails
     * `run`.
     */
    private final void release() {
        try {
            this.closeStreams();
            // The page is built: its worker serves the requests queued so far, then ends.
            if (this.worker != null) {
                this.worker.endQueue();
            }
            if (this.activeParser != null) {
                this.activeParser.close();
                this.activeParser = null;
            }

            if (this.cache != null) {
                ((Hashtable) this.cache[0]).clear();
                this.cache[0] = null;
                Hashtable stored = (Hashtable) this.cache[1];
                Enumeration entries = stored.elements();
                while (entries.hasMoreElements()) {
                    // Each stored entry holds an int array whose first element is the slot index,
                    // plus raw bytes; the bytes are transformed with the context URL before they
                    // are stored.
                    Object[] entry = (Object[]) entries.nextElement();
                    int index = ((int[]) entry[0])[0];
                    byte[] bytes = StringUtils.transformBytes(this.context.url, (byte[]) entry[1]);
                    this.context.cacheBuffer.store(index, bytes);
                }

                stored.clear();
            }

            this.connection = null;
            this.responseStream = null;
            this.inputStream = null;
            this.outputStream = null;
            this.headerNames = null;
            this.headerValues = null;
            this.formNames = null;
            this.formValues = null;
            this.callback = null;
            this.downloadRequest = null;
            this.attachment = null;
            if (this.requestQueue != null) {
                this.requestQueue.removeAllElements();
                this.requestQueue = null;
            }

            this.fragment = null;
            this.pendingCallback = null;
            this.scheme = null;
            this.charset = null;
            this.cookieValue = null;
            // The session's active loader is cleared only when it still points to this loader, so
            // a newer loader that replaced it is left in place.
            if ((this.listener != null) && (this.listener.activeLoader == this)) {
                this.listener.activeLoader = null;
            }

            this.listener = null;
            this.config = null;
            if (this.pendingCookies != null) {
                this.pendingCookies.removeAllElements();
                this.pendingCookies = null;
            }

            this.requestHost = null;
        } catch (Exception e) {
        }
    }

    /**
     * Decides whether this loader may report progress: never in modes 3, 5 or 6, or when flag 1 is
     * set. In mode 2 it also requires that the context lacks flag 0 and that this loader is the
     * session's active one.
     */
    private final boolean canReportProgress() {
        if ((this.mode != 3) && (this.mode != 5) && (this.mode != 6)) {
            if ((this.mode == 2) && ((this.context.hasFlag(0)) || (this.listener.activeLoader != this))) {
                return false;
            }

            if (this.checkFlag(1)) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Sums the length holder and the active requests: with a holder of 5, `loadStage` 3 and a next
     * thread with 2 requests, it returns 7. It returns 0 when the sum is zero or when `loadStage`
     * is 1.
     */
    private int getByteCount() {
        int total = this.lengthHolder[0];
        if ((this.loadStage == 3) && (this.worker != null) && (this.worker.bytesLoaded > 0)) {
            total += this.worker.bytesLoaded;
        } else if (this.bytesLoaded > 0) {
            total += this.bytesLoaded;
        }

        if ((total > 0) && (this.loadStage != 1)) {
            return total;
        }

        return 0;
    }

    /**
     * Records the value and text in the session. Extra events are posted only when this session is
     * current, or when the device supports it and the session is active; the final post and flush
     * always happen.
     */
    private void reportProgress(int value, String text) {
        this.listener.record(text, value);
        if (this.listener == this.config.currentSession()) {
            if ((this.context != null) && (this.context == this.config.currentSession().currentTask()) && (!this.context.isRequested())) {
                this.config.post(0x70);
            }

            this.config.post(8);
        }

        if ((Device.isSupported()) && (this.listener.isActive())) {
            this.config.post(0x70);
        }

        this.config.post(2);
        this.config.flush();
    }

    /**
     * Reports the session's maximum timeout as the value, the same value state 2 uses as progress.
     */
    public final void reportConnected(String text) {
        this.reportProgress(this.listener.connectedProgress, text);
    }

    /**
     * Maps a stage to a progress value and posts it through `reportProgress`. Nothing happens, and
     * `loadStage` keeps its old value, unless `canReportProgress` allows reporting and the loader is
     * running.
     */
    public final void setState(int state) {
        String countText = null;
        int total = this.getByteCount();
        if (total != 0) {
            // The count text stays null when the count is zero, so no count is recorded.
            countText = StringUtils.formatLong(total);
        }

        int progress = 0;
        if ((this.canReportProgress()) && (this.isRunning())) {
            switch (state) {
                case 1:
                case 5:
                    progress = 0;
                    if (this.listener.activeLoader == this) {
                        this.listener.setMode(1);
                    }

                    this.listener.pending = null;
                    // States 1 and 5 start a repeating 200 ms poll task; state 4 cancels it
                    // through `cancelTimer`, as `close` does.
                    if ((this.canReportProgress()) && (this.isRunning())) {
                        this.pollTimer = new Timer();
                        this.pollTimer.schedule(new PollTask(0, this), 200L, 200L);
                    }

                    break;
                case 2:
                    progress = this.listener.connectedProgress;
                    break;
                case 3:
                    this.listener.pending = null;
                    progress = 100;
                    break;
                case 4:
                    if (this.listener.activeLoader == this) {
                        this.listener.setMode(0);
                    }

                    this.cancelTimer();
                    this.listener.pending = null;
                    break;
                default:
                    break;
            }

            if (state == 4) {
                this.config.post(8);
            }

            if ((state == 4) || (state == 3)) {
                this.config.post(0x70);
            }

            this.loadStage = (byte) state;
            this.reportProgress(progress, countText);
        }
    }

	private void notifyUi(int event) {
		// Events are dropped, not queued, when the loader is stopped or has no config.
		if (this.isRunning() && this.config != null) {
			this.config.post(event);
		}
	}

	/**
	 * 去掉地址前缀后重新加载
	 */
	private final void consumePrefix(String prefix, int flagBit) {
		// For prefix "abc:" and url "abc:x" the URL becomes "x"; mode 5 keeps afterLoad from
		// running its update and sync checks.
		this.url = this.url.substring(prefix.length(), this.url.length());
		this.requestMode = 5;
		this.setFlag(flagBit);
	}

	/**
	 * 处理 t:slp: 命令：等待指定秒数后继续加载 '|' 后面的地址
	 */
	private final void handleSleep() {
		String rest;
		int index = (rest = this.url.substring("t:slp:".length(), this.url.length())).indexOf('|');
		int seconds;
		// A negative count is clamped so sleep never gets a negative time.
		if ((seconds = StringUtils.parseInt(rest.substring(0, index))) < 0) {
			seconds = 0;
		}
		try {
			sleep(seconds * 1000);
			// Loading goes on after the pause only on a first load, or when backupLink is still
			// the session's current task, the loader runs and the network is not busy; otherwise
			// the loader closes.
			if (this.isFirstLoad() || this.backupLink == this.listener.currentTask() && this.isRunning()
					&& !Device.isBusy()) {
				this.setFlag(5);
				// rest still starts with "3|", which parseUrl strips because the '|' lies within
				// the first four characters.
				this.parseUrl(rest);
				return;
			}
			this.close(false);
			return;
		} catch (Exception e) {
			this.close(false);
			return;
		}
	}

	/**
	 * 解析url参数
	 *
	 * @param originUrl -
	 *            原始地址
	 */
	private final void parseUrl(String originUrl) {
		String address = originUrl;
		int index;

		// 刷新地址去掉刷新周期标识
		if ((index = originUrl.indexOf('|')) != -1 && index < 4) {
			address = address.substring(index + 1, address.length());
		}

		// 解析字段
		if (address.startsWith("ext:a:")) {
			this.requestMode = 1;
			address = address.substring("ext:a:".length(), address.length());
		} else if (address.startsWith("ext:e:")) {
			this.requestMode = 0;
			address = address.substring("ext:e:".length(), address.length());
		} else if (address.startsWith("ext:asb:")) {
			this.requestMode = 1;
			address = new StringBuffer().append("t:asb:").append(address.substring("ext:asb:".length(), address.length())).toString();
		}

		this.url = address;
	}

	/** 更新滚动条 */
	public final void updateProgress() {
		if (this.fontUploads != null) {
			return;
		}
		if (this.isRunning() && this.listener != null) {
			int prog = this.listener.progress;

			// Example: with loadStage 1 and progress 59 the next call gives 60, and later calls
			// stay at 60.
			switch (this.loadStage) {
			case 1:
				prog = Math.min(prog + 2, 60);
				break;
			case 2:
				if (prog == 100) {
					return;
				}
				prog = Math.min(prog + 3, 99);
				break;
			case 3:
				prog = Math.min(prog + 2, 99);
				break;
			default:
				break;
			}

			String text = null;
			int c;
			// A non-zero error count is shown in place of the listener's status text.
			if ((c = this.getByteCount()) != 0) {
				text = StringUtils.formatLong(c);
			}

			if (StringUtils.isEmpty(text)) {
				text = this.listener.statusText;
			}

			this.reportProgress(prog, text);
		}
	}

	/** 判断定时是否设置 */
	public final boolean isTimerRunning() {
		if (this.pollTimer != null) {
			return true;
		}
		return false;
	}

	/** 取消定时器 */
	private final void cancelTimer() {
		if (this.pollTimer != null) {
			this.pollTimer.cancel();
			this.pollTimer = null;
			// Bumping the version tells holders of the task that it changed.
			this.context.version++;
		}
	}

	/**
	 * 设置加载状态
	 *
	 * @param state
	 *            页面加载状态
	 */
	private final void setLoadState(int state) {
		// StatusBar is repainted only when the state or the network mode actually changes.
		if (StatusBar.loadState != state || StatusBar.networkMode != this.userAgentMode) {
			StatusBar.loadState = (byte) state;
			StatusBar.networkMode = this.userAgentMode;
			StatusBar.refresh();
		}
	}

	/**
	 * 页面加载完成后的处理：记录历史并按需启动后台任务
	 */
	private void afterLoad(boolean wasRunning) {
		if (!wasRunning) {
			return;
		}
		// A top-level mode 1 load without errors is passed to internString with requestHost.
		if (this.errorCount == 0 && this.requestMode == 1 && this.mode == 0) {
			this.internString(this.requestHost, 0);
		}
		if (this.errorCount == 0 && this.mode == 0) {
			switch (this.priority) {
			case -1:
			case 5:
			case 6:
				if (!AppSettings.isBackground()) {
					History.getInstance().record(this.context.getKey(), this.url, this.requestMode);
				}
				break;
			case 0:
				if (!AppSettings.isBackground() && this.backupLink != null
						&& (this.backupLink.hasFlag(14) || this.backupLink.hasFlag(13))) {
					History.getInstance().record(this.context.getKey(), this.url, this.requestMode);
				}
				break;
			default:
				break;
			}
		}
		// When the session already holds this context, the update and sync checks below are
		// skipped.
		if (this.context != null && this.listener != null && this.listener.contains(this.context)) {
			return;
		}
		// Flags 6, 16, 17, 23 and 24 and mode 5 all skip the background checks.
		if (!this.checkFlag(6) && !this.checkFlag(16) && !this.checkFlag(17) && !this.checkFlag(23)
				&& !this.checkFlag(24) && this.requestMode != 5) {
			boolean prompted;
			if (!initialized && Device.shouldPrompt()) {
				initialized = true;
				prompted = true;
			} else {
				prompted = false;
			}
			if (!prompted && !WebClient.instance.getSettings().isSilent() && !this.config.isDialogOpen(1)) {
				boolean started;
				// Example: with pendingEventCount below 60, the last attempt 10 minutes ago and
				// eventsSinceCheck 20, SyncTask(0) starts and busyFlag stays 1.
				if (!isStatsDisabled() && busyFlag == 0) {
					busyFlag = 1;
					if (pendingEventCount >= 60) {
						this.resetStats(pendingEventCount, true);
						busyFlag = 0;
						started = false;
					} else if (System.currentTimeMillis() - firstEventTime > 300000L
							&& (eventsSinceCheck >= 20 || System.currentTimeMillis() - lastCheckTime > 86400000L)) {
						new SyncTask(0, null).start();
						started = true;
					} else {
						busyFlag = 0;
						started = false;
					}
				} else {
					started = false;
				}
				// With no update check started, a history sync runs when interval or lastSync is 0
				// or the interval has passed; lastSync is moved forward even when no task starts.
				if (!started) {
					History history = History.getInstance();
					long interval = history.interval;
					long lastSync = history.lastSync;
					long now = System.currentTimeMillis();
					if (interval == 0L || lastSync == 0L || now - lastSync > interval) {
						history.lastSync = now;
						// The sync task starts only with fewer than 10 recorded failures and a
						// non-empty pending list.
						if (history.failures < 10 && !history.pending.isEmpty()) {
							new SyncTask(1, null).start();
						}
					}
				}
			}
		}
	}

	private void showPage() {
		// The page is displayed when the context has content and saved state, when a backup exists
		// and StatusBar allows auto-show for this mode, or when auto-show is off in mode 0.
		if (!this.context.isEmptyPage() && this.context.savedState != null && this.context.content != null
				|| this.backupLink != null && this.requestMode == 0 && StatusBar.autoShowPage()
				|| this.backupLink != null && this.requestMode == 1 && StatusBar.autoShowExternal()
				|| !StatusBar.autoShow && this.requestMode == 0) {
			this.config.display(this.listener, this.context);
		}
	}

	public final void restoreBackupState() {
		if (this.backupLink != null && this.backupLink.savedState != null) {
			// The backup's saved state goes into the current context's store, and event 112 is
			// sent only if this session is the active one.
			this.context.stateStore.put(this.backupLink.savedState, (byte) 2);
			this.backupLink.version++;
			if (this.config != null && this.config.currentSession() == this.listener) {
				this.config.post(112);
			}
		}
	}

	public final boolean isPageRequest() {
		// Only modes 0, 1 and 67 count as page requests.
		if (this.requestMode != 1 && this.requestMode != 0 && this.requestMode != 67) {
			return false;
		}
		return true;
	}

	/**
	 * 开始连接
	 * @return 结果码
	 */
	private final int requestServicePage() {
		// -2 means no service host is configured, and nothing is sent.
		if (StringUtils.isEmpty(AppSettings.serviceHost)) {
			return -2;
		}
		int code = -1;
		try {
			WebClient.instance.getSettings();
			//根据标志位判断使用Get还是Post方式
			byte[] request = ByteCodec.buildRequest(this.checkFlag(21) ? (byte) 1 : (byte) 0);
			String serviceUrl = new StringBuffer().append(AppSettings.serviceHost).append(AppSettings.servicePath).toString();
			String[] parts;
			// The service URL must split into host and path; a postBytes result of 1 leads to
			// parsing, while anything else, including a failed split (0), yields -1.
			if ((code = (parts = StringUtils.splitHostPath(new StringUtils(serviceUrl).getHostPath())) != null
					&& parts.length == 2 ? this.postBytes("http://", parts[0], parts[1], request) : 0) == 1) {
				code = this.parseTextMessage();
			} else {
				code = -1;
			}
		} catch (Exception e) {
			// An exception returns whatever code held at that point; the finally block closes the
			// streams on every path.
			return code;
		} finally {
			this.closeStreams();
		}
		return code;
	}

	/**
	 * 该方法完成文本Message的解析处理
	 *
	 * @return 结果码
	 */
	private int parseTextMessage() {
		Element rsp = null;
		DataInputStream in = null;
		try {
			// The reply must start with byte 96, then two skipped bytes, then a byte equal to 208,
			// then 12 skipped bytes before the WBXML body; otherwise rsp stays null and code stays
			// -1.
			byte lead = (in = this.connection.openDataInputStream()).readByte();
			int code = -1;
			if (lead == 96) {
				in.readByte();
				in.readByte();
				if ((0xff & in.readByte()) == 208) {
					in.skip(12L);
					WebClient.instance.getSettings();
					rsp = ByteCodec.newElement();
					WbxmlParser.parse(in, rsp);
					// Child 0 holds the result code, or -1 when it is absent.
					code = ByteCodec.intValue(WbxmlParser.child(rsp, 0), -1);
				}
			}
			// Returning here on -1 also means rsp is never read while it is null; under flag 21,
			// codes 0 and 2 return without building a page.
			if (code == -1 || (code == 0 || code == 2) && this.checkFlag(21)) {
				return code;
			}

			// Children 1, 2, 3, 4, 7 and 8 give title, type, link, menu URL, message and extra
			// lines.
			Element titleNode = WbxmlParser.child(rsp, 1);
			Element typeNode = WbxmlParser.child(rsp, 2);
			Element urlNode = WbxmlParser.child(rsp, 3);
			Element menuNode = WbxmlParser.child(rsp, 4);
			Element messageNode = WbxmlParser.child(rsp, 7);
			Element linesNode = WbxmlParser.child(rsp, 8);

			String title = ByteCodec.stringValue(titleNode, null);
			int type = ByteCodec.intValue(typeNode, -1);
			String linkUrl = ByteCodec.stringValue(urlNode, null);
			String menuUrl = ByteCodec.stringValue(menuNode, null);
			String message = ByteCodec.stringValue(messageNode, null);
			String lines = ByteCodec.stringValue(linesNode, null);
			boolean written = false;

			if (this.isFirstLoad()) {
				this.prepareDisplay();
			}

			this.context.setTitle(Messages.get(581));
			this.context.setLayout(8);
			this.context.beginContent();
			this.context.beginSection();

			// Type 0 with a link builds a message, any CRLF-separated lines in a styled paragraph,
			// a continue link prefixed "ext:CC00:ext:a:" and a cancel link that closes the window
			// under flag 21 or goes back otherwise.
			if (StringUtils.isNotEmpty(linkUrl) && type == 0) {
				this.context.appendText(StringUtils.concat(Messages.get(574), Messages.get(575), message,
						Messages.get(576), Messages.get(577)));
				this.context.addBreak();

				if (StringUtils.isNotEmpty(lines)) {
					String[] rows = StringUtils.split(lines, "\r\n");
					RequestHeaders style = new RequestHeaders();
					style.put(41, 10000, (byte) 9);
					this.context.setStyle(style);
					this.context.beginSection();
					for (int i = 0; i < rows.length; i++) {
						this.context.appendText(rows[i]);
						this.context.addBreak();
					}
					this.context.endSection();
				}

				this.context.appendText(Messages.get(578));
				this.context.addBreak();
				this.context.beginLink(new StringBuffer().append("ext:CC00:ext:a:").append(linkUrl).toString(), null);
				this.context.appendText(StringUtils.concat(Messages.get(328), "      "));
				this.context.endLink();

				this.context.beginLink(new StringBuffer().append("ext:CC01:").append(
						this.checkFlag(21) ? "ext:close_window" : "ext:back").toString(), null);
				this.context.appendText(Messages.get(324));
				this.context.endLink();
				this.context.addBreak();
				written = true;
			}

			// Type 1 with a menu URL adds a prompt and an ext:a: link to that URL.
			if (StringUtils.isNotEmpty(menuUrl) && type == 1) {
				this.context.appendText(Messages.get(580));
				this.context.addBreak();
				this.context.beginLink(new StringBuffer().append("ext:a:").append(menuUrl).toString(), null);
				this.context.appendText(Messages.get(572));
				this.context.endLink();
				this.context.addBreak();
				this.context.addBreak();
				written = true;
			}

			// The title is shown only when neither block above wrote anything, and a fixed message
			// is the last fallback.
			if (StringUtils.isNotEmpty(title) && !written) {
				this.context.appendText(title);
				this.context.addBreak();
				written = true;
			}

			if (!written) {
				this.context.appendText(Messages.get(573));
				this.context.addBreak();
			}

			this.context.endSection();
			this.context.endContent();

			// On later loads, flag 21 opens the page through config, otherwise the session shows
			// it unless the loader stopped or flag 2 is set.
			if (!this.isFirstLoad()) {
				if (this.checkFlag(21)) {
					this.config.open(this.context, (byte) 0);
				} else if (this.isRunning() && !this.checkFlag(2)) {
					this.listener.show(this.context);
				}
			}
			return 1;
		} catch (Exception e) {
			// Any parse or stream failure returns 0; finally closes the stream and releases rsp.
			return 0;
		} finally {
			StringUtils.closeQuietly(in);
			StringUtils.release(rsp);
		}
	}

	/** 执行请求 */
	private void executeRequest() {
		if (this.forceReload) {
			int time = 5000;
			int index;
			if (this.forceReload && (index = this.url.indexOf(';')) != -1) {
				int seconds;
				if ((seconds = StringUtils.parseInt(this.url.substring(0, index), -1)) != -1) {
					time = seconds * 1000;
				}
				this.url = this.url.substring(index + 1, this.url.length());
			}

			this.cancelTimer();
			this.setState(5);
			// "0;url" skips the sleep entirely.
			if (time != 0) {
				StringUtils.sleep(time);
			}

			if (this.isRunning()) {
				PageSession.refresh(this.context);
			}
		}

		boolean handled = false;
		// Local URLs open as frames through PageBridge, or config.handleUrl may take the URL;
		// either way both reload flags are cleared and no network load happens.
		if ((this.forceReload || this.forceReloadAlt) && this.url != null && this.config != null) {
			if (handled = StringUtils.isLocalUrl(this.url)) {
				this.forceReloadAlt = false;
				this.forceReload = false;
				Object[] frames = PageBridge.parseFrames(this.url);
				DownloadTask frameTask = PageBridge.createTask(0);
				Object[] frameArgs = PageBridge.buildArgs(this.listener, this.context, frameTask);
				this.config.openFrames(frames, frameArgs);
			} else if (handled = this.config.handleUrl(this.url)) {
				this.forceReloadAlt = false;
				this.forceReload = false;
			}
		}

		if (handled) {
			return;
		}

		if (!this.isRunning()) {
			return;
		}

		try {
			if (!StringUtils.startsWith(this.url, "http://")
					&& !StringUtils.startsWith(this.url, "https://")
					&& !StringUtils.isLocalUrl(this.url)) {
				this.url = StringUtils.concat("http://", this.url);
				this.context.properties[0] = this.url;
			}
			int maxAttempts = 2;
			if (lastRequestTime == 0L && StatusBar.inputDirection == 0) {
				maxAttempts = 3;
			}
			int result = 0;
			// A -2 or -4 result kept from the previous run becomes this run's retryCause.
			if (this.savedRetryCause != 1 && this.retryCause == 1) {
				this.retryCause = this.savedRetryCause;
				this.savedRetryCause = 1;
			}

			// 未连接成功,则切换连接方式重试
			for (int i = 0; i < maxAttempts; i++) {
				// Each failed attempt switches connMode between 0 and 1 unless the connection is
				// fixed, so two attempts try both modes.
				if ((result = this.fetchWithRedirects()) != 1 && !isConnected()) {
					this.connMode = (byte) (this.connMode == 0 ? 1 : 0);
				}
				if (result == 1) {
					this.applyMode(this.connMode, false);
				}
				if (result == 1 || !this.isRunning()) {
					break;
				}
			}

			if (this.checkFlag(25)) {
				if (result == 1) {
					failedLoadCount = 0;
				} else if (failedLoadCount < 2) {
					failedLoadCount = (byte) (failedLoadCount + 1);
				}
				this.flags = StringUtils.setFlag(this.flags, 33554432);
			}

			// A -4 or -2 result gets one more connect with retryCause set to that code, then
			// retryCause goes back to 1.
			if (result == -4 || result == -2) {
				this.retryCause = (byte) result;
				result = this.fetchWithRedirects();
				this.retryCause = 1;
			}

			// -2 and -4 are kept in savedRetryCause for the next run; -3 and -5 only reset.
			if (result == -2) {
				this.resetLoad(true);
				this.savedRetryCause = (byte) result;
				return;
			}
			if (result == -3) {
				this.resetLoad(true);
				return;
			}
			if (result == -4) {
				this.resetLoad(true);
				this.savedRetryCause = (byte) result;
				return;
			}
			if (result == -5) {
				this.resetLoad(true);
				return;
			}
			// On other failures under reload or flag 22, the old context moves to backupLink and a
			// fresh task with the same pageId, frame, source and urls takes its place.
			if (result != 1 && this.isRunning()) {
				this.errorCode = StringUtils.setFlag(this.errorCode, 2);
				this.errorCount = 1;
				if (this.forceReload || this.forceReloadAlt || this.checkFlag(22)) {
					this.backupLink = this.context;
					this.context = DownloadTask.create(this.backupLink.pageId, this.backupLink.frame);
					this.context.source = this.backupLink.source;
					this.context.properties = this.backupLink.properties;
				}
				this.forceReloadAlt = false;
				this.forceReload = false;
				return;
			}

			if (this.context != null) {
				this.context.version++;
			}
			this.setState(2);
			if (this.connection == null) {
				throw new IOException();
			}
			Thread.yield();
			boolean opened;
			// A loader stopped while connecting closes its streams and parses nothing.
			if (!this.isRunning()) {
				this.closeStreams();
				opened = false;
			} else {
				int code = this.responseCode = this.connection.getResponseCode();
				StringUtils.logMessage(this.connection.getResponseMessage());
				// Only 200, 413 and 206 are read on; any other status is stored in errorCode.
				if (code != HttpConnection.HTTP_OK
						&& code != HttpConnection.HTTP_ENTITY_TOO_LARGE
						&& code != HttpConnection.HTTP_PARTIAL) {
					this.closeStreams();
					this.errorCount = 1;
					this.errorCode = code;
					opened = false;
				} else {
					String headerContentType = this.connection.getHeaderField("Content-Type");
					// getLength gives -1 when the server sends no length.
					this.responseLength = this.connection.getLength();
					String[] typeParts = StringUtils.parseContentType(headerContentType);
					this.contentType = typeParts[0];
					this.charset = typeParts[1];
					this.responseStream = this.openContentStream(this.connection, this.lengthHolder = new int[1]);
					this.inputStream = new DataInputStream(this.responseStream);
					opened = true;
				}
			}
			if (!opened) {
				return;
			}

			this.context.setUrl(this.url);
			Thread.yield();
			if (this.isRunning()) {
				// An empty string stands in for a missing type so the checks below cannot throw on
				// null.
				if (this.contentType == null) {
					this.contentType = "";
				}
				try {
					// WMLC, gb charsets the device cannot decode, and windows-1256 all reset the
					// load.
					if ("application/vnd.wap.wmlc".equals(this.contentType)) {
						this.resetLoad(true);
					} else if (this.charset != null && this.charset.indexOf("gb") != -1 && !Device.supportsGb()
							|| StringUtils.equalsIgnoreCase("windows-1256", this.charset)) {
						this.resetLoad(true);
					} else if (!"text/vnd.wap.wml".equals(this.contentType)
							&& this.contentType.indexOf("vnd.wap.wml") == -1
							|| this.responseCode == HttpConnection.HTTP_ENTITY_TOO_LARGE
							|| this.responseCode == HttpConnection.HTTP_PARTIAL) {
						if (!"application/xhtml+xml".equals(this.contentType)
								&& !"application/vnd.wap.xhtml+xml".equals(this.contentType)
								&& this.contentType.indexOf("xhtml+xml") == -1
								&& this.contentType.indexOf("text/html") == -1
								|| this.responseCode == HttpConnection.HTTP_ENTITY_TOO_LARGE
								|| this.responseCode == HttpConnection.HTTP_PARTIAL) {
							// Other text types except text/vnd.sun.j2me.app-descriptor reset the
							// load, as does multipart/mixed; images are streamed and handed to
							// deliverPage when loadStream returns false.
							if (this.contentType.startsWith("text/")
									&& !this.contentType.equals("text/vnd.sun.j2me.app-descriptor")
									&& this.responseCode != HttpConnection.HTTP_ENTITY_TOO_LARGE
									&& this.responseCode != HttpConnection.HTTP_PARTIAL) {
								this.resetLoad(true);
							} else if (StringUtils.startsWith(this.contentType, "multipart/mixed")) {
								this.resetLoad(true);
							} else if (StringUtils.startsWith(this.contentType, "image")) {
								this.forceReloadAlt = false;
								this.forceReload = false;
								String fileName = StringUtils.parseFileName(this.connection.getHeaderField("Content-Disposition"));
								String contentLength = StringUtils.parseLength(this.connection.getHeaderField("Content-Length"));
								if (!this.loadStream(this.responseStream)) {
									this.deliverPage(fileName, contentLength);
								}
							} else {
								this.forceReload = false;
								this.forceReloadAlt = false;
								// A body starting with an XML declaration is parsed as WML
								// (argument 1); anything else goes to deliverPage with the file
								// name and length from the headers.
								if (this.startsWithXmlDecl()) {
									this.parseResponse(1);
								} else {
									this.deliverPage(StringUtils.parseFileName(this.connection.getHeaderField("Content-Disposition")),
											StringUtils.parseLength(this.connection.getHeaderField("Content-Length")));
								}
							}
						} else {
							int parseResult;
							switch (parseResult = this.parseResponse(this.headless
									? "application/vnd.wap.xhtml+xml".equals(this.contentType) ? 3 : 5
									: "application/vnd.wap.xhtml+xml".equals(this.contentType) ? 2 : 0)) {
							// -2 resets with true and -1 with false; other results leave the page
							// as parsed.
							case -2:
							case -1:
								this.resetLoad(parseResult == -2);
								break;
							default:
								break;
							}
							this.headless = false;
						}
					} else {
						int parseResult;
						switch (parseResult = this.parseResponse(this.headless ? 4 : 1)) {
						case -2:
						case -1:
							this.resetLoad(parseResult == -2);
							break;
						default:
							break;
						}
						this.headless = false;
					}
				} catch (Exception exp) {
					this.errorCount = 1;
				}
			}
		} catch (OutOfMemoryError err) {
			// 资源在 finally 中释放
			this.errorCount = 1;
		} catch (Exception x) {
			// 资源在 finally 中释放
			this.errorCount = 1;
		} finally {
			// Runs for every exit from the try block, including the early returns after a failed
			// connect, so streams close and the listener always hears that loading ended.
			this.closeStreams();
			this.bytesLoaded = 0;
			this.listener.finishLoading();
		}
	}


    /**
     * Builds a fixed page from Messages texts: a heading, a section of four lines, and a
     * section with "ext:back" and "ext:refresh" links. Each RequestHeaders holds (key, value,
     * type) triples passed to setStyle. Any Throwable is swallowed, so a failure leaves the page
     * partly built and onReady is not called.
     */
    private void showErrorPage() {
        try {
            prepareDisplay();
            processPending();
            context.setLayout(8);
            context.beginContent();
        	RequestHeaders titleStyle = new RequestHeaders();
        	titleStyle.put(25, 10000, (byte) 9);
        	titleStyle.put(23, 10000, (byte) 9);
        	titleStyle.put(12, 1500, (byte) 0);
        	titleStyle.put(4, 5925764, (byte) 17);
        	titleStyle.put(7, 2, (byte) 19);
            context.setStyle(titleStyle);
            context.appendText(Messages.get(498));

        	RequestHeaders sectionStyle = new RequestHeaders();
        	sectionStyle.put(25, 10000, (byte) 9);
            context.setStyle(sectionStyle);
            context.beginSection();

            // One style object reused before each of the four lines, with endText and addBreak
            // between them.
            RequestHeaders lineStyle = new RequestHeaders();
            lineStyle.put(11, 62, (byte) 16);
            lineStyle.put(4, 8158075, (byte) 17);
            context.setStyle(lineStyle);
            context.appendText(Messages.get(501));
            context.endText();
            context.addBreak();
            context.setStyle(lineStyle);
            context.appendText(Messages.get(503));
            context.endText();
            context.addBreak();
            context.setStyle(lineStyle);
            context.appendText(Messages.get(500));
            context.endText();
            context.addBreak();
            context.setStyle(lineStyle);
            context.appendText(Messages.get(504));
            context.endSection();

            RequestHeaders linkStyle = new RequestHeaders();
            linkStyle.put(12, 1500, (byte) 0);
            linkStyle.put(25, 8000, (byte) 9);
            linkStyle.put(4, 20660, (byte) 17);
            linkStyle.put(7, 2, (byte) 19);
            context.setStyle(linkStyle);
            context.beginSection();
            context.beginLink("ext:back", null);
            context.setStyle(linkStyle);
            context.appendText(Messages.get(502));
            
            context.endLink();
            context.beginLink("ext:refresh", null);
            context.setStyle(linkStyle);
            context.appendText(Messages.get(472));
            context.endLink();
            
            context.endSection();
            context.endContent();
            
            // Called only after endContent, so the page is finished when it runs.
            config.onReady();
        } catch (Throwable error) {
            // ignore
        }
    }

    /**
     * Gets the loader ready to repeat the request. Flags 2 and 3 are set when a forced reload was
     * asked for or the context is the page on screen. repeatLoad and retry tell the caller to load
     * again, and the context is cleared and told the load mode is 0.
     */
    private void resetLoad(boolean headerSent) {
        if(this.forceReload || this.forceReloadAlt || this.listener.currentTask() == this.context) {
            this.setFlag(2);
            this.setFlag(3);
        }

        this.forceReload = false;
        this.forceReloadAlt = false;
        this.headerSent = headerSent;
        this.repeatLoad = true;
        this.retry = true;
        this.remainCount = 0;
        this.requestMode = 0;
        this.prepareDisplay();
        this.context.setLoadMode(this.requestMode);
        this.resolveVariables();
        // For a GET, fetchWithRedirects has already appended the query from these values to url,
        // so they are dropped to keep the next attempt from adding them again.
        if(this.formMethod == 0) {
            this.formValues = null;
            this.formNames = null;
        }

        // A cancelled backup link marks the load as aborted.
        if(this.backupLink != null && this.backupLink.isCancelled()) {
            this.aborted = true;
        }

    }

    /**
     * Hands the page to config.startDownload as a seven-slot array: url, refererUrl (the address
     * before the last redirect), two nulls, fileName, contentType and contentLength. The streams are
     * closed first.
     */
    private void deliverPage(String fileName, String contentLength) {
        this.closeStreams();
        // When flag 2 is set and this page is on screen, the listener's loadKind is reset to 0
        // before the update.
        if(this.checkFlag(2)) {
            if(this.listener.currentTask() == this.context) {
                this.listener.loadKind = 0;
                this.listener.update(-1, 8, this.listener.loadKind + 1, -1, true);
            }
        }

        this.config.startDownload(this.listener, new String[]{this.url, this.refererUrl, null, null, fileName, this.contentType, contentLength});
    }

    /**
     * Reads the whole stream in 2048-byte chunks and passes the bytes to config.openData. It
     * returns false if reading or opening throws anything, and the streams are closed in both
     * cases.
     */
    private boolean loadStream(InputStream stream) {
        boolean loaded = true;

        try {
            byte[] bytes = StringUtils.readAll(stream, -1, 2048);
            this.config.openData(this.listener, bytes, this.url);
        } catch (Throwable error) {
            loaded = false;
        } finally {
            this.closeStreams();
        }

        return loaded;
    }

    /**
     * Returns true only when the first two bytes that are not CR or LF are '<' and '?'. For
     * example, "\r\n<?xml" skips 13 and 10 and then stores 60 and 63. The bytes read are consumed
     * from inputStream.
     */
    private final boolean startsWithXmlDecl() {
        // 10000 can never equal a byte, so a stream that ends after fewer than two bytes leaves a
        // slot unmatched and the result is false.
        int[] chars = new int[]{10000, 10000};
        int count = 0;

        // skips line breaks and stops at a 0xFF byte or once both slots are filled
        while(true) {
            byte b;
            try {
                b = this.inputStream.readByte();
            } catch (Exception error) {
                break;
            }

            if(b == 10 || b == 13) {
                continue;
            }

            chars[count++] = b;
            if(b == -1 || count == chars.length) {
                break;
            }
        }

        return chars[0] == 60 && chars[1] == 63? true : false;
    }

    /**
     * Clears the context's content and view. The Refresher is reset only when this context is the
     * page the listener is showing.
     */
    private void prepareDisplay() {
        this.context.clear();
        this.context.resetView();
        if(this.context == this.config.currentSession().currentTask()){
            Refresher.reset();
        }
    }

    /**
     * True when no backup link is attached. A load in this state sends Cache-Control: no-cache
     * and, in readResponse, sets flags 2 and 3.
     */
    private boolean isFirstLoad() {
        return this.backupLink == null? true : false ;
    }

    /**
     * Parses the current response with a new WbxmlParser at the given
     * level and returns parser.parse's result. If anything throws, it returns 1.
     */
    private int parseResponse(int level) {
        int result = 1;

        try {
            this.activeParser = new WbxmlParser(this.config, this.listener, this.context, this.inputStream, this.responseStream);
            this.activeParser.owner = this;
            // scheme is passed to the parser as the "show_site_bar" parameter "ext:lp:" + scheme
            // and then cleared, so only one parse receives it.
            if(this.scheme != null) {
                this.activeParser.setParam("show_site_bar", new StringBuffer().append("ext:lp:").append(this.scheme).toString());
                this.scheme = null;
            }

            result = this.activeParser.parse(level);
        } catch (Throwable error) {
            // falls back to the default result
        } finally {
            // Streams and the parser are always released here, so activeParser is null once the
            // method returns.
            this.closeStreams();
            if(this.activeParser != null) {
                this.activeParser.close();
                this.activeParser = null;
            }

        }

        return result;
    }

    /**
     * Unless mode is 2, a load with no backup link clears the display. Otherwise a running load
     * shows its context, except when flag 2 or 22 is set or a reload is forced.
     */
    public final void processPending() {
        if(this.mode != 2) {
            if(this.isFirstLoad()) {
                this.prepareDisplay();
            } else if(this.isRunning() && !this.checkFlag(2) && !this.forceReload && !this.forceReloadAlt && !this.checkFlag(22)) {
                this.listener.show(this.context);
            }
        }

        // A forced reload clears the page, shows the target address and sets status 19. Both force
        // flags are then cleared, so they act on one call only.
        if(this.forceReload || this.forceReloadAlt) {
            this.prepareDisplay();
            this.context.setAddress(this.url);
            this.context.setStatus(19);
        }

        this.forceReload = false;
        this.forceReloadAlt = false;
    }

    /**
     * Rewrites url through the backup link's resolver; without a backup link, url is left
     * unchanged.
     */
    private final void resolveVariables() {
        if(this.backupLink != null) {
            this.url = this.backupLink.variables.resolve(this.url, null);
        }

    }

    /**
     * Returns 0 for an empty url or any exception, -3 for https or a redirect with no Location,
     * and -5 after a second error status; otherwise it returns openAndSend's result. Only a result
     * of 1 with the loader still running leaves the connection open for readResponse.
     */
    private final int fetchWithRedirects() {
        if(this.url != null && this.url.length() != 0) {
            // '$' in the address
            if(this.url.indexOf(36) != -1) {
                this.resolveVariables();
            }

            String payload = StringUtils.buildQuery(this.formNames, this.formValues, this.formCharset);
            if(this.formMethod == 0 && StringUtils.isNotEmpty(payload)) {
                this.url = StringUtils.concat(this.url, this.url.indexOf("?") != -1? "&" : "?", payload);
            }

            int attempts = 0;
            int retried = 0;
            int response = 0;

            while(true) {
                if(this.url.startsWith("https://")) {
                    return -3;
                }

                // With retryCause -2 the address is parsed in the alternate form and url is rewritten
                // from that parse.
                StringUtils parsed = new StringUtils(this.url, this.retryCause == -2);
                String host = parsed.host;
                String path = parsed.path;
                if(this.retryCause == -2) {
                    this.url = parsed.toUrl();
                }

                try {
                    response = this.openAndSend(this.formMethod == 1, payload, host, path, this.formEnctype, this.formNames, this.formValues);
                    // Caps the loop. The ninth send returns its result without checking the
                    // status, which bounds redirect chains.
                    if(++attempts > 8) {
                        return response;
                    }

                    if(response != 1) {
                        return response;
                    }

                    this.requestHost = host;
                    Thread.yield();
                    if(!this.isRunning()) {
                        this.closeStreams();
                        return response;
                    }

                    int responseCode = this.connection.getResponseCode();
                    HttpConnection conn = this.connection;
                    try {
                        // Only the first 16 header slots are searched. A content-base header
                        // re-resolves url and updates the context's address and properties[0].
                        for(int i = 0; i < 16; ++i) {
                            String headerKey;
                            if(!StringUtils.isEmpty(headerKey = conn.getHeaderFieldKey(i)) && StringUtils.equalsIgnoreCase("content-base", headerKey)) {
                                String base = conn.getHeaderField(i);
                                this.url = StringUtils.resolveUrl(this.url, base);
                                this.splitFragment();
                                this.context.setAddress(this.url);
                                this.context.properties[0] = this.url;
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    ExtraPacketHelper.getInstance().readCookies(host, this.connection);
                    // 300 to 307 count as redirects. The new address resolves against the old one,
                    // and the old one becomes refererUrl, which openAndSend sends as the Referer.
                    if(responseCode >= 300 && responseCode <= 307) {
                        String location;
                        if(StringUtils.isEmpty(location = this.connection.getHeaderField("Location"))) {
                            this.closeStreams();
                            return -3;
                        }

                        // A Location equal to the current url ends the loop instead of requesting
                        // the same address again.
                        if(location.equals(this.url)) {
                            return response;
                        }

                        this.refererUrl = this.url;
                        this.url = StringUtils.resolveUrl(this.url, location);
                        this.splitFragment();
                        this.context.setAddress(this.url);
                        // Following a redirect always switches to GET with an empty body.
                        this.formMethod = 0;
                        payload = "";
                        this.closeStreams();
                        continue;
                    }

                    // Statuses below 400, 600 and above, and 413 are returned as they are. Other
                    // 4xx and 5xx statuses get one more attempt, and a second such status returns
                    // -5.
                    if(responseCode < 400 || responseCode >= 600 || responseCode == HttpConnection.HTTP_ENTITY_TOO_LARGE) {
                        return response;
                    }

                    // one retry on an error status
                    if(retried == 0) {
                        retried = 1;
                        continue;
                    }

                    this.closeStreams();
                    return -5;
                } catch (ConnectionNotFoundException error) {
                    response = 0;
                    return response;
                } catch (Exception error) {
                    response = 0;
                    return response;
                } finally {
                    // Streams stay open only after a successful send while the loader is still
                    // running.
                    if(response != 1 || !this.isRunning()) {
                        this.closeStreams();
                    }

                }
            }
        } else {
            return 0;
        }
    }

    /**
     * Returns -2 when no connection could be opened. The encType argument selects multipart
     * encoding when it equals "multipart/form-data". fieldNames and fieldValues are the field
     * names and values written in a multipart body. Anything thrown is rethrown through
     * sneakyThrow unchanged.
     */
    private final int openAndSend(boolean isPost, String payload, String host, String path, String encType, String[] fieldNames, String[] fieldValues) {
        try {
            this.closeStreams();

            try {
                String proxy = null;
                // A proxy is used only for addresses that match AppConfig.proxyHosts.
                if(AppConfig.containsHost(AppConfig.proxyHosts, this.url)) {
                    proxy = Device.getInstance().getProxy();
                }

                this.connection = openUrl(this.url, 1, proxy);
            } catch (Exception ignored) {
            }

            if(this.connection == null) {
                return -2;
            }

            Thread.yield();
            // If the loader stopped while connecting, the streams are closed and 1 is returned.
            // fetchWithRedirects then sees isRunning false and stops.
            if(!this.isRunning()) {
                this.closeStreams();
                return 1;
            }

            // POST needs both isPost and a non-empty payload; otherwise GET is sent even when
            // isPost is true.
            if(isPost && payload != null && payload.length() > 0) {
                this.connection.setRequestMethod("POST");
            } else {
                this.connection.setRequestMethod("GET");
            }

            addRefererHeader(this.connection, this.refererUrl);
            if(this.isFirstLoad()) {
                this.connection.setRequestProperty("Cache-Control", "no-cache");
            }

            this.connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
            this.connection.setRequestProperty("Accept-Language", AppSettings.acceptLanguage);
            // With retryCause -4, only bytes 0 to 300000 are requested, at most 300001 bytes.
            if(this.retryCause == -4) {
                this.connection.setRequestProperty("Range", "bytes=0-300000");
            }

            ExtraPacketHelper.getInstance().writeCookies(host, path, this.connection);
            if(isPost && payload != null && payload.length() > 0) {
                boolean isMultipart = "multipart/form-data".equals(encType);
                if(!isMultipart) {
                    this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                } else {
                    this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=FlPm4LpSXsE");
                }

                this.outputStream = this.connection.openOutputStream();
                if(isMultipart) {
                    ResultCallback.writeMultipart(fieldNames, fieldValues, "UTF-8", this.outputStream, this.backupLink, this);
                } else {
                    byte[] encoded = StringUtils.encode(payload, this.formCharset);
                    this.outputStream.write(encoded);
                }
            }

            return this.closeRequest();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Sends the request through sendThroughProxy and repeats it once when the first reply is WML. Any
     * result other than 1 sets errorCount and stops. It then reads header pairs, markers and the
     * page body from the same counting stream in that order. The finally block always closes the
     * parser and streams and may schedule a reload timer.
     */
    private final void readResponse() {
        if(this.isRunning()) {
            ++ AppConfig.visitCount;
            int response = this.sendThroughProxy();
            if(this.isRunning()) {
                try {
                    if(response == 1) {
                        String contentType = this.connection.getHeaderField("Content-Type");
                        if(contentType != null && contentType.toLowerCase().indexOf("text/vnd.wap.wml") >= 0) {
                            response = this.sendThroughProxy();
                        }
                    }

                    if(this.context != null) {
                        ++this.context.requestCount;
                    }

                    if(response != 1) {
                        this.errorCount = 1;
                        return;
                    }

                    if(!this.isRunning()) {
                        return;
                    }

                    if(this.connection == null) {
                        throw new IOException("HttpConnection is Null");
                    }

                    this.responseStream = new ResponseStream(this.connection.openInputStream());
                    this.responseStream.counter = this.lengthHolder = new int[1];
                    this.responseStream.flags |= 2;
                    this.inputStream = null;
                    this.inputStream = new DataInputStream(this.responseStream);
                    if(!this.hasRemaining()) {
                        this.setState(2);
                    }

                    this.remainCount = 0;
                    // Stays -1 if reading the header pairs throws an IOException.
                    int pairFlags = -1;

                    try {
                        pairFlags = this.readHeaderPairs(this.inputStream);
                    } catch (IOException ignored) {
                    }

                    // A pending font upload ends when the reply was oversized or carried no new
                    // "uploadfont" pair. The progress screen is then set to 100 and the list is
                    // dropped.
                    if((StringUtils.hasFlag(pairFlags, 4) || !StringUtils.hasFlag(pairFlags, FLUSH_UPLOAD_FONT)) && this.config.mainSession.progressScreen != null && this.fontUploads != null && this.fontUploads.length > 0) {
                        this.config.mainSession.progressScreen.setProgress(100);
                        this.fontUploads = null;
                        this.notifyUi(99);
                        this.setState(2);
                    }

                    // Bit 4 is the value readHeaderPairs returns for more than 256 pairs; the load
                    // then stops before any body is read.
                    if(StringUtils.hasFlag(pairFlags, 4)) {
                        this.repeatLoad = true;
                        this.closeStreams();
                        return;
                    }

                    // Settings refresh when a new client id arrived as a marker or when an "ext2"
                    // or "dn" pair was read.
                    if(this.readMarkers() == 1 || StringUtils.hasFlag(pairFlags, 1)) {
                        DeviceState.refresh();
                    }

                    if(this.retry || !this.isRunning()) {
                        this.closeStreams();
                        return;
                    }

                    if(!this.headless) {
                        // Page info, address and server flag are saved before prepareDisplay
                        // clears them and are restored afterwards.
                        String pageInfo = (String)this.context.properties[4];
                        String address = this.context.address;
                        boolean serverFlag = this.context.serverFlag;
                        if(this.isFirstLoad()) {
                            this.setFlag(2);
                            this.setFlag(3);
                        }

                        if(this.checkFlag(3)) {
                            this.prepareDisplay();
                            this.context.properties[4] = pageInfo;
                            this.context.setAddress(address);
                            this.context.serverFlag = serverFlag;
                        }

                        if(this.isRunning()) {
                            if(!this.checkFlag(2)) {
                                this.listener.show(this.context);
                            }
                        }
                    }

                    if(this.cache == null) {
                        this.cache = new Object[]{new Hashtable(), new Hashtable()};
                    }

                    this.activeParser = new WbxmlParser(this.config, this.listener, this.context, this.inputStream, this.responseStream);
                    this.activeParser.owner = this;
                    this.activeParser.setCache(this.cache);
                    if(this.isRunning()) {
                        this.activeParser.parseHeader();
                        if(!this.hasRemaining()) {
                            this.context.setPhase(2);
                            this.activeParser.parseBody();
                        }

                        return;
                    }

                    return;
                } catch (Exception error) {
                    // ignore
                } catch (OutOfMemoryError error) {
                    // Running out of memory is reported to config; other failures end the load
                    // without notice.
                    this.config.onOutOfMemory();
                } catch (Throwable error) {
                    // ignore
                } finally {
                    try {
                        if(Device.isConnected()) {
                            this.config.setConnected(false);
                        }
                    } catch (Exception ignored) {
                    }

                    if(this.activeParser != null) {
                        this.activeParser.close();
                        this.activeParser = null;
                    }

                    this.closeStreams();
                    // A context that still needs a reload gets a timer set with loadTimeout.
                    if(this.context != null && this.context.needsReload()) {
                        this.addTimer(loadTimeout, 1L, true);
                    }

                }

            }
        }
    }

    /**
     * Reads marker records until a negative marker byte or until the loader stops, and throws
     * EOFException at the end of the stream. It returns 1 only when marker 1 set a new client id,
     * otherwise -1.
     */
    public final int readMarkers() throws IOException {
        if(this.inputStream == null) {
            throw new IOException();
        } else {
            int updated = -1;

            while(this.isRunning()) {
                byte marker;
                if((marker = this.inputStream.readByte()) < 0) {
                    return updated;
                }

                String value;
                // Marker 0 carries an address: each queued cookie address is registered under that
                // address's host, and the context shows the decoded address when dirty is set.
                if(marker == 0) {
                    value = this.inputStream.readUTF();
                    if(this.pendingCookies != null && this.pendingCookies.size() > 0 && StringUtils.isNotEmpty(value)) {
                        try {
                            String host = (new StringUtils(value)).host;
                            int size = this.pendingCookies.size();

                            for(int i = 0; i < size; ++i) {
                                String cookieUrl = (String)this.pendingCookies.elementAt(i);
                                ExtraPacketHelper.getInstance().addCookie(cookieUrl, host);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    if(this.dirty) {
                        this.context.setAddress(AppConfig.decodeUrl(value));
                    }

                } else if(marker == 1) {
                    value = this.inputStream.readUTF();
                    // A preset id blocks one client id; the preset is cleared instead. A new id is
                    // taken only when the current one is null or shorter than 5 characters and the
                    // new one is longer than 5.
                    if(!StringUtils.isEmpty(AppSettings.presetId)) {
                        AppSettings.presetId = null;
                    } else if((AppSettings.clientId == null || AppSettings.clientId.length() < 5) && value != null && value.length() > 5) {
                        AppSettings.clientId = value;
                        updated = 1;
                    }
                } else if(marker == 2) {
                    // Marker 2 sets the server flag when the text equals "true", ignoring case.
                    value = this.inputStream.readUTF();
                    this.context.serverFlag = value.toLowerCase().equals("true");
                }
            }

            return updated;
        }
    }

    /**
     * Reads an int count and then UTF key/value pairs that set loader and AppSettings state. It
     * returns bit 1 for "ext2" or "dn" and bit 2 for "uploadfont". A count above 256 returns 4
     * without reading any pair.
     */
    public final int readHeaderPairs(DataInputStream stream) throws IOException {
        if(stream == null) {
            throw new IOException();
        }

        int pairCount;
        if((pairCount = stream.readInt()) > 256) {
            return 4;
        } else {
            int flags = 0;
            String urlOverride = null;
            String directUrl = null;

            for(int i = 0; i < pairCount; ++i) {
                String key = stream.readUTF();
                String value = stream.readUTF();
                // "ext" is applied only when dirty is set; a changed value also resets the static
                // flushFlag to 0.
                if(key.equals("ext") && this.dirty) {
                    if(value != null && !value.equals(AppSettings.extension)) {
                        this.flushFlag = 0;
                        AppSettings.extension = value;
                    }
                } else if("ext2".equals(key)) {
                    AppSettings.extension2 = value;
                    flags |= 1;
                } else if(key.equals("remain")) {
                    this.remainCount = StringUtils.parseInt(value);
                } else if(key.equals("redirect")) {
                    this.repeatLoad = true;
                    this.retry = true;
                    AppSettings.redirectUrl = value;
                    this.remainCount = 0;
                } else if(key.equals("pageinfo")) {
                    this.context.properties[4] = value;
                } else if(key.equals("directwap")) {
                    // "directwap" records the current url; "direct_wap_url" supplies a replacement
                    // used after the loop.
                    directUrl = this.url;
                } else if(key.equals("direct_wap_url")) {
                    urlOverride = value;
                } else if(key.equals("cookie")) {
                    if(this.pendingCookies == null) {
                        this.pendingCookies = new Vector();
                    }

                    String[] cookieLines = StringUtils.split(value, "\n");

                    for(int j = 0; j < cookieLines.length; ++j) {
                        this.pendingCookies.addElement(cookieLines[j]);
                    }
                } else if(key.equals("dn")) {
                    AppSettings.domainName = value;
                    flags |= 1;
                } else if(key.equals("hidden")) {
                    this.setFlag(2);
                } else if(key.equals("uploadfont")) {
                    // The value is split on '-'. If none is open, a ProgressScreen is opened and
                    // shown while the upload runs.
                    this.fontUploads = StringUtils.split(value, "-");
                    this.repeatLoad = true;
                    this.retry = true;
                    this.remainCount = 0;
                    flags |= FLUSH_UPLOAD_FONT;
                    if(this.config.mainSession.progressScreen == null && this.fontUploads.length > 0) {
                        this.config.mainSession.progressScreen = new ProgressScreen(this.config.mainSession, 2);
                        this.config.display.setCurrent(this.config.mainSession.progressScreen);
                    }
                } else if(key.equals("intact_req")) {
                    byte intactMode;
                    // Request mode 2 forces another load; the mode is always stored in flushFlag.
                    if((intactMode = (byte)StringUtils.parseInt(value)) == 2) {
                        this.repeatLoad = true;
                        this.retry = true;
                    }

                    this.flushFlag = intactMode;
                } else {
                    if("sync_cookie".equals(key)) {
                        // Stored only while the setting is still -1, so the first value wins; text
                        // that does not parse gives -1.
                        if(!StringUtils.isEmpty(value) && DeviceState.cookieSyncMode == -1) {
                            DeviceState.cookieSyncMode = (byte)StringUtils.parseInt(value, -1);
                            DeviceState.save();
                        }
                    } else {
                        String[] parts;
                        // "preread" needs exactly two lines. The second is decoded into prereadData, and
                        // its length (0 if decoding gives null) goes to prereadLength.
                        if("preread".equals(key) && (parts = StringUtils.split(value, "\n")) != null && parts.length == 2) {
                            this.prereadData = StringUtils.base64Decode(parts[1]);
                            this.prereadLength = this.prereadData == null?0:this.prereadData.length;
                            this.context.preloadInfo = new String[]{parts[0], this.backupLink == null?"":this.backupLink.address};
                        }
                    }
                }

                // At most 52 pairs are read. For a count of 100, the loop stops after index 51 and
                // the remaining pairs stay unread.
                if(i > 50) {
                    break;
                }
            }

            boolean hasDirect = StringUtils.isNotEmpty(directUrl);
            boolean hasOverride = StringUtils.isNotEmpty(urlOverride);
            // A direct address makes the caller load again in mode 1, using the replacement url
            // when given, otherwise the recorded url.
            if(hasDirect) {
                this.repeatLoad = true;
                this.cacheEnabled = true;
                this.retry = true;
                this.remainCount = 0;
                this.requestMode = 1;
                this.context.setLoadMode(this.requestMode);
                this.url = hasOverride?urlOverride:directUrl;
                if(!hasOverride) {
                    internString(directUrl, 0);
                }
            }

            return flags;
        }
    }


    // sendThroughProxy: sends through the assigned server, with server selection and error handling
    private final int sendThroughProxy() {
        closeStreams();
        int result = 0;

        if (AppConfig.containsHost(AppConfig.localServerHosts, this.url)) {
            result = 1;
        }

        int assignResult = requestAssignment((byte) result, false, !hasRemaining() && assignState == 2);

        boolean hasLocalServer = this.backupLink != null && this.backupLink.hasFlag(22) && this.priority == 0 || result == 1 && isLocalServerSet();
        if (this.mode == 6) {
            afterLoad(true);
            this.config.display(this.config.mainSession, null);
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
            if (StringUtils.isEmpty(AppSettings.assignServer) || !hasRemaining() && assignState == 2) {
                AppSettings.assignServer = DeviceState.assignFallback;
                assignState = 3;
            }
            if (hasRemaining() && this.lengthHolder != null) {
                this.bytesLoaded = this.lengthHolder[0];
                this.lengthHolder[0] = 0;
            }
            int proxyResult = probeServer(AppSettings.assignServer);
            if (proxyResult == 1 && isRunning() && assignState == 1) {
                assignState = 2;
            }
            if (proxyResult != 1 && isRunning() && assignState == 1) {
                assignState = 2;
                closeStreams();
                proxyResult = sendThroughProxy();
            } else if (proxyResult != 1 && isRunning() && !DeviceState.assignFallback.equals(AppSettings.assignServer) && assignState == 3) {
                closeStreams();
                int reassign = requestAssignment((byte) 0, true, false);
                if (reassign == 1) {
                    proxyResult = tryConnect(AppSettings.assignServer);
                }
            }
            result = proxyResult;
        } else {
            int localResult = probeServer(AppSettings.localServer);
            if (localResult != 1 && isRunning() && !"0".equals(AppSettings.localServer) && assignState == 3) {
                closeStreams();
                int reassign = requestAssignment((byte) 1, true, false);
                if (reassign == 1) {
                    localResult = tryConnect(AppSettings.localServer);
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
            this.errorCode = StringUtils.setFlag(this.errorCode, 1 << 3);
        }

        return result;
    }

    // isLocalServerSet: check if local server is configured
    private static boolean isLocalServerSet() {
        return StringUtils.isNotEmpty(AppSettings.localServer) && !"0".equals(AppSettings.localServer);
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
                    if (lastResult == 1 && responseCode != HttpConnection.HTTP_GATEWAY_TIMEOUT) {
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
        byte[][] chunks = StringUtils.chunk(StringUtils.compress(payload), chunkSize);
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
                        new StringBuffer().append("/?ucid=").append(StringUtils.urlEncode(AppSettings.deviceName)).toString(), 0);
                if (this.connection == null || !isRunning()) {
                    return -2;
                }
                this.connection.setRequestMethod("POST");
                this.connection.setRequestProperty("Content-Type", "text/xml");
                if (DeviceState.cookieState == -1) {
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
                if (this.connection != null && this.connection.getResponseCode() == HttpConnection.HTTP_OK) {
                    status = 1;
                }
                if (isLastChunk || status != 1 || !isRunning()) {
                    return status;
                }
                // A block that is not taken (the gateway's 502, say) ends the send as a failed one.
                if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    status = 0;
                    break;
                }
            } catch (Exception e) {
                // A block that fails ends the send: the proxy cannot join the later ones without it.
                status = 0;
                break;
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
        if (AppSettings.phoneNumberRequests > 0 || StringUtils.isEmpty(AppSettings.phoneNumberServerUrl)) {
            return false;
        }
        try {
            while (true) {
                closeStreams();
                this.connection = openUrl(AppSettings.phoneNumberServerUrl, 1, null);
                if (this.connection == null) {
                    return false;
                }
                this.connection.setRequestProperty("Content-Type", "text/xml");
                this.connection.setRequestMethod("GET");

                // follow redirects to the new location
                if (this.connection.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP && !StringUtils.isEmpty(AppSettings.phoneNumberServerUrl = this.connection.getHeaderField("Location"))) {
                    continue;
                }

                String userAgentHeader = this.connection.getHeaderField("HTTP_USER_AGENT");
                if (StringUtils.isNotEmpty(userAgentHeader)) {
                    AppSettings.browserUserAgent = userAgentHeader;
                }

                this.inputStream = this.connection.openDataInputStream();
                Hashtable entries = readEntries(this.inputStream);
                if (entries.containsKey("ssid1")) {
                    AppSettings.ssid = StringUtils.bytesToString((byte[]) entries.get("ssid1"));
                }
                if (entries != null) {
                    entries.clear();
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            AppSettings.phoneNumberRequests++;
            closeStreams();
        }
    }

    // requestAssignment: request assignment server from UC assign service
    private final int requestAssignment(byte serverType, boolean forceRequest, boolean useCache) {
        if (serverType == 0) {
            if (!useCache && StringUtils.isNotEmpty(AppSettings.assignServer) && !forceRequest && this.mode != 6) {
                return 1;
            }
        } else if (!useCache && StringUtils.isNotEmpty(AppSettings.localServer) && !forceRequest) {
            return 1;
        }

        if (useCache) {
            forceRequest = false;
        }
        int result = 0;
        boolean noSerial = StringUtils.isEmpty(AppSettings.serialNumber);
        int maxAttempts = 3;
        boolean isMode6 = this.mode == 6;
        int attempt;

        if (noSerial || isMode6) {
            notifyUi(20);
            maxAttempts = 4;
        }

        for (attempt = 0; (result != 1 || attempt < maxAttempts) && isRunning(); attempt++) {
            String host = unwrapPayload(isMode6 ? assignHosts[DeviceState.hostIndex % assignHosts.length] : assignHosts[attempt % assignHosts.length]);
            try {
                Vector params = new Vector();
                params.addElement(new String[]{"sn", StringUtils.urlEncode(AppSettings.serialNumber)});
                params.addElement(new String[]{"version", AppSettings.version});
                params.addElement(new String[]{"platform", AppSettings.platform});
                params.addElement(new String[]{"useragent", StringUtils.urlEncode(AppSettings.browserUserAgent)});
                params.addElement(new String[]{"last_server", forceRequest ? (serverType == 0 ? AppSettings.assignServer : AppSettings.localServer) : ""});

                if (serverType == 0) {
                    params.addElement(new String[]{"reassign", String.valueOf(forceRequest && StringUtils.isNotEmpty(AppSettings.assignServer))});
                } else if (serverType == 1) {
                    if (forceRequest && isLocalServerSet()) {
                        params.addElement(new String[]{"reassign", "true"});
                        params.addElement(new String[]{"localserver", "1"});
                    } else {
                        params.addElement(new String[]{"reassign", "false"});
                        if (StringUtils.isEmpty(AppSettings.localServer) && !"0".equals(AppSettings.localServer)) {
                            params.addElement(new String[]{"localserver", "1"});
                        }
                    }
                }

                params.addElement(new String[]{"m_bid", AppSettings.buildId});
                if (StringUtils.isNotEmpty(AppSettings.channel)) {
                    params.addElement(new String[]{"m_ch", StringUtils.urlEncode(AppSettings.channel)});
                }
                if (StringUtils.isNotEmpty(AppSettings.browserType)) {
                    params.addElement(new String[]{"btype", StringUtils.urlEncode(AppSettings.browserType)});
                }
                if (StringUtils.isNotEmpty(AppSettings.browserMode)) {
                    params.addElement(new String[]{"bmode", StringUtils.urlEncode(AppSettings.browserMode)});
                }

                params.addElement(new String[]{"prd", AppSettings.product});
                params.addElement(new String[]{"lang", AppSettings.language});
                params.addElement(new String[]{"pver", AppSettings.protocolVersion});
                params.addElement(new String[]{"m_pfid", AppSettings.platformId});
                params.addElement(new String[]{"m_bseq", "13012415"});
                params.addElement(new String[]{"m_ss", new StringBuffer().append(AppSettings.getCanvas().getWidth()).append("x").append(AppSettings.getCanvas().getHeight()).toString()});

                if (StringUtils.isNotEmpty(Device.getInstance().imei)) {
                    params.addElement(new String[]{"m_imei", StringUtils.urlEncode(Device.getInstance().imei)});
                }
                params.addElement(new String[]{"m_dn", AppSettings.deviceName});
                params.addElement(new String[]{"m_ssid1", AppSettings.ssid});

                result = postBytes("http://", host, "/", StringUtils.toBytes(StringUtils.concat("<assign data=\"", new String(StringUtils.base64Encode(buildXmlElement("assign", params))), "\"/>")));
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
                        DeviceState.hostIndex = 0;
                        this.connMode = (byte) (this.connMode == 0 ? 1 : 0);
                        this.userAgentMode = 1;
                        break;
                    case 1:
                        DeviceState.hostIndex = 1;
                        this.connMode = 0;
                        this.userAgentMode = 1;
                        break;
                    case 2:
                        DeviceState.hostIndex = 1;
                        this.connMode = 0;
                        this.userAgentMode = 2;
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
                    this.config.showMessage(Messages.get(42));
                } else if (isRunning() && attempt >= 4 || result != 1) {
                    this.config.showMessage(Messages.get(43));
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
            byte[] decoded = StringUtils.base64Decode(s);
            StringUtils.decrypt(decoded);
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
            StringUtils.closeQuietly(this.outputStream);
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
                if (isRunning() && Device.shouldWaitAfterError()) {
                    StringUtils.sleep(6000L);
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
            if (responseCode == HttpConnection.HTTP_OK) {
                this.inputStream = this.connection.openDataInputStream();
                if (serverType == 1 && this.inputStream.available() == 0) {
                    AppSettings.localServer = "0";
                    return 1;
                }
                Hashtable entries = readEntries(this.inputStream);
                if (entries.containsKey("data")) {
                    byte[] dataBlob = (byte[]) entries.get("data");
                    if (dataBlob == null) {
                        if (serverType == 1) {
                            AppSettings.localServer = "0";
                        }
                        return 0;
                    }
                    int length = dataBlob.length - 2;
                    StringUtils.decrypt(dataBlob);

                    int offset = 0;
                    while (offset < length) {
                        String key = StringUtils.readString(dataBlob, offset).toLowerCase();
                        int valueOffset = offset + StringUtils.readLength(dataBlob, offset) + 2;
                        String value = StringUtils.readString(dataBlob, valueOffset);
                        offset = valueOffset + StringUtils.readLength(dataBlob, valueOffset) + 2;

                        if (serverType == 1) {
                            if ("assign".equals(key)) {
                                AppSettings.localServer = value;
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
                            AppSettings.carryArg = value;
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

                if (StringUtils.isNotEmpty(assignValue) && assignValue.indexOf(":") != -1) {
                    AppSettings.assignServer = assignValue;
                    assignState = 3;
                    statusCode = 1;
                }
                if (StringUtils.isNotEmpty(phoneNumberServer) && phoneNumberServer.indexOf(":") != -1) {
                    String phoneServerUrl = "";
                    String[] parts = StringUtils.split(phoneNumberServer, ":");
                    if (parts.length == 3) {
                        phoneServerUrl = new StringBuffer().append("http://").append(parts[0]).append(":").append(parts[1]).append(parts[2]).toString();
                    } else if (parts.length == 2) {
                        phoneServerUrl = new StringBuffer().append("http://").append(parts[0]).append(":").append(parts[1]).toString();
                    }
                    AppSettings.phoneNumberServerUrl = phoneServerUrl;
                }
                if (updServerUrl == null) {
                    updServerUrl = "";
                }
                AppSettings.updateServerUrl = !updServerUrl.startsWith("http://") && updServerUrl.length() > 5
                        ? StringUtils.concat("http://", updServerUrl) : updServerUrl;
                long days = StringUtils.parseLong(updInterval);
                long cycleDuration = (days == 0 ? 1 : days) * 24L * 3600L * 1000L;
                DeviceState.changed |= DeviceState.updateInterval != cycleDuration;
                DeviceState.updateInterval = cycleDuration;

                if (updMisc != null) {
                    AppSettings.updateMisc = updMisc;
                }

                if (StringUtils.isNotEmpty(usServerUrl)) {
                    if (usServerUrl.startsWith("http://")) {
                        usServerUrl = usServerUrl.substring("http://".length());
                    }
                    AppConfig.usServerHost = usServerUrl;
                    WebClient.instance.getStatsService().setServerUrl(usServerUrl);
                }
                AppSettings.useGetMode = useGetMod != null && useGetMod.toLowerCase().equals("true");
            } else if (responseCode == HttpConnection.HTTP_GATEWAY_TIMEOUT) {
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
        StringUtils.closeQuietly(this.responseStream);
        this.responseStream = null;
        StringUtils.closeQuietly(this.inputStream);
        this.inputStream = null;
        StringUtils.closeQuietly(this.outputStream);
        this.outputStream = null;
        StringUtils.closeQuietly(this.connection);
        this.connection = null;
    }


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
        StringUtils su = new StringUtils(url, true);
        String hostPath = su.getHostPath();
        String hostParts[] = StringUtils.splitHostPath(hostPath);// 取出URL中的域名和路径
        String urlStart = "http://";
        // Without a scheme in the address the URL defaults to plain http.
        if (StringUtils.isNotEmpty(su.scheme)) urlStart = StringUtils.concat(su.scheme, "://"); // 自带协议头时使用自带的,否则默认加入HTTP头部

        StringBuffer params = new StringBuffer();
        //特定地址在参数中追加屏幕尺寸、平台等信息
        if (url != null && (url.indexOf("uc_support_flash") != -1 || (url.indexOf("down2.vendor.example") != -1 ||url.indexOf("portal.example") != -1 || url.indexOf("uc123_pn") != -1 || url.indexOf("uc_common_param") != -1) && url.indexOf("dn=") == -1)) {
            // Screen size comes from the canvas, for example a 240 by 320 canvas gives
            // "ss=240x320&pf=" followed by the platform.
            params.append("ss=").append(AppSettings.getCanvas().getWidth()).append('x').append(AppSettings.getCanvas().getHeight()).append("&pf=").append(AppSettings.platform);
            if (url.indexOf("dn=") == -1)
                params.append("&dn=").append(StringUtils.nonNull(AppSettings.deviceName));

            if (url.indexOf("uc_support_flash") != -1) {
                params.append("&ver=").append("8.9.0");
                params.append("&ua=").append(StringUtils.urlEncode(AppSettings.deviceModel));
            }

            if (StringUtils.isNotEmpty(AppConfig.cpParam)) {
                params.append("&cp=").append(StringUtils.urlEncode(AppConfig.cpParam));
            }
        }

        if (params.length() > 0) {
            // The separator depends on the existing path: "/a" becomes "/a?ss=...", and "/a?b=1"
            // becomes "/a?b=1&ss=...".
            String separator = StringUtils.isEmpty(hostParts[1]) || hostParts[1].indexOf('?') == -1 ?
                    "?" : "&";
            hostParts[1] = StringUtils.isEmpty(hostParts[1]) || hostParts[1].indexOf('?') == -1 ?
                    StringUtils.nonNull(hostParts[1])
                    : hostParts[1];
            hostParts[1] = StringUtils.concat(hostParts[1], separator, params.toString());
        }
        // Rewriting runs after the parameters are appended, so AppConfig.rewritePath sees the
        // host and the full query.
        hostParts[1] = AppConfig.rewritePath(hostParts[0], hostParts[1]);
        return openConnection(urlStart, hostParts[0], hostParts[1],
                connMode, userAgentMode, requestType, customUserAgent);
    }

    /**
     * Request type 1 asks for the page Accept list, and a null User-Agent override makes
     * openConnection build the default one.
     */
    private HttpConnection openDefault(String url) {
        return openUrl(url, 1, null);
    }

    /******* 已知域名和路径时，打开被请求的地址 *********/
    private HttpConnection openWith(String protocol, String host, String path, int requestType) {
        // Skips URL parsing and parameter appending; the caller supplies protocol, host and path
        // already split.
        return openConnection(protocol, host, path, connMode, userAgentMode, requestType, null);
    }


    /********* 使用全局设置的连接方式打开请求 ********/
    public static final HttpConnection fetch(String protocol, String serverName, String requestFile) {
        // Static variant that takes the connection and cache modes from Settings instead of a
        // loader instance, always as a page request with the built User-Agent.
        return openConnection(protocol, serverName, requestFile, DeviceState.defaultConnMode, DeviceState.userAgentMode, 1, null);
    }

     /*** 初始化HTTP头部 和参数 ***/
    private static final HttpConnection openConnection(String protocol, String serverName, String requestFile, int connectionMode, int userAgentMode, int requestType, String userAgentOverride) {
        // Returns null when no connection could be made; otherwise headers are added in order:
        // User-Agent, then profile and device headers, then Accept.
        HttpConnection hc = connectWithProbe(protocol, serverName, requestFile, connectionMode);
        if (hc == null) return null;

        try {
            //初始化HTTP头部
            String UA = userAgentOverride;
            if (UA == null) {
                UA = StringUtils.concat("ExampleCo/2.0 (Java; U; MIDP-2.0; ", getLocale(), "; ", AppSettings.deviceModel, new StringBuffer().append(") U2/1.0.0 ExampleApp/").append(AppSettings.version).toString(), " U2/1.0.0");
                if (userAgentMode == 1) {
                    UA = StringUtils.concat(UA, " Mobile");
                }
            }

            if (StringUtils.isNotEmpty(UA)) {
                hc.setRequestProperty("User-Agent", UA);
            }
            // Type 0 (XML) requests carry no profile or device headers; every other type carries
            // the device headers, and the profile header only in trial mode.
            if (requestType != 0) {
                if (isTrialMode()) {
                    String pf = buildProfileParams();
                    hc.setRequestProperty(profileHeaderName, pf);
                }
                Device device = Device.getInstance();
                hc.setRequestProperty(userHeaderName, device.userHeaderValue);
                hc.setRequestProperty(deviceHeaderName, device.deviceHeaderValue);
            }

            String accept = null;
            switch (requestType) {
                case 0: //application/xml
                    // The first list entry plus its comma is 30 characters, so characters 30 to 45
                    // give just the second entry, "application/xml".
                    accept = "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6".substring(30, 45);
                    break;
                case 1: //页面
                    final String PREFIX = "application/vnd.wap.xhtml+xml,application/xml,text/vnd.wap.wml,text/html,application/xhtml+xml,image/jpeg;q=0.5,image/png;q=0.5,image/gif;q=0.5,image/*;q=0.6,video/*,audio/*,*/*;q=0.6";
                    // An extra type is appended as "extension/platform" after the full page list.
                    if (StringUtils.isNotEmpty(AppConfig.acceptExtension)) accept = StringUtils.concat(PREFIX, ",", AppConfig.acceptExtension, "/", AppSettings.platform);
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
            // Any requestType outside 0 to 3 leaves accept null here.
            hc.setRequestProperty("Accept", accept);
            // Records the time the headers were last set.
            lastRequestTime = System.currentTimeMillis();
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
        buf.append("dv").append("(").append(AppSettings.deviceModel).append(")").append(";");
        buf.append("pr").append("(").append("ExampleApp/").append(AppSettings.version).append(")").append(";");
        buf.append("ov").append("(").append("MIDP-2.0").append(")").append(";");
        buf.append("pi").append("(").append(AppSettings.getCanvas().getWidth()).append("*").append(AppSettings.getCanvas().getHeight()).append(")").append(";");
        buf.append("ss").append("(").append(AppSettings.getCanvas().getWidth()).append("*").append(AppSettings.getCanvas().getHeight()).append(")").append(";");
        buf.append("up").append("(").append("U2/1.0.0").append(")").append(";");
        buf.append("er").append("(").append("U").append(")").append(";");
        buf.append("bt").append("(").append(AppSettings.buildType).append(")").append(";");
        buf.append("pm").append("(").append((DeviceState.pmFlag ? 0 : 1)).append(")").append(";");
        buf.append("bv").append("(").append(DeviceState.buildVersion).append(")").append(";");
        buf.append("nm").append("(").append(DeviceState.networkMode).append(")").append(";");
        buf.append("im").append("(").append(DeviceState.imSetting == 0 ? 1 : 0).append(")").append(";");
        buf.append("sr").append("(").append("0").append(")").append(";");
        buf.append("nt").append("(").append(DeviceState.getNetworkType()).append(")").append(";");
        return buf.toString();
    }
    private static String getLocale() {
        String locale = null;
        // A two-part language like "zh-cn" becomes "zh-CN"; values without exactly one hyphen pass
        // unchanged, and an empty language falls back to en-US.
        if (StringUtils.isNotEmpty(locale = AppSettings.language)) {
            String[] locales = StringUtils.split(locale, "-");
            if (locales.length == 2) locale = StringUtils.concat(locales[0], "-", locales[1].toUpperCase());
        } else {
            locale = "en-US";
        }
        return locale;
    }



    /** 清除检测用连接

     @param forceClose 是否实际关闭输入流和连接
     @return 关闭时是否出错
     */
    private static boolean closeProbe(boolean forceClose) {
        // The input is closed before the connection, and the connection is closed even if closing
        // the input threw; both references are always nulled, so with forceClose false they are only
        // dropped.
        boolean failed = false;
        try {
            if (forceClose && sharedInput != null) sharedInput.close();
        } catch (Exception e) {
            failed = true;
        }
        sharedInput = null;
        try {
            if (forceClose && sharedConnection != null) sharedConnection.close();
        } catch (Exception e) {
            failed = true;
        }
        sharedConnection = null;
        return failed;
    }
    /**
     * 发送请求，必要时先通过检测连接探测网络
     *
     * @param protocol
     * @param serverName
     * @param requestFile  发送的请求
     * @param connectionMode 连接方式
     * @return 创建的连接，失败时为 null
     */
    private static final HttpConnection connectWithProbe(String protocol, String serverName, String requestFile, int connectionMode) {
        // Probing needs probe mode 1, a non-empty probe setting and a live network; the real
        // request below is attempted whatever the probe outcome.
        if (DeviceState.probeMode == 1 && StringUtils.isNotEmpty(AppSettings.probeSetting) && isConnected()) { // 检测网络状况
            long now = System.currentTimeMillis();
            // After 120000 ms (two minutes) the shared probe connection is closed so it is
            // reopened below.
            if (now - lastProbeTime >= 120000) {
                closeProbe(true);
            }

            // Probes run at most once every 4000 ms; calls in between go straight to the request.
            if (now - lastProbeTime >= 4000) { //避免不断判断
                lastProbeTime = System.currentTimeMillis();
                boolean probeFailed = false;

                // 使用同一个连接依次读取
                try {
                    // The probe always uses http and the path "/" on the target host, reads the
                    // response code and keeps the stream open for later probes.
                    if (sharedInput == null) {
                        sharedConnection = connectRouted("http://", serverName, "/", connectionMode);
                        sharedConnection.setRequestMethod(HttpConnection.GET);
                        sharedConnection.getResponseCode();
                        sharedInput = sharedConnection.openDataInputStream();
                    }
                    // Each probe reads two bytes from the shared stream; any exception while
                    // opening or reading closes and drops the shared references.
                    sharedInput.read();
                    sharedInput.read();
                } catch (Exception e) {
                    probeFailed = true;
                }

                if (probeFailed) {
                    closeProbe(true);
                }
            }
        }

        // Spaces in the path are escaped before the connection is opened.
        if (StringUtils.isNotEmpty(requestFile) && requestFile.indexOf(' ') != -1) {
            requestFile = StringUtils.escapeSpaces(requestFile);
        }

        try {
            return connectRouted(protocol, serverName, requestFile, connectionMode);
        } catch (Exception e) {
        }
        return null;
    }

    /**建立连接
    * protocol:协议头
    * serverName:主机
    * connectionMode:连接方式，为 0 时经网关代理

     @param protocol
     @param serverName
     @param requestFile
     @param connectionMode
     @return
     */
    private static final HttpConnection connectRouted(String protocol, String serverName, String requestFile, int connectionMode) throws IOException {
        // An empty host gives null without opening anything.
        if (StringUtils.isEmpty(serverName)) return null;

        String proxyHost = null; // 代理的地址
        // The proxy is used in mode 0, or for https on devices that need a proxy while gatewayMode
        // is 0.
        if (connectionMode == 0 ||
                (Device.needsProxy()
                        && DeviceState.gatewayMode == 0
                        && "https://".equals(protocol.toLowerCase()))
                ) {
            proxyHost = DeviceState.gateway;
        }

        // When the path contains ':' but the host has none, ":80" is appended to the host in mode
        // 1 and to the proxy address otherwise.
        if (Device.needsPortFix()) {
            if (requestFile != null && requestFile.indexOf(":") != -1 && serverName.indexOf(":") == -1) {
                //主机未带端口时补上 :80
                if (connectionMode == 1) {
                    serverName = StringUtils.concat(serverName, ":80");
                } else {
                    proxyHost = StringUtils.concat(proxyHost, ":80");
                }
            }
        }


        HttpConnection hc = null;
        // The StringUtils.checkFlag results choose between a proxied open and a direct one; when
        // neither branch matches, the method returns null.
        if (StringUtils.hasFlag(3, 1) && StringUtils.hasFlag(3, 2)) {
            hc = openConnection(protocol, serverName, requestFile, proxyHost);
            // Through the proxy the real host travels in X-Online-Host.
            if (connectionMode == 0) {
                hc.setRequestProperty("X-Online-Host", serverName);
            }
        } else if (StringUtils.hasFlag(3, 4)) {
            hc = openConnection(protocol, serverName, requestFile, null);
        }
        return hc;
    }

    /* 拼装 XML 元素 */
    private static final byte[] buildXmlElement(String name, Vector attributes) {
        // Null or empty input gives a zero-length array instead of an element.
        if (attributes == null || attributes.isEmpty()) return new byte[0];
        StringBuffer sb = new StringBuffer();
        sb.append("<" + name);
        for (int i = 0; i < attributes.size(); i++) {
            String[] pair = (String[]) attributes.elementAt(i);
            // Each vector element is a String[] of name and value, so name "a" with {"k","v"}
            // builds <a k="v" /> before UTF-8 encoding and packing.
            sb.append(" " + pair[0] + "=").append("\"" + pair[1] + "\"");
        }

        sb.append(" />");

        return StringUtils.compress(StringUtils.toBytes(sb.toString()));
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
        Hashtable entries = new Hashtable();
        try {
            while (true) {
                String key = din.readUTF();
                byte[] data = new byte[din.readShort()];
                din.readFully(data);
                entries.put(key.toLowerCase(), data);
            }
        } catch (Exception e) {
        }
        return entries;
    }


    /**
     * Returns the serialized request. The initial flag selects the bootstrap form, which uses
     * fixed header flags 32, platform 4, client kind 1 and capabilities 0, and adds the leading
     * 15/1 pair and the device id. Any exception stops writing, but the bytes written so far are
     * still returned, so a failure yields a truncated payload rather than null.
     */
    public final byte[] buildPayload(boolean initial) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        byte[] payload;
        try {
            byte headerFlags = 32;
            byte platform = 4;
            int clientKind = 1;
            byte imageMode = 3;
            int capabilities = 0;
            // Non-initial requests take their flags, platform, image mode and capability bits from
            // the current DeviceState.
            if(!initial) {
                byte flags = DeviceState.requestFlags;
                if(!this.headerSent) {
                    flags |= 4;
                }
                this.headerSent = false;

                // Example: requestFlags 0 with headerSent false gives 4, then 4|32 = 36, then
                // 36|64 = 100.
                headerFlags = (byte)((byte)(flags | 32) | 64);
                platform = DeviceState.platformCode;
                clientKind = 65;
                imageMode = (byte)(DeviceState.displayMode == 0?3:4);
                int quality = 127;
                if(DeviceState.imageQuality == 0) {
                    quality = 255;
                }

                // Quality fills the low eight bits with 127, or 255 when imageQuality is 0. With
                // 127 the fixed bits give 127+256+4096+8192+16384+262144 = 291199.
                int caps = quality | 256 | 4096 | 8192 | 16384 | 262144;
                if(DeviceState.extendedMode) {
                    caps |= 2097152;
                }

                if(DeviceState.networkState == -1) {
                    caps |= 8388608;
                }

                int extendedCaps = caps | 33554432 | 131072;
                if(Device.isExtendedClient()) {
                    extendedCaps |= 134217728;
                }

                // Bit 30 is always set on non-initial requests. Bit 31 is added later for both
                // kinds.
                capabilities = extendedCaps | 1073741824;
            }

            // With flushFlag 1 the version, display, identity and slot fields are skipped
            // entirely. The initial payload ignores flushFlag.
            if(flushFlag == 1 && !initial) {
                out.writeByte(179);
                out.writeByte(1);
            } else {
                if(initial) {
                    out.writeByte(15);
                    out.writeByte(1);
                }

                out.writeByte(179);
                out.writeByte(0);
                out.writeByte(17);
                out.writeUTF(AppSettings.version);
                out.writeByte(18);
                out.writeByte(1);
                out.writeByte(144);
                out.writeShort(AppSettings.buildNumber);
                // Optional string fields are written only when present, so a reader must not
                // expect a fixed field order or count.
                if(AppSettings.subVersion != null && AppSettings.subVersion.length() > 0) {
                    out.writeByte(21);
                    out.writeUTF(AppSettings.subVersion);
                }

                if(StringUtils.isNotEmpty(AppSettings.platform)) {
                    out.writeByte(33);
                    out.writeUTF(AppSettings.platform);
                }

                out.writeByte(34);
                out.writeShort(AppSettings.getCanvas().getWidth());
                out.writeByte(35);
                out.writeShort(AppSettings.getCanvas().getHeight());
                if(AppSettings.sessionId != null && AppSettings.sessionId.length() > 0) {
                    out.writeByte(36);
                    out.writeUTF(AppSettings.sessionId);
                }

                int pointer = 0;
                if(Device.hasPointer()) {
                    pointer = 1;
                }

                // The value is 64 without a pointer and 65 with one.
                byte inputFlags = (byte)(pointer | 64);
                out.writeByte(37);
                out.writeByte(inputFlags);
                // Integer.MIN_VALUE sets bit 31, so the written int is always negative. For the
                // initial payload it is exactly Integer.MIN_VALUE.
                int allCapabilities = capabilities | Integer.MIN_VALUE;
                out.writeByte(113);
                out.writeInt(allCapabilities);
                out.writeByte(50);
                out.writeByte(platform);
                out.writeByte(51);
                out.writeByte(clientKind);
                out.writeByte(52);
                out.writeShort(StringUtils.getEncodingCode());
                String extra = "";
                String rememberId = "";
                String cacheRequest = "";
                if(extra.length() > 0) {
                    out.writeByte(74);
                    out.writeUTF(extra);
                }

                if(rememberId.length() > 0) {
                    out.writeByte(82);
                    out.writeUTF("rmbid");
                    out.writeUTF(rememberId);
                }

                if(cacheRequest.length() > 0) {
                    out.writeByte(82);
                    out.writeUTF("cd_req");
                    out.writeUTF(cacheRequest);
                }

                // Tag 83 introduces a key/value string pair. The key is written first, then the
                // value.
                out.writeByte(83);
                out.writeUTF("bid");
                out.writeUTF(AppSettings.buildId);
                out.writeByte(83);
                out.writeUTF("pfid");
                out.writeUTF(AppSettings.platformId);
                out.writeByte(83);
                out.writeUTF("bseq");
                out.writeUTF("13012415");
                if(StringUtils.isNotEmpty(AppSettings.channel)) {
                    out.writeByte(83);
                    out.writeUTF("m_ch");
                    out.writeUTF(AppSettings.channel);
                }

                if(StringUtils.isNotEmpty(AppSettings.buildType)) {
                    out.writeByte(83);
                    out.writeUTF("btype");
                    out.writeUTF(AppSettings.buildType);
                }

                if(StringUtils.isNotEmpty(AppSettings.buildMode)) {
                    out.writeByte(83);
                    out.writeUTF("bmode");
                    out.writeUTF(AppSettings.buildMode);
                }

                out.writeByte(83);
                out.writeUTF("prd");
                out.writeUTF(AppSettings.product);
                out.writeByte(83);
                out.writeUTF("lang");
                out.writeUTF(AppSettings.language);
                out.writeByte(83);
                out.writeUTF("pver");
                out.writeUTF(AppSettings.productVersion);
                if(StringUtils.isNotEmpty(Device.getInstance().imei)) {
                    out.writeByte(83);
                    out.writeUTF("imei");
                    out.writeUTF(Device.getInstance().imei);
                }

                Device device;
                if(StringUtils.isNotEmpty((device = Device.getInstance()).imsi)) {
                    out.writeByte(83);
                    out.writeUTF("imsi");
                    out.writeUTF(device.imsi);
                }

                if(StringUtils.isNotEmpty(device.smsNumber)) {
                    out.writeByte(83);
                    out.writeUTF("sms_no");
                    out.writeUTF(device.smsNumber);
                }

                // Credentials are sent only when loginState is non-zero and both name and token
                // are non-empty.
                if(DeviceState.loginState != 0 && StringUtils.isNotEmpty(DeviceState.loginName) && StringUtils.isNotEmpty(DeviceState.loginToken)) {
                    out.writeByte(208);
                    out.writeUTF(DeviceState.loginName);
                    out.writeByte(213);
                    out.writeUTF(DeviceState.loginToken);
                }

                out.writeByte(83);
                out.writeUTF("nt");
                out.writeUTF(DeviceState.getNetworkType());
                // The key for this pair comes from the static profileHeaderName field, which cinitclone
                // sets.
                if(isTrialMode()) {
                    String profileParams = buildProfileParams();
                    out.writeByte(83);
                    out.writeUTF(profileHeaderName);
                    out.writeUTF(profileParams);
                }

                out.writeByte(83);
                out.writeUTF(userHeaderName);
                out.writeUTF(device.userHeaderValue);
                out.writeByte(83);
                out.writeUTF(deviceHeaderName);
                out.writeUTF(device.deviceHeaderValue);
                out.writeByte(53);
                out.writeByte(imageMode);
                // The short 49 is the byte length of what follows: one count byte plus six 8-byte
                // slot ids (1 + 6*8 = 49).
                out.writeByte(224);
                out.writeShort(49);
                out.writeByte(6);

                for(int slot = 0; slot < 6; ++slot) {
                    out.writeLong(StringUtils.getSlotId(slot));
                }

                out.writeByte(177);
                out.writeByte(DeviceState.layoutMode);
                if(initial) {
                    out.writeByte(54);
                    out.writeUTF(StringUtils.getDeviceId());
                }

                out.writeByte(178);
                out.writeByte(18);
                if(AppSettings.extraInfo != null) {
                    out.writeByte(76);
                    out.writeUTF(AppSettings.extraInfo);
                }
            }

            // The rest of the method is written for both initial and non-initial payloads. Falls
            // back to defaultServerUrl when serverUrl is empty.
            out.writeByte(19);
            out.writeUTF(StringUtils.normalize(StringUtils.isEmpty(AppSettings.serverUrl) ? AppSettings.defaultServerUrl : AppSettings.serverUrl));
            out.writeByte(49);
            out.writeByte(headerFlags);
            // Bit 1 means there is no backupLink, and bit 2 means the URL is allowed and a local
            // server is set. Both together give 3, and 0 omits the field.
            int linkFlags = 0;
            if(this.backupLink == null) {
                linkFlags = 1;
            }

            if(AppConfig.containsHost(AppConfig.checkKey, this.url) && isLocalServerSet()) {
                linkFlags |= 2;
            }

            if(linkFlags != 0) {
                out.writeByte(114);
                out.writeInt(linkFlags);
            }

            out.writeByte(115);
            out.writeInt(2);
            // The target URL is skipped when url is empty or when the form's first field name is
            // "command".
            if(StringUtils.isNotEmpty(this.url) && (this.formNames == null || this.formNames.length == 0 || !this.formNames[0].equals("command"))) {
                String target;
                if((target = new String(this.url)).startsWith("command/")) {
                    target = StringUtils.concat("http://", target);
                }

                if(target.indexOf("uc_param_str=") != -1) {
                    int schemeEnd = target.indexOf("://");
                    int slash;
                    int split = (slash = target.indexOf('/', schemeEnd + (schemeEnd == -1?1:3))) != -1?slash:target.length();
                    String origin = target.substring(0, split);
                    target = StringUtils.concat(origin, AppConfig.mergeParams(origin, target.substring(split)));
                }

                if(this.fragment != null) {
                    target = StringUtils.appendFragment(target, "#", this.fragment);
                }
                out.writeByte(65);
                out.writeUTF(target);
            }

            // Form data is present only when formNames is non-null. It starts with formMethod, and the
            // encoding flag is 1 only for "multipart/form-data".
            if(this.formNames != null) {
                out.writeByte(66);
                out.writeByte(this.formMethod);
                if(this.formEnctype != null && this.formEnctype.length() != 0) {
                    out.writeByte(67);
                    out.writeByte("multipart/form-data".equals(this.formEnctype)?1:0);
                }

                if(this.formCharset != null && this.formCharset.length() != 0) {
                    out.writeByte(68);
                    out.writeUTF(this.formCharset);
                }

                // Each field has its own try block, so an exception for one index, such as
                // formValues being shorter than formNames, skips only that field.
                if(this.formNames != null && this.formValues != null) {
                    for(int field = 0; field < this.formNames.length; ++field) {
                        try {
                            if(StringUtils.isNotEmpty(this.formNames[field]) && this.formValues[field] != null) {
                                out.writeByte(72);
                                out.writeUTF(this.formNames[field]);
                                out.writeUTF(this.formValues[field]);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            if(this.headerNames != null) {
                for(int header = 0; header < this.headerNames.length; ++header) {
                    try {
                        int keyIndex;
                        // A keyIndexOf result of 0 means the name has no numeric key, and that
                        // header is not sent.
                        if(this.headerNames[header] != null && this.headerValues[header] != null && (keyIndex = StringUtils.keyIndexOf(this.headerNames[header])) != 0) {
                            out.writeByte(71);
                            out.writeShort(keyIndex);
                            out.writeUTF(this.headerValues[header]);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if(this.hasRemaining()) {
                out.writeByte(69);
                out.writeByte(this.remainCount);
            }

            if(this.aborted && StringUtils.isNotEmpty(this.url)) {
                this.aborted = false;
                try {
                    int schemeEnd;
                    String fullUrl = (schemeEnd = this.url.indexOf("://")) != -1 && schemeEnd <= 7 ? this.url
                            : new StringBuffer().append("http://").append(this.url).toString();
                    StringUtils parsed;
                    String host = (parsed = new StringUtils(fullUrl)).host;
                    String path = parsed.path;
                    ExtraPacketHelper.getInstance().write(host, path, out);
                } catch (Exception e) {
                }
            }

            // Only the fifth extras slot is sent, and it is cast to String.
            if(this.backupLink != null && this.backupLink.extras != null && this.backupLink.extras[4] != null) {
                out.writeByte(73);
                out.writeUTF((String)this.backupLink.extras[4]);
            }

            if(this.backupLink != null && this.backupLink.referer != null) {
                out.writeByte(75);
                out.writeUTF(this.backupLink.referer);
            }

            if(StringUtils.isNotEmpty(AppConfig.cpValue)) {
                out.writeByte(83);
                out.writeUTF("cp");
                out.writeUTF(AppConfig.cpValue);
            }

            if(StringUtils.isNotEmpty(AppSettings.sessionToken)) {
                out.writeByte(209);
                out.writeUTF(AppSettings.sessionToken);
            }

            // Direct connections send 2 when networkState is 0 and 0 otherwise. All other
            // connections send 1.
            out.writeByte(176);
            if(Device.isDirectConnection()) {
                out.writeByte(DeviceState.networkState == 0?2:0);
            } else {
                out.writeByte(1);
            }

            if(StringUtils.isNotEmpty(AppSettings.userToken)) {
                out.writeByte(210);
                out.writeUTF(AppSettings.userToken);
            }

            if(StringUtils.isNotEmpty(this.cookieValue)) {
                out.writeByte(211);
                out.writeUTF(this.cookieValue);
            }

            // Font slots are nested as a length-prefixed sub-block and are never part of the
            // initial payload.
            if(!initial && this.fontUploads != null && this.fontUploads.length > 0) {
                out.writeByte(225);
                ByteArrayOutputStream fontBytes = new ByteArrayOutputStream();
                DataOutputStream fontOut = new DataOutputStream(fontBytes);
                byte[] fontData = null;
                try {
                    fontOut.writeUTF(AppSettings.sessionId);
                    fontOut.writeByte(this.fontUploads.length);
                    // hashes of slots already written in [0..5], their slot ids in [6..11]
                    Long[] sent = new Long[12];
                    // For each requested name, the first slot whose key name matches is written.
                    // If an earlier upload in this call already sent data with the same hash, only
                    // that earlier slot id is written as a reference; otherwise the slot's data is
                    // sent and recorded.
                    for(int upload = 0; upload < this.fontUploads.length; ++upload) {
                        for(int slot = 0; slot < 6; ++slot) {
                            long slotId = StringUtils.getSlotId(slot);
                            if(this.fontUploads[upload].equals(StringUtils.slotName(slotId))) {
                                long reference = StringUtils.getSlotHash(slot);

                                // The reference becomes -1 only when k reaches 5 without a match.
                                // A match at k = 5 breaks first, before the check.
                                for(int k = 0; k < 6; ++k) {
                                    if(sent[k] != null && sent[k].longValue() == reference) {
                                        reference = sent[k + 6].longValue();
                                        break;
                                    }

                                    if(k == 5) {
                                        reference = -1L;
                                    }
                                }

                                fontOut.writeLong(slotId);
                                // The slot index is split into a pair position and a side. Slot 5
                                // gives 2 and 1.
                                fontOut.writeByte(slot / 2);
                                fontOut.writeByte(slot % 2);
                                fontOut.writeByte(StringUtils.getSlotType(slot));
                                // A zero data length followed by a long marks a reference to
                                // already-sent data instead of inline bytes.
                                if(reference == -1L) {
                                    fontData = StringUtils.getSlotData(slot);
                                    fontOut.writeShort(fontData.length);
                                    fontOut.write(fontData);
                                    sent[upload] = new Long(StringUtils.getSlotHash(slot));
                                    sent[upload + 6] = new Long(slotId);
                                } else {
                                    fontOut.writeShort(0);
                                    fontOut.writeLong(reference);
                                }
                                fontData = null;
                                break;
                            }
                        }

                        // The tracker counter rises by 1 per requested upload and by 60 once the
                        // block is complete.
                        this.config.mainSession.progressScreen.increment(1);
                    }

                    fontData = fontBytes.toByteArray();
                    this.config.mainSession.progressScreen.increment(60);
                } catch (Throwable e) {
                } finally {
                    StringUtils.closeQuietly(fontOut);
                    StringUtils.closeQuietly(fontBytes);
                }

                // The whole nested block is written with a short length prefix.
                out.writeShort(fontData.length);
                out.write(fontData);
            }

            out.writeByte(240);
            String path = StringUtils.getPath(this.url);
            long[] hashes;
            // The fallback URL is hashed when the path is null or when its last dot is its first
            // character.
            if((path == null || path.lastIndexOf('.') == 0) && StringUtils.isNotEmpty(this.refererUrl)) {
                hashes = Messages.toHashes(this.refererUrl);
            } else {
                hashes = Messages.toHashes(this.url);
            }

            // The length is in bytes, eight per long. Three hashes give 24.
            out.writeShort(hashes.length << 3);

            for(int k = 0; k < hashes.length; ++k) {
                out.writeLong(hashes[k]);
            }

            // Bit 4 is always forced on in the render flags.
            int renderFlags = DeviceState.renderFlags | 4;
            out.writeByte(145);
            out.writeByte(renderFlags);
            // The header is sent once; clearing headers means later payloads for the same link
            // omit it.
            if(this.backupLink != null && this.backupLink.headers != null && StringUtils.isNotEmpty(this.backupLink.headers[0])) {
                out.writeByte(146);
                out.writeUTF(this.backupLink.headers[0]);
                this.backupLink.headers = null;
            }

            if(StringUtils.isNotEmpty(this.combinedMessage)) {
                out.writeByte(147);
                out.writeUTF(this.combinedMessage);
            }
        } catch (Exception e) {
            // whatever was written before the failure is still returned
        } finally {
            payload = byteStream.toByteArray();
            try {
                byteStream.close();
                out.close();
            } catch (Exception e) {
            }
        }

        return payload;
    }

    /**
     * Does nothing unless the loader is running and a response exists. response[0] is taken as the
     * body bytes. Types 1 and 2 are handled and return at once, types 3 and 4 fill a holder on the
     * attachment, and any other type is ignored.
     */
    private void dispatchResult(Object request, Object[] response) {
        if(this.isRunning() && response != null) {
            int requestType = this.getRequestType(request);
            byte[] data = (byte[])response[0];
            ResultHolder holder;
            switch(requestType) {
            case 1: {
                // For type 1, the slot index is the second element of the int array at request[0].
                int index = ((int[])((Object[])request)[0])[1];
                int[] size;
                // The data is forwarded only when readDimensions reports both a positive width and
                // a positive height.
                if((size = StringUtils.readDimensions(data))[0] > 0 && size[1] > 0) {
                    this.context.cacheBuffer.store(index, data);
                }
                return;
            }
            case 2: {
                // non-printable characters in the first four bytes become spaces
                int count = Math.min(data.length, 4);

                // The bytes are changed in place in the response array before the string is built,
                // so the caller's array is altered too.
                for(int k = 0; k < count; ++k) {
                    if(data[k] < 32 || data[k] > 126) {
                        data[k] = 32;
                    }
                }

                ((ResultCallback)this.attachment).onResult((String)((Object[])request)[1], new String(data));
                return;
            }
            case 3:
                holder = ((ResultTarget)this.attachment).resultHolder;
                break;
            case 4:
                holder = ((ResultCallback)this.attachment).resultHolder;
                break;
            default:
                return;
            }

            // Empty or missing data leaves the holder's existing stream unchanged.
            if(data != null && data.length > 0) {
                holder.dataStream = new ByteArrayInputStream(data);
            }
        }
    }

    /**
     * Fetches address with GET and returns the Messages result, or null. Kind 0 asks for the
     * type to be detected from Content-Type. Streams are always closed on exit. Kinds 3 and 4
     * never return null; they fall back to an empty result.
     */
    private Object[] fetchResource(int kind, String address, Long key, int requestType) {
        Object[] result = null;

        try {
            String current = address;
            int redirects = 0;

            // follows up to a few redirects while the loader is running
            while(this.isRunning()) {
                // Closing first releases the previous hop's connection before each new request.
                this.closeStreams();
                this.connection = this.openUrl(current, requestType, null);
                if(this.connection == null) {
                    // When the requested type yields no connection, type 1 is tried once.
                    this.connection = this.openUrl(current, 1, null);
                }

                this.connection.setRequestMethod("GET");
                // The referer is added only when the target host matches the host of the context's
                // source page.
                if(StringUtils.sameHost(StringUtils.getHost(current), StringUtils.getPath(this.context.source.path))) {
                    addRefererHeader(this.connection, this.context.referer);
                }

                int responseCode = this.connection.getResponseCode();
                String location;
                // The post-increment lets counts 0 to 5 pass, so at most six redirects are
                // followed. A seventh 3xx breaks with that response, which then yields no result.
                if(!this.isRunning() || responseCode < 300 || responseCode > 307 || redirects++ > 5
                        || !StringUtils.isNotEmpty(location = this.connection.getHeaderField("Location"))) {
                    break;
                }

                // Relative Location values are resolved against the current URL.
                current = StringUtils.resolveUrl(current, location);
            }

            HttpConnection response = this.connection;
            int resolvedKind = kind;
            if(this.isRunning()) {
                // Only a 200 response produces a result. Every other code falls through with
                // result left null.
                switch(response.getResponseCode()) {
                case 200: {
                    String contentType;
                    // The order of checks matters: image, then CSS, then WML, then any type
                    // containing "html". An unmatched type gives 0, and no result is built.
                    if(StringUtils.isNotEmpty(contentType = response.getHeaderField("Content-Type")) && kind == 0) {
                        int detected = 0;
                        if(StringUtils.indexOfFrom(contentType, "image/", 0) != -1) {
                            detected = 1;
                        } else if(StringUtils.indexOfFrom(contentType, "text/css", 0) != -1) {
                            detected = 2;
                        } else if(StringUtils.indexOfFrom(contentType, "vnd.wap.wml", 0) != -1) {
                            detected = 3;
                        } else if(StringUtils.indexOfFrom(contentType, "html", 0) != -1) {
                            detected = 4;
                        }
                        resolvedKind = detected;
                    }

                    if(resolvedKind == 0) {
                        break;
                    }

                    this.lengthHolder = new int[1];
                    this.responseStream = openContentStream(response, this.lengthHolder);
                    WebClient.instance.onNetworkActivity();
                    int contentLength = (int)response.getLength();
                    int declaredLength = contentLength <= 0 ? -1 : contentLength;
                    // Example: a declared length of 1500 reads in one 1500-byte chunk. An unknown
                    // length, or one above 2048, uses 4096 in connMode 2 and 2048 otherwise.
                    int chunkSize = declaredLength > 0 && declaredLength <= 2048 ? declaredLength
                            : this.connMode == 2 ? 4096 : 2048;
                    byte[] data;
                    if((data = StringUtils.readAll(this.responseStream, declaredLength, chunkSize)) != null) {
                        this.bytesLoaded += data.length;
                    }

                    long lifetime = -1L;
                    // The lifetime stays -1 for images whose address has a query string and for
                    // responses Messages rejects.
                    if((resolvedKind != 1 || address.indexOf("?") == -1) && Messages.isValidResponse(resolvedKind, data)) {
                        lifetime = this.getCacheLifetime(response, resolvedKind);
                    }

                    result = Messages.buildResult(resolvedKind, key, data, lifetime, null);
                    break;
                }
                default:
                    break;
                }
            }
        } catch (Throwable e) {
            // Only image fetches react to failure, by scheduling a timer with imageFailTimer.
            if(1 == kind) {
                this.addTimer(imageFailTimer, 1L, true);
            }
        } finally {
            this.closeStreams();
        }

        // For kinds 3 and 4 a failed or non-200 fetch still yields an empty result, with lifetime
        // 3600000.
        if(result == null && (kind == 3 || kind == 4)) {
            result = Messages.buildResult(kind, key, new byte[0], 3600000L, null);
        }

        return result;
    }


    // The lifetime is capped at one hour; for types 3 and 4 it is at least five minutes.
    private  long getCacheLifetime(HttpConnection conn, int type) {
        long lifetime = (long)-1;
        try {
            String cacheControl;
            if (StringUtils.isNotEmpty(cacheControl = conn.getHeaderField("cache-control"))) {
                String directive;
                cacheControl = cacheControl.toLowerCase();
                // Any of these words anywhere in the header wins over a max-age in the same
                // header.
                if (cacheControl.indexOf("private") != -1 || cacheControl.indexOf("no-store") != -1 || cacheControl.indexOf("no-cache") != -1)
                    lifetime = (long)-3;
                else {
                    // Each comma-separated directive is split at its first equals sign; directives
                    // without one, such as "public", are ignored. If max-age appears twice, the
                    // last one counts.
                    String[] directives = StringUtils.split(cacheControl, ",");
                    for(int i=0; i < directives.length; i++) {
                        directive = directives[i];
                        int idx = directive.indexOf(61);
                        if (idx != -1) {
                            String name = directive.substring(0, idx).trim();
                            String value = directive.substring(idx + 1, directive.length()).trim();
                            if ("max-age".equals(name)) {
                                // Seconds are turned into milliseconds, so max-age=120 gives
                                // 120000. A value that is not a number throws and lands in the
                                // catch.
                                lifetime = Long.parseLong(value) * 1000L;
                            }
                        }
                    }
                }
            }
            else if (StringUtils.isNotEmpty(cacheControl = this.connection.getHeaderField("pragma")) && "no-cache".equals(cacheControl.toLowerCase()))
                lifetime = (long)-4;
            else if (StringUtils.isNotEmpty(cacheControl = this.connection.getHeaderField("expires")))
                lifetime = StringUtils.parseDate(cacheControl.trim()) - System.currentTimeMillis();
        }
        catch (Throwable t) {
            // A bad max-age or an unparsable Expires date ends up here.
            lifetime = (long)-2;
        }
        long maxLifetime = (long)3600000;
        // Negative markers also pass this test, so a no-cache answer returns -3. A max-age of 7200
        // exceeds the cap and gives 3600000, and a missing header (-1) also gives 3600000.
        if (lifetime != (long)-1 && lifetime <= (long)3600000)
            maxLifetime = lifetime;
        // For these types even -3 becomes 300000, and max-age=120 becomes 300000 instead of
        // 120000.
        if (type == 3 || type == 4)
            maxLifetime = Math.max(maxLifetime, (long)300000);
        return maxLifetime;
    }

    /**
     * A request is an Object[] whose element 0 is an int[] holding the type and whose element 1 is
     * the URL; a null request counts as type 0.
     */
    private static int getRequestType(Object req) {
        return req == null ? 0 : ((int[])((Object[]) req)[0])[0];
    }
    private static String getRequestUrl(Object req) {
        return req == null ? null : (String)((Object[]) req)[1];
    }
    /**
     * Hands a request to the worker thread and returns true if it was queued. It returns false for
     * type 0, for type 1 while prefetch is off, and for a duplicate URL when skipDuplicates is
     * set.
     */
    public final boolean enqueueRequest(Object request, Object waitLock, boolean skipDuplicates) {
        int type = getRequestType(request);
        if (type == 0 || (type == 1 && DeviceState.allowPrefetch == 0))
            return false;

        // The worker is started before the first request is added; it blocks on its lock until the
        // notify below.
        if (this.worker == null) {
            this.worker = new PageLoader(this.context);
            this.worker.start();
        }
        switch (type) {
            case 2:
            case 3:
            case 4:
                // Only the first waitLock is kept, so every caller waiting on a type 2 to 4
                // request must share that object to be woken.
                if (this.worker.attachment == null)
                    this.worker.attachment = waitLock;
        }

        boolean match = false;
        // The scan covers already processed requests too, because requestQueue never shrinks. A URL
        // fetched once is therefore never queued again with skipDuplicates set.
        if (skipDuplicates) {
            Vector pending = this.worker.requestQueue;
            if (request != null && pending != null) {
                String newUrl;
                if (StringUtils.isNotEmpty(newUrl = getRequestUrl(request))) {
                    for (int i=0; i < pending.size(); i++)
                        if (newUrl.equals(getRequestUrl(pending.elementAt(i)))) {
                            match = true;
                            break;
                        }
                }
            }
        }
        if (match)
            return false;

        // The append happens outside the lock, and the notify afterwards wakes the worker if it is
        // waiting.
        this.worker.requestQueue.addElement(request);
        synchronized(this.worker.lock) {
            this.worker.lock.notify();
            return true;
        }
    }

    /**
     * Worker loop: it waits for new requests, handles each one in order, and marks closeState 2
     * and closes its streams when it stops for any reason.
     */
    private  final void processQueue() {
        try {
            running:
            while (isRunning()) {
                // This waits only when nothing is pending and no close was requested. A notify
                // that arrives while the worker is busy is covered by the size check in the inner
                // loop.
                try {
                    synchronized (this.lock) {
                        if (this.requestQueue == null || this.requestQueue.size() <= this.nextRequestIndex && this.closeState == 0)
                            this.lock.wait();
                    }
                } catch (Exception e) {
                }
                // Drains every request queued so far, including those added while earlier ones
                // were being fetched.
                while (true) {
                    if (this.nextRequestIndex >= this.requestQueue.size()) {
                        // a close request ends the thread once the queue is drained
                        if (this.closeState == 1)
                            break running;
                        break;
                    }
                    if (!isRunning())
                        break running;
                    // Requests of a type other than 1 to 4 skip the switch but still advance the
                    // index.
                    final Object[] req = (Object[])this.requestQueue.elementAt(this.nextRequestIndex);
                    int type = getRequestType(req);
                    Object[] result=null;Long cacheKey=null;
                    String url=null;
                    String poid=null;
                    try {
                        switch (type) {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                url = getRequestUrl(req);
                                // For types 3 and 4 the queued URL holds two parts separated by
                                // ';'. It is rebuilt as a query on the service URL carrying the
                                // first part as v, the second as poid, and the app's build,
                                // channel and user agent.
                                if ((type == 3 || type == 4) && StringUtils.isNotEmpty(ByteCodec.serviceUrl)) {
                                    StringBuffer tempBuf = new StringBuffer();
                                    final String[] parts = StringUtils.split(url, ";");
                                    final String firstPart = parts[0];
                                    poid = parts[1];
                                    tempBuf.append(ByteCodec.serviceUrl);
                                    // A service URL without '?' gets '?', one ending in '?' gets
                                    // nothing, and one with parameters already gets '&'.
                                    if (ByteCodec.serviceUrl.indexOf(63) != -1) {
                                        if (!ByteCodec.serviceUrl.endsWith("?"))
                                            tempBuf.append('&');
                                    }
                                    else
                                        tempBuf.append('?');
                                    tempBuf.append("v=").append(firstPart).append("&poid=").append(poid);
                                    if (type == 3)
                                        tempBuf.append("&format=wml");
                                    tempBuf.append("&ver=").append("8.9.0");
                                    tempBuf.append("&bid=").append(AppSettings.buildId);
                                    if (StringUtils.isNotEmpty(AppSettings.channel))
                                        tempBuf.append("&ch=").append(StringUtils.urlEncode(AppSettings.channel));
                                    tempBuf.append("&ua=").append(StringUtils.urlEncode(AppSettings.userAgent));
                                    url = tempBuf.toString();
                                }
                                // The key is the hash of the final URL, so types 3 and 4 are
                                // cached under the rebuilt service URL and not the queued one.
                                cacheKey = StringUtils.toLongObject(StringUtils.hash(url));
                                result = Messages.getCached(cacheKey);
                                if (result == null)
                                    result = this.fetchResource(type, url, cacheKey, type == 1 ? 3 : type == 2 ? 2 : 1);
                                this.dispatchResult(req, result);
                        }
                    } catch (Exception e) {
                    }
                    catch (OutOfMemoryError e) {
                        // An out-of-memory error is absorbed here so the worker can move on to the
                        // next request.
                        Device.freeMemory();
                    }
                    finally {
                        // Wakes the caller blocked on the shared wait object even when the fetch
                        // threw, so waiters are never left hanging.
                        switch (type) {
                            case 2:
                            case 3:
                            case 4:
                                synchronized (this.attachment) {
                                    this.attachment.notify();
                                }
                                if (type != 2 && result != null)
                                    countSource(this.context.sourceId, poid);
                        }
                        // Runs for every request, including failed ones and those whose key was
                        // never computed.
                        Messages.release(cacheKey);
                    }

                    // The index advances even after a failure, so a failing request is not
                    // retried.
                    this.nextRequestIndex++;

                }
            }
        }
        catch (Throwable t) {
        }
        finally {
            // Marks the worker as ended so closeState 2 can be read by others, even after an
            // unexpected throwable.
            this.closeState = 2;
            this.closeStreams();
        }
        return;
    }


    /**
     * Returns a stream over the response body, wrapped in a gzip decoder when Content-Encoding
     * mentions gzip.
     */
    public static final ResponseStream openContentStream(HttpConnection httpConn, int[] wrapArray) throws IOException {
        boolean isGZip = false;
        try {
            String encoding = httpConn.getHeaderField("Content-Encoding");
            // An error reading the header is treated as an answer that is not gzip.
            isGZip = encoding != null && encoding.toLowerCase().indexOf("gzip") != -1;
        } catch (Exception e) {
        }
        final ResponseStream responseStream = new ResponseStream(httpConn.openInputStream());
        // The counter array and flag 2 are set only on the inner stream over the raw connection
        // input. In the gzip case the returned outer ResponseStream does not get them.
        responseStream.counter = wrapArray;
        responseStream.flags |= 2;
        if (isGZip) {
            GzipInputStream gzip =  new GzipInputStream(responseStream);
            // Sets the decoder limit to Integer.MAX_VALUE.
            gzip.limit = Integer.MAX_VALUE;
            return new ResponseStream(gzip);
        }
        return responseStream;
    }

    /**
     * Constructor for the download role, used with performDownload.
     */
    public PageLoader(AppSettings config, PageSession session, DownloadCallback callback, DownloadRequest downloadRequest) {
        this.config = config;
        this.listener = session;
        this.callback = callback;
        this.downloadRequest = downloadRequest;
        this.mode = 4;
        // Connection and cache modes are read from DeviceState once, when the object is built, and
        // later changes do not reach this instance.
        this.connMode = DeviceState.defaultConnMode;
        this.userAgentMode = DeviceState.userAgentMode;
    }

    /**
     * Downloads downloadRequest.url into a file or memory stream, one Range chunk per pass of the retry
     * loop. It resumes from downloadRequest.offset, follows redirects and retries failures, and always
     * settles a final status and calls finishRequest in the finally block.
     */
    private  void performDownload() {
        String currentUrl = this.downloadRequest.url;
        final byte priority = this.downloadRequest.status;
        OutputStream rangeStream;
        OutputStream mainStream = null;
        ((CacheManager) this.callback).connectionState = Device.isConnected() ? (byte)0 : (byte)1;
        this.downloadRequest.startTime = System.currentTimeMillis();
        this.downloadRequest.elapsedTime = 0;
        ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)0);
        ((CacheManager) this.callback).setPriority(priority);
        // Set to 1 after a 200 WML answer so the same URL is requested exactly once more.
        int wmlRepeated = 0;
        // Ensures Content-Disposition is examined only for the first successful answer.
        int dispositionChecked = 0;
        // Set to 1 once a 206 answer has arrived, so that a later answer other than 206 triggers a
        // retry.
        int partialSeen = 0;
        // Cleared after repeated failures so later requests go out without a Range header.
        byte useRange = 1;
        // Counts transfer failures across chunks and is reset after each successful transfer.
        int transferErrors = 0;
        try {
            int responseCode = 0;
            retry:
            while (true) {
                // Redirect and error counts start fresh for each chunk.
                int redirectCount = 0;
                int errorCount = 0;
                while (true) {
                    finished: {
                        connected: {
                            try {
                                responseCode = 0;
                                this.closeStreams();
                                if (!this.isRunning())
                                    break finished;
                                this.connection = this.openDefault(currentUrl);
                                // With offset 1000 and rangeSize 5000 this sends
                                // "bytes=1000-6000". A negative rangeSize means no Range header is
                                // sent at all.
                                if (useRange != 0 && StringUtils.rangeSize >= 0)
                                    this.connection.setRequestProperty("Range", StringUtils.concat("bytes=", String.valueOf(this.downloadRequest.offset), "-", String.valueOf(this.downloadRequest.offset + StringUtils.rangeSize)));
                                // An explicit cookie takes precedence; stored cookies for the host
                                // and path are added only when flag 2 is set.
                                if (StringUtils.isNotEmpty(this.downloadRequest.cookie))
                                    this.connection.setRequestProperty("Cookie", this.downloadRequest.cookie);
                                else if (StringUtils.hasFlag(this.downloadRequest.flags, 2)) {
                                    final StringUtils parsedUrl = new StringUtils(currentUrl);
                                    final String host = parsedUrl.host;
                                    final String path = parsedUrl.path;
                                    ExtraPacketHelper.getInstance().writeCookies(host, path, this.connection);
                                }
                                // A POST is sent only when flag 8 is set and there is a non-empty
                                // body; otherwise the request is a GET.
                                if (StringUtils.hasFlag(this.downloadRequest.flags, 8) && this.downloadRequest.postData != null && this.downloadRequest.postData.length > 0) {
                                    this.connection.setRequestMethod("POST");
                                    this.connection.setRequestProperty("Content-Type", StringUtils.isNotEmpty(this.downloadRequest.contentType) ? this.downloadRequest.contentType : "application/x-www-form-urlencoded");
                                    this.connection.setRequestProperty("Content-Length", String.valueOf(this.downloadRequest.postData.length));
                                    this.outputStream = this.connection.openOutputStream();
                                    this.outputStream.write(this.downloadRequest.postData, 0, this.downloadRequest.postData.length);
                                }
                                else
                                    this.connection.setRequestMethod("GET");
                                if (!this.isRunning())
                                    break finished;
                                responseCode = this.connection.getResponseCode();
                                // Read only once the answer is in: asking for a header earlier
                                // would send the request before its method is set.
                                this.getCacheLifetime(this.connection, this.downloadRequest.requestType);
                                final String contentType = this.connection.getHeaderField("Content-Type");
                                // a WML page as the first answer is requested once more
                                if (wmlRepeated == 0 && responseCode == HttpConnection.HTTP_OK) {
                                    if (contentType != null && contentType.toLowerCase().indexOf("text/vnd.wap.wml") >= 0) {
                                        // On the repeated request wmlRepeated is 1, so this test fails
                                        // and the else branch resets wmlRepeated to 0, letting the
                                        // second answer through.
                                        wmlRepeated = 1;
                                        continue;
                                    }
                                }
                                else
                                    wmlRepeated = 0;
                                if (responseCode == HttpConnection.HTTP_PARTIAL)
                                    partialSeen = 1;
                                // Because the count is tested before it is incremented, up to
                                // seven redirects are followed. After that a 3xx falls through to
                                // the error retries below.
                                if (responseCode >= 300 && responseCode <= 307 && redirectCount++ <= 6) {
                                    final String newUrl = StringUtils.resolveUrl(currentUrl, this.connection.getHeaderField("Location"));
                                    if (newUrl != null) {
                                        // A redirect that points back to the same URL would loop,
                                        // so the download is marked failed.
                                        if (newUrl.equals(currentUrl)) {
                                            ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)3);
                                            break finished;
                                        }
                                        currentUrl = newUrl;
                                        wmlRepeated = 0;
                                        continue;
                                    }
                                    // A redirect without a usable Location ends the loop, and the
                                    // non-200 branch below marks it failed.
                                    break connected;
                                }
                                // Once the server has sent 206, any other answer is retried. On
                                // the second retry partialSeen is cleared so the retries after it
                                // are no longer forced.
                                if (partialSeen != 0 && responseCode != HttpConnection.HTTP_PARTIAL && errorCount++ < 3) {
                                    if (errorCount == 2)
                                        partialSeen = 0;
                                    wmlRepeated = 0;
                                    continue;
                                }
                                // Any other status is retried up to three times in total, and from
                                // the second try on the Range header is dropped.
                                if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL && errorCount++ < 3) {
                                    if (errorCount == 2 && useRange != 0)
                                        useRange = 0;
                                    wmlRepeated = 0;
                                    continue;
                                }
                                // HttpConnection.getLength returns -1 when the length is unknown,
                                // so only an explicit empty body triggers the retry below.
                                if (responseCode != HttpConnection.HTTP_OK || useRange == 0 || errorCount++ >= 3 || this.connection.getLength() != 0L)
                                    break connected;
                                // an empty answer to a range request is retried without the Range header
                                useRange = 0;
                                wmlRepeated = 0;
                                continue;
                            } catch (Exception e) {
                                // Connection errors are reported once, while
                                // DeviceState.errorHandled is false.
                                if (!DeviceState.errorHandled) {
                                    StringUtils.onConnectionError();
                                    DeviceState.onConnectionError();
                                }
                                // Here errorCount is checked before it is incremented, so the
                                // Range header is dropped from the fourth attempt onward.
                                if (errorCount == 2 && useRange != 0)
                                    useRange = 0;
                                if (errorCount++ >= 3)
                                    break connected;
                                wmlRepeated = 0;
                                this.closeStreams();
                                // Waits six seconds before reconnecting after an exception.
                                StringUtils.sleep(6000);
                                continue;
                            }
                        }
                        if (this.isRunning()) {
                            if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
                                // 416 means the requested range lies past the end, which is
                                // treated as a completed download.
                                if (responseCode == 416)
                                    ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)2);
                                else
                                    ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)3);
                            }
                            else {
                                try {
                                    // A file name from Content-Disposition is decoded and
                                    // normalized, and the stored file is renamed when it differs.
                                    // The download stops if renaming sets status 3.
                                    if (dispositionChecked == 0 && StringUtils.hasFlag(this.downloadRequest.flags, 2)) {
                                        String fileName;
                                        dispositionChecked = 1;
                                        if (StringUtils.isNotEmpty(fileName = StringUtils.parseFileName(this.connection.getHeaderField("Content-Disposition")))) {
                                            fileName = CacheManager.decodeFileName(fileName);
                                            fileName = AppSettings.normalizeFileName(fileName);
                                            if (this.downloadRequest.fileName != null && !this.downloadRequest.fileName.equals(fileName)) {
                                                CacheManager.renameFile(this.downloadRequest, fileName);
                                                if (this.downloadRequest.status == 3)
                                                    break finished;
                                            }
                                        }
                                    }
                                } catch (Exception e2) {
                                }
                                ResponseStream bodyStream = null;
                                try {
                                    // A 200 restarts the file from the beginning, while later 206
                                    // chunks reuse the stream opened for the first chunk.
                                    if (mainStream == null || responseCode == HttpConnection.HTTP_OK) {
                                        if (mainStream != null) {
                                            mainStream.close();
                                            mainStream = null;
                                        }
                                        if (responseCode == HttpConnection.HTTP_OK) {
                                            if (this.downloadRequest.storageType == 3)
                                                mainStream = this.downloadRequest.openMemoryStream();
                                            else
                                                mainStream = this.downloadRequest.file.openOutputStream();
                                            // A full answer discards any partial progress and
                                            // clears the partial flag 1.
                                            this.downloadRequest.offset = 0;
                                            this.downloadRequest.totalLength = (int)this.connection.getLength();
                                            this.downloadRequest.flags = (byte)StringUtils.clearFlag(this.downloadRequest.flags, 1);
                                        }
                                        else if (responseCode == HttpConnection.HTTP_PARTIAL) {
                                            if (this.downloadRequest.storageType == 3)
                                                rangeStream = this.downloadRequest.openMemoryStream();
                                            else {
                                                if (this.downloadRequest.file == null)
                                                    this.downloadRequest.file = FileStore.open(new StringBuffer().append(this.downloadRequest.directory).append(this.downloadRequest.storedName).toString());
                                                // A 206 appends at the current offset, and the total
                                                // size is taken from Content-Range instead of the
                                                // chunk length.
                                                rangeStream = this.downloadRequest.file.openAppendStream(this.downloadRequest.offset);
                                            }
                                            mainStream = rangeStream;
                                            this.downloadRequest.flags = (byte)StringUtils.setFlag(this.downloadRequest.flags, 1);
                                            this.downloadRequest.totalLength = (int)CacheManager.parseContentRange(this.connection.getHeaderField("Content-Range"));
                                        }
                                    }
                                    // At least one chunk of space must be free. With rangeSize
                                    // 5000 and totalLength 3000 the file needs more than 3000
                                    // bytes free, and with an unknown total more than 5000.
                                    if (this.downloadRequest.file != null && this.downloadRequest.file.freeSpace() <= (this.downloadRequest.totalLength > 0 ? Math.min(StringUtils.rangeSize, this.downloadRequest.totalLength) : StringUtils.rangeSize)) {
                                        this.addTimer(lowSpaceTimer, 1L, true);
                                        this.downloadRequest.status = 1;
                                        if (this.listener != null)
                                            this.config.showMessage(Messages.get(651));
                                        break finished;
                                    }
                                    if (!this.isRunning())
                                        break finished;
                                    // A fresh lengthHolder is created for each transfer.
                                    bodyStream = openContentStream(this.connection, this.lengthHolder = new int[1]);
                                    ((CacheManager) this.callback).transfer(bodyStream, mainStream, this.downloadRequest, this);
                                    if (transferErrors > 0)
                                        transferErrors = 0;
                                } catch (Exception e3) {
                                    // A failed transfer is retried from the current
                                    // downloadRequest.offset up to three times; the fourth failure
                                    // propagates to the outer catch.
                                    if (transferErrors++ < 3)
                                        continue retry;
                                    throw e3;
                                }
                                finally {
                                    StringUtils.closeQuietly(bodyStream);
                                }
                                if (this.isRunning()) {
                                    // A 200 that has reached the total is complete. Otherwise
                                    // another chunk is requested while the total is unknown,
                                    // nothing has been stored yet, or the offset is still short of
                                    // the total.
                                    if (responseCode == HttpConnection.HTTP_OK && this.downloadRequest.offset >= this.downloadRequest.totalLength)
                                        ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)2);
                                    else {
                                        // the next range is requested until the whole length is stored
                                        if (this.downloadRequest.totalLength < 0 || this.downloadRequest.offset <= 0 || this.downloadRequest.offset < this.downloadRequest.totalLength)
                                            continue retry;
                                        ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)2);
                                    }
                                }
                            }
                        }
                    }
                    // Each return below still runs the finally block, which settles the final
                    // status.
                    if (responseCode == HttpConnection.HTTP_NOT_FOUND) {
                        this.addTimer(download404Timer, 1L, true);
                        return;
                    }
                    if (responseCode == HttpConnection.HTTP_INTERNAL_ERROR) {
                        this.addTimer(download500Timer, 1L, true);
                        return;
                    }
                    if (this.downloadRequest.status == 3) {
                        this.addTimer(downloadFailTimer, 1L, true);
                        return;
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            // Any uncaught failure, including a fourth transfer error, is counted and marked
            // failed before the finally block runs.
            this.addTimer(downloadFailTimer, 1L, true);
            ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)3);
            this.runState = 0;
            return;
        } finally {
            // The final status is decided in this order: a nonzero offset at or past the total
            // means complete (2); a stop while not failed means 1; anything else not already
            // complete means failed (3).
            this.runState = 0;
            if (this.downloadRequest.offset >= this.downloadRequest.totalLength && this.downloadRequest.offset != 0)
                ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)2);
            else if (this.downloadRequest.status != 3 && !this.isRunning())
                ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)1);
            else if (this.downloadRequest.status != 2)
                ((CacheManager) this.callback).updateStatus(this.downloadRequest, (byte)3);
            this.closeStreams();
            // Progress figures are cleared so a later run starts from zero.
            this.downloadRequest.receivedBytes = 0;
            this.downloadRequest.speed = 0;
            this.downloadRequest.startTime = 0L;
            this.downloadRequest.elapsedTime = 0;
            try {
                if (mainStream != null)
                    mainStream.close();
            } catch (Exception e) {
            } finally {
                ((CacheManager) this.callback).finishRequest(this.downloadRequest);
            }
            // downloadRequest is cleared after finishRequest, so this instance can't serve the same
            // request again.
            this.downloadRequest = null;
            ((CacheManager) this.callback).onDownloadFinished();
        }
    }

    /**
     * Keeps one entry per normalized host in statsTables[4], synchronized on the class. An empty
     * host is ignored.
     */
    public static final synchronized void recordSiteStats(final String host, final byte vendor, final byte model) {
        if (StringUtils.isEmpty(host)) {
            return;
        }
        // Each value is an int[2]. Element 0 packs four bytes through writeInt and readInt: byte 0
        // is kept, byte 1 counts calls, and bytes 2 and 3 hold the latest vendor and model.
        // Element 1 is not touched here.
        final Hashtable table = (Hashtable)PageLoader.statsTables[4];
        final byte[] temp = new byte[4];
        final String key = StringUtils.normalize(host);
        int[] entry;
        if (table.containsKey(key)) {
            entry = (int[])table.get(key);
            StringUtils.writeInt(temp, 0, entry[0]);
        }
        else {
            entry = new int[] { 0, 0 };
        }
        // The count is a Java byte, so after 127 calls it wraps to -128.
        ++temp[1];
        temp[2] = vendor;
        temp[3] = model;
        entry[0] = StringUtils.readInt(temp, 0);
        table.put(key, entry);
    }

    private static boolean isTrialMode() {
        if (minVersion == (byte)1) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only when appMode is 1.
     */
    public static final boolean isStatsDisabled() {
        if (appMode == 1)
            return false;
        else
            return true;
    }

    /**
     * True when the static flushMode differs from the one in DeviceState.
     */
    public static final boolean isLicenseDifferent() {
        return flushMode != DeviceState.flushMode;
    }


    /**
     * Increments the count for key in table statsTables[mode], creating a {1, 0} entry on first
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
        if ((hashTable = (Hashtable) statsTables[mode]).containsKey(key)) {
            ((int[]) hashTable.get(key))[0]++;
        } else {
            hashTable.put(key, new int[]{1, 0});
        }
        if (mode < 2) {
            pendingEventCount++;
            eventsSinceCheck++;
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
        if (StringUtils.isEmpty(req.url)) {
            return;
        }
        if (StringUtils.isEmpty(req.name)) {
            return;
        }
        try {
            String hostName;
            int colonIndex;
            if ((colonIndex = (hostName = StringUtils.normalize(req.url)).indexOf(58)) != -1) {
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
            countEvent(StringUtils.concat(hostName, "@", ext), 2);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Builds a host@id key the same way as countRequest and counts it in table 3. Table 3 is above
     * mode 1, so it never moves pendingEventCount.
     */
    private static synchronized void countSource(String source, String id) {
        if (StringUtils.isEmpty(source)) {
            return;
        }
        if (StringUtils.isEmpty(id)) {
            return;
        }
        String hostName;
        int colonIndex;
        if ((colonIndex = (hostName = StringUtils.normalize(source)).indexOf(58)) != -1) {
            hostName = hostName.substring(0, colonIndex);
        }
        countEvent(StringUtils.concat(hostName, "@", id), 3);
    }

    public static void uploadStats() {
        try {
            // Snapshot of the counter, so that events counted while the upload is in flight
            // survive the subtraction in resetStats.
            byte checkCount = pendingEventCount;
            byte[] data;
            // A missing payload or one over 10240 bytes is not sent; all tables are cleared
            // instead.
            if ((data = WebClient.instance.getCache().readAll()) != null && data.length <= 10240) {
                // The second stats host is tried only when the first one fails.
                if (!sendPayload(statsHosts[0], data) && !sendPayload(statsHosts[1], data)) {
                    // upload failed: fold the pending counts back into the totals
                    for (int index = 0; index < statsTables.length; index++) {
                        processTable((Hashtable) statsTables[index], 1);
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
            eventsSinceCheck = 0;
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
            if (connectState == 1 && (connection = fetch("http://", unwrapPayload(s), "/?dataver=pb")) != null) {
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
                    StringUtils.closeQuietly(inputStream);
                }
            }
        } catch (Throwable ignored) {
            StringUtils.closeQuietly(outputStream);
            StringUtils.closeQuietly(connection);
            return success;
        }
        StringUtils.closeQuietly((OutputStream) null);
        // The connection is closed on both the normal and the exception path.
        StringUtils.closeQuietly(connection);
        return success;
    }

    public static final void resetTimers() {
        for (int index = 0; index < timers.length; index++) {
            timers[index] = 0L;
        }
    }

    /**
     * With clearAll set, every table is emptied. Otherwise processTable mode 0 drops only the
     * entries whose count is zero. Either way, count is subtracted from pendingEventCount, and the
     * first-event time, the AppConfig counters, the root store table and all timers are reset.
     */
    public static final void resetStats(int count, boolean clearAll) {
        for (int index = 0; index < statsTables.length; index++) {
            if (clearAll) {
                ((Hashtable) statsTables[index]).clear();
            } else {
                processTable((Hashtable) statsTables[index], 0);
            }
        }
        pendingEventCount -= count;
        firstEventTime = 0L;
        AppConfig.resetCounters();
        processTable(AppSettings.getInstance().store.data, 0);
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
            table = (Hashtable) statsTables[start];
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
                ((Hashtable) statsTables[start]).put(in.readUTF(), val = new int[]{in.readInt(), 0});
                if (start < 2) {
                    pendingEventCount += val[0];
                    eventsSinceCheck += val[0];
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
        String address;
        // Runs only when the record holds a url. That url is split into host and path parts and
        // posted through openPost.
        if (StringUtils.isNotEmpty(address = record.url)) {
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
                parts = StringUtils.splitHostPath(address);
                // The response is parsed only on HTTP 200, and the record count goes up only then.
                // The parser gets null address, listener and context, so only its stream-level
                // handling applies.
                if ((connection = openPost("http://", parts[0], parts[1], data)) != null && connection.getResponseCode() == HttpConnection.HTTP_OK) {
                    (resp = new ResponseStream(connection.openInputStream())).counter = new int[1];
                    resp.flags |= 2;
                    stream = new DataInputStream(resp);
                    new WbxmlParser(null, null, null, stream, resp).parse((Hashtable) null);
                    ++record.count;
                }
                return;
            } catch (Exception ignored) {
                return;
            } finally {
                // Streams and the connection are closed whether parsing succeeded, returned early
                // or threw.
                StringUtils.closeQuietly(resp);
                StringUtils.closeQuietly(stream);
                StringUtils.closeQuietly(connection);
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
            (connection = fetch(protocol, host, path)).setRequestMethod("POST");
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
        String mainAddress;
        boolean mainDomain;
        boolean success;
        int signal;
        boolean processed;
        if ((mainAddress = AppConfig.baseUrl).startsWith("http://")) {
            mainAddress = mainAddress.substring(7);
        }
        mainDomain = mainAddress.equals(url);
        signal = 1;
        success = false;
        processed = false;
        // Passing true as the third argument when no ad code is set changes the request. Only a
        // return of 1 lets the post go ahead.
        int assignment = requestAssignment((byte) 0, false, StringUtils.isEmpty(AppSettings.adCode));
        // If the thread was stopped while waiting for the assignment, signal 0 suppresses the
        // final UI notice and updateCacheState.
        if (!isRunning()) {
            signal = 0;
        }
        if (isRunning() && assignment == 1) {
            url = mainDomain ? AppConfig.baseUrl : url;
            byte[] data;
            if ((data = WebClient.instance.getCache().readPending()) != null) {
                int attempt = 0;
                // The loop body runs at most once, because attempt starts at 0 and is incremented
                // after a failed pass.
                while (attempt <= 0) {
                    boolean stopped = false;
                    try {
                        String[] parts = StringUtils.splitHostPath(url);
                        int result = postBytes("http://", parts[0], parts[1], data);
                        if (!isRunning()) {
                            stopped = true;
                        } else {
                            notifyUi(51);
                            if (isRunning() && result == 1) {
                                int responseCode = connection.getResponseCode();
                                String contentType = connection.getHeaderField("Content-Type");
                                // Only a 200 reply with an application/octet-stream body is
                                // parsed. Any other reply counts as a failure.
                                if (responseCode == HttpConnection.HTTP_OK && "application/octet-stream".equals(contentType)) {
                                    responseStream = new ResponseStream(connection.openInputStream());
                                    responseStream.counter = lengthHolder = new int[1];
                                    responseStream.flags |= 2;
                                    inputStream = new DataInputStream(responseStream);
                                    // Flag 17 re-enables and flushes the cache before parsing.
                                    // Either flag 16 or flag 17 marks the result as processed for
                                    // updateCacheState.
                                    if (checkFlag(17)) {
                                        WebClient.instance.getCache().setEnabled(true);
                                        WebClient.instance.getCache().flush();
                                    }
                                    if (checkFlag(16) || checkFlag(17)) {
                                        processed = true;
                                    }
                                    activeParser = new WbxmlParser(this.config, listener, context, inputStream, responseStream);
                                    activeParser.owner = this;
                                    activeParser.parse(this.config.getFlags());
                                    success = true;
                                    // Settings changed by the response are saved only after a
                                    // successful request to the main domain.
                                    if (mainDomain && DeviceState.changed) {
                                        DeviceState.changed = false;
                                        DeviceState.save();
                                    }
                                }
                            }
                        }
                    } catch (OutOfMemoryError ignored) {
                    } catch (Throwable ignored) {
                    }
                    // Streams are closed after every attempt, including ones that threw, before
                    // the outcome decides the config mode.
                    closeStreams();
                    if (stopped) {
                        signal = 0;
                        break;
                    }
                    if (success) {
                        this.config.setMode((byte) 1);
                        break;
                    }
                    attempt++;
                }
                if (!success) {
                    this.config.setMode((byte) 0);
                }
            }
        }
        // Each failed run adds 1 to the syncFailTimer slot, which is index 116 and so slot 16.
        if (!success) {
            addTimer(syncFailTimer, 1L, true);
        }
        if (signal != 0) {
            notifyUi(51);
            updateCacheState(processed);
        }
    }

    /**
     * Flag 16 takes precedence and sets the cache's active state. Flag 17 alone updates it with a
     * true second argument. With neither flag set, nothing happens.
     */
    public final void updateCacheState(boolean active) {
        if (checkFlag(16)) {
            WebClient.instance.getCache().setActive(active);
            return;
        }
        if (checkFlag(17)) {
            WebClient.instance.getCache().update(active, true);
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
        if ((processed = StringUtils.normalize(value)) == null) {
            return null;
        }
        if (internedStrings == null) {
            internedStrings = new Hashtable(5);
        }
        if (behaviour == 0) {
            internedStrings.put(processed, processed);
        } else if (behaviour == 1) {
            processed = (String) internedStrings.get(processed);
        }
        return processed;
    }

    /**
     * Applies the mode only when not yet connected, or when force is true. DeviceState.apply is
     * called only when the stored state actually changes.
     */
    private void applyMode(int mode, boolean force) {
        if (!isConnected() || force) {
            connectState = 1;
            connMode = (byte) mode;
            if (DeviceState.state != mode) {
                DeviceState.state = (byte) mode;
                DeviceState.apply();
            }
            if (isTrialMode()) {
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
    private static void addReferer(HttpConnection conn, String url) throws IOException {
        if (!StringUtils.isNotEmpty(url)) {
            return;
        }
        if (url.toLowerCase().startsWith("https://")) {
            return;
        }
        addRefererHeader(conn, url);
    }

    private static void addRefererHeader(HttpConnection connection, String url) throws IOException {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        if (StringUtils.isDataUrl(url)) {
            return;
        }
        // On low memory, URLs of 256 characters or more are skipped.
        if (Device.isLowMemory() && url.length() >= 256) {
            return;
        }
        if (url.length() > 8 && url.substring(7).indexOf(47) == -1) {
            url = new StringBuffer().append(url).append("/").toString();
        }
        connection.setRequestProperty("Referer", new StringUtils(url, true).toUrl());
    }

    /**
     * Returns null unless protocol, host and path are all non-empty. A non-empty proxyHost
     * replaces host, and the three parts are concatenated without separators.
     */
    private static HttpConnection openConnection(String protocol, String host, String path, String proxyHost) throws IOException {
        if (StringUtils.isEmpty(protocol)) {
            return null;
        }
        if (StringUtils.isEmpty(host)) {
            return null;
        }
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        if (StringUtils.isNotEmpty(proxyHost)) {
            host = proxyHost;
        }
        return (HttpConnection) Connector.open(StringUtils.concat(protocol, host, path), Connector.READ_WRITE, true);
    }

    /**
     * Restores every static field to its starting value. It must run before the statistics and
     * timer methods, since they index statsTables and timers directly.
     */
    public static void cinitclone() {
        PageLoader.pendingItems = new Vector<>(5);
        PageLoader.encryptionTable = new short[3][150];
        PageLoader.byteTable = new byte[5][92];
        PageLoader.initialized = false;
        PageLoader.profileHeaderName = "X-UCBrowser-UA";
        PageLoader.userHeaderName = "X-UCBrowser-Device-UA";
        PageLoader.deviceHeaderName = "X-UCBrowser-Device";
        PageLoader.connectState = 0;
        PageLoader.internedStrings = null;
        PageLoader.appMode = 1;
        PageLoader.minVersion = 1;
        PageLoader.flushMode = 0;
        PageLoader.statsTables = new Object[] { new Hashtable<>(), new Hashtable<>(), new Hashtable<>(), new Hashtable<>(), new Hashtable<>() };
        PageLoader.pendingEventCount = 0;
        PageLoader.eventsSinceCheck = 0;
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
        PageLoader.loadTimeout = 108;
        PageLoader.download404Timer = 109;
        PageLoader.download500Timer = 110;
        PageLoader.lowSpaceTimer = 111;
        PageLoader.downloadFailTimer = 112;
        PageLoader.syncFailTimer = 116;
        PageLoader.imageFailTimer = 117;
        PageLoader.textLength = 118;
        PageLoader.sessionCounter = 119;
        PageLoader.offset = 120;
        PageLoader.limit = 121;
        PageLoader.timerDone = 122;
        PageLoader.busyFlag = 0;
        PageLoader.lastRequestTime = 0L;
        PageLoader.agent = null;
        PageLoader.assignHosts = DeviceState.assignHosts;
        PageLoader.statsHosts = DeviceState.statsHosts;
        PageLoader.blockSize = 1000;
        PageLoader.sharedConnection = null;
        PageLoader.sharedInput = null;
        PageLoader.lastProbeTime = 0L;
        PageLoader.flushFlag = 0;
        PageLoader.assignState = 1;
    }

    /**
     * Nulls or zeroes all static state, including failedLoadCount, which cinitclone does not set. Any
     * static statistics call after this throws until cinitclone runs again.
     */
    public static void clears() {
        PageLoader.pendingItems = null;
        PageLoader.encryptionTable = null;
        PageLoader.byteTable = null;
        PageLoader.failedLoadCount = 0;
        PageLoader.initialized = false;
        PageLoader.profileHeaderName = null;
        PageLoader.userHeaderName = null;
        PageLoader.deviceHeaderName = null;
        PageLoader.connectState = 0;
        PageLoader.internedStrings = null;
        PageLoader.appMode = 0;
        PageLoader.minVersion = 0;
        PageLoader.flushMode = 0;
        PageLoader.statsTables = null;
        PageLoader.pendingEventCount = 0;
        PageLoader.eventsSinceCheck = 0;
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
        PageLoader.loadTimeout = 0;
        PageLoader.download404Timer = 0;
        PageLoader.download500Timer = 0;
        PageLoader.lowSpaceTimer = 0;
        PageLoader.downloadFailTimer = 0;
        PageLoader.syncFailTimer = 0;
        PageLoader.imageFailTimer = 0;
        PageLoader.textLength = 0;
        PageLoader.sessionCounter = 0;
        PageLoader.offset = 0;
        PageLoader.limit = 0;
        PageLoader.timerDone = 0;
        PageLoader.busyFlag = 0;
        PageLoader.lastRequestTime = 0L;
        PageLoader.agent = null;
        PageLoader.assignHosts = null;
        PageLoader.statsHosts = null;
        PageLoader.blockSize = 0;
        PageLoader.sharedConnection = null;
        PageLoader.sharedInput = null;
        PageLoader.lastProbeTime = 0L;
        PageLoader.flushFlag = 0;
        PageLoader.assignState = 0;
    }

    /**
     * Rethrows any throwable unchanged without declaring it; the return type lets a caller write
     * `throw sneakyThrow(error)`.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}
