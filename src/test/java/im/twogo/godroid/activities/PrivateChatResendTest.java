package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.PrivateChatActivityTest.chatWithBob;
import static im.twogo.godroid.activities.PrivateChatActivityTest.hold;
import static im.twogo.godroid.activities.PrivateChatActivityTest.received;
import static im.twogo.godroid.activities.PrivateChatActivityTest.send;
import static im.twogo.godroid.activities.PrivateChatActivityTest.state;
import static org.junit.Assert.assertTrue;

import app.auth.ChatPeer;
import app.auth.ConnectionManager;
import app.chat.MessageState;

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
 * A line that fails while the chat server is away is resent from its menu once the app is back:
 * a stand-in server of the class's own, which the test stops and starts again at the same port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class PrivateChatResendTest {

    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOwn();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stopOwn(server);
    }

    @Test
    public void lineThatFailedWhileTheServerWasAwayIsResent() throws Exception {
        Host host = chatWithBob();
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            send(host, "before the drop");
            received(bob, "before the drop");
        }
        server.destroy();
        server.waitFor();
        assertTrue(host.waitUntil(() -> !ConnectionManager.getInstance().isConnected(), 10000));
        send(host, "are you there");
        assertTrue(host.waitUntil(() -> state(host.current(), "are you there") == MessageState.ChatItemListener.OUTGOING_ERROR, 10000));

        // The server is back at the same port (nothing answers there, so one starts afresh from its
        // data): the app reconnects and logs in.
        StandInServer.ensureRunning();
        assertTrue(host.waitUntil(() -> ConnectionManager.getInstance().isLoggedIn(), 30000));
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            hold(host, "are you there");
            host.selectMenuItem("menu_chat_resend_message");
            received(bob, "are you there");
            assertTrue(host.waitUntil(() -> state(host.current(), "are you there") == MessageState.ChatItemListener.OUTGOING_SENT, 20000));
        }
    }
}
