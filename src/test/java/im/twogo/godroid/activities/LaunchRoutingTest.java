package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import account.AccountManager;

import android.database.sqlite.SQLiteDatabase;

import androidx.appcompat.app.AppCompatActivity;

import app.db.AppPrefs;
import app.db.ChatDatabaseHelper;
import app.db.MessageDbMigrator;
import app.db.ViewPreloader;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The launcher routes by what the device has saved. Each test runs in a sandbox of its own
 * (instrumentedPackages names none of the app's): the app keeps process-wide state, and a
 * device would start a fresh process. A migration of an earlier version's database that stops on a
 * step tells its caller; views preloaded for a screen let it go when it is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class LaunchRoutingTest {

    @Before
    public void termsAccepted() {
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
    }

    @Test
    @Config(instrumentedPackages = "fresh.routing.signup")
    public void opensSignUpWhenNothingIsSaved() {
        Host host = new Host();
        host.launch();
        assertEquals(List.of("SignupCountryNumberActivity"), host.screens());
    }

    @Test
    @Config(instrumentedPackages = "fresh.routing.login")
    public void opensLoginWhenAUsernameIsSaved() {
        AccountManager.setUsername("alice");
        AppPrefs.setBooleanPref("has_logged_in_before", true);
        Host host = new Host();
        host.launch();
        assertEquals(List.of("LoginActivity"), host.screens());
    }

    @Test
    @Config(instrumentedPackages = "fresh.routing.migration")
    public void aMigrationThatStopsOnAnOldTableTellsItsCaller() {
        ChatDatabaseHelper legacy = new ChatDatabaseHelper(RuntimeEnvironment.getApplication(), "legacy.db", 1);
        legacy.open();
        legacy.getWritableDatabase().execSQL("CREATE TABLE UserProfile (jid TEXT)");
        legacy.getWritableDatabase().execSQL("INSERT INTO UserProfile (jid) VALUES ('alice@chat.example')");
        assertThrows(IllegalArgumentException.class,
                () -> MessageDbMigrator.migrateWithRoomMessages(SQLiteDatabase.create(null), legacy));
    }

    @Test
    @Config(instrumentedPackages = "fresh.routing.preload")
    public void viewsPreloadedForAScreenLetItGoWhenItIsDestroyed() throws Exception {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        WeakReference<AppCompatActivity> activity = new WeakReference<>(screen.get());
        ViewPreloader.getInstance().preload(screen.get(), android.R.layout.simple_list_item_1, 1);
        ShadowLooper.idleMainLooper();
        screen.pause().stop().destroy();
        screen = null;
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 20 && activity.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(activity.get());
    }
}
