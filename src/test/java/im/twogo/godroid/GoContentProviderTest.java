package im.twogo.godroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.auth.ConnectionManager;
import app.db.AppPrefs;
import app.session.LoginController;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The app's content provider (authority im.twogo.godroid) as the profile screens' loaders use it,
 * after a login has stored the account's roster.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GoContentProviderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    @Test
    public void contactOfTheLoggedInAccountIsServed() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        AppPrefs.setUsername("alice");
        AppPrefs.setPassword("1234");
        ConnectionManager.getInstance().startConnect();
        assertTrue(await(() -> ConnectionManager.getInstance().isConnected()));
        LoginController.login("alice", "1234");
        assertTrue(await(() -> ConnectionManager.getInstance().isLoggedIn()));

        Uri bob = GoContentProvider.getContactUri("bob@chat.example");
        assertTrue(await(() -> {
            try (Cursor c = resolver.query(bob, null, null, null, null)) {
                return c.getCount() == 1;
            }
        }));
        try (Cursor c = resolver.query(bob, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("Bob Brown", c.getString(c.getColumnIndexOrThrow("displayName")));
        }
        assertEquals(GoContentProvider.CONTACT_ITEM_TYPE, resolver.getType(bob));
    }

    @Test
    public void itServesOnlyItsThreePathsAndNeverWrites() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri bare = Uri.parse("content://im.twogo.godroid/contacts");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(bare, null, null, null, null));
        assertThrows(UnsupportedOperationException.class,
            () -> resolver.insert(GoContentProvider.getContactUri("bob@chat.example"), new ContentValues()));
        assertThrows(UnsupportedOperationException.class,
            () -> resolver.delete(GoContentProvider.getUserProfileUri("alice@chat.example"), null, null));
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
}
