package im.twogo.godroid.activities;

import static org.junit.Assert.assertTrue;

import app.auth.ChatPeer;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Opening a chat from a message notification: a friend's line that arrives while the main screen
 * shows posts a notification, and its tap (its own PendingIntent) opens that chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class LaunchFromNotificationTest {

    @Test
    @Config(instrumentedPackages = "fresh.launch.chat")
    public void aLineReceivedOnTheMainScreenIsNotifiedAndItsTapOpensTheChat() throws Exception {
        StandInServer.ensureRunning();
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = AppStart.loggingIn("alice", "1234");
            assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
            bob.send("M2", "0", "alice", "9", "are you in");
            assertTrue(host.notifications(), host.waitUntil(() -> host.notifications().contains("are you in"), 20000));
            host.tapNotification();
            assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 30000));
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("are you in"), 20000));
        }
    }
}
