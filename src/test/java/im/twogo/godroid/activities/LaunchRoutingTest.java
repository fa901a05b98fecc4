package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import account.AccountManager;

import android.database.sqlite.SQLiteDatabase;

import app.db.AppPrefs;
import app.db.ChatDatabaseHelper;
import app.db.MessageDbMigrator;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The launcher routes by what the device has saved. Each test runs in a sandbox of its own
 * (instrumentedPackages names none of the app's): the app keeps process-wide state, and a
 * device would start a fresh process. A migration of an earlier version's database that stops on a
 * step tells its caller.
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
}
