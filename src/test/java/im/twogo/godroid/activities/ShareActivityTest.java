package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.auth.ConnectionManager;
import app.contacts.ContactManager;
import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.resources.ViewIds;
import app.session.LoginController;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import im.twogo.godroid.host.Host;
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

import views.ChatInputView;

/**
 * Another app shares into the running, logged-in app (ACTION_SEND): the user picks a friend and
 * the shared text is in that chat's input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ShareActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    @Test
    public void sharedTextGoesToThePickedChat() throws Exception {
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        AppPrefs.setUsername("alice");
        AppPrefs.setPassword("1234");
        ConnectionManager.getInstance().startConnect();
        assertTrue(await(() -> ConnectionManager.getInstance().isConnected()));
        LoginController.login("alice", "1234");
        assertTrue(await(() -> ConnectionManager.getInstance().isLoggedIn()));
        // The roster is stored; the contacts are loaded from it as at the app's start (the load at
        // login can race the roster: reported).
        assertTrue(await(() -> ChatDatabase.getContacts().size() == 2));
        ContactManager.getInstance().reloadContacts();

        Host host = new Host();
        app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "look at this").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("ShareActivity", 5000));
        Activity share = host.current();
        ListView contacts = (ListView) host.findView("android:list");
        assertTrue(host.screen(), host.waitUntil(() -> contacts.getCount() == 2, 20000));
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        host.settle();

        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 5000));
        ChatInputView input = host.current().findViewById(ViewIds.chat_input_view);
        assertEquals("look at this", input.getEmoticonKeyboardEditText().getText().toString());
        // Back does not lead to the picker again.
        assertTrue(share.isFinishing());
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds (40 s at most: a
     * login the server leaves unanswered is retried after 15 s).
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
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
