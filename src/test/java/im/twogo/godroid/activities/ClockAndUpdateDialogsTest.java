package im.twogo.godroid.activities;

import static org.junit.Assert.assertTrue;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A server whose clock runs 30 minutes ahead and whose latest client version is newer than the
 * app: after login the app warns about its clock and offers the update. Each test runs in a
 * sandbox of its own (see LaunchRoutingTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ClockAndUpdateDialogsTest {

    private static String runPort;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        runPort = System.getProperty("server.port");
        server = StandInServer.startOwn("clock 30", "latest 99 9.9 https://downloads.chat.example/app.apk");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        if (runPort != null) {
            System.setProperty("server.port", runPort);
        } else {
            System.clearProperty("server.port");
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.clock")
    public void clockOffFromTheServersIsWarnedOf() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("TimeSyncDialogActivity"), 30000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.update")
    public void olderClientIsOfferedTheUpdate() throws Exception {
        Host host = AppStart.loggingIn("bob", "5678");
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains("NewVersionDialogActivity"), 30000));
    }
}
