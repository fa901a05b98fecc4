package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import app.auth.ConnectionManager;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;
import im.twogo.godroid.push.GoFirebaseMessagingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The start's account jobs against the stand-in chat server: the login screen's password reset,
 * and a message notification tapped when no screen of the app runs yet. Each test runs in a sandbox
 * of its own (see LaunchRoutingTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class AccountStartTest {

    @Test
    @Config(instrumentedPackages = "fresh.start.reset")
    public void resetPasswordTellsWhereThePasswordWent() throws Exception {
        Host host = AppStart.atLogin("bob");
        host.click("login_reset_pin");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("sent by SMS to the number ending in 0002"), 30000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.start.resetunknown")
    public void resetPasswordOfAnUnknownUsernameShowsTheError() throws Exception {
        Host host = AppStart.atLogin("bob");
        host.type("login_username", "nobody");
        host.click("login_reset_pin");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("There is no account named nobody."), 30000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.start.cold", shadows = SavedSessionShadowApplication.class)
    public void notificationTapOnAColdStartOpensTheChatsTabLoggedIn() throws Exception {
        StandInServer.ensureRunning();
        // dave is none of alice's contacts: the device has no contact saved for the chat.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("receiverJid", "alice@chat.example").putExtra("type", "2")
            .putExtra("senderJid", "dave@chat.example").putExtra("message", "Dave shared a contact");
        Robolectric.buildService(GoFirebaseMessagingService.class, push).create().get().handleIntent(push);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(Host.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000));

        Host host = new Host();
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        host.settle();
        assertTrue(host.screen(), host.waitUntil(() -> ConnectionManager.getInstance().isLoggedIn(), 30000));
        assertEquals(List.of("MainActivity"), host.screens());
        assertEquals(1, ((ViewPager) host.findView("pager")).getCurrentItem());
    }

    /**
     * The device as a session never logged out leaves it, from the process start on: alice's login
     * saved, the app logs in by itself.
     */
    @Implements(Application.class)
    public static class SavedSessionShadowApplication extends SeededSettingsShadowApplication {

        @RealObject
        private Application application;

        @Override
        @Implementation
        protected void onCreate() {
            application.getSharedPreferences(application.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit()
                .putString("username", "alice")
                .putString("password", "1234")
                .putString("local_user_jid", "alice@chat.example")
                .putBoolean("is_auto_login_disabled", false)
                .putBoolean("has_logged_in_before", true)
                .putBoolean("terms_policy_accepted", true)
                .commit();
            super.onCreate();
        }
    }
}
