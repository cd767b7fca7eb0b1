/*
 * String, URL, flag and stream helpers shared by the loaders. An instance is one parsed address:
 * scheme (null when the address has none), host with its port, and path with its query.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.Deflater;
import javax.microedition.io.Connection;

public final class StringUtils {
    /** Bytes asked for by each Range request of a download; negative sends no Range header. */
    public static int rangeSize = 51200;

    /** Font data the renderer registered in the six upload slots, with their types. */
    public static byte[][] slotData = new byte[6][];
    public static byte[] slotTypes = new byte[6];

    /** Header names that have a numeric key in the request payload; the key is the index + 1. */
    private static final String[] HEADER_KEYS = {"cookie", "referer", "user-agent", "accept", "accept-language",
            "content-type", "authorization", "x-requested-with"};

    public String scheme;
    public String host;
    public String path;

    public StringUtils(String url) {
        this(url, false);
    }

    /**
     * The escaped form writes spaces and characters outside ASCII in the path as %XX, so the
     * rebuilt address can go on the wire as it is.
     */
    public StringUtils(String url, boolean escaped) {
        String rest = url == null ? "" : url.trim();
        int index = rest.indexOf("://");
        if (index != -1) {
            this.scheme = rest.substring(0, index).toLowerCase();
            rest = rest.substring(index + 3);
        }
        index = rest.indexOf('/');
        int query = rest.indexOf('?');
        if (query != -1 && (index == -1 || query < index)) {
            index = query;
        }
        this.host = index == -1 ? rest : rest.substring(0, index);
        this.path = index == -1 ? "/" : rest.substring(index);
        if (this.path.startsWith("?")) {
            this.path = "/" + this.path;
        }
        if (escaped) {
            this.path = escape(this.path);
        }
    }

    public String getHostPath() {
        return this.host + this.path;
    }

    public String toUrl() {
        return concat(this.scheme == null ? "http" : this.scheme, "://", this.host, this.path);
    }

    private static String escape(String text) {
        StringBuffer buffer = new StringBuffer();
        byte[] bytes = toBytes(text);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if (b <= 32 || b >= 127) {
                buffer.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
            } else {
                buffer.append((char) b);
            }
        }
        return buffer.toString();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String nonNull(String text) {
        return text == null ? "" : text;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWith(String text, String prefix) {
        return text != null && text.startsWith(prefix);
    }

    public static int indexOfFrom(String text, String part, int from) {
        return text == null ? -1 : text.indexOf(part, from);
    }

    /** Joins the parts without separators; a null part adds nothing. */
    public static String concat(String... parts) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                buffer.append(parts[i]);
            }
        }
        return buffer.toString();
    }

    public static String appendFragment(String url, String separator, String fragment) {
        return concat(url, separator, fragment);
    }

    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Splits "host/path" (a scheme is dropped first) into host and path; null when empty. */
    public static String[] splitHostPath(String address) {
        if (isEmpty(address)) {
            return null;
        }
        StringUtils parsed = new StringUtils(address);
        return new String[]{parsed.host, parsed.path};
    }

    /** True when other, an address or a host, names the same host as host. */
    public static boolean sameHost(String host, String other) {
        String otherHost = getHost(other);
        return host != null && otherHost != null && host.equalsIgnoreCase(otherHost);
    }

    public static String getHost(String url) {
        return url == null ? null : new StringUtils(url).host;
    }

    /** The address without its scheme: host and path, which sameHost can read a host from. */
    public static String getPath(String url) {
        return url == null ? null : new StringUtils(url).getHostPath();
    }

    /** The address without its scheme, with the host part in lower case. */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        StringUtils parsed = new StringUtils(url);
        String path = parsed.path.equals("/") && !url.trim().endsWith("/") ? "" : parsed.path;
        return concat(parsed.host.toLowerCase(), path);
    }

    /** Resolves a relative address against base, as a browser does for href and Location. */
    public static String resolveUrl(String base, String relative) {
        if (relative == null) {
            return null;
        }
        relative = relative.trim();
        if (relative.indexOf("://") != -1 || base == null) {
            return relative;
        }
        StringUtils parsed = new StringUtils(base);
        String origin = concat(parsed.scheme == null ? "http" : parsed.scheme, "://", parsed.host);
        if (relative.startsWith("//")) {
            return concat(parsed.scheme == null ? "http" : parsed.scheme, ":", relative);
        }
        if (relative.startsWith("/")) {
            return concat(origin, relative);
        }
        String path = parsed.path;
        int query = path.indexOf('?');
        if (relative.startsWith("?")) {
            return concat(origin, query == -1 ? path : path.substring(0, query), relative);
        }
        if (query != -1) {
            path = path.substring(0, query);
        }
        path = path.substring(0, path.lastIndexOf('/') + 1) + relative;
        Vector segments = new Vector();
        String[] parts = split(path, "/");
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].equals("..")) {
                if (segments.size() > 0) {
                    segments.removeElementAt(segments.size() - 1);
                }
            } else if (!parts[i].equals(".")) {
                segments.addElement(parts[i]);
            }
        }
        StringBuffer buffer = new StringBuffer(origin);
        for (int i = 0; i < segments.size(); i++) {
            buffer.append('/').append(segments.elementAt(i));
        }
        if (parts[parts.length - 1].equals("..") || parts[parts.length - 1].equals(".")) {
            buffer.append('/');
        }
        return buffer.toString();
    }

    public static boolean isDataUrl(String url) {
        return url.regionMatches(true, 0, "data:", 0, 5);
    }

    /** Addresses of pages kept on the device, which are opened as frames and not fetched. */
    public static boolean isLocalUrl(String url) {
        return url.startsWith("local:") || url.startsWith("file:");
    }

    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setFlag(int value, int mask) {
        return value | mask;
    }

    public static int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    /** True when the option bit is set in the browser's options. */
    public static boolean isEnabled(int option) {
        return hasFlag(AppSettings.options, option);
    }

    public static int parseInt(String text) {
        return parseInt(text, 0);
    }

    public static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String formatLong(long value) {
        return String.valueOf(value);
    }

    public static Long toLongObject(long value) {
        return new Long(value);
    }

    /** 64-bit FNV-1a hash of the UTF-8 bytes. */
    public static long hash(String text) {
        return hash(toBytes(text));
    }

    private static long hash(byte[] bytes) {
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < bytes.length; i++) {
            hash ^= bytes[i] & 0xFF;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    /** HTTP date such as "Sun, 06 Nov 1994 08:49:37 GMT" in milliseconds; throws when unparsable. */
    public static long parseDate(String text) throws Exception {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(text).getTime();
    }

    /** Splits a Content-Type value into the lower-case type and the charset, or null. */
    public static String[] parseContentType(String header) {
        String[] result = new String[2];
        if (header == null) {
            return result;
        }
        String[] parts = split(header, ";");
        result[0] = parts[0].trim().toLowerCase();
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.toLowerCase().startsWith("charset=")) {
                result[1] = unquote(part.substring(8)).toLowerCase();
            }
        }
        return result;
    }

    /** The file name of a Content-Disposition value, or null. */
    public static String parseFileName(String header) {
        if (header == null) {
            return null;
        }
        int index = header.toLowerCase().indexOf("filename=");
        if (index == -1) {
            return null;
        }
        String name = header.substring(index + 9);
        int end = name.indexOf(';');
        return unquote(end == -1 ? name : name.substring(0, end));
    }

    private static String unquote(String text) {
        text = text.trim();
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }

    /** The digits of a Content-Length value, or null when it holds no number. */
    public static String parseLength(String header) {
        if (header == null || parseLong(header) <= 0L && !header.trim().equals("0")) {
            return null;
        }
        return String.valueOf(parseLong(header));
    }

    public static String urlEncode(String text) {
        try {
            return java.net.URLEncoder.encode(nonNull(text), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return nonNull(text);
        }
    }

    public static String escapeSpaces(String text) {
        return text.replace(" ", "%20");
    }

    /**
     * Form fields as "name=value&..." with both parts URL-encoded in the given charset; null when
     * there are no fields.
     */
    public static String buildQuery(String[] names, String[] values, String charset) {
        if (names == null || values == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < names.length && i < values.length; i++) {
            if (isEmpty(names[i])) {
                continue;
            }
            if (buffer.length() > 0) {
                buffer.append('&');
            }
            try {
                buffer.append(java.net.URLEncoder.encode(names[i], charsetOf(charset))).append('=')
                        .append(java.net.URLEncoder.encode(nonNull(values[i]), charsetOf(charset)));
            } catch (UnsupportedEncodingException e) {
                buffer.append(names[i]).append('=').append(values[i]);
            }
        }
        return buffer.toString();
    }

    private static String charsetOf(String charset) {
        try {
            if (isNotEmpty(charset) && java.nio.charset.Charset.isSupported(charset)) {
                return charset;
            }
        } catch (Exception e) {
        }
        return "UTF-8";
    }

    public static byte[] encode(String text, String charset) {
        try {
            return text.getBytes(charsetOf(charset));
        } catch (UnsupportedEncodingException e) {
            return toBytes(text);
        }
    }

    public static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static String bytesToString(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** Base64 of the bytes. */
    public static byte[] base64Encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /** Base64 decoding; text that is not Base64 throws. */
    public static byte[] base64Decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    /**
     * Stand-in: the real step unwraps data the product keeps hidden. It leaves the bytes as they
     * are.
     */
    public static void decrypt(byte[] data) {
        // the bytes stay as they are
    }

    /**
     * Stand-in: the real step scrambles cached bytes with the page address. It returns the bytes
     * as they are.
     */
    public static byte[] transformBytes(String url, byte[] data) {
        return data;
    }

    /** Deflate-compressed bytes (zlib format). */
    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** Cuts data into pieces of at most size bytes; empty data gives one empty piece. */
    public static byte[][] chunk(byte[] data, int size) {
        int count = Math.max(1, (data.length + size - 1) / size);
        byte[][] chunks = new byte[count][];
        for (int i = 0; i < count; i++) {
            int length = Math.min(size, data.length - i * size);
            chunks[i] = new byte[length];
            System.arraycopy(data, i * size, chunks[i], 0, length);
        }
        return chunks;
    }

    /**
     * Reads up to length bytes, or to the end of the stream when length is negative, in reads of
     * at most chunk bytes.
     */
    public static byte[] readAll(InputStream in, int length, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : chunk);
        byte[] buffer = new byte[chunk];
        int read;
        while ((length < 0 || out.size() < length)
                && (read = in.read(buffer, 0, length < 0 ? chunk : Math.min(chunk, length - out.size()))) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | data[offset + 3] & 0xFF;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** The two-byte length of the string stored at offset. */
    public static int readLength(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    /** The UTF-8 string stored at offset after its two-byte length. */
    public static String readString(byte[] data, int offset) {
        try {
            return new String(data, offset + 2, readLength(data, offset), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset + 2, readLength(data, offset));
        }
    }

    /** Width and height of a PNG, GIF or JPEG image; zeros when the format is unknown. */
    public static int[] readDimensions(byte[] data) {
        int[] size = new int[2];
        if (data == null || data.length < 24) {
            return size;
        }
        if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            size[0] = readInt(data, 16);
            size[1] = readInt(data, 20);
        } else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            size[0] = (data[6] & 0xFF) | (data[7] & 0xFF) << 8;
            size[1] = (data[8] & 0xFF) | (data[9] & 0xFF) << 8;
        } else if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            int offset = 2;
            while (offset + 9 < data.length && (data[offset] & 0xFF) == 0xFF) {
                int marker = data[offset + 1] & 0xFF;
                if (marker >= 0xC0 && marker <= 0xC3) {
                    size[1] = readLength(data, offset + 5);
                    size[0] = readLength(data, offset + 7);
                    break;
                }
                offset += 2 + readLength(data, offset + 2);
            }
        }
        return size;
    }

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (Exception e) {
        }
    }

    public static void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
    }

    /** Drops the children of a parsed reply so its memory can be reclaimed. */
    public static void release(org.kxml2.kdom.Element element) {
        if (element != null) {
            element.clear();
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void logMessage(String message) {
        System.err.println(message);
    }

    public static void onConnectionError() {
        logMessage("connection error");
    }

    /** Code of the device's character encoding: 1 for UTF-8, 2 for ISO-8859-1, 0 otherwise. */
    public static int getEncodingCode() {
        String encoding = System.getProperty("microedition.encoding");
        if (encoding == null || encoding.equalsIgnoreCase("UTF-8")) {
            return 1;
        }
        return encoding.equalsIgnoreCase("ISO-8859-1") ? 2 : 0;
    }

    /** The IMEI when the device gives one, otherwise the platform name. */
    public static String getDeviceId() {
        String imei = Device.getInstance().imei;
        return isNotEmpty(imei) ? imei : nonNull(System.getProperty("microedition.platform"));
    }

    /** Slot ids are the hash of the slot's name, so the proxy can ask for a slot by name. */
    public static long getSlotId(int slot) {
        return hash(slotName(slot));
    }

    private static String slotName(int slot) {
        return concat("font", String.valueOf(slot));
    }

    /** The slot name whose id is given, or null. */
    public static String slotName(long slotId) {
        for (int slot = 0; slot < 6; slot++) {
            if (getSlotId(slot) == slotId) {
                return slotName(slot);
            }
        }
        return null;
    }

    public static long getSlotHash(int slot) {
        return hash(getSlotData(slot));
    }

    public static byte getSlotType(int slot) {
        return slotTypes[slot];
    }

    public static byte[] getSlotData(int slot) {
        return slotData[slot] == null ? new byte[0] : slotData[slot];
    }

    /** Numeric key of a request header name, 0 when it has none. */
    public static int keyIndexOf(String name) {
        for (int i = 0; i < HEADER_KEYS.length; i++) {
            if (HEADER_KEYS[i].equalsIgnoreCase(name)) {
                return i + 1;
            }
        }
        return 0;
    }
}
