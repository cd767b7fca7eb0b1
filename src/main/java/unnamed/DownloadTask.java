/*
 * One page of a session: its address, load state, and the page a load builds into it. The
 * builder calls (beginContent, setStyle, appendText, addBreak, beginLink, endLink, endContent)
 * append items to `content`: a String is text, BREAK a line break, and a String[] of address and
 * text a link. A new page is kept in `pending` until endContent, so a page being built never
 * replaces the one on screen half-made.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class DownloadTask {
    /** Content item that stands for a line break. */
    public static final Object BREAK = new Object();

    /** Page variables that an address may name with $(name) or $name. */
    public static final class Variables {
        public final Hashtable values = new Hashtable();

        /** Replaces the variables in text; with an escape table each value is URL-encoded. */
        public String resolve(String text, byte[] escape) {
            StringBuffer out = new StringBuffer();
            int index = 0;
            int dollar;
            while ((dollar = text.indexOf('$', index)) != -1) {
                out.append(text.substring(index, dollar));
                int end = dollar + 1;
                String name;
                if (text.startsWith("$(", dollar) && text.indexOf(')', dollar) != -1) {
                    end = text.indexOf(')', dollar);
                    name = text.substring(dollar + 2, end++);
                } else {
                    while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
                        end++;
                    }
                    name = text.substring(dollar + 1, end);
                }
                String value = (String) this.values.get(name.indexOf(':') == -1 ? name : name.substring(0, name.indexOf(':')));
                out.append(value == null ? "" : escape != null ? StringUtils.urlEncode(value) : value);
                index = end;
            }
            return out.append(text.substring(index)).toString();
        }
    }

    /** Bytes kept for the page by slot: images fetched for it and entries moved from the cache. */
    public static final class Slots {
        public final Hashtable slots = new Hashtable();

        public void store(int index, byte[] bytes) {
            this.slots.put(new Integer(index), bytes);
        }
    }

    public int pageId;
    public int frame;
    public String url = null;
    public String name = null;
    public String address = null;
    /** Address sent as the Referer of what this page loads: the page's own address. */
    public String referer = null;
    public String sourceId = null;
    /** Address of the page, which its sub-resources are fetched for; path holds it whole. */
    public StringUtils source = null;
    /** Address slots; slot 0 is the address asked for, slot 4 the proxy's page info. */
    public Object[] properties = new Object[5];
    public Object[] args = new Object[2];
    public Object[] extras = null;
    public String[] headers = null;
    public String[] preloadInfo = null;
    public Variables variables = new Variables();
    public Slots cacheBuffer = new Slots();
    public Hashtable stateStore = new Hashtable();
    /** Form values of the page; a page gets it when it is built. */
    public Object savedState = null;
    public Vector resultList = null;
    public boolean serverFlag = false;
    public int version = 0;
    public int progress = 0;
    public int loadCount = 0;
    public int requestCount = 0;

    public String title = null;
    /** Items of the page on show. */
    public Vector content = null;
    /** Style last set while building. */
    public RequestHeaders style = null;
    public int layout = 0;
    public int status = 0;
    public int phase = 0;
    public byte loadMode = 0;
    private int flags = 0;
    private Vector pending = null;
    private String linkUrl = null;
    private StringBuffer linkText = null;

    public static DownloadTask create(int pageId, int frame) {
        DownloadTask task = new DownloadTask();
        task.pageId = pageId;
        task.frame = frame;
        return task;
    }

    public void setUrl(String url) {
        this.url = url;
        this.referer = url;
        this.source = new StringUtils(url);
        this.source.path = url;
        this.properties[0] = url;
        this.args[0] = url;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** Key the history keeps this page under. */
    public String getKey() {
        return StringUtils.concat(String.valueOf(this.pageId), "/", String.valueOf(this.frame));
    }

    public boolean hasFlag(int bit) {
        return StringUtils.hasFlag(this.flags, 1 << bit);
    }

    public void setFlag(int bit) {
        this.flags = StringUtils.setFlag(this.flags, 1 << bit);
    }

    public void clearFlag(int bit) {
        this.flags = StringUtils.clearFlag(this.flags, 1 << bit);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public void setLoadMode(byte mode) {
        this.loadMode = mode;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Flag 1 marks a page whose load was cancelled. */
    public boolean isCancelled() {
        return this.hasFlag(1);
    }

    /** Flag 2 marks a page that asked to be loaded again, as a refresh does. */
    public boolean needsReload() {
        return this.hasFlag(2);
    }

    public boolean hasPending() {
        return this.pending != null;
    }

    /** Flag 3 marks a page shown on the screen. */
    public boolean isVisible() {
        return this.hasFlag(3);
    }

    /** Flag 4 marks a page whose display was already asked for. */
    public boolean isRequested() {
        return this.hasFlag(4);
    }

    public boolean isEmptyPage() {
        return this.content == null || this.content.isEmpty();
    }

    /** Drops the page content, the title and what is being built. */
    public void clear() {
        this.content = null;
        this.title = null;
        this.pending = null;
    }

    public void resetView() {
        this.savedState = null;
        this.style = null;
        this.version++;
    }

    public void beginContent() {
        this.pending = new Vector();
    }

    /** The built page goes on show, with empty saved state (its form values) when it has none. */
    public void endContent() {
        if (this.pending != null) {
            this.content = this.pending;
            this.pending = null;
            this.version++;
            if (this.savedState == null) {
                this.savedState = new Hashtable();
            }
        }
    }

    public void beginSection() {
        this.addBreak();
    }

    public void endSection() {
        this.addBreak();
    }

    public void setStyle(RequestHeaders style) {
        this.style = style;
    }

    public void appendText(String text) {
        if (this.linkText != null) {
            this.linkText.append(text);
        } else if (this.pending != null && text != null) {
            this.pending.addElement(text);
        }
    }

    /** Ends a styled run of text; the next run starts with the next setStyle. */
    public void endText() {
        this.style = null;
    }

    /** A break is added only after other content, and never twice in a row. */
    public void addBreak() {
        if (this.pending != null && !this.pending.isEmpty() && this.pending.lastElement() != BREAK) {
            this.pending.addElement(BREAK);
        }
    }

    public void beginLink(String url, Object target) {
        this.linkUrl = url;
        this.linkText = new StringBuffer();
    }

    public void endLink() {
        if (this.linkText != null && this.pending != null) {
            this.pending.addElement(new String[]{this.linkUrl, this.linkText.toString()});
        }
        this.linkUrl = null;
        this.linkText = null;
    }
}
