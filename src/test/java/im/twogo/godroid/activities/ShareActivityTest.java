package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
 * Another app shares into the running, logged-in app (ACTION_SEND): the user picks a friend, the
 * shared text is in that chat's input, and the user's send takes it to the friend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ShareActivityTest {

    @Test
    public void sharedTextReachesThePickedFriend() throws Exception {
        StandInServer.ensureRunning();
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = AppStart.loggingIn("alice", "1234");
            assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
            host.shareText("look at this");
            assertTrue(host.screen(), host.waitForScreen("ShareActivity", 5000));
            Activity share = host.current();
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Bob Brown"), 20000));
            host.tap("Bob Brown");

            assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 5000));
            assertTrue(host.screen(), host.screen().contains("message_text: look at this"));
            host.click("send_button");
            assertEquals("alice", PrivateChatActivityTest.received(bob, "look at this")[2]);
            // Back does not lead to the picker again.
            assertTrue(share.isFinishing());
        }
    }
}
