package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.DrawerScreensTest.logOut;
import static im.twogo.godroid.activities.DrawerScreensTest.loggedIn;
import static im.twogo.godroid.activities.DrawerScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.ChatPeer;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;
import app.contacts.ContactManager;
import app.db.AppPrefs;
import app.db.Jid;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.util.concurrent.BlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;

/**
 * The abuse report screens, each opened as a user opens it: the report reaches the stand-in chat
 * server (which prints each report it records, read here from its output) and the user sees the
 * outcome.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ReportScreensTest {

    private static final String LOBBY = "\u001FRooms\u001FLobby";

    private static Process server;
    private static BlockingQueue<String> recorded;

    @BeforeClass
    public static void startServer() throws Exception {
        // Rooms show members' photos, so a join line links each nick to its options.
        server = StandInServer.startOwn("flag chatRoomMessageUserProfilePhotos 1");
        recorded = StandInServer.printed(server);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** The next report the server records. */
    private static String nextReport() throws InterruptedException {
        return StandInServer.nextPrinted(recorded, "report ");
    }

    /** Picks the row at that position in the showing picker dialog. */
    private static void pick(Host host, int row) {
        ListView list = ((AlertDialog) host.showingDialog()).getListView();
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        host.settle();
    }


    /**
     * Alice opens the Lobby from the rooms tab while bob is in it; bob sees her join, so both are
     * in the room.
     */
    private static Host inLobbyWith(ChatPeer bob) throws Exception {
        Host host = loggedIn();
        bob.send("CRJ2", LOBBY, "roomsListing");
        bob.await("CRJ2R");
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
        String[] joined;
        do {
            joined = bob.await("CRJ2");
        } while (!joined[joined.length - 1].contains("alice"));
        // The room shows who is in it once the app has joined.
        host.waitForText("joined", false);
        return host;
    }

    @Test
    @Config(instrumentedPackages = "fresh.screens.reports.member")
    public void reportsARoomMemberFromTheJoinLine() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = inLobbyWith(bob);
            // Bob leaves and joins again: the room shows his join, his nick a link to his options.
            bob.send("CRR", "1", LOBBY + "-1");
            bob.await("CRRR");
            bob.send("CRJ2", LOBBY, "roomsListing");
            TextView joinLine = host.waitForText("bob", true);
            Spanned line = (Spanned) joinLine.getText();
            for (ClickableSpan nick : line.getSpans(0, line.length(), ClickableSpan.class)) {
                if (line.subSequence(line.getSpanStart(nick), line.getSpanEnd(nick)).toString().contains("bob")) {
                    nick.onClick(joinLine);
                }
            }
            host.settle();
            host.popup().findViewById(host.idOf("report_view")).performClick();
            host.settle();
            assertTrue(host.screen(), host.waitForScreen("ReportRoomAbuseActivity", 10000));

            host.click("room_feedback_reason_spinner");
            pick(host, 8);
            host.type("room_feedback_other_reason", "shouts at everyone");
            host.click("room_feedback_report");

            String report = nextReport();
            assertTrue(report, report.startsWith("report CRRU alice ") && report.contains("Lobby-1 bob ")
                    && report.endsWith(" shouts at everyone"));
            assertTrue(host.screen(), shows(host, "Thanks, we will look into your report of bob."));
            logOut(host);
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.screens.reports.messages")
    public void reportsARoomMessageFromItsReactionsPicker() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = inLobbyWith(bob);
            bob.send("CRM2", "7", LOBBY + "-1", "cheap credits at my site");
            host.waitForText("cheap credits", false);
            host.hold("cheap credits");
            assertTrue(host.screen(), host.waitUntil(() -> host.popup() != null, 10000));
            host.tapText(host.popup(), "Report");
            assertTrue(host.screen(), host.waitForScreen("ReportRoomMessagesActivity", 10000));

            // Report abuse is drawn disabled, unlike Cancel, until a reason is picked.
            int disabled = fill(host, "report_abuse_report");
            assertNotEquals(fill(host, "report_abuse_cancel"), disabled);
            // The button lies below the reasons: the form scrolls to it.
            host.tap("Scamming");
            assertNotEquals(disabled, fill(host, "report_abuse_report"));
            host.tap("Report abuse");
            host.click("report_review_submit");

            String report = nextReport();
            assertTrue(report, report.startsWith("report CRURP alice ") && report.contains("Lobby-1 bob 3 "));
            // The form's own confirmation and the server's answer are two alerts, queued in either order.
            String confirmation = "Thank you. The message was reported.";
            String thanks = "Thanks, we will look into your report of bob.";
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains(confirmation) || host.screen().contains(thanks), 10000));
            String second = host.screen().contains(thanks) ? confirmation : thanks;
            host.click("go_alert_neutral_button");
            assertTrue(host.screen(), shows(host, second));
            logOut(host);
        }
    }

    /** The picked reason survives the review screen being recreated (the device turned). */
    @Test
    @Config(instrumentedPackages = "fresh.screens.reports.turned")
    public void roomMessageReportKeepsItsReasonWhenTheReviewIsRecreated() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = inLobbyWith(bob);
            bob.send("CRM2", "7", LOBBY + "-1", "cheap credits at my site");
            host.waitForText("cheap credits", false);
            host.hold("cheap credits");
            assertTrue(host.screen(), host.waitUntil(() -> host.popup() != null, 10000));
            host.tapText(host.popup(), "Report");
            assertTrue(host.screen(), host.waitForScreen("ReportRoomMessagesActivity", 10000));
            host.tap("Scamming");
            host.tap("Report abuse");
            host.recreate();
            host.click("report_review_submit");

            String report = nextReport();
            assertTrue(report, report.startsWith("report CRURP alice ") && report.contains("Lobby-1 bob 3 "));
            logOut(host);
        }
    }

    /** The colour a button's background is filled with in its present state. */
    private static int fill(Host host, String button) {
        return ((GradientDrawable) host.findView(button).getBackground().getCurrent()).getColor().getDefaultColor();
    }

    /**
     * The room report form sends nothing and stays open while no reason is picked, or while
     * "Other" is picked with a blank description; each case shows its error.
     */
    @Test
    public void roomReportNeedsAReasonAndForOtherADescription() {
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        HelpActivity caller = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ReportRoomAbuseActivity.startReportRoomAbuseActivity(caller, new ControlNick("bob"), new DisplayNick("bob"),
                new RoomPath(LOBBY), 115);
        ReportRoomAbuseActivity form = Robolectric.buildActivity(ReportRoomAbuseActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup().get();
        Host host = new Host();

        form.findViewById(host.idOf("room_feedback_report")).performClick();
        assertEquals(View.VISIBLE, form.findViewById(host.idOf("room_feedback_no_reason_error")).getVisibility());

        form.findViewById(host.idOf("room_feedback_reason_spinner")).performClick();
        pick(host, 8);
        ((TextView) form.findViewById(host.idOf("room_feedback_other_reason"))).setText("   ");
        form.findViewById(host.idOf("room_feedback_report")).performClick();
        assertEquals(View.VISIBLE, form.findViewById(host.idOf("room_feedback_other_error")).getVisibility());
        assertFalse(form.isFinishing());
    }

    /**
     * The moderator's dump form keeps the reason picked before the device turns (the form is
     * recreated): the report goes and the form closes.
     */
    @Test
    public void dumpFormKeepsItsReasonOverARotation() {
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        HelpActivity caller = Robolectric.buildActivity(HelpActivity.class).setup().get();
        RoomFeedbackDialogActivity.sendFeedback(caller, new ControlNick("bob"), new DisplayNick("bob"), new RoomPath(LOBBY),
                RoomFeedbackDialogActivity.MODE_DUMP_CONVERSATION);
        ActivityController<RoomFeedbackDialogActivity> screen = Robolectric.buildActivity(RoomFeedbackDialogActivity.class,
                Shadows.shadowOf(caller).getNextStartedActivity()).setup();
        Host host = new Host();

        screen.get().findViewById(host.idOf("room_feedback_reason_spinner")).performClick();
        pick(host, 1);
        RoomFeedbackDialogActivity form = screen.recreate().get();
        ((TextView) form.findViewById(host.idOf("room_feedback_user_name"))).setText("carol");
        form.findViewById(host.idOf("room_feedback_report")).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "fresh.screens.reports.friend")
    public void reportsAFriendFromThePrivateChat() throws Exception {
        Host host = loggedIn();
        host.tab(2);
        assertTrue(host.screen(), shows(host, "Bob Brown"));
        assertTrue(host.screen(), host.tapRow("contacts_expandable_list_view", "contact_entry_name", "Bob Brown"));
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));

        host.click("menu_chat_report_abuse");
        assertTrue(host.screen(), host.waitForScreen("ReportAbuseActivity", 10000));
        // No reason yet: the button is disabled and sends nothing.
        host.click("report_abuse_report");
        host.click("report_abuse_type");
        pick(host, 1);
        host.type("report_abuse_description", "keeps messaging me");
        host.click("report_abuse_report");

        assertEquals("report RRU alice bob@chat.example 7 keeps messaging me", nextReport());
        assertTrue(host.screen(), host.waitUntil(() -> ContactManager.getInstance().getContact(Jid.fromUsername("bob")) == null, 10000));
        logOut(host);
    }
}
