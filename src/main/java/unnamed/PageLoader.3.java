/*
 * Runs one page load on a background thread, fetching the address over an HttpConnection and
 * rendering the reply into the DownloadTask held in context. fetchWithRedirects builds the
 * request, follows 3xx replies and retries one error status, calling openAndSend for each attempt.
 * readResponse then reads a framed reply in a fixed order: readHeaderPairs, then readMarkers, then
 * the page body through a ResponseParser. The connection, streams, url and the retry, aborted2 and
 * attemptCount fields are shared across these steps. readHeaderPairs and resetLoad set those
 * fields to tell the caller to load again instead of rendering.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.HttpConnection;

/**
 * Thread that owns one connection at a time; closeStreams is called before each new request and
 * after each failed or finished step, so at most one connection and one parser are open.
 */
public final class PageLoader extends Thread {
    /**
     * Bit that readHeaderPairs sets in its returned flags when an "uploadfont" pair arrives.
     */
    private static final int FLUSH_UPLOAD_FONT = 2;
    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    public DataInputStream inputStream = null;
    /**
     * Counting wrapper over the connection's input; readResponse points its counter at a fresh
     * lengthHolder so the number of bytes read can be seen from outside.
     */
    private CountingInputStream responseStream = null;
    public DownloadTask context = null;
    public DownloadTask backupLink = null;
    private boolean headerSent = false;
    public byte loadKind = -1;
    public PageLoader nextThread = null;
    private String baseUrl = null;
    public String body = null;
    public byte[] data = null;
    public int retryCount = 0;
    /**
     * Taken from the "remain" header value and reset to 0 whenever a redirect, font upload or
     * direct address makes the load repeat.
     */
    private int attemptCount = 0;
    private boolean aborted = false;
    private boolean cacheEnabled = false;
    /**
     * Set by header pairs that ask for another load; once set, readResponse closes the streams and
     * returns before parsing the body.
     */
    private boolean retry = false;
    private boolean headless = false;
    private boolean aborted2 = false;
    /**
     * Addresses from "cookie" header pairs, one per line; readMarkers adds a cookie for each of
     * them under the host of a marker-0 address.
     */
    private Vector queue = null;
    private AdConfig config = null;
    private EventListener listener = null;
    public String url = null;
    public byte bodyType = 0;
    public String fallbackUrl = null;
    private String baseUrl2 = null;
    private String bufferedUrl = null;
    public String cookieValue = null;
    private byte mode2 = 0;
    public byte priority = -100;
    public byte deviceState = -1;
    public String fragment = null;
    public String[] cookies = null;
    public String[] formValues = null;
    private String[] cookieNames = null;
    private byte defaultCacheMode = 1;
    public byte mode = 0;
    public Object lock = null;
    public boolean forceReload = false;
    public boolean forceReloadAlt = false;
    private boolean dirty = false;
    private int errorCount = 0;
    private ResponseParser activeParser = null;
    private String scheme = null;
    private byte baseFlags = 1;
    private byte mode3 = 1;
    private String[] fontUploads = null;
    /**
     * Replaced by a new one-element array for each response, so a holder kept from an earlier load
     * stops counting.
     */
    public int[] lengthHolder = new int[1];
    public int activeRequests = 0;
    private String keyName;
    /**
     * Two Hashtables, created on first use and handed to every ResponseParser of this loader, so
     * they last across its loads.
     */
    private Object[] cache = null;
    public static byte dirtyFlag;
    private static int loadTimeout;
    private static int busyCode;
    private static int abortCode;
    public static byte flushFlag;

    /**
     * Builds a fixed page from MessageTable texts: a heading, a section of four lines, and a
     * section with "ext:back" and "ext:refresh" links. Each RequestHeaders holds (key, value,
     * type) triples passed to setStyle. Any Throwable is swallowed, so a failure leaves the page
     * partly built and onReady is not called.
     */
    private void runBootstrap() {
        try {
            prepareDisplay();
            processPending();
            context.setLayout(8);
            context.beginContent();
        	RequestHeaders params = new RequestHeaders();
        	params.put(25, 10000, (byte) 9);
        	params.put(23, 10000, (byte) 9);
        	params.put(12, 1500, (byte) 0);
        	params.put(4, 5925764, (byte) 17);
        	params.put(7, 2, (byte) 19);
            context.setStyle(params);
            context.appendText(MessageTable.get(498));

        	RequestHeaders params7 = new RequestHeaders();
        	params7.put(25, 10000, (byte) 9);
            context.setStyle(params7);
            context.beginSection();

            // One style object reused before each of the four lines, with endText and addBreak
            // between them.
            RequestHeaders params9 = new RequestHeaders();
            params9.put(11, 62, (byte) 16);
            params9.put(4, 8158075, (byte) 17);
            context.setStyle(params9);
            context.appendText(MessageTable.get(501));
            context.endText();
            context.addBreak();
            context.setStyle(params9);
            context.appendText(MessageTable.get(503));
            context.endText();
            context.addBreak();
            context.setStyle(params9);
            context.appendText(MessageTable.get(500));
            context.endText();
            context.addBreak();
            context.setStyle(params9);
            context.appendText(MessageTable.get(504));
            context.endSection();

            RequestHeaders params12 = new RequestHeaders();
            params12.put(12, 1500, (byte) 0);
            params12.put(25, 8000, (byte) 9);
            params12.put(4, 20660, (byte) 17);
            params12.put(7, 2, (byte) 19);
            context.setStyle(params12);
            context.beginSection();
            context.beginLink("ext:back", null);
            context.setStyle(params12);
            context.appendText(MessageTable.get(502));
            
            context.endLink();
            context.beginLink("ext:refresh", null);
            context.setStyle(params12);
            context.appendText(MessageTable.get(472));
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
     * asked for or the context is the page on screen. aborted2 and retry tell the caller to load
     * again, and the context is cleared and told the load mode is 0.
     */
    private void resetLoad(boolean headerSent) {
        if(this.forceReload || this.forceReloadAlt || this.listener.getCurrentPage() == this.context) {
            this.setFlag(2);
            this.setFlag(3);
        }

        this.forceReload = false;
        this.forceReloadAlt = false;
        this.headerSent = headerSent;
        this.aborted2 = true;
        this.retry = true;
        this.attemptCount = 0;
        this.mode2 = 0;
        this.prepareDisplay();
        this.context.setLoadMode(this.mode2);
        this.notifyListener();
        // For a GET, fetchWithRedirects has already appended the query from these values to url,
        // so they are dropped to keep the next attempt from adding them again.
        if(this.bodyType == 0) {
            this.formValues = null;
            this.cookies = null;
        }

        // A cancelled backup link marks the load as aborted.
        if(this.backupLink != null && this.backupLink.isCancelled()) {
            this.aborted = true;
        }

    }

    /**
     * Hands the page to config.openPage as a seven-slot array: url, fallbackUrl (the address
     * before the last redirect), two nulls, name, baseUrl and value. The streams are closed first.
     */
    private void deliverPage(String name, String value) {
        this.closeStreams();
        // When flag 2 is set and this page is on screen, the listener's loadKind is reset to 0
        // before the update.
        if(this.checkFlag(2)) {
            if(this.listener.getCurrentPage() == this.context) {
                this.listener.loadKind = 0;
                this.listener.update(-1, 8, this.listener.loadKind + 1, -1, true);
            }
        }

        this.config.openPage(this.listener, new String[]{this.url, this.fallbackUrl, null, null, name, this.baseUrl, value});
    }

    /**
     * Reads the whole stream in 2048-byte chunks and passes the bytes to config.openData. It
     * returns false if reading or opening throws anything, and the streams are closed in both
     * cases.
     */
    private boolean loadStream(InputStream stream) {
        boolean loaded = true;

        try {
            byte[] e = StringUtil.readAll(stream, -1, 2048);
            this.config.openData(this.listener, e, this.url);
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
        int len = 0;
        int index = 0;

        // skips line breaks and stops at a 0xFF byte or once both slots are filled
        while(true) {
            byte res;
            try {
                res = this.inputStream.readByte();
            } catch (Exception error) {
                break;
            }

            if(res == 10 || res == 13) {
                continue;
            }

            chars[len++] = res;
            if(res == -1 || len == chars.length) {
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
        if(this.context == this.config.getListener().getCurrentPage()){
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
     * Despite its name, this parses the current response with a new ResponseParser at the given
     * level and returns parser.parse's result. If anything throws, it returns 1.
     */
    private int computeBackoff(int level) {
        int result = 1;

        try {
            this.activeParser = new ResponseParser(this.config, this.listener, this.context, this.inputStream, this.responseStream);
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
    private final void notifyListener() {
        if(this.backupLink != null) {
            this.url = this.backupLink.data.resolve(this.url, (byte[])null);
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
                this.notifyListener();
            }

            String payload = StringUtil.buildQuery(this.cookies, this.formValues, this.bufferedUrl);
            if(this.bodyType == 0 && StringUtil.notEmpty(payload)) {
                int hasQuery = this.url.indexOf("?") != -1? 1 : 0;
                this.url = StringUtil.concat(this.url, hasQuery != 0? "&" : "?", payload);
            }

            int attempts = 0;
            int retried = 0;
            int response = 0;

            while(true) {
                if(this.url.startsWith("https://")) {
                    return -3;
                }

                // With mode3 -2 the address is parsed in the alternate form and url is rewritten
                // from that parse.
                StringUtil parsed = new StringUtil(this.url, this.mode3 == -2);
                String host = parsed.host;
                String path = parsed.path;
                if(this.mode3 == -2) {
                    this.url = parsed.toUrl();
                }

                try {
                    response = this.openAndSend(this.bodyType == 1, payload, host, path, this.baseUrl2, this.cookies, this.formValues);
                    // Caps the loop. The ninth send returns its result without checking the
                    // status, which bounds redirect chains.
                    if(++attempts > 8) {
                        return response;
                    }

                    if(response != 1) {
                        return response;
                    }

                    this.keyName = host;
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
                            if(!StringUtil.isEmpty(headerKey = conn.getHeaderFieldKey(i)) && StringUtil.equalsIgnoreCase("content-base", headerKey)) {
                                String base = conn.getHeaderField(i);
                                this.url = StringUtil.resolve(this.url, base);
                                this.onUrlChanged();
                                this.context.setAddress(this.url);
                                this.context.properties[0] = this.url;
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    ExtraPacketHelper.getInstance().readCookies(host, this.connection);
                    // 300 to 307 count as redirects. The new address resolves against the old one,
                    // and the old one becomes fallbackUrl, which openAndSend sends as the Referer.
                    if(responseCode >= 300 && responseCode <= 307) {
                        String location;
                        if(StringUtil.isEmpty(location = this.connection.getHeaderField("Location"))) {
                            this.closeStreams();
                            return -3;
                        }

                        // A Location equal to the current url ends the loop instead of requesting
                        // the same address again.
                        if(location.equals(this.url)) {
                            return response;
                        }

                        this.fallbackUrl = this.url;
                        this.url = StringUtil.resolve(this.url, location);
                        this.onUrlChanged();
                        this.context.setAddress(this.url);
                        // Following a redirect always switches to GET with an empty body.
                        this.bodyType = 0;
                        payload = "";
                        this.closeStreams();
                        continue;
                    }

                    // Statuses below 400, 600 and above, and 413 are returned as they are. Other
                    // 4xx and 5xx statuses get one more attempt, and a second such status returns
                    // -5.
                    if(responseCode < 400 || responseCode >= 600 || responseCode == 413) {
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
     * Returns -2 when no connection could be opened. The referer argument selects multipart
     * encoding when it equals "multipart/form-data". cookieNames and cookieValues are the field
     * names and values written in a multipart body. Anything thrown is rethrown through
     * sneakyThrow unchanged.
     */
    private final int openAndSend(boolean isPost, String payload, String key, String subKey, String referer, String[] cookieNames, String[] cookieValues) {
        try {
            this.closeStreams();

            try {
                String proxy = null;
                // A proxy is used only for addresses that match AppConfig.proxyHosts.
                if(AppConfig.matches(AppConfig.proxyHosts, this.url)) {
                    proxy = AppContext.getInstance().getProxy();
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

            addRefererHeader(this.connection, this.fallbackUrl);
            if(this.isFirstLoad()) {
                this.connection.setRequestProperty("Cache-Control", "no-cache");
            }

            this.connection.setRequestProperty("Accept-Encoding", "gzip;q=1.0,identity;q=0.8");
            this.connection.setRequestProperty("Accept-Language", AdConfig.acceptLanguage);
            // With mode3 -4, only bytes 0 to 300000 are requested, at most 300001 bytes.
            if(this.mode3 == -4) {
                this.connection.setRequestProperty("Range", "bytes=0-300000");
            }

            ExtraPacketHelper.getInstance().writeCookies(key, subKey, this.connection);
            if(isPost && payload != null && payload.length() > 0) {
                boolean isMultipart = "multipart/form-data".equals(referer);
                if(!isMultipart) {
                    this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                } else {
                    this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=FlPm4LpSXsE");
                }

                this.outputStream = this.connection.openOutputStream();
                if(isMultipart) {
                    ResultCallback.writeMultipart(cookieNames, cookieValues, "UTF-8", this.outputStream, this.backupLink, this);
                } else {
                    byte[] body = StringUtil.encode(payload, this.bufferedUrl);
                    this.outputStream.write(body);
                }
            }

            return this.fetchPage();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Sends the request through runSync and repeats it once when the first reply is WML. Any
     * result other than 1 sets errorCount and stops. It then reads header pairs, markers and the
     * page body from the same counting stream in that order. The finally block always closes the
     * parser and streams and may schedule a reload timer.
     */
    private final void readResponse() {
        if(this.isRunning()) {
            ++ MessageTable.requestCount;
            int response = this.runSync();
            if(this.isRunning()) {
                try {
                    if(response == 1) {
                        String contentType = this.connection.getHeaderField("Content-Type");
                        if(contentType != null && contentType.toLowerCase().indexOf("text/vnd.wap.wml") >= 0) {
                            response = this.runSync();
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

                    this.responseStream = new CountingInputStream(this.connection.openInputStream());
                    this.responseStream.counter = this.lengthHolder = new int[1];
                    this.responseStream.flags |= 2;
                    this.inputStream = null;
                    this.inputStream = new DataInputStream(this.responseStream);
                    if(!this.isPaused()) {
                        this.updateStatus(2);
                    }

                    this.attemptCount = 0;
                    // Stays -1 if reading the header pairs throws an IOException.
                    int contentEncoding = -1;

                    try {
                        contentEncoding = this.readHeaderPairs(this.inputStream);
                    } catch (IOException ignored) {
                    }

                    // A pending font upload ends when the reply was oversized or carried no new
                    // "uploadfont" pair. The progress screen is then set to 100 and the list is
                    // dropped.
                    if((StringUtil.hasFlag(contentEncoding, 4) || !StringUtil.hasFlag(contentEncoding, 2)) && this.config.body.nextThread != null && this.fontUploads != null && this.fontUploads.length > 0) {
                        this.config.body.nextThread.setProgress(100);
                        this.fontUploads = null;
                        this.notifyProgress(99);
                        this.updateStatus(2);
                    }

                    // Bit 4 is the value readHeaderPairs returns for more than 256 pairs; the load
                    // then stops before any body is read.
                    if(StringUtil.hasFlag(contentEncoding, 4)) {
                        this.aborted2 = true;
                        this.closeStreams();
                        return;
                    }

                    // Settings refresh when a new client id arrived as a marker or when an "ext2"
                    // or "dn" pair was read.
                    if(this.readMarkers() == 1 || StringUtil.hasFlag(contentEncoding, 1)) {
                        Settings.refresh();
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

                    this.activeParser = new ResponseParser(this.config, this.listener, this.context, this.inputStream, this.responseStream);
                    this.activeParser.owner = this;
                    this.activeParser.setCache(this.cache);
                    if(this.isRunning()) {
                        this.activeParser.parseHeader();
                        if(!this.isPaused()) {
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
                        if(Network.isOpen()) {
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

                String cookieValue;
                // Marker 0 carries an address: each queued cookie address is registered under that
                // address's host, and the context shows the decoded address when dirty is set.
                if(marker == 0) {
                    cookieValue = this.inputStream.readUTF();
                    if(this.queue != null && this.queue.size() > 0 && StringUtil.notEmpty(cookieValue)) {
                        try {
                            String host = (new StringUtil(cookieValue)).host;
                            int size = this.queue.size();

                            for(int i = 0; i < size; ++i) {
                                String url = (String)this.queue.elementAt(i);
                                ExtraPacketHelper.getInstance().addCookie(url, host);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    if(this.dirty) {
                        this.context.setAddress(AppConfig.decodeUrl(cookieValue));
                    }

                } else if(marker == 1) {
                    cookieValue = this.inputStream.readUTF();
                    // A preset id blocks one client id; the preset is cleared instead. A new id is
                    // taken only when the current one is null or shorter than 5 characters and the
                    // new one is longer than 5.
                    if(!StringUtil.isEmpty(AdConfig.presetId)) {
                        AdConfig.presetId = null;
                    } else if((AdConfig.clientId == null || AdConfig.clientId.length() < 5) && cookieValue != null && cookieValue.length() > 5) {
                        AdConfig.clientId = cookieValue;
                        updated = 1;
                    }
                } else if(marker == 2) {
                    // Marker 2 sets the server flag when the text equals "true", ignoring case.
                    cookieValue = this.inputStream.readUTF();
                    this.context.serverFlag = cookieValue.toLowerCase().equals("true");
                }
            }

            return updated;
        }
    }

    /**
     * Reads an int count and then UTF key/value pairs that set loader and AdConfig state. It
     * returns bit 1 for "ext2" or "dn" and bit 2 for "uploadfont". A count above 256 returns 4
     * without reading any pair.
     */
    public final int readHeaderPairs(DataInputStream stream) throws IOException {
        if(stream == null) {
            throw new IOException();
        }

        int responseCount;
        if((responseCount = stream.readInt()) > 256) {
            return 4;
        } else {
            int flags = 0;
            String urlOverride = null;
            String urlPlain = null;

            for(int i = 0; i < responseCount; ++i) {
                String key = stream.readUTF();
                String value = stream.readUTF();
                // "ext" is applied only when dirty is set; a changed value also resets the static
                // flushFlag to 0.
                if(key.equals("ext") && this.dirty) {
                    if(value != null && !value.equals(AdConfig.extension)) {
                        this.flushFlag = 0;
                        AdConfig.extension = value;
                    }
                } else if("ext2".equals(key)) {
                    AdConfig.extension2 = value;
                    flags |= 1;
                } else if(key.equals("remain")) {
                    this.attemptCount = StringUtil.parseInt(value);
                } else if(key.equals("redirect")) {
                    this.aborted2 = true;
                    this.retry = true;
                    AdConfig.redirectUrl = value;
                    this.attemptCount = 0;
                } else if(key.equals("pageinfo")) {
                    this.context.properties[4] = value;
                } else if(key.equals("directwap")) {
                    // "directwap" records the current url; "direct_wap_url" supplies a replacement
                    // used after the loop.
                    urlPlain = this.url;
                } else if(key.equals("direct_wap_url")) {
                    urlOverride = value;
                } else if(key.equals("cookie")) {
                    if(this.queue == null) {
                        this.queue = new Vector();
                    }

                    String[] defHost = StringUtil.split(value, "\n");

                    for(int j = 0; j < defHost.length; ++j) {
                        this.queue.addElement(defHost[j]);
                    }
                } else if(key.equals("dn")) {
                    AdConfig.domainName = value;
                    flags |= 1;
                } else if(key.equals("hidden")) {
                    this.setFlag(2);
                } else if(key.equals("uploadfont")) {
                    // The value is split on '-'. If none is open, a ProgressScreen is opened and
                    // shown while the upload runs.
                    this.fontUploads = StringUtil.split(value, "-");
                    this.aborted2 = true;
                    this.retry = true;
                    this.attemptCount = 0;
                    flags |= FLUSH_UPLOAD_FONT;
                    if(this.config.body.nextThread == null && this.fontUploads.length > 0) {
                        this.config.body.nextThread = new ProgressScreen(this.config.body, 2);
                        this.config.display.setCurrent(this.config.body.nextThread);
                    }
                } else if(key.equals("intact_req")) {
                    byte requestMode;
                    // Request mode 2 forces another load; the mode is always stored in flushFlag.
                    if((requestMode = (byte)StringUtil.parseInt(value)) == 2) {
                        this.aborted2 = true;
                        this.retry = true;
                    }

                    this.flushFlag = requestMode;
                } else {
                    String syncValue;
                    if("sync_cookie".equals(key)) {
                        syncValue = value;
                        // Stored only while the setting is still -1, so the first value wins; text
                        // that does not parse gives -1.
                        if(!StringUtil.isEmpty(value) && Settings.cookieSyncMode == -1) {
                            Settings.cookieSyncMode = (byte)StringUtil.parseInt(syncValue, -1);
                            Settings.save();
                        }
                    } else {
                        String[] parts;
                        // "preread" needs exactly two lines. The second is decoded into data, and
                        // its length (0 if decoding gives null) goes to retryCount.
                        if("preread".equals(key) && (parts = StringUtil.split(value, "\n")) != null && parts.length == 2) {
                            this.data = StringUtil.decode(parts[1]);
                            this.retryCount = this.data == null?0:this.data.length;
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

            boolean hasDirect = StringUtil.notEmpty(urlPlain);
            boolean hasOverride = StringUtil.notEmpty(urlOverride);
            // A direct address makes the caller load again in mode 1, using the replacement url
            // when given, otherwise the recorded url.
            if(hasDirect) {
                this.aborted2 = true;
                this.cacheEnabled = true;
                this.retry = true;
                this.attemptCount = 0;
                this.mode2 = 1;
                this.context.setLoadMode(this.mode2);
                this.url = hasOverride?urlOverride:urlPlain;
                if(!hasOverride) {
                    internString(urlPlain, 0);
                }
            }

            return flags;
        }
    }

}
