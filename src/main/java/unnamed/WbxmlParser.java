/*
 * Reads a reply into a page. Markup (XHTML, HTML, WML) goes through parse(level): a plain
 * stand-in parser, not the browser's renderer, that keeps the title, text, line breaks and links
 * and hands images to the loader's worker. A proxy reply goes through parseHeader and parseBody,
 * which read the proxy's records. The static parse and child read a WBXML service reply into a
 * kXML element.
 *
 * Proxy records after the UTF title: 1 text (UTF), 2 line break, 3 link (UTF address, UTF
 * text), 4 image (UTF address), 5 cache entry (short slot, short length, bytes), 0 the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import org.kxml2.kdom.Element;

public final class WbxmlParser {
    /** Tags of a service reply, from code 5 on page 0. */
    public static final String[] TAGS = {"rsp", "code", "title", "type", "url", "menu", "data", "info", "message", "lines"};

    public PageLoader owner = null;
    private DownloadTask task;
    private DataInputStream in;
    private ResponseStream stream;
    private Object[] cache = null;
    private final Hashtable params = new Hashtable();
    private int images = 0;

    /** The settings and session are those of the load; the stand-in builds into the task alone. */
    public WbxmlParser(AppSettings config, PageSession session, DownloadTask task, DataInputStream in, ResponseStream stream) {
        this.task = task;
        this.in = in;
        this.stream = stream;
    }

    public void setParam(String name, String value) {
        this.params.put(name, value);
    }

    public void setCache(Object[] cache) {
        this.cache = cache;
    }

    /**
     * Reads markup into the task; the level tells WML (1, 4) from XHTML (2, 3) and HTML (0, 5).
     * Returns 1, or -1 when the task has nothing to build into.
     */
    public int parse(int level) {
        if (this.task == null) {
            return -1;
        }
        String charset = this.owner == null ? null : this.owner.charset;
        String text;
        try {
            byte[] bytes = StringUtils.readAll(this.in, -1, 2048);
            text = new String(bytes, StringUtils.isNotEmpty(charset) && java.nio.charset.Charset.isSupported(charset) ? charset : "UTF-8");
        } catch (IOException e) {
            return -1;
        }
        this.task.beginContent();
        if (this.params.get("show_site_bar") != null) {
            this.task.beginLink((String) this.params.get("show_site_bar"), null);
            this.task.appendText((String) this.params.get("show_site_bar"));
            this.task.endLink();
            this.task.addBreak();
        }
        this.readMarkup(text);
        this.task.endContent();
        return 1;
    }

    private void readMarkup(String text) {
        String base = this.owner == null ? null : this.owner.url;
        String skip = null;
        boolean inTitle = false;
        int index = 0;
        while (index < text.length()) {
            int open = text.indexOf('<', index);
            String run = text.substring(index, open == -1 ? text.length() : open);
            if (skip == null && run.trim().length() > 0) {
                if (inTitle) {
                    this.task.setTitle(decode(run).trim());
                } else {
                    this.task.appendText(decode(run));
                }
            }
            if (open == -1) {
                break;
            }
            int close = text.indexOf('>', open);
            if (close == -1) {
                break;
            }
            String tag = text.substring(open + 1, close);
            index = close + 1;
            String name = tag.trim().split("[\\s/]", 2)[0].toLowerCase();
            boolean end = tag.startsWith("/");
            if (end) {
                name = tag.substring(1).trim().toLowerCase();
            }
            if (skip != null) {
                skip = end && name.equals(skip) ? null : skip;
            } else if (name.equals("script") || name.equals("style")) {
                skip = end ? null : name;
            } else if (name.equals("title")) {
                inTitle = !end;
            } else if (name.equals("card") && !end && attribute(tag, "title") != null) {
                this.task.setTitle(attribute(tag, "title"));
            } else if (name.equals("a") || name.equals("anchor")) {
                if (end) {
                    this.task.endLink();
                } else {
                    this.task.beginLink(StringUtils.resolveUrl(base, attribute(tag, "href")), null);
                }
            } else if (name.equals("img") && !end) {
                String source = StringUtils.resolveUrl(base, attribute(tag, "src"));
                if (StringUtils.isNotEmpty(attribute(tag, "alt"))) {
                    this.task.appendText(attribute(tag, "alt"));
                }
                if (this.owner != null && source != null) {
                    this.owner.enqueueRequest(new Object[]{new int[]{1, this.images++}, source}, null, true);
                }
            } else if (name.equals("br") || name.equals("p") || name.equals("div") || name.equals("li")
                    || name.equals("tr") || name.length() == 2 && name.charAt(0) == 'h' && Character.isDigit(name.charAt(1))) {
                this.task.addBreak();
            }
        }
    }

    /** The value of a tag attribute, quoted or not; null when absent. */
    private static String attribute(String tag, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\s" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        if (!m.find()) {
            return null;
        }
        return decode(m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
    }

    /** Collapses white space and decodes the common character references. */
    private static String decode(String text) {
        text = text.replaceAll("\\s+", " ");
        StringBuffer out = new StringBuffer();
        int index = 0;
        int amp;
        while ((amp = text.indexOf('&', index)) != -1) {
            int semi = text.indexOf(';', amp);
            out.append(text.substring(index, amp));
            String entity = semi == -1 || semi - amp > 8 ? "" : text.substring(amp + 1, semi);
            String value = entity.equals("amp") ? "&" : entity.equals("lt") ? "<" : entity.equals("gt") ? ">"
                    : entity.equals("quot") ? "\"" : entity.equals("nbsp") ? " " : entity.equals("apos") ? "'" : null;
            if (value == null && entity.startsWith("#")) {
                try {
                    boolean hex = entity.startsWith("#x");
                    value = String.valueOf((char) Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10));
                } catch (NumberFormatException e) {
                }
            }
            if (value == null) {
                out.append('&');
                index = amp + 1;
            } else {
                out.append(value);
                index = semi + 1;
            }
        }
        return out.append(text.substring(index)).toString();
    }

    /** Reads the title that opens a proxy reply; the page is built into the task from here. */
    public void parseHeader() throws IOException {
        this.task.beginContent();
        this.task.setTitle(this.in.readUTF());
    }

    /** Reads the records of a proxy reply up to the end record or the end of the stream. */
    public void parseBody() throws IOException {
        try {
            while (this.owner == null || this.owner.isRunning()) {
                int record = this.in.readByte();
                if (record == 0) {
                    break;
                } else if (record == 1) {
                    this.task.appendText(this.in.readUTF());
                } else if (record == 2) {
                    this.task.addBreak();
                } else if (record == 3) {
                    this.task.beginLink(this.in.readUTF(), null);
                    this.task.appendText(this.in.readUTF());
                    this.task.endLink();
                } else if (record == 4) {
                    String source = this.in.readUTF();
                    if (this.owner != null) {
                        this.owner.enqueueRequest(new Object[]{new int[]{1, this.images++}, source}, null, true);
                    }
                } else if (record == 5) {
                    int slot = this.in.readShort();
                    byte[] bytes = new byte[this.in.readShort()];
                    this.in.readFully(bytes);
                    if (this.cache != null) {
                        ((Hashtable) this.cache[1]).put(new Integer(slot), new Object[]{new int[]{slot}, bytes});
                    }
                }
            }
        } catch (EOFException e) {
        }
        this.task.endContent();
    }

    /** Reads UTF name and value pairs to the end of the stream into table; returns the count. */
    public int parse(Hashtable table) {
        int count = 0;
        try {
            while (true) {
                String name = this.in.readUTF();
                String value = this.in.readUTF();
                if (table != null) {
                    table.put(name, value);
                }
                count++;
            }
        } catch (IOException e) {
        }
        return count;
    }

    public void close() {
        StringUtils.closeQuietly(this.in);
        StringUtils.closeQuietly(this.stream);
        this.in = null;
        this.stream = null;
        this.owner = null;
        this.task = null;
    }

    /** Reads a WBXML document whose tags are TAGS into root. */
    public static void parse(DataInputStream in, Element root) throws IOException {
        org.kxml2.wap.WbxmlParser parser = new org.kxml2.wap.WbxmlParser();
        parser.setTagTable(0, TAGS);
        try {
            parser.setInput(in, null);
            parser.nextTag();
            root.parse(parser);
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** The index-th child element of element, or null. */
    public static Element child(Element element, int index) {
        for (int i = 0; element != null && i < element.getChildCount(); i++) {
            if (element.getType(i) == Element.ELEMENT && index-- == 0) {
                return element.getElement(i);
            }
        }
        return null;
    }
}
