package unnamed;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Points every host the code names (the gateway, the assign, statistics, sync and update hosts) at
 * a closed port of this machine before the tests run; a test that needs a stand-in points its host
 * there on top. Surefire registers it (pom.xml), so a single test class run alone gets it too.
 */
public class LocalHosts extends RunListener {
    public void testRunStarted(Description description) {
        pointAtThisMachine();
    }

    /** Also called by the tests whose classes run after others that point hosts at stand-ins. */
    static void pointAtThisMachine() {
        DeviceState.gateway = "127.0.0.1:9";
        DeviceState.assignFallback = "127.0.0.1:9";
        DeviceState.assignHosts = new String[]{"127.0.0.1:9"};
        DeviceState.statsHosts = new String[]{"127.0.0.1:9", "127.0.0.1:9"};
        AppConfig.baseUrl = "http://127.0.0.1:9/";
        UpdateRecord.get().url = "127.0.0.1:9/config";
        PageLoader.cinitclone();
    }
}
