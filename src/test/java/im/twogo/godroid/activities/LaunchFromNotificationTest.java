package im.twogo.godroid.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Opening the app from a message notification: the launcher, started with the notification's
 * extras, hands them to the main screen, which opens the chat they name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class LaunchFromNotificationTest {

    @Test
    @Config(instrumentedPackages = "fresh.launch.chat")
    public void notificationExtrasOpenTheChat() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        host.tab(2);
        host.waitUntil(() -> host.screen().contains("Bob"), 10000);
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), TwogoMain.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("launch_with_tab", 1)
            .putExtra("launch_chat", "bob@chat.example")
            .putExtra("allow_logged_out_override", true);
        // A message notification carries these extras (NotificationHelper); here they start the launcher.
        RuntimeEnvironment.getApplication().startActivity(tap);
        host.settle();
        assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 30000));
    }
}
