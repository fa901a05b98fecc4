package im.twogo.godroid.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The reconnect screen follows the connection while the device is offline and the chat server gone,
 * and both come back: a stand-in server of the class's own, which the test stops and starts again
 * at the same port.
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
    public void loginWhileOfflineAndTheServerGoneWaitsOnTheReconnectScreen() throws Exception {
        Host host = AppStart.atLogin("carol");
        server.destroy();
        server.waitFor();
        NetworkInfo network = network(NetworkInfo.State.DISCONNECTED);
        host.type("login_password", "secret7");
        host.click("login_login_button");
        assertTrue(host.screen(), host.waitForScreen("ReconnectActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Check your network connection.")
            && host.findView("reconnecting_settings").isShown(), 15000));

        // Online again, the server still gone; then back at the same port (nothing answers there,
        // so it starts afresh): the app logs in and the screen closes.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("You are disconnected."), 15000));
        StandInServer.ensureRunning();
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        assertFalse(host.screens().toString(), host.screens().contains("ReconnectActivity"));
    }

    /** Sets the device's active network to the state and tells the app, as the platform does. */
    private static NetworkInfo network(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        shadowOf(active).setConnectionStatus(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return active;
    }
}
