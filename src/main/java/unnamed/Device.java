/*
 * What the phone is and can do: identity values sent with requests, the proxy to use, and
 * capability flags that change how connections are made. The flags are settings.
 */
package unnamed;

/**
 * Capability flags and the network state are static and shared by all code; the identity strings
 * are fields of the one instance that getInstance returns.
 */
public final class Device {
    private static Device instance;

    /** Network state: 0 none, 1 ready, 2 a connection is open. */
    public static byte state = 1;
    public static boolean needsProxy = false;
    public static boolean needsPortFix = false;
    public static boolean supportsGb = true;
    public static boolean supported = true;
    public static boolean extendedClient = false;
    public static boolean promptOnStart = false;
    public static boolean waitAfterError = false;
    public static String proxy = null;

    public String imei = null;
    public String imsi = null;
    public String smsNumber = null;
    public String userHeaderValue = System.getProperty("microedition.platform", "MicroEmulator");
    public String deviceHeaderValue = System.getProperty("microedition.profiles", "MIDP-2.0");

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    /**
     * Returns the static proxy, so every caller gets the same value.
     */
    public String getProxy() {
        return proxy;
    }

    public static boolean isReady() {
        return state == 1;
    }

    public static boolean isBusy() {
        return state == 2;
    }

    /**
     * True for both 1 and 2; AppSettings.setConnected only switches state between these two.
     */
    public static boolean isConnected() {
        return state != 0;
    }

    public static boolean isSupported() {
        return supported;
    }

    public static boolean needsProxy() {
        return needsProxy;
    }

    public static boolean needsPortFix() {
        return needsPortFix;
    }

    public static boolean supportsGb() {
        return supportsGb;
    }

    public static boolean isExtendedClient() {
        return extendedClient;
    }

    public static boolean shouldPrompt() {
        return promptOnStart;
    }

    public static boolean shouldWaitAfterError() {
        return waitAfterError;
    }

    /**
     * defaultConnMode comes from the browser.connMode setting that startApp reads.
     */
    public static boolean isDirectConnection() {
        return DeviceState.defaultConnMode == 1;
    }

    /**
     * Asks the shared canvas, which getCanvas creates on first use.
     */
    public static boolean hasPointer() {
        return AppSettings.getCanvas().hasPointerEvents();
    }

    /** Less than 100 KB of free heap. */
    public static boolean isLowMemory() {
        // 102400 is 100 × 1024 bytes, so 80,000 free bytes counts as low; only the heap free right
        // now is measured.
        return Runtime.getRuntime().freeMemory() < 102400L;
    }

    public static void freeMemory() {
        // Only a request to collect garbage; AppSettings.onOutOfMemory calls this before it shows
        // its message.
        System.gc();
    }
}
