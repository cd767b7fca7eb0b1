/*
 * Builds the binary request body for a page load and fetches sub-resources over HTTP, following
 * redirects and turning responses into cache results. buildPayload writes a sequence of one-byte
 * tags, each followed by its value (byte, short, int, long or modified UTF string), into a
 * DataOutputStream. It draws on static settings in AdConfig, DeviceState, AppContext and AppConfig
 * and on this loader's per-request fields, and it clears some of those fields as it goes.
 * fetchResource opens connections through openUrl, reads the body through openContentStream and
 * hands the bytes to MessageTable.buildResult. dispatchResult routes a finished response to a
 * handler chosen by request type; it and fetchResource do work only while isRunning() holds.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.HttpConnection;

public final class PageLoader extends Thread {

    private HttpConnection connection = null;
    private OutputStream outputStream = null;
    public DataInputStream inputStream = null;
    private ResponseStream responseStream = null;
    public RequestData context = null;
    public RequestData backupLink = null;
    /**
     * Read and then reset to false by every non-initial buildPayload call. While it is false, bit
     * 4 is added to the header flags.
     */
    private boolean headerSent = false;
    public byte loadKind = -1;
    private String baseUrl = null;
    public String body = null;
    public int retryCount = 0;
    public static Vector pendingItems;
    private String combinedMessage = null;
    private int attemptCount = 0;
    /**
     * One-shot flag. When it is set and url is non-empty, buildPayload writes an extra host/path
     * packet and clears the flag.
     */
    private boolean aborted = false;
    private boolean cacheEnabled = false;
    private boolean aborted2 = false;
    private Vector queue = null;
    private AdConfig config = null;
    public String url = null;
    public byte bodyType = 0;
    public String fallbackUrl = null;
    private String baseUrl2 = null;
    private String bufferedUrl = null;
    public String cookieValue = null;
    public byte priority = -100;
    public byte deviceState = -1;
    public String fragment = null;
    /**
     * Used as form field names, paired by index with formValues. A first entry of "command"
     * suppresses the URL field in the payload.
     */
    public String[] cookies = null;
    public String[] formValues = null;
    /**
     * Parallel to cookieValues. Each name is mapped to a numeric key by StringUtil.keyIndexOf
     * before it is written.
     */
    private String[] cookieNames = null;
    private String[] cookieValues = null;
    public byte connMode = 0;
    public byte mode = 0;
    private Object attachment = null;
    private boolean dirty = false;
    private byte baseFlags = 1;
    private byte mode3 = 1;
    /**
     * Names compared against StringUtil.keyName of the six slot ids. Each match makes buildPayload
     * add that slot to the nested upload block.
     */
    private String[] fontUploads = null;
    /**
     * Replaced with a fresh one-element array before every 200 response is opened, and passed to
     * openContentStream.
     */
    public int[] lengthHolder = new int[1];
    /**
     * Accumulates the total number of body bytes read by fetchResource; it is never reset here.
     */
    public int activeRequests = 0;
    private static String baseUrl3;
    private static String userAgent;
    private static String deviceHeaderName;
    private static long firstEventTime;
    private static int activeCount;
    private static int abortCode;
    public static int sessionCounter;
    /**
     * When it equals 1, a non-initial payload drops the whole descriptive header block and writes
     * only tag 179 with value 1.
     */
    public static byte flushFlag;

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
                if(AppContext.isExtendedClient()) {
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
                out.writeUTF(AdConfig.version);
                out.writeByte(18);
                out.writeByte(1);
                out.writeByte(144);
                out.writeShort(AdConfig.buildNumber);
                // Optional string fields are written only when present, so a reader must not
                // expect a fixed field order or count.
                if(AdConfig.subVersion != null && AdConfig.subVersion.length() > 0) {
                    out.writeByte(21);
                    out.writeUTF(AdConfig.subVersion);
                }

                if(StringUtil.isNotEmpty(AdConfig.platform)) {
                    out.writeByte(33);
                    out.writeUTF(AdConfig.platform);
                }

                out.writeByte(34);
                out.writeShort(AdConfig.getDisplay().getWidth());
                out.writeByte(35);
                out.writeShort(AdConfig.getDisplay().getHeight());
                if(AdConfig.sessionId != null && AdConfig.sessionId.length() > 0) {
                    out.writeByte(36);
                    out.writeUTF(AdConfig.sessionId);
                }

                int pointer = 0;
                if(AppContext.hasPointer()) {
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
                out.writeShort(StringUtil.getEncodingCode());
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
                out.writeUTF(AdConfig.buildId);
                out.writeByte(83);
                out.writeUTF("pfid");
                out.writeUTF(AdConfig.platformId);
                out.writeByte(83);
                out.writeUTF("bseq");
                out.writeUTF("13012415");
                if(StringUtil.isNotEmpty(AdConfig.channel)) {
                    out.writeByte(83);
                    out.writeUTF("m_ch");
                    out.writeUTF(AdConfig.channel);
                }

                if(StringUtil.isNotEmpty(AdConfig.buildType)) {
                    out.writeByte(83);
                    out.writeUTF("btype");
                    out.writeUTF(AdConfig.buildType);
                }

                if(StringUtil.isNotEmpty(AdConfig.buildMode)) {
                    out.writeByte(83);
                    out.writeUTF("bmode");
                    out.writeUTF(AdConfig.buildMode);
                }

                out.writeByte(83);
                out.writeUTF("prd");
                out.writeUTF(AdConfig.product);
                out.writeByte(83);
                out.writeUTF("lang");
                out.writeUTF(AdConfig.language);
                out.writeByte(83);
                out.writeUTF("pver");
                out.writeUTF(AdConfig.productVersion);
                if(StringUtil.isNotEmpty(AppContext.getInstance().imei)) {
                    out.writeByte(83);
                    out.writeUTF("imei");
                    out.writeUTF(AppContext.getInstance().imei);
                }

                AppContext appContext;
                if(StringUtil.isNotEmpty((appContext = AppContext.getInstance()).imsi)) {
                    out.writeByte(83);
                    out.writeUTF("imsi");
                    out.writeUTF(appContext.imsi);
                }

                if(StringUtil.isNotEmpty(appContext.smsNumber)) {
                    out.writeByte(83);
                    out.writeUTF("sms_no");
                    out.writeUTF(appContext.smsNumber);
                }

                // Credentials are sent only when loginState is non-zero and both name and token
                // are non-empty.
                if(DeviceState.loginState != 0 && StringUtil.isNotEmpty(DeviceState.loginName) && StringUtil.isNotEmpty(DeviceState.loginToken)) {
                    out.writeByte(208);
                    out.writeUTF(DeviceState.loginName);
                    out.writeByte(213);
                    out.writeUTF(DeviceState.loginToken);
                }

                out.writeByte(83);
                out.writeUTF("nt");
                out.writeUTF(DeviceState.getNetworkType());
                // The key for this pair comes from the static baseUrl3 field, which is never
                // assigned in this class.
                if(isTrialMode()) {
                    String profileParams = buildProfileParams();
                    out.writeByte(83);
                    out.writeUTF(baseUrl3);
                    out.writeUTF(profileParams);
                }

                out.writeByte(83);
                out.writeUTF(userAgent);
                out.writeUTF(appContext.userAgentValue);
                out.writeByte(83);
                out.writeUTF(deviceHeaderName);
                out.writeUTF(appContext.deviceHeaderValue);
                out.writeByte(53);
                out.writeByte(imageMode);
                // The short 49 is the byte length of what follows: one count byte plus six 8-byte
                // slot ids (1 + 6*8 = 49).
                out.writeByte(224);
                out.writeShort(49);
                out.writeByte(6);

                for(int slot = 0; slot < 6; ++slot) {
                    out.writeLong(StringUtil.getSlotId(slot));
                }

                out.writeByte(177);
                out.writeByte(DeviceState.layoutMode);
                if(initial) {
                    out.writeByte(54);
                    out.writeUTF(StringUtil.getDeviceId());
                }

                out.writeByte(178);
                out.writeByte(18);
                if(AdConfig.extraInfo != null) {
                    out.writeByte(76);
                    out.writeUTF(AdConfig.extraInfo);
                }
            }

            // The rest of the method is written for both initial and non-initial payloads. Falls
            // back to defaultServerUrl when serverUrl is empty.
            out.writeByte(19);
            out.writeUTF(StringUtil.normalizeUrl(StringUtil.isEmpty(AdConfig.serverUrl) ? AdConfig.defaultServerUrl : AdConfig.serverUrl));
            out.writeByte(49);
            out.writeByte(headerFlags);
            // Bit 1 means there is no backupLink, and bit 2 means the URL is allowed and a local
            // server is set. Both together give 3, and 0 omits the field.
            int linkFlags = 0;
            if(this.backupLink == null) {
                linkFlags = 1;
            }

            if(AppConfig.isAllowed(AppConfig.checkKey, this.url) && isLocalServerSet()) {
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
            if(StringUtil.isNotEmpty(this.url) && (this.cookies == null || this.cookies.length == 0 || !this.cookies[0].equals("command"))) {
                String target;
                if((target = new String(this.url)).startsWith("command/")) {
                    target = StringUtil.joinUrl("http://", target);
                }

                if(target.indexOf("uc_param_str=") != -1) {
                    int schemeEnd = target.indexOf("://");
                    int slash;
                    int split = (slash = target.indexOf('/', schemeEnd + (schemeEnd == -1?1:3))) != -1?slash:target.length();
                    String origin = target.substring(0, split);
                    target = StringUtil.joinUrl(origin, AppConfig.mergeParams(origin, target.substring(split)));
                }

                if(this.fragment != null) {
                    target = StringUtil.appendFragment(target, "#", this.fragment);
                }
                out.writeByte(65);
                out.writeUTF(target);
            }

            // Form data is present only when cookies is non-null. It starts with bodyType, and the
            // encoding flag is 1 only for "multipart/form-data".
            if(this.cookies != null) {
                out.writeByte(66);
                out.writeByte(this.bodyType);
                if(this.baseUrl2 != null && this.baseUrl2.length() != 0) {
                    out.writeByte(67);
                    out.writeByte("multipart/form-data".equals(this.baseUrl2)?1:0);
                }

                if(this.bufferedUrl != null && this.bufferedUrl.length() != 0) {
                    out.writeByte(68);
                    out.writeUTF(this.bufferedUrl);
                }

                // Each field has its own try block, so an exception for one index, such as
                // formValues being shorter than cookies, skips only that field.
                if(this.cookies != null && this.formValues != null) {
                    for(int field = 0; field < this.cookies.length; ++field) {
                        try {
                            if(StringUtil.isNotEmpty(this.cookies[field]) && this.formValues[field] != null) {
                                out.writeByte(72);
                                out.writeUTF(this.cookies[field]);
                                out.writeUTF(this.formValues[field]);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            if(this.cookieNames != null) {
                for(int header = 0; header < this.cookieNames.length; ++header) {
                    try {
                        int keyIndex;
                        // A keyIndexOf result of 0 means the name has no numeric key, and that
                        // header is not sent.
                        if(this.cookieNames[header] != null && this.cookieValues[header] != null && (keyIndex = StringUtil.keyIndexOf(this.cookieNames[header])) != 0) {
                            out.writeByte(71);
                            out.writeShort(keyIndex);
                            out.writeUTF(this.cookieValues[header]);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if(this.isPaused()) {
                out.writeByte(69);
                out.writeByte(this.attemptCount);
            }

            if(this.aborted && StringUtil.isNotEmpty(this.url)) {
                this.aborted = false;
                try {
                    int schemeEnd;
                    String fullUrl = (schemeEnd = this.url.indexOf("://")) != -1 && schemeEnd <= 7 ? this.url
                            : new StringBuffer().append("http://").append(this.url).toString();
                    StringUtil parsed;
                    String host = (parsed = new StringUtil(fullUrl)).host;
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

            if(StringUtil.isNotEmpty(AppConfig.cpValue)) {
                out.writeByte(83);
                out.writeUTF("cp");
                out.writeUTF(AppConfig.cpValue);
            }

            if(StringUtil.isNotEmpty(AdConfig.sessionToken)) {
                out.writeByte(209);
                out.writeUTF(AdConfig.sessionToken);
            }

            // Direct connections send 2 when networkState is 0 and 0 otherwise. All other
            // connections send 1.
            out.writeByte(176);
            if(AppContext.isDirectConnection()) {
                out.writeByte(DeviceState.networkState == 0?2:0);
            } else {
                out.writeByte(1);
            }

            if(StringUtil.isNotEmpty(AdConfig.userToken)) {
                out.writeByte(210);
                out.writeUTF(AdConfig.userToken);
            }

            if(StringUtil.isNotEmpty(this.cookieValue)) {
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
                    fontOut.writeUTF(AdConfig.sessionId);
                    fontOut.writeByte(this.fontUploads.length);
                    // hashes of slots already written in [0..5], their slot ids in [6..11]
                    Long[] sent = new Long[12];
                    // For each requested name, the first slot whose key name matches is written.
                    // If an earlier upload in this call already sent data with the same hash, only
                    // that earlier slot id is written as a reference; otherwise the slot's data is
                    // sent and recorded.
                    for(int upload = 0; upload < this.fontUploads.length; ++upload) {
                        for(int slot = 0; slot < 6; ++slot) {
                            long slotId = StringUtil.getSlotId(slot);
                            if(this.fontUploads[upload].equals(StringUtil.keyName(slotId))) {
                                long reference = StringUtil.getSlotHash(slot);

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
                                fontOut.writeByte(StringUtil.getSlotType(slot));
                                // A zero data length followed by a long marks a reference to
                                // already-sent data instead of inline bytes.
                                if(reference == -1L) {
                                    fontData = StringUtil.getSlotData(slot);
                                    fontOut.writeShort(fontData.length);
                                    fontOut.write(fontData);
                                    sent[upload] = new Long(StringUtil.getSlotHash(slot));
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
                        this.config.tracker.counter.increment(1);
                    }

                    fontData = fontBytes.toByteArray();
                    this.config.tracker.counter.increment(60);
                } catch (Throwable e) {
                } finally {
                    StringUtil.closeQuietly(fontOut);
                    StringUtil.closeQuietly(fontBytes);
                }

                // The whole nested block is written with a short length prefix.
                out.writeShort(fontData.length);
                out.write(fontData);
            }

            out.writeByte(240);
            String path = StringUtil.getPath(this.url);
            long[] hashes;
            // The fallback URL is hashed when the path is null or when its last dot is its first
            // character.
            if((path == null || path.lastIndexOf('.') == 0) && StringUtil.isNotEmpty(this.fallbackUrl)) {
                hashes = MessageTable.toHashes(this.fallbackUrl);
            } else {
                hashes = MessageTable.toHashes(this.url);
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
            if(this.backupLink != null && this.backupLink.headers != null && StringUtil.isNotEmpty(this.backupLink.headers[0])) {
                out.writeByte(146);
                out.writeUTF(this.backupLink.headers[0]);
                this.backupLink.headers = null;
            }

            if(StringUtil.isNotEmpty(this.combinedMessage)) {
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
                if((size = StringUtil.readDimensions(data))[0] > 0 && size[1] > 0) {
                    this.context.handler.onData(index, data);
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
     * Fetches address with GET and returns the MessageTable result, or null. Kind 0 asks for the
     * type to be detected from Content-Type. Streams are always closed on exit. Kinds 3 and 4
     * never return null; they fall back to an empty result.
     */
    private Object[] fetchResource(int kind, String address, Long key, int connectMode) {
        Object[] result = null;

        try {
            String current = address;
            int redirects = 0;

            // follows up to a few redirects while the loader is running
            while(this.isRunning()) {
                // Closing first releases the previous hop's connection before each new request.
                this.closeStreams();
                this.connection = this.openUrl(current, connectMode, null);
                if(this.connection == null) {
                    // When the requested connect mode yields no connection, mode 1 is tried once.
                    this.connection = this.openUrl(current, 1, null);
                }

                this.connection.setRequestMethod("GET");
                // The referer is added only when the target host matches the host of the context's
                // source page.
                if(StringUtil.sameHost(StringUtil.getHost(current), StringUtil.getPath(this.context.source.path))) {
                    addRefererHeader(this.connection, this.context.referer);
                }

                int responseCode = this.connection.getResponseCode();
                String location;
                // The post-increment lets counts 0 to 5 pass, so at most six redirects are
                // followed. A seventh 3xx breaks with that response, which then yields no result.
                if(!this.isRunning() || responseCode < 300 || responseCode > 307 || redirects++ > 5
                        || !StringUtil.isNotEmpty(location = this.connection.getHeaderField("Location"))) {
                    break;
                }

                // Relative Location values are resolved against the current URL.
                current = StringUtil.resolveUrl(current, location);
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
                    if(StringUtil.isNotEmpty(contentType = response.getHeaderField("Content-Type")) && kind == 0) {
                        int detected = 0;
                        if(StringUtil.indexOfFrom(contentType, "image/", 0) != -1) {
                            detected = 1;
                        } else if(StringUtil.indexOfFrom(contentType, "text/css", 0) != -1) {
                            detected = 2;
                        } else if(StringUtil.indexOfFrom(contentType, "vnd.wap.wml", 0) != -1) {
                            detected = 3;
                        } else if(StringUtil.indexOfFrom(contentType, "html", 0) != -1) {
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
                    if((data = StringUtil.readAll(this.responseStream, declaredLength, chunkSize)) != null) {
                        this.activeRequests += data.length;
                    }

                    long lifetime = -1L;
                    // The lifetime stays -1 for images whose address has a query string and for
                    // responses MessageTable rejects.
                    if((resolvedKind != 1 || address.indexOf("?") == -1) && MessageTable.isValidResponse(resolvedKind, data)) {
                        lifetime = this.getCacheLifetime(response, resolvedKind);
                    }

                    result = MessageTable.buildResult(resolvedKind, key, data, lifetime, null);
                    break;
                }
                default:
                    break;
                }
            }
        } catch (Throwable e) {
            // Only image fetches react to failure, by scheduling a timer with abortCode.
            if(1 == kind) {
                this.addTimer(abortCode, 1L, true);
            }
        } finally {
            this.closeStreams();
        }

        // For kinds 3 and 4 a failed or non-200 fetch still yields an empty result, with lifetime
        // 3600000.
        if(result == null && (kind == 3 || kind == 4)) {
            result = MessageTable.buildResult(kind, key, new byte[0], 3600000L, null);
        }

        return result;
    }
}
