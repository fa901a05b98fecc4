package im.twogo.godroid.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.auth.ChatPeer;
import app.auth.ConnectionManager;
import app.chat.room.RoomInviteItem;
import app.db.Jid;
import app.resources.ViewIds;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The room screens, each reached from the app's start as a user reaches it; the stand-in prints
 * what it records (a moderator's dump).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class RoomScreensTest extends RoomTestBase {
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOwn();
        printed = StandInServer.printed(server);
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.private")
    public void createsAPrivateRoomInvitesAFriendAndTalks() throws Exception {
        // An earlier session of alice's left a private room of hers on the server.
        try (ChatPeer earlier = new ChatPeer("alice", "1234")) {
            earlier.send("CPC");
            earlier.await("CPC");
        }
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = loggedIn();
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

            // The connection drops (her account logs in elsewhere) and the app logs in again; the room,
            // opened again from the Chats tab, is joined again, and its creator still administers it.
            new ChatPeer("alice", "1234").close();
            host.waitFor(3000);
            assertTrue(host.waitUntil(() -> ConnectionManager.getInstance().isLoggedIn(), 30000));
            host.back();
            RecyclerView chats = (RecyclerView) host.findView("active_chats_recycler");
            chats.findContainingItemView(Host.textView(chats, "Private room 1", false)).performClick();
            host.settle();
            assertTrue(host.screen(), host.waitForScreen("PrivateRoomChatActivity", 10000));
            assertTrue(host.screen(), host.waitUntil(() -> !host.findView("chat_view_presence_notice").isShown(), 10000));
            assertTrue(host.screen(), host.waitUntil(() -> {
                MenuItem admin = shadowOf(host.current()).getOptionsMenu().findItem(host.idOf("menu_chat_administrate"));
                return admin != null && admin.isVisible();
            }, 10000));

            // Removing a member: the list offers the others, not herself; he is told, and her members
            // drawer, its list renewed (it is kept 10 s), no longer lists him.
            host.waitFor(10000); // the room's member list, loaded before bob came in, is kept 10 s
            host.tap("Remove member");
            assertTrue(host.screen(), host.waitForScreen("UserListActivity", 10000));
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("contact_room_entry_name: bob"), 10000));
            assertFalse(host.screen(), host.screen().contains("contact_room_entry_name: alice"));
            assertTrue(host.screen(), host.tapRow("android:list", "contact_room_entry_name", "bob"));
            assertEquals(invite[2], bob.await("CPK")[1]);
            assertTrue(host.screen(), host.waitForScreen("PrivateRoomChatActivity", 10000));
            host.waitFor(10000);
            host.selectMenuItem("menu_chat_add_someone");
            ((DrawerLayout) host.findView("drawer_layout")).openDrawer(GravityCompat.END, false);
            host.settle();
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("header_name_view: alice")
                && !host.screen().contains("header_name_view: bob"), 10000));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.invitee")
    public void theInviteeOfAPrivateRoomOpensItFromTheNotificationAndTalks() throws Exception {
        host = loggedIn();
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            bob.send("CPC");
            String room = bob.await("CPC")[1];
            bob.send("CPI", room, "alice");
            NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(host.screen(), host.waitUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1, 10000));
            Notification invited = shadowOf(notifications).getAllNotifications().get(0);
            invited.contentIntent.send();
            assertTrue(host.screen(), host.waitForScreen("PrivateRoomChatActivity", 10000));
            tap(host, "positive_button");
            assertTrue(bob.await("CRJ2")[2].contains("alice"));
            assertTrue(host.screen(), host.waitUntil(() -> !host.findView("chat_view_presence_notice").isShown(), 10000));
            // As a user does, she writes once the room has taken her in (its invitation gone).
            assertTrue(host.screen(), host.waitUntil(() -> !host.screen().contains("positive_button"), 10000));
            host.type("message_text", "thanks for the invite");
            host.click("send_button");
            assertTrue(bob.await("CRM2")[4].endsWith("thanks for the invite"));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.inviterow")
    public void anInviteRowReusedForAFriendWithoutAPictureDropsThePreviousPicture() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout list = new FrameLayout(context);
        View row = new RoomInviteItem(Jid.fromUsername("bob"), "Bob Brown", "7001").getView(null, LayoutInflater.from(context), list);
        ImageView picture = row.findViewById(ViewIds.invite_profile_image);
        picture.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Drawable bobs = picture.getDrawable();
        new RoomInviteItem(Jid.fromUsername("carol"), "Carol Clark", "").getView(row, LayoutInflater.from(context), list);
        assertNotSame(bobs, picture.getDrawable());
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.help")
    public void helpOpensTheRoomRulesTheServerSends() throws Exception {
        host = loggedIn("alice", "1234");
        host.selectMenuItem("menu_help");
        assertTrue(host.screen(), host.waitForScreen("HelpActivity", 10000));
        host.tap("Read the room rules");
        assertTrue(host.screen(), host.waitForScreen("RoomsAboutActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("There are 3 rooms: Lobby, Music lovers, Sport talk."), 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.moderator")
    public void aModeratorPicksARoomInstanceAndDumpsItsConversation() throws Exception {
        host = loggedIn("mona", "7777");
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
        reportWithTheSecondReason(host);
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
        assertEquals("report CRCD mona \u001FRooms\u001FLobby-3 carol 1", StandInServer.nextPrinted(printed, "report "));
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.ban")
    public void aModeratorBansAMemberWhoIsToldAndCannotReturn() throws Exception {
        host = loggedIn("mona", "7777");
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            bob.send("CRJ2", LOBBY, "roomsListing");
            bob.await("CRJ2R");
            assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
            assertTrue(host.screen(), host.waitForScreen("ModeratorRoomJoinPromptActivity", 10000));
            assertTrue(host.screen(), host.tapRow("list_view", "room_name_view", "Lobby-1"));
            assertTrue(host.screen(), host.waitUntil(() -> !host.findView("chat_view_presence_notice").isShown(), 10000));

            // The moderator's item, in the room menu's overflow once the room grants it (CRI).
            assertTrue(host.screen(), host.waitUntil(() -> {
                try {
                    host.tap("Ban user");
                    return true;
                } catch (IllegalArgumentException notYet) {
                    return false;
                }
            }, 10000));
            assertTrue(host.screen(), host.waitForScreen("UserListActivity", 10000));
            assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("android:list", "contact_room_entry_name", "bob"), 10000));
            assertTrue(host.screen(), host.waitForScreen("RoomFeedbackDialogActivity", 10000));
            host.click("room_feedback_report");
            assertTrue(host.screen(), host.screen().contains("room_feedback_reason_error: Please choose a reason"));
            reportWithTheSecondReason(host);

            assertEquals(List.of(LOBBY + "-1", "A moderator banned you from Lobby."), List.of(bob.await("CPK")).subList(1, 3));
            bob.send("CRJ2", LOBBY, "roomsListing");
            assertEquals("1", bob.await("CRJ2R")[1]);
        }
    }

    private static Host loggedIn() throws Exception {
        return loggedIn("alice", "1234");
    }

    private static Host loggedIn(String username, String password) throws Exception {
        Host host = AppStart.loggingIn(username, password);
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        return host;
    }

    /** On the room feedback screen: picks the second reason of its list and reports. */
    private static void reportWithTheSecondReason(Host host) {
        host.click("room_feedback_reason_spinner");
        ListView reasons = ((AlertDialog) host.showingDialog()).getListView();
        reasons.performItemClick(reasons.getChildAt(1), 1, 0);
        host.settle();
        host.click("room_feedback_report");
    }

    /** Clicks the view once it shows and takes clicks; fails when it does not. */
    private static void tap(Host host, String idName) {
        assertTrue(idName + " " + host.screen(), host.waitUntil(() -> host.findView(idName) != null && host.findView(idName).isShown()
            && host.findView(idName).hasOnClickListeners(), 10000));
        host.click(idName);
    }

}
