package im.twogo.godroid.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import account.AccountManager2;
import app.db.Jid;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A push message arriving for an account that has logged in on this device before: Firebase hands
 * it to GoFirebaseMessagingService, which queues PushWorker through WorkManager, and PushManager
 * shows its notification. Each test runs in a sandbox of its own (the app's singletons and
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
        AccountManager2.setCurrentUser(Jid.parse("alice@chat.example"));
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
    @Config(instrumentedPackages = "fresh.push.foreign")
    public void workNotQueuedByTheServiceFails() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushWorker.class)
            .setInputData(new Data.Builder().putString("type", "400").build()).build();
        WorkManager.getInstance(app).enqueue(request);
        assertEquals(WorkInfo.State.FAILED, awaitWork().get(0).getState());
    }

    /** Delivers a push with the given data as Firebase does, and waits until its work has run. */
    private void deliver(String... data) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(GoFirebaseMessagingService.class, push).create().get().handleIntent(push);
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
