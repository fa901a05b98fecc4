package im.twogo.godroid.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import account.AccountManager;
import app.db.ChatDatabase;
import app.db.Jid;
import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A push message arriving for an account that has logged in on this device before: Firebase hands
 * it to GoFirebaseMessagingService, which queues PushWorker through WorkManager, and PushManager
 * shows its notification; a chat push's notification opens the chat when tapped. Each test runs in a sandbox of its own (the app's singletons and
 * WorkManager's live in static fields).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class PushMessageTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void loggedInBefore() {
        AccountManager.setCurrentUser(Jid.parse("alice@chat.example"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.push.announcement")
    public void announcementPushShowsANotification() throws Exception {
        deliver("receiverJid", "alice@chat.example", "type", "400", "id", "n1", "title", "News",
            "message", "Rooms are open");
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("News", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rooms are open", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    @Config(instrumentedPackages = "fresh.push.dropped")
    public void pushesForAnotherAccountOrWithoutSenderShowNothing() throws Exception {
        deliver("receiverJid", "bob@chat.example", "type", "400", "title", "News");
        // A friend request needs its sender.
        deliver("receiverJid", "alice@chat.example", "type", "1", "nickname", "Bob");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    @Config(instrumentedPackages = "fresh.push.chat")
    public void chatPushPostsANotificationWhoseTapOpensTheChatWithItsLine() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        pushFromBob("77", "are you there");
        assertTrue(host.notifications(), host.waitUntil(() -> host.notifications().contains("are you there"), 20000));
        // The chat's first load takes the line and stores it while a second load (on coming back
        // from bob's profile) reads the chat: a write waits while the database is held here.
        SQLiteDatabase db = ChatDatabase.getDatabase().get();
        db.beginTransaction();
        try {
            host.tapNotification();
            assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 20000));
            host.selectMenuItem("menu_chat_view_profile");
            host.back();
            assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 20000));
            host.waitUntil(() -> host.findView("chat_loading_spinner").getVisibility() != View.VISIBLE, 3000);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        assertTrue(host.screen(), host.screen().contains("Bob Brown"));
        assertTrue(host.notifications().isEmpty());
        // The push's line shows in the chat, though the server never sent it.
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("are you there"), 20000));
        // Once the chat was read, the count of new messages starts again.
        host.back();
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 20000));
        pushFromBob("78", "still there");
        assertTrue(host.notifications(), host.waitUntil(() -> host.notifications().contains("1 new message: still there"), 20000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.push.chat.friend")
    public void aChatNotificationStillOpensTheChatAfterAFriendRequestIsNotified() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        pushFromBob("77", "are you there");
        assertTrue(host.notifications(), host.waitUntil(() -> host.notifications().contains("are you there"), 20000));
        deliver("receiverJid", "alice@chat.example", "type", "1", "senderJid", "carol@chat.example", "nickname", "Carol");
        assertTrue(host.notifications(), host.waitUntil(() -> notifications.getActiveNotifications().length == 2, 20000));
        // The user taps the chat's notification, the older of the two.
        for (StatusBarNotification shown : notifications.getActiveNotifications()) {
            if (shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("are you there")) {
                shown.getNotification().contentIntent.send();
            }
        }
        host.settle();
        assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 20000));
        assertTrue(host.screen(), host.screen().contains("Bob Brown"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.push.foreign")
    public void workNotQueuedByTheServiceFails() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushWorker.class)
            .setInputData(new Data.Builder().putString("type", "400").build()).build();
        WorkManager.getInstance(app).enqueue(request);
        assertEquals(WorkInfo.State.FAILED, awaitWork().get(0).getState());
    }

    /** A line from bob comes by push. */
    private void pushFromBob(String messageId, String line) throws Exception {
        deliver("receiverJid", "alice@chat.example", "type", "0", "senderJid", "bob@chat.example", "contactType", "0",
            "messageId", messageId, "message", line, "rawMessage", line);
    }

    /** Delivers a push with the given data as Firebase does, and waits until its work has run. */
    private void deliver(String... data) throws Exception {
        Map<String, String> push = new LinkedHashMap<>();
        for (int i = 0; i < data.length; i += 2) {
            push.put(data[i], data[i + 1]);
        }
        new Host().push(push);
        for (WorkInfo info : awaitWork()) {
            assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        }
    }

    private List<WorkInfo> awaitWork() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(PushWorker.class.getName()).get();
            if (!infos.isEmpty() && infos.stream().allMatch(info -> info.getState().isFinished())
                    || System.currentTimeMillis() > end) {
                return infos;
            }
            Thread.sleep(25);
        }
    }
}
