/*
 * The browser MIDlet and its settings. startApp reads the settings, opens the start page through
 * a PageLoader and keeps the Display. The static fields are the client's identity and the
 * addresses the loaders use; those the server assigns change while the browser runs. The
 * instance answers the loaders: it shows pages, opens data and downloads, and takes UI events.
 *
 * A setting is read from the MIDlet's application properties, then from a Java system property
 * of the same name, and otherwise keeps its default here.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppSettings extends MIDlet {
    /** Page a new session shows before its first load; none by default. */
    public static DownloadTask MODE_A = null;
    /** Option bits read by StringUtils.isEnabled. */
    public static final int OPTION_A = 1;
    public static final int OPTION_B = 2;
    public static int options = 0;

    public static String startUrl = "t:asb::http://127.0.0.1:8080/a.html";
    public static String version = "8.9.0";
    public static short buildNumber = 1;
    public static String subVersion = null;
    public static String product = "browser";
    public static String productVersion = "1.0";
    public static String protocolVersion = "1";
    public static String platform = "java";
    public static String platformId = "midp2";
    public static String buildId = "1";
    public static String buildType = null;
    public static String buildMode = null;
    public static String browserType = null;
    public static String browserMode = null;
    public static String channel = null;
    public static String language = "en-us";
    public static String acceptLanguage = "en-US,en;q=0.8";
    public static String deviceModel = System.getProperty("microedition.platform", "MicroEmulator");
    public static String deviceName = "midp";
    public static String userAgent = null;
    public static String browserUserAgent = null;
    public static String serialNumber = null;
    public static String clientId = null;
    public static String presetId = null;
    public static String sessionId = null;
    public static String sessionToken = null;
    public static String userToken = null;
    public static String ssid = null;
    public static String extraInfo = null;
    public static String adCode = null;

    /** Proxy servers, as host:port, assigned by the assign server. */
    public static String assignServer = null;
    public static String localServer = null;
    public static String serverUrl = null;
    public static String defaultServerUrl = "http://proxy-host.example/";
    public static String phoneNumberServerUrl = null;
    public static int phoneNumberRequests = 0;
    public static String updateServerUrl = null;
    public static String updateMisc = null;
    public static String carryArg = null;
    public static boolean useGetMode = false;
    public static String probeSetting = null;
    /** Host and path of the service that builds service pages. */
    public static String serviceHost = null;
    public static String servicePath = "/";
    /** Folder that downloads are stored in. */
    public static String downloadDirectory = System.getProperty("java.io.tmpdir") + "/";

    public static String extension = null;
    public static String extension2 = null;
    public static String domainName = null;
    public static String redirectUrl = null;

    private static AppSettings instance;
    private static Canvas canvas;
    private static boolean background = false;

    public Display display = null;
    /** The browser's main window. */
    public PageSession mainSession = new PageSession();
    public History store = History.getInstance();
    /** Addresses loaded, newest last. */
    public Vector recent = new Vector();
    /** Follows the downloads that startDownload starts. */
    public final CacheManager downloads = new CacheManager();
    public byte mode = 0;
    private final Vector events = new Vector();

    public AppSettings() {
        instance = this;
    }

    public static AppSettings getInstance() {
        return instance;
    }

    private String setting(String name, String fallback) {
        String value = this.getAppProperty(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        return value == null ? fallback : value;
    }

    private String[] settings(String name, String[] fallback) {
        String value = this.setting(name, null);
        return value == null ? fallback : StringUtils.split(value, ",");
    }

    /** Reads the settings, then opens the start page in the main window. */
    protected void startApp() {
        background = false;
        if (this.display != null) {
            return;
        }
        this.display = Display.getDisplay(this);
        startUrl = this.setting("browser.start", startUrl);
        DeviceState.defaultConnMode = (byte) StringUtils.parseInt(this.setting("browser.connMode", null), DeviceState.defaultConnMode);
        DeviceState.gateway = this.setting("browser.gateway", DeviceState.gateway);
        DeviceState.assignFallback = this.setting("browser.assign", DeviceState.assignFallback);
        DeviceState.assignHosts = this.settings("browser.assignHosts", DeviceState.assignHosts);
        DeviceState.statsHosts = this.settings("browser.statsHosts", DeviceState.statsHosts);
        serviceHost = this.setting("browser.serviceHost", serviceHost);
        ByteCodec.serviceUrl = this.setting("browser.serviceUrl", ByteCodec.serviceUrl);
        UpdateRecord.get().url = this.setting("browser.update", UpdateRecord.get().url);
        AppConfig.baseUrl = this.setting("browser.sync", AppConfig.baseUrl);
        downloadDirectory = this.setting("browser.downloads", downloadDirectory);
        loadStats();
        // The headless host never ends the MIDlet; its end is this program's end.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                AppSettings.this.destroyApp(true);
            }
        });
        this.mainSession.activeLoader = new PageLoader(this, this.mainSession, DownloadTask.create(0, 0), startUrl, 0, null, null, null, null, null, 0, null, 0);
        // The start page is a new address, so its visit is recorded.
        this.mainSession.activeLoader.priority = -1;
        this.mainSession.activeLoader.start();
    }

    /** The statistics start from the settings and the tables the record store "stats" keeps. */
    static void loadStats() {
        PageLoader.cinitclone();
        try {
            RecordStore store = RecordStore.openRecordStore("stats", true);
            if (store.getNumRecords() > 0) {
                PageLoader.readStats(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))), 0, 4);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveStats() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PageLoader.writeStats(new DataOutputStream(bytes), 0, 4);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("stats", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    protected void pauseApp() {
        background = true;
    }

    protected void destroyApp(boolean unconditional) {
        if (this.mainSession.activeLoader != null) {
            this.mainSession.activeLoader.close(true);
        }
        saveStats();
        PageLoader.clears();
    }

    public static boolean isBackground() {
        return background;
    }

    /** A screen-sized canvas, for the screen's size and pointer support. */
    public static Canvas getCanvas() {
        if (canvas == null) {
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                }
            };
        }
        return canvas;
    }

    /** Replaces characters that file systems refuse with '_'. */
    public static String normalizeFileName(String name) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            buffer.append("\\/:*?\"<>|".indexOf(c) != -1 || c < 32 ? '_' : c);
        }
        return buffer.toString();
    }

    public static void remember(DownloadTask task, String url) {
        if (instance != null && !instance.recent.contains(url)) {
            instance.recent.addElement(url);
        }
    }

    public PageSession currentSession() {
        return this.mainSession;
    }

    public int getFlags() {
        return options;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setConnected(boolean connected) {
        Device.state = connected ? (byte) 2 : (byte) 1;
    }

    /** Shows task, or the page the session shows when task is null, in session. */
    public void display(PageSession session, DownloadTask task) {
        session.show(task == null ? session.currentTask() : task);
    }

    public void open(DownloadTask task, byte how) {
        this.currentSession().show(task);
    }

    /** The page built for an error is shown once it is complete. */
    public void onReady() {
        this.display(this.currentSession(), this.currentSession().activeLoader == null ? null
                : this.currentSession().activeLoader.context);
    }

    public void refresh() {
        PageSession.refresh(this.currentSession().currentTask());
    }

    /** A load has ended: the status bar stops showing a load. */
    public void finishLoad() {
        StatusBar.loadState = 0;
        StatusBar.refresh();
    }

    /** Takes a UI event; flush applies the events taken so far. */
    public void post(int event) {
        synchronized (this.events) {
            this.events.addElement(new Integer(event));
        }
    }

    /** Applies posted events: 2 and 8 redraw the status bar, 0x70 the page on show. */
    public void flush() {
        boolean status = false;
        boolean page = false;
        synchronized (this.events) {
            for (int i = 0; i < this.events.size(); i++) {
                int event = ((Integer) this.events.elementAt(i)).intValue();
                status |= event == 2 || event == 8;
                page |= event == 0x70;
            }
            this.events.removeAllElements();
        }
        if (status) {
            StatusBar.refresh();
        }
        if (page) {
            PageSession.refresh(this.currentSession().currentTask());
        }
    }

    /** A "name#fragment" target: the session keeps the fragment to scroll to. */
    public void notify(String target, PageSession session) {
        session.pending = target.substring(target.indexOf('#') + 1);
        PageSession.refresh(session.currentTask());
    }

    public boolean isDialogOpen(int kind) {
        return this.display != null && this.display.getCurrent() instanceof Alert;
    }

    public void showMessage(String message) {
        System.out.println(message);
        if (this.display != null) {
            this.display.setCurrent(new Alert(null, message, null, AlertType.INFO));
        }
    }

    public void onAssignFailed() {
        this.showMessage(Messages.get(43));
    }

    public void onError() {
        this.showMessage(Messages.get(498));
    }

    public void onOutOfMemory() {
        Device.freeMemory();
        this.showMessage(Messages.get(498));
    }

    /** Takes "ext:" commands the browser handles itself. */
    public boolean handleUrl(String url) {
        return url.startsWith("ext:") && this.dispatch(new Object[]{url}, null);
    }

    /**
     * Runs the "ext:" command in args[0]; false when it is not one the browser knows. A link's
     * "ext:CCnn:" code is dropped first. "ext:a:" loads the address after it directly, "ext:e:"
     * through the proxy, into the page of params (session, from, priority, page) or a new one.
     */
    public boolean dispatch(Object[] args, Object[] params) {
        String command = (String) args[0];
        if (command.startsWith("ext:CC")) {
            command = command.substring(command.indexOf(':', 4) + 1);
        }
        PageSession session = params == null ? this.currentSession() : (PageSession) params[0];
        if (command.startsWith("ext:a:") || command.startsWith("ext:e:")) {
            DownloadTask task = params == null ? DownloadTask.create(0, 0) : (DownloadTask) params[3];
            String url = (command.charAt(4) == 'a' ? "t:asb::" : "") + command.substring("ext:a:".length());
            session.activeLoader = new PageLoader(this, session, task, url, 0, null, null, null, null, null, 0, null, 0);
            session.activeLoader.start();
        } else if ("ext:refresh".equals(command)) {
            this.refresh();
        } else if ("ext:close_window".equals(command) && session.activeLoader != null) {
            session.activeLoader.close(true);
        } else if (!"ext:back".equals(command)) {
            return false;
        }
        return true;
    }

    /** Loads url into task for session and waits until it is done. */
    public void loadPage(String url, DownloadTask task, PageSession session) {
        PageLoader loader = new PageLoader(this, session, task, url, 0, null, null, null, null, null, 1, null, 3);
        loader.start();
        try {
            loader.join();
        } catch (InterruptedException e) {
        }
    }

    /** Shows a fetched image on its own. */
    public void openData(PageSession session, byte[] data, String url) {
        if (this.display != null) {
            Form form = new Form(url);
            form.append(new ImageItem(null, Image.createImage(data, 0, data.length), ImageItem.LAYOUT_DEFAULT, url));
            this.display.setCurrent(form);
        }
    }

    /**
     * Content the browser does not show is downloaded: info holds the address, the address before
     * the last redirect, two unused slots, the file name, the content type and the length.
     */
    public void startDownload(PageSession session, String[] info) {
        DownloadRequest request = new DownloadRequest();
        request.url = info[0];
        request.fileName = normalizeFileName(StringUtils.isNotEmpty(info[4]) ? info[4]
                : info[0].substring(info[0].lastIndexOf('/') + 1));
        request.name = request.fileName;
        request.storedName = request.fileName;
        request.type = 2;
        request.flags = 2;
        request.directory = downloadDirectory;
        request.file = FileStore.open(StringUtils.concat(request.directory, request.storedName));
        new PageLoader(this, session, this.downloads, request).start();
    }

    /** Opens a local page: its first frame is read from the program's resources into the new task. */
    public void openFrames(Object[] frames, Object[] args) {
        DownloadTask task = (DownloadTask) args[2];
        String path = ((String) frames[0]).substring(((String) frames[0]).indexOf(':') + 1);
        new WbxmlParser(this, (PageSession) args[0], task, new DataInputStream(this.getClass().getResourceAsStream(path)), null).parse(0);
        this.display((PageSession) args[0], task);
    }
}
