package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.DrawerScreensTest.loggedIn;
import static im.twogo.godroid.activities.DrawerScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.contacts.ContactManager;
import app.db.Jid;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The abuse report screens, each opened as a user opens it: the report reaches the stand-in chat
 * server (which prints each report it records, read here from its output) and the user sees the
 * outcome.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ReportScreensTest {

    private static Process server;
    private static final BlockingQueue<String> recorded = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOwn();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    recorded.add(line);
                }
            } catch (Exception e) {
                // The server ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The next report the server records. */
    private static String nextReport() throws InterruptedException {
        String line = recorded.poll(20, TimeUnit.SECONDS);
        return line == null ? "(none)" : line;
    }

    /** Picks the row at that position in the showing picker dialog. */
    private static void pick(Host host, int row) {
        ListView list = ((AlertDialog) host.showingDialog()).getListView();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        host.settle();
    }

    /** Taps the list's row whose view of that id shows the text. */
    private static void tapRow(Host host, String list, String field, String text) {
        ListView rows = (ListView) host.findView(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(host.idOf(field));
            if (shown != null && text.contentEquals(shown.getText())) {
                int position = rows.getFirstVisiblePosition() + i;
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " on " + host.screen());
    }

    @Test
    @Config(instrumentedPackages = "fresh.screens.reports")
    public void reportsAFriendFromThePrivateChat() throws Exception {
        Host host = loggedIn();
        ((ViewPager) host.findView("pager")).setCurrentItem(2);
        host.settle();
        assertTrue(host.screen(), shows(host, "Bob Brown"));
        tapRow(host, "contacts_expandable_list_view", "contact_entry_name", "Bob Brown");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));

        host.click("menu_chat_report_abuse");
        assertTrue(host.screen(), host.waitForScreen("ReportAbuseActivity", 10000));
        host.click("report_abuse_type");
        pick(host, 1);
        host.type("report_abuse_description", "keeps messaging me");
        host.click("report_abuse_report");

        assertEquals("report RRU alice bob@chat.example 7 keeps messaging me", nextReport());
        assertTrue(host.screen(), host.waitUntil(() -> ContactManager.getInstance().getContact(Jid.fromUsername("bob")) == null, 10000));
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
    }
}
