/*
 * Message texts by id, read from the resource /messages.txt ("id=text" lines), and the cache of
 * sub-resource results that the worker thread fills.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

public final class Messages {
    /** Queue workers started. */
    public static int counter = 0;
    private static Hashtable texts;
    /** Results by key: Object[]{bytes, key, expiry time as Long, extra}. */
    private static final Hashtable cache = new Hashtable();

    public static synchronized String get(int id) {
        if (texts == null) {
            texts = new Hashtable();
            try {
                InputStream in = Messages.class.getResourceAsStream("/messages.txt");
                String[] lines = StringUtils.split(StringUtils.bytesToString(StringUtils.readAll(in, -1, 1024)), "\n");
                in.close();
                for (int i = 0; i < lines.length; i++) {
                    int equals = lines[i].indexOf('=');
                    if (equals > 0) {
                        texts.put(lines[i].substring(0, equals).trim(), lines[i].substring(equals + 1).trim());
                    }
                }
            } catch (Exception e) {
            }
        }
        String text = (String) texts.get(String.valueOf(id));
        return text == null ? String.valueOf(id) : text;
    }

    /** A result whose lifetime is positive is kept until it runs out. */
    public static Object[] buildResult(int kind, Long key, byte[] data, long lifetime, Object extra) {
        Object[] result = new Object[]{data, key, new Long(System.currentTimeMillis() + lifetime), extra};
        if (key != null && lifetime > 0L) {
            cache.put(key, result);
        }
        return result;
    }

    public static Object[] getCached(Long key) {
        Object[] result = (Object[]) cache.get(key);
        if (result != null && ((Long) result[2]).longValue() < System.currentTimeMillis()) {
            cache.remove(key);
            return null;
        }
        return result;
    }

    /** Drops the result kept under key once its lifetime has run out. */
    public static void release(Long key) {
        if (key != null) {
            getCached(key);
        }
    }

    /** Data of the given kind that can be shown: images need a size, other kinds any bytes. */
    public static boolean isValidResponse(int kind, byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        int[] size = StringUtils.readDimensions(data);
        return kind != 1 || size[0] > 0 && size[1] > 0;
    }

    /** Hashes of the whole address, its host, and its host and path without the query. */
    public static long[] toHashes(String url) {
        StringUtils parsed = new StringUtils(url);
        int query = parsed.path.indexOf('?');
        return new long[]{StringUtils.hash(StringUtils.normalize(url)), StringUtils.hash(parsed.host.toLowerCase()),
                StringUtils.hash(StringUtils.concat(parsed.host.toLowerCase(), query == -1 ? parsed.path : parsed.path.substring(0, query)))};
    }
}
