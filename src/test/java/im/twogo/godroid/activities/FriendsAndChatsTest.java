package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.CaptureAndEditingScreensTest.chooseItem;
import static im.twogo.godroid.activities.DrawerScreensTest.clickText;
import static im.twogo.godroid.activities.DrawerScreensTest.open;
import static im.twogo.godroid.activities.DrawerScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ChatPeer;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.db.Jid;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import views.ChatInputView;

/**
 * The friends' jobs and the Chats tab, each from the app's start: friend requests by username, by
 * mobile number and from the phonebook (the other account gets the request now, or at its next
 * login), answered on the friend requests screen's cards (accept, decline, report) and on a room
 * member's invitation card; a friend removed (the friend is told), moved to a new group and a
 * group renamed stay so after logging in again; a friend's profile card shows the friend's fields;
 * the Chats tab shows each conversation's last line and unread count as messages arrive, and
 * deletes a conversation; a robot is online and answers. The stand-in server of this class seeds
 * accounts that are no one's friends yet (pete, quinn and rosa ask nina; uma, vera, wes), pete
 * as alice's friend in her Work group and bob's profile fields; it prints the reports it records,
 * read here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class FriendsAndChatsTest {

    private static final String LOBBY = "\u001FRooms\u001FLobby";
    private static Process server;
    /** What the server prints (the reports it records), as StandInServer.printed reads it. */
    private static BlockingQueue<String> recorded;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOwn(
            "account pete 1414 27821300003 Pete Park",
            "account quinn 1515 27821300004 Quinn Quay",
            "account rosa 1616 27821300005 Rosa Reed",
            "account uma 1717 27821300006 Uma Umber",
            "account vera 1818 27821300007 Vera Vance",
            "account wes 1919 27821300008 Wes West",
            "contact alice pete Work",
            "contact pete alice Friends",
            "city 2001 Durban",
            "profile bob gender M",
            "profile bob birthday 1990-05-04",
            "profile bob city 2001");
        recorded = StandInServer.printed(server);
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stopOwn(server);
    }

    private Host host;

    private Host loggedIn(String user, String password) throws Exception {
        host = AppStart.loggingIn(user, password);
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        return host;
    }

    /** Logs out, so the test's app does not log in again while the next test's app runs. */
    @After
    public void logOut() {
        if (host != null && host.current() != null) {
            DrawerScreensTest.logOut(host);
        }
        host = null;
    }

    /**
     * The row of the list (the friends list, the Chats tab) whose view with that id shows the text
     * (a group's name, followed by its counts), or null.
     */
    private View row(ViewGroup list, String textId, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(host.idOf(textId));
            if (view != null && view.getText().toString().replaceFirst(" \\([0-9]+/[0-9]+\\)$", "").equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Long-presses the list's row for its context menu, and picks the menu's item with that title. */
    private void pickFromContextMenu(View row, String item) {
        ((ViewGroup) row.getParent()).showContextMenuForChild(row);
        host.settle();
        chooseItem(host, item);
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.keptByTheServer")
    public void aFriendRemovedMovedAndAGroupRenamedStaySoAfterLoggingInAgain() throws Exception {
        try (ChatPeer carol = new ChatPeer("carol", "secret7")) {
            loggedIn("alice", "1234");
            host.tab(2);
            ExpandableListView friends = (ExpandableListView) host.findView("contacts_expandable_list_view");
            assertTrue(host.screen(), host.waitUntil(() -> row(friends, "contact_entry_name", "Bob Brown") != null, 10000));

            // Bob to a new group, Pals.
            pickFromContextMenu(row(friends, "contact_entry_name", "Bob Brown"), "Move");
            chooseItem(host, "New group");
            assertTrue(host.screen(), host.waitForScreen("BasicInputDialogActivity", 10000));
            host.type("input_edit", "Pals");
            host.click("go_alert_positive_button");
            assertTrue(host.screen(), host.waitUntil(() -> row(friends, "group_name", "Pals") != null, 10000));

            // The Work group renamed Office.
            pickFromContextMenu(row(friends, "group_name", "Work"), "Rename group");
            assertTrue(host.screen(), host.waitForScreen("BasicInputDialogActivity", 10000));
            host.type("input_edit", "Office");
            host.click("go_alert_positive_button");
            assertTrue(host.screen(), host.waitUntil(() -> row(friends, "group_name", "Office") != null, 10000));

            // Carol removed: she is told.
            pickFromContextMenu(row(friends, "contact_entry_name", "Carol Clark"), "Remove friend");
            host.click("android:button1");
            assertEquals("alice@chat.example", carol.await("RD")[1]);
            assertTrue(host.screen(), host.waitUntil(() -> row(friends, "contact_entry_name", "Carol Clark") == null, 10000));
        }
        logOut();

        // What the server kept, as alice's next login hands it out.
        try (ChatPeer alice = new ChatPeer("alice", "1234")) {
            assertEquals("BM8 bob Bob Brown Pals", String.join(" ", alice.await("BM8")));
            assertEquals("BM8 pete Pete Park Office", String.join(" ", alice.await("BM8", "P")));
            assertEquals("P", alice.await("BM8", "P")[0]);
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.profileCard")
    public void aFriendsProfileCardShowsTheFriendsFields() throws Exception {
        loggedIn("alice", "1234");
        ContactProfileActivity.showContactProfile(host.current(), Jid.fromUsername("bob"));
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("ContactProfileCardActivity", 10000));
        assertTrue(host.screen(), shows(host, "overlay_gender: Male"));
        assertTrue(host.screen(), shows(host, "overlay_location: Durban"));
        assertTrue(host.screen(), host.screen().contains("overlay_name: Bob Brown, " + (java.time.Year.now().getValue() - 1990)));
        assertFalse(host.screen(), host.findView("loading_progress").isShown());
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.chatsTab")
    public void theChatsTabShowsEachConversationsLastLineAndUnreadCountLive() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            loggedIn("alice", "1234");
            host.tab(1);

            bob.send("M2", "0", "alice", "501", "hello alice");
            boolean shown = host.waitUntil(() -> shownInRow("hello alice", "1"), 15000);
            assertTrue(host.screen(), shown);
            bob.send("M2", "0", "alice", "502", "are you there?");
            shown = host.waitUntil(() -> shownInRow("are you there?", "2"), 15000);
            assertTrue(host.screen(), shown);

            RecyclerView chats = (RecyclerView) host.findView("active_chats_recycler");
            row(chats, "contact_name", "Bob Brown").performLongClick();
            host.settle();
            chooseItem(host, "Delete chat");
            host.click("android:button1");
            assertTrue(host.screen(), host.waitUntil(() -> !chats.isShown() || row(chats, "contact_name", "Bob Brown") == null, 15000));
        }
        logOut();

        // The server lists the conversation no more.
        try (ChatPeer alice = new ChatPeer("alice", "1234")) {
            alice.send("GCL", "7");
            String[] list = alice.await("GCLR");
            assertEquals("0", list[3]);
        }
    }

    /** Whether the Chats tab's row of Bob shows this last line and unread count. */
    private boolean shownInRow(String line, String unread) {
        View row = row((RecyclerView) host.findView("active_chats_recycler"), "contact_name", "Bob Brown");
        return row != null && line.contentEquals(((TextView) row.findViewById(host.idOf("contact_status"))).getText())
                && unread.contentEquals(((TextView) row.findViewById(host.idOf("private_chat_unread_badge"))).getText())
                && row.findViewById(host.idOf("private_chat_unread_badge")).isShown();
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.robot")
    public void aRobotIsOnlineAndAnswers() throws Exception {
        loggedIn("carol", "secret7");
        host.tab(2);
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("contacts_expandable_list_view", "contact_entry_name", "Help Bot"), 10000));
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
        assertTrue(host.screen(), shows(host, "Online"));

        ChatInputView input = (ChatInputView) host.findView("chat_input_view");
        assertNotNull(host.screen(), input);
        input.setText("hello bot");
        input.sendMessage();
        host.settle();
        assertTrue(host.screen(), shows(host, "You said \"hello bot\": 2 words."));
        // The answer comes after the line it answers.
        String screen = host.screen();
        assertTrue(screen, screen.indexOf("message: hello bot") < screen.indexOf("message: You said"));
    }

    private void openAddFriend(String option) {
        host.tab(2);
        host.click("fab_main");
        open(host, "fab_add_contact", "AddFriendActivity");
        clickText(host, option);
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.byUsername")
    public void aFriendRequestByUsernameReachesTheOtherAccount() throws Exception {
        try (ChatPeer omar = new ChatPeer("omar", "1313")) {
            loggedIn("alice", "1234");
            openAddFriend("By username");
            host.type("add_friend_username", "omar");
            host.click("add_friend_add_button");

            String[] request = omar.await("BM10");
            assertEquals("alice", request[1]);
            assertEquals("Alice Adams", request[2]);
            assertTrue(host.screen(), shows(host, "Omar Obi will see your friend request."));
            // OK: back on the add friend options, under the screen's own title.
            host.tap("OK");
            assertTrue(host.screen(), host.waitForScreen("AddFriendActivity", 10000));
            assertTrue(host.screen(), shows(host, "text_view: By address book"));
            assertEquals("Add friend", host.current().getTitle().toString());
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.byNumber")
    public void aFriendRequestByNumberReachesTheOtherAccountAtItsNextLogin() throws Exception {
        loggedIn("bob", "5678");
        openAddFriend("By mobile number");
        // The field says what it takes; the phonebook button beside it shows its mark.
        assertEquals("Mobile number", ((TextView) host.findView("add_friend_number")).getHint().toString());
        assertNotNull(((ImageButton) host.findView("add_friend_phonebook_button")).getDrawable());
        host.type("add_friend_number", "+27 82 130 0006");
        host.click("add_friend_add_button");
        assertTrue(host.screen(), shows(host, "Uma Umber will see your friend request."));

        try (ChatPeer uma = new ChatPeer("uma", "1717")) {
            assertEquals("bob", uma.await("BM10")[1]);
        }
    }

    /** The device's phonebook: one contact, Vera. */
    public static final class Phonebook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {1L, "Vera", "082 130 0007"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.phonebook")
    public void contactsPickedFromThePhonebookGetFriendRequests() throws Exception {
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        try (ChatPeer vera = new ChatPeer("vera", "1818")) {
            loggedIn("carol", "secret7");
            openAddFriend("By address book");
            assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("phonebook_list", "phonebook_contact_name", "Vera"), 10000));
            host.click("done_button");

            assertEquals("carol", vera.await("BM10")[1]);
            assertTrue(host.screen(), shows(host, "Friend requests went to 1 of your contacts."));
        }
    }

    private boolean topCardShows(String name) {
        View card = host.topCard();
        return card != null && ((TextView) card.findViewById(host.idOf("overlay_name"))).getText().toString().equals(name);
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.requests")
    public void friendRequestsAreAcceptedDeclinedAndReportedOnTheirCards() throws Exception {
        try (ChatPeer pete = new ChatPeer("pete", "1414"); ChatPeer quinn = new ChatPeer("quinn", "1515");
             ChatPeer rosa = new ChatPeer("rosa", "1616")) {
            for (ChatPeer peer : new ChatPeer[] {pete, quinn, rosa}) {
                peer.send("RA", "nina@chat.example", "nina", "Friends");
                assertEquals("0", peer.await("RAR")[2]);
            }
            loggedIn("nina", "1212");
            host.tab(2);
            assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("contacts_expandable_list_view", "contact_entry_name", "Pete Park"), 10000));
            assertTrue(host.screen(), host.waitForScreen("FriendRequestsActivity", 10000));

            // Pete's card first (the one tapped): accepted, both are friends and see each other online.
            assertTrue(host.screen(), host.waitUntil(() -> topCardShows("Pete Park"), 30000));
            host.topCard().findViewById(host.idOf("swipe_right_action_fab")).performClick();
            host.settle();
            assertEquals("nina", pete.await("BM8")[1]);
            assertEquals("nina@chat.example", pete.await("RAAR")[1]);
            Jid peteJid = Jid.fromUsername("pete");
            assertTrue(host.waitUntil(() -> {
                ContactItem contact = ContactManager.getInstance().getContact(peteJid);
                return contact != null && contact.getContactType() == ContactItem.ContactType.FULL
                        && contact.getPresence() == ContactItem.Presence.ONLINE;
            }, 10000));

            // Quinn's declined, Rosa's reported, in the order the stack shows them.
            for (int i = 0; i < 2; i++) {
                assertTrue(host.screen(), host.waitUntil(() -> topCardShows("Quinn Quay") || topCardShows("Rosa Reed"), 30000));
                if (topCardShows("Quinn Quay")) {
                    host.topCard().findViewById(host.idOf("swipe_left_action_fab")).performClick();
                    host.settle();
                } else {
                    Toolbar toolbar = host.topCard().findViewById(host.idOf("profile_tool_bar"));
                    toolbar.getMenu().performIdentifierAction(host.idOf("action_report"), 0);
                    host.settle();
                    assertTrue(host.screen(), host.waitForScreen("InviteReportUserActivity", 10000));
                    host.click("radio_fake");
                    host.click("report_abuse_report");
                    assertEquals("report RFRRP nina rosa 4", StandInServer.nextPrinted(recorded, "report "));
                }
            }
            assertTrue(host.screen(), shows(host, "Thanks, we will look into your report of rosa."));
            host.back();
            assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
            assertTrue(host.screen(), shows(host, "contact_entry_name: Pete Park"));
            assertTrue(host.screen(), host.waitUntil(() -> ContactManager.getInstance().getAllFriendInvites().isEmpty(), 10000));
        }
        logOut();

        // What the server kept: Pete is Nina's friend; Quinn's and Rosa's requests are gone.
        try (ChatPeer nina = new ChatPeer("nina", "1212")) {
            String[] contact = nina.await("BM8", "BM10");
            assertEquals("BM8 pete Pete Park Friends", String.join(" ", contact));
            assertEquals("P", nina.await("BM8", "BM10", "P")[0]);
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.friends.roomInvitation")
    public void aRoomMembersInvitationAddedOnItsCardMakesBothFriends() throws Exception {
        loggedIn("omar", "1313");
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("joined"), 10000));
        try (ChatPeer wes = new ChatPeer("wes", "1919")) {
            wes.send("CRJ2", LOBBY, "");
            wes.await("CRJ2R");
            wes.send("CCS", "1", LOBBY + "-1", "omar", "hi from the lobby");
            assertEquals("1", wes.await("CCSR")[2]);
            assertTrue(host.screen(), host.waitUntil(() -> host.findView("room_invite_notice").isShown(), 10000));
            host.click("room_invite_notice");
            assertTrue(host.screen(), host.waitForScreen("RoomMemberInvitationsActivity", 10000));
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("hi from the lobby"), 10000));
            host.click("swipe_right_action_fab");
            assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));

            assertEquals("omar@chat.example", wes.await("RAAR")[1]);
            assertTrue(host.waitUntil(() -> ContactManager.getInstance().getContact(Jid.fromUsername("wes")) != null, 10000));
        }
    }
}
