package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.auth.ChatPeer;
import app.auth.ConnectionManager;
import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.ServerRequests;
import app.contacts.InfoMessageQueue;
import app.db.AppPrefs;
import app.db.AuthErrorAction;
import app.db.ChatAction;
import app.db.Jid;

import client.ClientController;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Logs in against the stand-in chat server as the app does (connect, CLG, LI, 0L), and sends and
 * receives a private message over the logged-in connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class LoginControllerTest {
    private final List<ChatAction> shown = new CopyOnWriteArrayList<>();
    private final InfoMessageQueue.InfoMessageLauncher launcher = shown::add;

    /**
     * The host plays Android here: its default host name verifier checks the certificate's names,
     * where the JDK's refuses every name.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    @Before
    public void connectedAndLoggedOut() throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        if (!manager.isLoggedOut()) {
            LoginController.logoutAsync(false);
            assertTrue(await(manager::isLoggedOut));
        }
        manager.startConnect();
        assertTrue(await(() -> manager.isConnected() && ClientController.getSocket().isConnected()));
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (20 s at most). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static void logIn(String username, String password) {
        AppPrefs.setUsername(username);
        AppPrefs.setPassword(password);
        LoginController.login(username, password);
    }

    @Test
    public void savedAccountLogsIn() throws Exception {
        logIn("alice", "1234");

        assertTrue(await(() -> ConnectionManager.getInstance().isLoggedIn()));
    }

    @Test
    public void wrongPasswordEndsInTheAuthError() throws Exception {
        InfoMessageQueue.getInstance().setLaunchTarget(launcher);

        logIn("alice", "4321");

        assertTrue(await(() -> !shown.isEmpty()));
        assertTrue(shown.get(0) instanceof AuthErrorAction);
        assertFalse(ConnectionManager.getInstance().isLoggedIn());
    }

    @Test
    public void privateMessagesGoBothWays() throws Exception {
        List<String[]> received = new CopyOnWriteArrayList<>();
        CommandRegistry.UnsolicitedListener listener = (command, args) -> {
            if (command.equals("M2")) {
                received.add(args);
            }
        };
        CommandQueue.getInstance().defaultHandler.addListener(listener);
        logIn("alice", "1234");
        assertTrue(await(() -> ConnectionManager.getInstance().isLoggedIn()));

        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            ServerRequests.sendMessageWithFlag(ServerRequests.ShareMode.DEFAULT, Jid.fromUsername("bob"), 7, "hello bob", 0, false, null, null);
            String[] message = bob.await("M2");
            assertEquals("alice", message[2]);
            assertEquals("hello bob", message[5]);

            bob.send("M2", "0", "alice", "8", "hi alice");
            assertTrue(await(() -> !received.isEmpty()));
            assertEquals("bob", received.get(0)[1]);
            assertEquals("hi alice", received.get(0)[4]);
        } finally {
            CommandQueue.getInstance().defaultHandler.removeListener(listener);
        }
    }
}
