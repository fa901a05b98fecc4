package im.twogo.godroid.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.auth.ChatPeer;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The room screens, each reached from the app's start as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class RoomScreensTest {

    @Test
    @Config(instrumentedPackages = "fresh.rooms.private")
    public void createsAPrivateRoomInvitesAFriendAndTalks() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = loggedIn();
            ((ViewPager) host.findView("pager")).setCurrentItem(1);
            host.settle();
            tap(host, "fab_main");
            tap(host, "fab_create_private_room");
            assertTrue(host.screen(), host.waitForScreen("PrivateRoomChatActivity", 10000));
            // Joined once the server has made the room (its "joining" notice goes).
            assertTrue(host.screen(), host.waitUntil(() -> !host.findView("chat_view_presence_notice").isShown(), 10000));

            // The members drawer's invite button: the friends online, one picked and invited.
            host.selectMenuItem("menu_chat_add_someone");
            host.click("private_room_invite_button");
            assertTrue(host.screen(), host.waitForScreen("PrivateRoomMemberInviteActivity", 10000));
            assertTrue(host.screen(), host.screen().contains("Bob Brown"));
            // Nobody picked: the screen says so and stays.
            host.click("invite_button");
            assertTrue(host.screen(), host.showingDialog() != null);
            host.back();
            assertEquals("PrivateRoomMemberInviteActivity", host.current().getClass().getSimpleName());
            ListView friends = (ListView) host.findView("friend_invite_list");
            friends.performItemClick(friends.getChildAt(0), 0, 0);
            host.click("invite_button");
            String[] invite = bob.await("CPI");
            assertEquals("alice", invite[1]);

            bob.send("CPJ", invite[2]);
            bob.await("CPJR");
            assertTrue(host.screen(), host.waitForScreen("PrivateRoomChatActivity", 10000));
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("joined"), 10000));
            host.type("message_text", "hello private");
            host.click("send_button");
            String[] received = bob.await("CRM2");
            assertEquals(invite[2], received[1]);
            assertTrue(received[4], received[4].endsWith("hello private"));
            bob.send("CRM2", "7", invite[2], "hi alice");
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("hi alice"), 10000));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.help")
    public void helpOpensTheRoomRulesTheServerSends() throws Exception {
        Host host = loggedIn("alice", "1234");
        host.selectMenuItem("menu_help");
        assertTrue(host.screen(), host.waitForScreen("HelpActivity", 10000));
        TextView rules = (TextView) host.findView("help_screen_room_rules");
        ((Spanned) rules.getText()).getSpans(0, rules.length(), ClickableSpan.class)[0].onClick(rules);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("RoomsAboutActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("There are 3 rooms: Lobby, Music lovers, Sport talk."), 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.moderator")
    public void aModeratorPicksARoomInstanceAndDumpsItsConversation() throws Exception {
        Host host = loggedIn("mona", "7777");
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
        assertTrue(host.screen(), host.waitForScreen("ModeratorRoomJoinPromptActivity", 10000));
        ListView options = (ListView) host.findView("list_view");
        assertEquals(100, options.getCount());
        assertTrue(host.screen(), host.tapRow("list_view", "room_name_view", "Lobby-3"));
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
        assertEquals(List.of("MainActivity", "PublicRoomChatActivity"), host.screens());
        assertTrue(host.screen(), host.screen().contains("Lobby-3"));

        // The moderator's menu: dump the conversation, naming the user and a reason.
        assertTrue(host.screen(), host.waitUntil(() -> !host.findView("chat_view_presence_notice").isShown(), 10000));
        host.selectMenuItem("menu_chat_dump_conversation");
        assertTrue(host.screen(), host.waitForScreen("RoomFeedbackDialogActivity", 10000));
        host.click("room_feedback_report");
        assertEquals("RoomFeedbackDialogActivity", host.current().getClass().getSimpleName());
        host.type("room_feedback_user_name", "carol");
        host.click("room_feedback_reason_spinner");
        ListView reasons = ((AlertDialog) host.showingDialog()).getListView();
        reasons.performItemClick(reasons.getChildAt(1), 1, 0);
        host.settle();
        host.click("room_feedback_report");
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
    }

    private static Host loggedIn() throws Exception {
        return loggedIn("alice", "1234");
    }

    private static Host loggedIn(String username, String password) throws Exception {
        Host host = AppStart.loggingIn(username, password);
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        return host;
    }

    /** Clicks the view once it shows and takes clicks; fails when it does not. */
    private static void tap(Host host, String idName) {
        assertTrue(idName + " " + host.screen(), host.waitUntil(() -> host.findView(idName) != null && host.findView(idName).isShown()
            && host.findView(idName).hasOnClickListeners(), 10000));
        host.click(idName);
    }

}
