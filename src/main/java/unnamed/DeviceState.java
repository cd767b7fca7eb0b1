/*
 * The browser's settings and the device state that requests report: plain static fields with
 * their defaults. The hosts the loaders contact are settings here too, so a run can point them
 * at another machine. save and refresh keep the persistent ones in the record store "settings".
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class DeviceState {
    /** The operator's WAP gateway that connection mode 0 goes through. */
    public static String gateway = "10.0.0.172";
    /** Proxy assign server used when none has been assigned yet. */
    public static String assignFallback = "assign-host.example:80";
    /** Encoded assign hosts; a plain host:port passes through unwrapPayload unchanged. */
    public static String[] assignHosts = { "m9rHxuL58sXA2obeu7anzZo=", "m5ec0LC8pImN1oSJub7uuQ==", "m5ec0Ofi7omN1oSJub6t+g==" };
    /** Encoded statistics hosts, tried in order by the statistics upload. */
    public static String[] statsHosts = { "ndiP1q/79NCL28fQ7uOtn97KnQ==", "nc3HxuL58sXA2obeu7an3Is=" };

    /** Connection mode of new loaders: 0 through the gateway, 1 direct. */
    public static byte defaultConnMode = 0;
    /** 1 marks the User-Agent with " Mobile". */
    public static byte userAgentMode = 1;
    /** Connection mode last applied by a loader. */
    public static byte state = 0;
    /** Set when the connection mode must be applied again before the next load. */
    public static boolean pendingFlag = false;
    public static byte gatewayMode = 0;
    public static byte probeMode = 0;
    public static int hostIndex = 0;
    public static long updateInterval = 86400000L;
    public static byte cookieSyncMode = -1;
    public static byte cookieState = -1;
    public static boolean changed = false;
    public static boolean errorHandled = false;

    public static byte allowPrefetch = 1;
    public static byte requestFlags = 0;
    public static byte platformCode = 4;
    public static byte displayMode = 0;
    public static byte imageQuality = 0;
    public static boolean extendedMode = false;
    public static byte networkState = 0;
    public static byte layoutMode = 0;
    public static byte renderFlags = 0;
    public static byte flushMode = 0;
    public static byte loginState = 0;
    public static String loginName = null;
    public static String loginToken = null;
    public static boolean pmFlag = false;
    public static int buildVersion = 1;
    public static byte networkMode = 0;
    public static byte imSetting = 0;

    /** "wap" while loads go through the gateway, "net" when they connect directly. */
    public static String getNetworkType() {
        return state == 0 && defaultConnMode == 0 ? "wap" : "net";
    }

    /** A newly applied connection mode becomes the default of later loaders and is saved. */
    public static void apply() {
        defaultConnMode = state;
        save();
    }

    public static void onConnectionError() {
        errorHandled = true;
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(defaultConnMode);
            out.writeByte(cookieSyncMode);
            out.writeInt(hostIndex);
            out.writeLong(updateInterval);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            changed = false;
        } catch (Exception e) {
        }
    }

    /** Reads the saved settings back, when there are any. */
    public static void refresh() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                defaultConnMode = in.readByte();
                cookieSyncMode = in.readByte();
                hostIndex = in.readInt();
                updateInterval = in.readLong();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
