/*
 * Runs HTTP work on a background thread in two roles. In the queue role, enqueueRequest appends
 * request arrays (an int[] type plus a URL) to a worker's buffers vector and notifies its lock.
 * processQueue on that worker waits on the lock, walks the vector by the bytesRead index, serves
 * each request from the Messages cache or fetchResource, and wakes the caller's wait object for
 * types 2 to 4. In the download role, the four-argument constructor binds a DownloadRequest and a
 * CacheManager, and performDownload fetches the resource in Range chunks with redirects, retries
 * and resume, writing to a file or memory stream and reporting status codes to the CacheManager.
 * Static helpers open a possibly gzip-encoded response stream, keep per-host counters in
 * cacheTable[4] and compare static mode bytes.
 */
package unnamed;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.HttpConnection;

public final class PageLoader extends Thread {
    /**
     * Replaced on every attempt in performDownload, which calls closeStreams before opening the
     * next one.
     */
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    private ResponseStream responseStream = null;
    public DownloadTask context = null;
    public DownloadTask backupLink = null;
    /**
     * Worker thread created lazily by enqueueRequest on the first accepted request; all later
     * requests from this instance go to the same worker.
     */
    public PageLoader nextThread = null;
    public long timestamp = 0L;
    private int responseCode = 200;
    private String baseUrl = null;
    private String combinedMessage = null;
    private int attemptCount = 0;
    private boolean aborted = false;
    private boolean aborted2 = false;
    private Vector queue = null;
    private AppSettings config = null;
    private PageSession listener = null;
    public byte priority = -100;
    /**
     * Set to 0 whenever performDownload ends, whether it returns normally or fails.
     */
    public byte deviceState = -1;
    public String fragment = null;
    public byte connMode = 0;
    private byte defaultCacheMode = 1;
    public byte mode = 0;
    /**
     * Queue of request arrays for this worker. Items are never removed, so the vector keeps every
     * request ever enqueued.
     */
    public Vector buffers = null;
    /**
     * Index of the next request in buffers to process, not a byte count; requests before it have
     * already been handled.
     */
    public int bytesRead = 0;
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
    private byte mode3 = 1;
    /**
     * A new array is created for each transfer and passed as the counter of the response stream.
     */
    public int[] lengthHolder = new int[1];
    /**
     * Always used through a CacheManager cast; that object receives status updates, byte transfers
     * and the finish notifications.
     */
    private DownloadCallback callback = null;
    /**
     * The download being served. It is cleared to null when performDownload finishes, so that
     * method runs once per request.
     */
    private DownloadRequest renderer = null;
    public static byte appMode;
    public static byte minVersion;
    public static byte flushMode;
    /**
     * Index 4 holds the Hashtable that recordSiteStats updates.
     */
    public static Object[] cacheTable;
    /**
     * These four values are passed as the first argument to addTimer on a 404, a 500, low free
     * space and any other failure.
     */
    private static int errorCode2;
    private static int activeCount;
    private static int busyCode;
    private static int genericErrorCode;
    public static int sessionCounter;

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
                        int idx = directive.indexOf( (int)61 );
                        if (idx != -1) {
                            String name = directive.substring( (int)0 , idx).trim();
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
        if (this.nextThread == null) {
            this.nextThread = new PageLoader(this.context);
            this.nextThread.start();
        }
        switch (type) {
            case 2:
            case 3:
            case 4:
                // Only the first waitLock is kept, so every caller waiting on a type 2 to 4
                // request must share that object to be woken.
                if (this.nextThread.attachment == null)
                    this.nextThread.attachment = waitLock;
        }

        boolean match = false;
        // The scan covers already processed requests too, because buffers never shrinks. A URL
        // fetched once is therefore never queued again with skipDuplicates set.
        if (skipDuplicates) {
            Vector pending = this.nextThread.buffers;
            if (request != null && pending != null) {
                String newUrl;
                if (StringUtils.isNotEmpty(newUrl = getRequestUrl(request))) {
                    for (int i=0; i < pending.size(); i++)
                        if (newUrl.equals(getRequestUrl((Object[]) pending.elementAt(i)))) {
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
        this.nextThread.buffers.addElement(request);
        synchronized(this.nextThread.lock) {
            this.nextThread.lock.notify();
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
                if (this.buffers == null || this.buffers.size() <= this.bytesRead && this.closeState == 0)
                    try {
                        synchronized (this.lock) {
                            this.lock.wait();
                        }
                    } catch (Exception e) {
                    }
                // Drains every request queued so far, including those added while earlier ones
                // were being fetched.
                while (true) {
                    if (this.bytesRead >= this.buffers.size()) {
                        // a close request ends the thread once the queue is drained
                        if (this.closeState == 1)
                            break running;
                        break;
                    }
                    if (!isRunning())
                        break running;
                    // Requests of a type other than 1 to 4 skip the switch but still advance the
                    // index.
                    final Object[] req = (Object[])this.buffers.elementAt(this.bytesRead);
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
                                    final String[] temp = StringUtils.split(url, ";");
                                    final String url1 = temp[0];
                                    poid = temp[1];
                                    tempBuf.append(ByteCodec.serviceUrl);
                                    // A service URL without '?' gets '?', one ending in '?' gets
                                    // nothing, and one with parameters already gets '&'.
                                    if (ByteCodec.serviceUrl.indexOf( (int)63 ) != -1) {
                                        if (!ByteCodec.serviceUrl.endsWith("?"))
                                            tempBuf.append('&');
                                    }
                                    else
                                        tempBuf.append('?');
                                    tempBuf.append("v=").append(url1).append("&poid=").append(poid);
                                    if (type == 3)
                                        tempBuf.append("&format=wml");
                                    tempBuf.append("&ver=").append("8.9.0");
                                    tempBuf.append("&bid=").append(AppSettings.buildId);
                                    if (StringUtils.isNotEmpty(AppSettings.channel))
                                        tempBuf.append("&ch=").append(StringUtils.urlEncode(AppSettings.channel));
                                    tempBuf.append("&ua=").append(StringUtils.urlEncode(AppSettings.userAgent));
                                    String newUrl = tempBuf.toString();
                                    url = newUrl;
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
                    this.bytesRead++;

                }
            }
        }
        catch (Throwable t) {
        }
        finally {
            // Marks the worker as ended so closeState 2 can be read by others, even after an
            // unexpected throwable.
            this.closeState = (byte)2;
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
            gzip.limit = 2147483647;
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
        this.renderer = downloadRequest;
        this.mode = (byte)4;
        // Connection and cache modes are read from DeviceState once, when the object is built, and
        // later changes do not reach this instance.
        this.connMode = DeviceState.connectionMode;
        this.defaultCacheMode = DeviceState.cacheMode;
    }

    /**
     * Downloads renderer.url into a file or memory stream, one Range chunk per pass of the retry
     * loop. It resumes from renderer.offset, follows redirects and retries failures, and always
     * settles a final status and calls finishRequest in the finally block.
     */
    private  void performDownload() {
        String currentUrl = this.renderer.url;
        final byte priority = this.renderer.status;
        OutputStream rangeStream;
        OutputStream mainStream = null;
        ((CacheManager) this.callback).connectionState = Device.isConnected() ? (byte)0 : (byte)1;
        this.renderer.startTime = System.currentTimeMillis();
        this.renderer.elapsedTime = 0;
        ((CacheManager) this.callback).updateStatus(this.renderer, (byte)0);
        ((CacheManager) this.callback).setPriority(priority);
        // Set to 1 after a 200 WML answer so the same URL is requested exactly once more.
        int method = 0;
        // Ensures Content-Disposition is examined only for the first successful answer.
        int dispositionChecked = 0;
        // Set to 1 once a 206 answer has arrived, so that a later answer other than 206 triggers a
        // retry.
        int useCookies = 0;
        // Cleared after repeated failures so later requests go out without a Range header.
        byte useRange = 1;
        // Counts transfer failures across chunks and is reset after each successful transfer.
        int errorCount2 = 0;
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
                                    this.connection.setRequestProperty("Range", StringUtils.concat("bytes=", String.valueOf(this.renderer.offset), "-", String.valueOf(this.renderer.offset + StringUtils.rangeSize)));
                                // An explicit cookie takes precedence; stored cookies for the host
                                // and path are added only when flag 2 is set.
                                if (StringUtils.isNotEmpty(this.renderer.cookie))
                                    this.connection.setRequestProperty("Cookie", this.renderer.cookie);
                                else if (StringUtils.hasFlag(this.renderer.flags, 2)) {
                                    final StringUtils urlx = new StringUtils(currentUrl);
                                    final String host = urlx.host;
                                    final String path = urlx.path;
                                    CookieStore.getInstance().addCookies(host, path, this.connection);
                                }
                                this.getCacheLifetime(this.connection, this.renderer.requestType);
                                // A POST is sent only when flag 8 is set and there is a non-empty
                                // body; otherwise the request is a GET.
                                if (StringUtils.hasFlag(this.renderer.flags, 8) && this.renderer.postData != null && this.renderer.postData.length > 0) {
                                    this.connection.setRequestMethod("POST");
                                    this.connection.setRequestProperty("Content-Type", StringUtils.isNotEmpty(this.renderer.contentType) ? this.renderer.contentType : "application/x-www-form-urlencoded");
                                    this.connection.setRequestProperty("Content-Length", String.valueOf(this.renderer.postData.length));
                                    this.outputStream = this.connection.openOutputStream();
                                    this.outputStream.write(this.renderer.postData, 0, this.renderer.postData.length);
                                }
                                else
                                    this.connection.setRequestMethod("GET");
                                if (!this.isRunning())
                                    break finished;
                                responseCode = this.connection.getResponseCode();
                                final String contentType = this.connection.getHeaderField("Content-Type");
                                // a WML page as the first answer is requested once more
                                if (method == 0 && responseCode == 200) {
                                    if (contentType != null && contentType.toLowerCase().indexOf("text/vnd.wap.wml") >= 0) {
                                        // On the repeated request method is 1, so this test fails
                                        // and the else branch resets method to 0, letting the
                                        // second answer through.
                                        method = 1;
                                        continue;
                                    }
                                }
                                else
                                    method = 0;
                                if (responseCode == 206)
                                    useCookies = 1;
                                // Because the count is tested before it is incremented, up to
                                // seven redirects are followed. After that a 3xx falls through to
                                // the error retries below.
                                if (responseCode >= 300 && responseCode <= 307 && redirectCount++ <= 6) {
                                    final String newUrl = StringUtils.resolveUrl(currentUrl, this.connection.getHeaderField("Location"));
                                    if (newUrl != null) {
                                        // A redirect that points back to the same URL would loop,
                                        // so the download is marked failed.
                                        if (newUrl.equals(currentUrl)) {
                                            ((CacheManager) this.callback).updateStatus(this.renderer, (byte)3);
                                            break finished;
                                        }
                                        currentUrl = newUrl;
                                        method = 0;
                                        continue;
                                    }
                                    // A redirect without a usable Location ends the loop, and the
                                    // non-200 branch below marks it failed.
                                    break connected;
                                }
                                // Once the server has sent 206, any other answer is retried. On
                                // the second retry useCookies is cleared so the retries after it
                                // are no longer forced.
                                if (useCookies != 0 && responseCode != 206 && errorCount++ < 3) {
                                    if (errorCount == 2)
                                        useCookies = 0;
                                    method = 0;
                                    continue;
                                }
                                // Any other status is retried up to three times in total, and from
                                // the second try on the Range header is dropped.
                                if (responseCode != 200 && responseCode != 206 && errorCount++ < 3) {
                                    if (errorCount == 2 && useRange != 0)
                                        useRange = 0;
                                    method = 0;
                                    continue;
                                }
                                // HttpConnection.getLength returns -1 when the length is unknown,
                                // so only an explicit empty body triggers the retry below.
                                if (responseCode != 200 || useRange == 0 || errorCount++ >= 3 || this.connection.getLength() != 0L)
                                    break connected;
                                // an empty answer to a range request is retried without the Range header
                                useRange = 0;
                                method = 0;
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
                                method = 0;
                                this.closeStreams();
                                // Waits six seconds before reconnecting after an exception.
                                StringUtils.sleep((long)6000);
                                continue;
                            }
                        }
                        if (this.isRunning()) {
                            if (responseCode != 200 && responseCode != 206) {
                                // 416 means the requested range lies past the end, which is
                                // treated as a completed download.
                                if (responseCode == 416)
                                    ((CacheManager) this.callback).updateStatus(this.renderer, (byte)2);
                                else
                                    ((CacheManager) this.callback).updateStatus(this.renderer, (byte)3);
                            }
                            else {
                                try {
                                    // A file name from Content-Disposition is decoded and
                                    // normalized, and the stored file is renamed when it differs.
                                    // The download stops if renaming sets status 3.
                                    if (dispositionChecked == 0 && StringUtils.hasFlag(this.renderer.flags, 2)) {
                                        String info;
                                        dispositionChecked = 1;
                                        if (StringUtils.isNotEmpty(info = StringUtils.getDispositionFileName(this.connection.getHeaderField("Content-Disposition")))) {
                                            info = CacheManager.decodeFileName(info);
                                            info = AppSettings.normalizeFileName(info);
                                            if (this.renderer.fileName != null && !this.renderer.fileName.equals(info)) {
                                                CacheManager.renameFile(this.renderer, info);
                                                if (this.renderer.status == 3)
                                                    break finished;
                                            }
                                        }
                                    }
                                } catch (Exception e2) {
                                }
                                ResponseStream responseStream2 = null;
                                try {
                                    // A 200 restarts the file from the beginning, while later 206
                                    // chunks reuse the stream opened for the first chunk.
                                    if (mainStream == null || responseCode == 200) {
                                        if (mainStream != null) {
                                            mainStream.close();
                                            mainStream = null;
                                        }
                                        if (responseCode == 200) {
                                            if (this.renderer.storageType == (byte)3)
                                                mainStream = this.renderer.openMemoryStream();
                                            else
                                                mainStream = this.renderer.file.openOutputStream();
                                            // A full answer discards any partial progress and
                                            // clears the partial flag 1.
                                            this.renderer.offset = 0;
                                            this.renderer.totalLength = (int)this.connection.getLength();
                                            this.renderer.flags = (byte)StringUtils.clearFlag(this.renderer.flags, 1);
                                        }
                                        else if (responseCode == 206) {
                                            if (this.renderer.storageType == (byte)3)
                                                rangeStream = this.renderer.openMemoryStream();
                                            else {
                                                if (this.renderer.file == null)
                                                    this.renderer.file = FileStore.open(new StringBuffer().append(this.renderer.directory).append(this.renderer.storedName).toString());
                                                // A 206 appends at the current offset, and the total
                                                // size is taken from Content-Range instead of the
                                                // chunk length.
                                                rangeStream = this.renderer.file.openAppendStream(this.renderer.offset);
                                            }
                                            mainStream = rangeStream;
                                            this.renderer.flags = (byte)StringUtils.setFlag(this.renderer.flags, 1);
                                            this.renderer.totalLength = (int)CacheManager.parseContentRange(this.connection.getHeaderField("Content-Range"));
                                        }
                                    }
                                    // At least one chunk of space must be free. With rangeSize
                                    // 5000 and totalLength 3000 the file needs more than 3000
                                    // bytes free, and with an unknown total more than 5000.
                                    if (this.renderer.file != null && this.renderer.file.freeSpace() <= (this.renderer.totalLength > 0 ? Math.min(StringUtils.rangeSize, this.renderer.totalLength) : StringUtils.rangeSize)) {
                                        this.addTimer(busyCode, 1L, true);
                                        this.renderer.status = 1;
                                        if (this.listener != null)
                                            this.config.showMessages(new String[] { Messages.getString(651)} );
                                        break finished;
                                    }
                                    if (!this.isRunning())
                                        break finished;
                                    // A fresh lengthHolder is created for each transfer.
                                    responseStream2 = openContentStream(this.connection, this.lengthHolder = new int[1]);
                                    ((CacheManager) this.callback).transfer(responseStream2, mainStream, this.renderer, this);
                                    if (errorCount2 > 0)
                                        errorCount2 = 0;
                                } catch (Exception e3) {
                                    // A failed transfer is retried from the current
                                    // renderer.offset up to three times; the fourth failure
                                    // propagates to the outer catch.
                                    if (errorCount2++ < 3)
                                        continue retry;
                                    throw e3;
                                }
                                finally {
                                    StringUtils.closeQuietly(responseStream2);
                                }
                                if (this.isRunning()) {
                                    // A 200 that has reached the total is complete. Otherwise
                                    // another chunk is requested while the total is unknown,
                                    // nothing has been stored yet, or the offset is still short of
                                    // the total.
                                    if (responseCode == 200 && this.renderer.offset >= this.renderer.totalLength)
                                        ((CacheManager) this.callback).updateStatus(this.renderer, (byte)2);
                                    else {
                                        // the next range is requested until the whole length is stored
                                        if (this.renderer.totalLength < 0 || this.renderer.offset <= 0 || this.renderer.offset < this.renderer.totalLength)
                                            continue retry;
                                        ((CacheManager) this.callback).updateStatus(this.renderer, (byte)2);
                                    }
                                }
                            }
                        }
                    }
                    // Each return below still runs the finally block, which settles the final
                    // status.
                    if (responseCode == 404) {
                        this.addTimer(errorCode2, 1L, true);
                        return;
                    }
                    if (responseCode == 500) {
                        this.addTimer(activeCount, 1L, true);
                        return;
                    }
                    if (this.renderer.status == 3) {
                        this.addTimer(genericErrorCode, 1L, true);
                        return;
                    }
                    return;
                }
            }
        } catch (Throwable t) {
            // Any uncaught failure, including a fourth transfer error, is counted and marked
            // failed before the finally block runs.
            this.addTimer(genericErrorCode, 1L, true);
            ((CacheManager) this.callback).updateStatus(this.renderer, (byte)3);
            this.deviceState = 0;
            return;
        } finally {
            // The final status is decided in this order: a nonzero offset at or past the total
            // means complete (2); a stop while not failed means 1; anything else not already
            // complete means failed (3).
            this.deviceState = 0;
            if (this.renderer.offset >= this.renderer.totalLength && this.renderer.offset != 0)
                ((CacheManager) this.callback).updateStatus(this.renderer, (byte)2);
            else if (this.renderer.status != 3 && !this.isRunning())
                ((CacheManager) this.callback).updateStatus(this.renderer, (byte)1);
            else if (this.renderer.status != 2)
                ((CacheManager) this.callback).updateStatus(this.renderer, (byte)3);
            this.closeStreams();
            // Progress figures are cleared so a later run starts from zero.
            this.renderer.receivedBytes = 0;
            this.renderer.speed = 0;
            this.renderer.startTime = 0L;
            this.renderer.elapsedTime = 0;
            try {
                if (mainStream != null)
                    mainStream.close();
            } catch (Exception e) {
            } finally {
                ((CacheManager) this.callback).finishRequest(this.renderer);
            }
            // renderer is cleared after finishRequest, so this instance can't serve the same
            // request again.
            this.renderer = null;
            ((CacheManager) this.callback).onDownloadFinished();
        }
    }

    /**
     * Keeps one entry per normalized host in cacheTable[4], synchronized on the class. An empty
     * host is ignored.
     */
    public static final synchronized void recordSiteStats(final String host, final byte vendor, final byte model) {
        final String source = host;
        if (StringUtils.isEmpty(source)) {
            return;
        }
        // Each value is an int[2]. Element 0 packs four bytes through writeInt and readInt: byte 0
        // is kept, byte 1 counts calls, and bytes 2 and 3 hold the latest vendor and model.
        // Element 1 is not touched here.
        final Hashtable values = (Hashtable)PageLoader.cacheTable[4];
        final byte[] temp = new byte[4];
        final String key = StringUtils.normalizeKey(source);
        int[] values2;
        if (values.containsKey(key)) {
            values2 = (int[])values.get(key);
            StringUtils.writeInt(temp, 0, values2[0]);
        }
        else {
            values2 = new int[] { 0, 0 };
        }
        final int n = 1;
        // The count is a Java byte, so after 127 calls it wraps to -128.
        ++temp[n];
        temp[2] = vendor;
        temp[3] = model;
        values2[0] = StringUtils.readInt(temp, 0);
        values.put(key, values2);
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
    public static final boolean isNotBusy() {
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
}
