package im.twogo.godroid.activities;

import static org.junit.Assert.assertFalse;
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
 * The reconnect screen follows the connection while the chat server is gone and back: a stand-in
 * server of the class's own, which the test stops and starts again at the same port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ReconnectTest {

    private static String runPort;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        runPort = System.getProperty("server.port");
        server = StandInServer.startOwn();
    }

    @AfterClass
    public static void restorePort() {
        if (runPort != null) {
            System.setProperty("server.port", runPort);
        } else {
            System.clearProperty("server.port");
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.reconnect.drop")
    public void loginWhileTheServerIsGoneWaitsOnTheReconnectScreen() throws Exception {
        Host host = AppStart.atLogin("carol");
        server.destroy();
        server.waitFor();
        host.type("login_password", "secret7");
        host.click("login_login_button");
        assertTrue(host.screen(), host.waitForScreen("ReconnectActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("You are disconnected."), 15000));
        // Back at the same port (nothing answers there, so it starts afresh): the app logs in.
        StandInServer.ensureRunning();
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        assertFalse(host.screens().toString(), host.screens().contains("ReconnectActivity"));
    }
}
