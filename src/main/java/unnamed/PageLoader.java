/*
 * Runs one page-load job on its own thread, and `mode` picks the job: modes 0, 2, 3, 5 and 6 load
 * a URL, mode 1 processes a queue, mode 4 performs a download and mode 7 applies a change. For URL
 * loads, `run` first strips leading "t:" command prefixes. It then goes through the connection
 * checks and calls one request routine, chosen by `mode2`, for up to eight rounds. Progress goes
 * to the owning PageSession through `setState`, which turns stage numbers into progress values and
 * posts events through AppSettings. Static fields hold timeouts, counters and the shared
 * `pendingItems` list. Every run ends in `release`, which moves cached entries into the context's
 * cache buffer and drops all references.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.HttpConnection;

public final class PageLoader extends Thread {
    private HttpConnection connection = null;

    private OutputStream outputStream = null;
    public DataInputStream inputStream = null;

    private ResponseStream responseStream = null;

    /**
     * The task being loaded; the full constructor calls `setUrl` on it, and `run` resets its
     * status and progress when loading ends.
     */
    public DownloadTask context = null;

    /**
     * Must be non-null for the full constructor to gather `pendingItems` into `combinedMessage`.
     */
    public DownloadTask backupLink = null;
    private boolean headerSent = false;

    /**
     * Last state accepted by `setState`; `getErrorCount` reports nothing while it is 1 and uses
     * `nextThread`'s requests while it is 3.
     */
    public byte loadKind = -1;
    /**
     * Closed together with this loader by `close`, and its active request count is counted when
     * `loadKind` is 3.
     */
    public PageLoader nextThread = null;
    public long timestamp = 0L;
    private int responseCode = 200;

    private String baseUrl = null;
    public String body = null;

    public byte[] data = null;

    public int retryCount = 0;

    /**
     * Shared by all loaders; the full constructor empties it into one newline-joined message when
     * the request mode is 0.
     */
    public static Vector pendingItems;
    private String combinedMessage = null;
    private int attemptCount = 0;

    private boolean aborted = false;

    private boolean cacheEnabled = false;

    private boolean retry = false;

    private boolean headless = false;

    private boolean aborted2 = false;

    private Vector queue = null;

    private AppSettings config = null;
    private PageSession listener = null;

    public String url = null;

    public byte bodyType = 0;

    /**
     * Bit set written by `setFlag` and read by `checkFlag`; bit n is the mask 1 << n, so only bits
     * 0 to 31 are meaningful.
     */
    private int flags = 0;

    public String fallbackUrl = null;
    private String baseUrl2 = null;

    private String bufferedUrl = null;

    public String cookieValue = null;

    /**
     * Request mode that selects the branch of the inner load loop in `run`; a "t:asb:" prefix
     * changes it to 1.
     */
    private byte mode2 = 0;

    public byte priority = (byte) -100;

    /**
     * Run state: -1 before `run`, 1 while running, 0 once closed or finished; `isRunning` tests
     * for 1.
     */
    public byte deviceState = (byte) -1;

    public String fragment = null;

    public String[] cookies = null;

    public String[] formValues = null;

    private String[] cookieNames = null;
    private String[] cookieValues = null;

    public byte connMode = 0;
    private byte defaultCacheMode = 1;

    public byte mode = 0;

    public Vector buffers = null;

    public int bytesRead = 0;

    public byte closeState = 0;
    public Object lock = null;
    private Object attachment = null;

    public boolean forceReload = false;
    public boolean forceReloadAlt = false;

    private boolean dirty = false;
    public Object pendingCallback = null;
    private int errorCount = 0;
    private int errorCode = 0;
    private Timer delayTimer = null;

    private WbxmlParser activeParser = null;
    private String scheme = null;
    private byte baseFlags = (byte) 1;
    private byte mode3 = (byte) 1;
    private String[] fontUploads = null;

    public static short[][] encryptionTable;
    public static byte[][] byteTable;
    /**
     * One-element array that request routines fill with a count; `run` adds it to the byte tally
     * and `getErrorCount` reads it.
     */
    public int[] lengthHolder = new int[1];

    public int activeRequests = 0;

    public int totalBytes = 0;

    private static byte stateByte;
    private String keyName;
    /**
     * Two Hashtables: `release` clears index 0 and writes each entry of index 1 into the context's
     * cache buffer.
     */
    private Object[] cache = null;

    public boolean reportable = false;
    private static boolean initialized;
    private static String baseUrl3;
    private static String userAgent;

    private static String deviceHeaderName;
    private DownloadCallback callback = null;
    private DownloadRequest renderer = null;

    public byte errorLevel = 0;
    private static byte connectState;
    private static Hashtable handlers;
    public static byte appMode;
    public static byte minVersion;
    public static byte flushMode;
    public static Object[] cacheTable;

    public static byte dirtyFlag;
    private static byte baseState;
    private static long firstEventTime;
    private static long lastCheckTime;

    public static long[] timers;

    public static int connectTimeout;
    public static int readTimeout;
    public static int timerClose;
    public static int maxLength;
    public static int minLength;
    public static int bufferSize;
    public static int chunkSize;
    private static int loadTimeout;

    private static int errorCode2;
    private static int activeCount;
    private static int busyCode;
    private static int genericErrorCode;
    private static int cancelCode;
    private static int abortCode;

    public static int textLength;

    public static int sessionCounter;
    public static int offset;
    public static int limit;
    public static int timerDone;

    private static byte busyFlag;

    private static long deadline;

    public static String agent;

    private static String[] allowedHosts;
    private static String[] blockedHosts;

    public static int blockSize;

    private static HttpConnection sharedConnection;
    private static DataInputStream sharedInput;
    private static long lastCheckTime2;

    public static byte flushFlag;
    private static byte lockFlag;

    static {
        Static.regClass(23);
        PageLoader.initStatics();
    }

    /**
     * Light constructor, used with mode 1; it creates the buffer list and lock and copies the
     * device defaults, and sets no URL or session.
     */
    public PageLoader(DownloadTask context) {
        this.context = context;
        this.mode = (byte) 1;
        this.buffers = new Vector(6);
        this.lock = new Object();
        this.connMode = DeviceState.defaultConnMode;
        this.defaultCacheMode = DeviceState.defaultCacheMode;
    }

    /**
     * When `urls` is non-null it must hold at least three entries, which fill `fallbackUrl`,
     * `baseUrl2` and `bufferedUrl` in that order.
     */
    public PageLoader(AppSettings config, PageSession listener, DownloadTask context, String url, int bodyType, String[] cookies,
                      String[] formValues, String[] cookieNames, String[] cookieValues, String[] urls, int requestMode, DownloadTask backupLink,
                      int mode) {
        this.context = context;
        this.backupLink = backupLink;
        this.config = config;
        this.listener = listener;
        this.mode = ((byte) mode);
        this.url = url;
        this.bodyType = ((byte) bodyType);
        if (urls != null) {
            this.fallbackUrl = urls[0];
            this.baseUrl2 = urls[1];
            this.bufferedUrl = urls[2];
        }

        this.mode2 = ((byte) requestMode);
        this.cookies = cookies;
        this.formValues = formValues;
        this.cookieNames = cookieNames;
        this.cookieValues = cookieValues;
        // The context learns its URL here, before any flags are set, so observers see the target
        // even if the load never starts.
        this.context.setUrl(url);
        this.dirty = true;
        this.connMode = DeviceState.defaultConnMode;
        this.defaultCacheMode = DeviceState.defaultCacheMode;
        // Flag 2 later stops `run` from remembering the URL unless `mode2` is 0 or 1.
        if (this.mode == 2) {
            this.setFlag(2);
        }

        // Request modes 61 to 64 all set flag 1, which makes `canStart` false, so these loads post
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
            this.deviceState = (byte) 0;

            // Chained loaders are closed without force, so a chained loader in mode 2 or 5 keeps
            // going.
            if (this.nextThread != null) {
                this.nextThread.close(false);
            }
        }

        this.cancelTimer();
    }

    /**
     * A nonzero attempt count makes `run` repeat the current load round and marks the load as
     * headless.
     */
    private boolean isPaused() {
        if (this.attemptCount != 0) {
            return true;
        }
        return false;
    }

    public final boolean isRunning() {
        if (this.deviceState == 1) {
            return true;
        }
        return false;
    }

    private final boolean checkFlag(int bit) {
        return StringUtils.hasBit(this.flags, 1 << bit);
    }

    private final void setFlag(int bit) {
        this.flags |= 1 << bit;
    }

    /**
     * A loader closed before it starts keeps state 0, because the state moves to 1 only from -1.
     * All later running checks then fail, and the load does little before cleanup.
     */
    public final void run() {
        if (this.deviceState == -1) {
            this.deviceState = (byte) 1;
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
                                            this.handleSleepPrefix();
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

                                                this.mode2 = (byte) 1;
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
                                            this.connMode = (byte) 1;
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
                                            this.headless = this.isPaused();
                                            this.aborted2 = false;
                                            this.retry = false;
                                            this.mode3 = (byte) 1;
                                            switch (this.mode2) {
                                                case 0:
                                                    this.splitFragment();
                                                    this.readResponse();
                                                    // Counts the bytes reported by each read; the
                                                    // cleanup uses this count to find the uncounted part
                                                    // of `totalBytes`.
                                                    bytesCounted += this.lengthHolder[0];
                                                    break;
                                                case 1:
                                                    // Runs at least once and runs again while a forced
                                                    // reload is set and the loader is still running. The
                                                    // fragment and the length holder are reset each pass
                                                    // so values from one pass do not carry into the
                                                    // next.
                                                    do {
                                                        this.splitFragment();
                                                        this.runRequest();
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

                                                    this.applyChange((byte) 0, false, StringUtils.isEnabled(AppSettings.OPTION_B));
                                                    // A failed fetch marks an error only when flag 20 is
                                                    // set; the error then triggers `runBootstrap` during
                                                    // cleanup.
                                                    this.errorCount = (this.fetchPage() != 1) && (this.checkFlag(20)) ? 1 : 0;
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
                                                    this.config.dispatchEvent(0x24007A);
                                                    break;
                                                }
                                                case 61:
                                                case 62:
                                                    this.runRequest2();
                                                    break;
                                                default:
                                                    break;
                                            }

                                            if ((this.aborted2 || this.isPaused()) && this.isRunning()) {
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
                                        if (!AppSettings.isSuspended() && !this.checkFlag(1)
                                                && (!this.checkFlag(2) || this.mode2 == 0 || this.mode2 == 1)) {
                                            AppSettings.remember(this.context, this.url);
                                        }
                                        break;
                                    }
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception during loading is treated like a failed fetch, so
                            // cleanup calls `runBootstrap`.
                            this.errorCount = 1;
                        }
                    } finally {
                        // Passes the total and the part not counted by reads; with 1000 total
                        // bytes and 600 counted, the call is update(1000, 400).
                        if ((this.mode2 == 0) && (this.totalBytes > 0)) {
                            ByteCodec.update(this.totalBytes, this.totalBytes - bytesCounted);
                        }

                        try {
                            if (this.errorCount == 1) {
                                this.runBootstrap();
                            }
                        } catch (Throwable ignored) {
                        }

                        // The running state is read before `deviceState` is cleared, so
                        // `processPending` learns whether the load ended while it was still
                        // active. `setState(4)` must also come before the clear, because it acts
                        // only while running.
                        boolean running = this.isRunning();
                        this.setState(4);
                        this.deviceState = (byte) 0;
                        this.processPending(running);
                        this.refreshScreen();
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
                    this.deviceState = (byte) 0;
                    break;
                case 4:
                    if (((Device.isReady()) || (Device.isBusy())) && (!PageLoader.isConnected()) || (DeviceState.pendingFlag)) {
                        this.applyMode(1, DeviceState.pendingFlag);
                        this.setLoadState(1);

                        DeviceState.pendingFlag = false;
                    }

                    this.performDownload();
                    this.deviceState = (byte) 0;
                    break;
                case 7:
                    this.applyChange((byte) 0, false, true);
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
            this.cookieNames = null;
            this.cookieValues = null;
            this.cookies = null;
            this.formValues = null;
            this.callback = null;
            this.renderer = null;
            this.attachment = null;
            if (this.buffers != null) {
                this.buffers.removeAllElements();
                this.buffers = null;
            }

            this.fragment = null;
            this.pendingCallback = null;
            this.scheme = null;
            this.body = null;
            this.cookieValue = null;
            // The session's active loader is cleared only when it still points to this loader, so
            // a newer loader that replaced it is left in place.
            if ((this.listener != null) && (this.listener.activeLoader == this)) {
                this.listener.activeLoader = null;
            }

            this.listener = null;
            this.config = null;
            if (this.queue != null) {
                this.queue.removeAllElements();
                this.queue = null;
            }

            this.keyName = null;
        } catch (Exception e) {
        }
    }

    /**
     * Decides whether this loader may report progress: never in modes 3, 5 or 6, or when flag 1 is
     * set. In mode 2 it also requires that the context lacks flag 0 and that this loader is the
     * session's active one.
     */
    private final boolean canStart() {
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
     * Sums the length holder and the active requests: with a holder of 5, `loadKind` 3 and a next
     * thread with 2 requests, it returns 7. It returns 0 when the sum is zero or when `loadKind`
     * is 1.
     */
    private int getErrorCount() {
        int total = this.lengthHolder[0];
        if ((this.loadKind == 3) && (this.nextThread != null) && (this.nextThread.activeRequests > 0)) {
            total += this.nextThread.activeRequests;
        } else if (this.activeRequests > 0) {
            total += this.activeRequests;
        }

        if ((total > 0) && (this.loadKind != 1)) {
            return total;
        }

        return 0;
    }

    /**
     * Records the value and text in the session. Extra events are posted only when this session is
     * current, or when the device supports it and the session is active; the final post and flush
     * always happen.
     */
    private void appendParam(int value, String text) {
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
    public final void connectWithRetries(String text) {
        this.appendParam(this.listener.maxTimeout, text);
    }

    /**
     * Maps a stage to a progress value and posts it through `appendParam`. Nothing happens, and
     * `loadKind` keeps its old value, unless `canStart` allows reporting and the loader is
     * running.
     */
    public final void setState(int state) {
        String countText = null;
        int total = this.getErrorCount();
        if (total != 0) {
            // The count text stays null when the count is zero, so no count is recorded.
            countText = StringUtils.formatLong(((long) total));
        }

        int progress = 0;
        if ((this.canStart()) && (this.isRunning())) {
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
                    if ((this.canStart()) && (this.isRunning())) {
                        this.delayTimer = new Timer();
                        this.delayTimer.schedule(new PollTask(0, this), 200L, 200L);
                    }

                    break;
                case 2:
                    progress = this.listener.maxTimeout;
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

            this.loadKind = (byte) state;
            this.appendParam(progress, countText);
        }
    }
}
