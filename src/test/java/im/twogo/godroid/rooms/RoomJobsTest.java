package im.twogo.godroid.rooms;

import static im.twogo.godroid.rooms.RoomProfileScreensTest.inLobby;
import static im.twogo.godroid.rooms.RoomProfileScreensTest.tapMember;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.ChatPeer;

import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * What a member does in a public room reaches the others: lines readable on each member's bubble
 * colour, a reply's quote, a reaction and its tip, leaving, ignoring, the share link, mentions,
 * the emoticon keyboard, and the actions of the member profile cards and of the report screens
 * they open. Each is played from the app's start with a second member on a plain socket; the
 * stand-in prints the reports it records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class RoomJobsTest extends RoomTestBase {
    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOwn("album bob bob1 bob2", "profile bob birthday 1990-05-04");
        printed = StandInServer.printed(server);
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.reply")
    public void aReplyCarriesItsQuoteBothWays() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            String asked = says(bob, "how are you");
            pick(host, "how are you");
            host.tapText(host.popup(), "Reply");
            host.type("message_text", "fine thanks");
            host.click("send_button");
            String[] reply = bob.await("CRM2");
            assertEquals(List.of(asked, "bob", "0", "how are you"), List.of(reply).subList(13, 17));

            bob.send("CRM2", "8", LOBBY + "-1", "glad to hear", "", reply[8]);
            // Read as a user reads the newest line: scrolled to the bottom of the list.
            RecyclerView list = (RecyclerView) host.findView("chat_list");
            assertTrue(host.screen(), host.waitUntil(() -> {
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return host.screen().contains("quote_text: fine thanks");
            }, 10000));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.chatsrow")
    public void theChatsTabsRoomRowShowsTheRoomsLastLine() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            host.back();
            assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
            host.tab(1);
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("contact_name: Lobby-1"), 10000));
            // No line said yet: not the room's picture id (7002).
            assertFalse(host.screen(), host.screen().contains("7002"));
            says(bob, "anyone here?");
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("contact_status: [bob]: anyone here?"), 10000));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.colours")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachMembersLinesReadOnBubblesOfTheirColour() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            says(bob, "`1blue from bob");
            host.type("message_text", "plain from alice");
            host.click("send_button");
            TextView bobs = line(host, "blue from bob");
            TextView alices = line(host, "plain from alice");
            for (TextView line : new TextView[] {bobs, alices}) {
                assertTrue(ColorUtils.calculateContrast(line.getCurrentTextColor(), bubble(line)) >= 4.5);
            }
            assertNotEquals(bubble(bobs), bubble(alices));
        }
    }

    /** The room line showing that text, once the list shows it. */
    private static TextView line(Host host, String text) {
        TextView[] line = new TextView[1];
        assertTrue(host.screen(), host.waitUntil(() -> {
            line[0] = Host.textView(host.findView("chat_list"), text, false);
            return line[0] != null && line[0].getId() == host.idOf("message");
        }, 10000));
        return line[0];
    }

    /** The colour of the bubble a line is drawn on. */
    private static int bubble(TextView line) {
        Bitmap drawn = Bitmap.createBitmap(line.getWidth(), line.getHeight(), Bitmap.Config.ARGB_8888);
        Drawable background = line.getBackground();
        background.setBounds(0, 0, line.getWidth(), line.getHeight());
        background.draw(new Canvas(drawn));
        return drawn.getPixel(line.getWidth() / 2, line.getHeight() / 2);
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.tip")
    public void aVipsReactionCarriesTheTipItChose() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "violet", "8888");
            String id = says(bob, "worth a tip");
            pick(host, "worth a tip");
            host.click("reaction_adjust_tip_amount");
            host.type("set_tip_amount_input", "-3");
            host.click("set_tip_amount_actions_positive");
            assertTrue(host.screen(), host.screen().contains("set_tip_amount_maximum: The amount is too low"));
            host.type("set_tip_amount_input", "12");
            host.click("set_tip_amount_actions_positive");
            assertTrue(host.screen(), host.waitUntil(() -> "Your tip in Lobby is now 12 credits.".equals(ShadowToast.getTextOfLatestToast()), 10000));

            pick(host, "worth a tip");
            host.tap("reaction_fourth");
            String[] reaction = bob.await("CRREA");
            assertEquals(List.of(id, "violet", "", "violet", "1", "3", "12.0", "1"), List.of(reaction).subList(2, 10));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.leave")
    public void leavingTellsTheRoom() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            host.selectMenuItem("menu_chat_close_chat");
            assertTrue(bob.await("CRP2")[2].contains("alice"));
            // She is no longer in the room: a friend invitation does not reach her there.
            bob.send("CCS", "5", LOBBY + "-1", "alice", "still here?");
            assertEquals("0", bob.await("CCSR")[2]);

            // Joined again, the room lists its members once.
            assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("joined"), 10000));
            host.waitFor(1000);
            assertEquals(host.screen(), 1, host.screen().split("joined", -1).length - 1);
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.joinline")
    public void theJoinedLineStaysWhenALineFollowsTheJoinAtOnce() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            bob.send("CRJ2", LOBBY, "roomsListing");
            bob.await("CRJ2");
            host = AppStart.loggingIn("alice", "1234");
            assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
            // Bob greets her as soon as the room tells him she joined, while the app runs on.
            CompletableFuture<String> greeted = CompletableFuture.supplyAsync(() -> {
                try {
                    while (!String.join(" ", bob.await("CRJ2")).contains("alice")) {
                        continue;
                    }
                    return says(bob, "welcome alice");
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
            assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
            assertTrue(host.screen(), host.waitUntil(() -> greeted.isDone() && host.screen().contains("welcome alice"), 20000));
            greeted.join();
            assertEquals(host.screen(), 1, host.screen().split("alice joined", -1).length - 1);
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.share")
    public void theRoomsShareLinkOpensTheRoom() throws Exception {
        host = inLobby("alice", "1234");
        Activity room = host.current();
        MenuItem share = shadowOf(room).getOptionsMenu().findItem(host.idOf("menu_chat_share_room"));
        assertTrue(share.isVisible());
        room.onOptionsItemSelected(share);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("Lobby https://www.chatapp.example/?cid=0&rp=%1FRooms%1FLobby&riid=0", text);

        // The link opens the room, as a friend's device opens it.
        host.back();
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
        host.openLink(text.substring(text.indexOf(' ') + 1), null);
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 20000));
        assertTrue(host.screen(), host.screen().contains("Lobby"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.ignore")
    public void anIgnoredMembersLinesStayHiddenUntilReleasedInSettings() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            openCard(host, "bob");
            cardAction(host, "action_mute");
            assertTrue(host.screen(), host.waitUntil(() -> cardMenu(host).findItem(host.idOf("action_un_mute")).isVisible(), 10000));
            says(bob, "can you hear me");

            host.back();
            host.back();
            assertTrue(host.screen(), host.waitForScreen("MainActivity", 10000));
            host.selectMenuItem("menu_settings");
            assertTrue(host.screen(), host.waitForScreen("SettingsActivity", 10000));
            host.tapText(host.current().getWindow().getDecorView(), "Ignored members");
            assertTrue(host.screen(), host.waitForScreen("IgnoredRoomUsersActivity", 10000));
            host.waitForText("bob", false);
            host.tapText(host.findView("member_list_container"), "bob");
            host.tapText(host.showingDialog().getWindow().getDecorView(), "OK");
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("You are no longer ignoring bob"), 10000));

            says(bob, "back again");
            for (int screen = 0; screen < 3; screen++) {
                host.back();
            }
            assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("back again"), 10000));
            assertFalse(host.screen().contains("can you hear me"));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.mention")
    public void typingAtListsTheMembersToMention() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            host.type("message_text", "@");
            assertTrue(host.screen(), host.waitUntil(() -> host.findView("mention_view") != null, 10000));
            host.tapText(host.findView("mention_list_view"), "bob");
            host.click("send_button");
            String[] said = bob.await("CRM2");
            assertTrue(String.join("|", said), said[4].contains("@bob"));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.emoticons")
    public void theEmoticonButtonOpensTheKeyboardWithItsGifAndStoreButtons() throws Exception {
        host = inLobby("alice", "1234");
        host.tapDrawable("message_text");
        assertTrue(host.screen(), host.waitUntil(() -> host.popup() != null
                && host.popup().findViewById(host.idOf("emo_selection_gridview")) != null, 10000));
        assertTrue(host.popup().findViewById(host.idOf("emo_selection_gif")).isShown());
        host.click("emo_selection_store");
        assertTrue(host.screen(), host.waitForScreen("EmoticonStoreActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Party Pack"), 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.mentionkept")
    public void deletingForwardFromAMentionsEndKeepsTheMention() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            host.type("message_text", "@");
            assertTrue(host.screen(), host.waitUntil(() -> host.findView("mention_view") != null, 10000));
            host.tapText(host.findView("mention_list_view"), "bob");
            // The cursor at the mention's end, the forward delete key takes only the space after it.
            EditText input = (EditText) host.findView("message_text");
            input.setSelection(input.getText().toString().indexOf("@bob") + 4);
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL));
            assertEquals("@bob", input.getText().toString());
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.backspace")
    public void aHeldBackspaceStopsWhenBackClosesTheEmoticonKeyboard() throws Exception {
        host = inLobby("alice", "1234");
        host.type("message_text", "hello there");
        host.tapDrawable("message_text");
        assertTrue(host.screen(), host.waitUntil(() -> host.popup() != null
                && host.popup().findViewById(host.idOf("emo_selection_backspace")) != null, 10000));
        // The keyboard's backspace is pressed, and back closes the keyboard while it is still held.
        View backspace = host.popup().findViewById(host.idOf("emo_selection_backspace"));
        int[] at = new int[2];
        backspace.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        backspace.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                at[0] + backspace.getWidth() / 2f, at[1] + backspace.getHeight() / 2f, 0));
        host.back();
        host.waitFor(2000);
        assertEquals("hello ther", ((TextView) host.findView("message_text")).getText().toString());
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.membercard")
    public void aMemberTappedInTheDrawerHeadsTheCardsOfAllTheMembers() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678"); ChatPeer nina = new ChatPeer("nina", "1212")) {
            bob.send("CRJ2", LOBBY, "roomsListing");
            bob.await("CRJ2R");
            host = inLobbyWith(nina, "alice", "1234");
            openCard(host, "nina");
            // Swiped left, card after card: the next person, till none is left.
            Set<String> cards = new HashSet<>();
            for (; host.topCard() != null; host.swipe(true)) {
                cards.add(((TextView) host.topCard().findViewById(host.idOf("about_header"))).getText().toString());
            }
            assertEquals(Set.of("About nina", "About bob", "About alice", "About carol"), cards);
            host.back();
            openCard(host, "bob");
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.cards")
    public void aVipsMemberCardShowsTheAlbumAndAddsWithTheWrittenMessage() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "violet", "8888");
            openCard(host, "bob");
            // His age, from his birthday.
            String age = (java.time.Year.now().getValue() - 1990) + " years old";
            assertTrue(host.screen(), host.waitUntil(() -> Host.textView(host.topCard(), age, false) != null, 10000));
            assertTrue(host.screen(), host.waitUntil(() -> album(host).getChildCount() == 2, 10000));
            album(host).getChildAt(1).findViewById(host.idOf("album_image")).performClick();
            assertTrue(host.screen(), host.waitForScreen("ProfileAlbumImagesPagerActivity", 10000));
            host.back();
            assertTrue(host.screen(), host.waitForScreen("RoomMemberProfilesActivity", 10000));

            host.topCard().findViewById(host.idOf("profile_invitation_message")).performClick();
            assertTrue(host.screen(), host.waitForScreen("TextInputActivity", 10000));
            host.type("input_text_edit_view", "fancy a chat?");
            host.click("input_text_save_button");
            assertTrue(host.screen(), host.waitUntil(() -> Host.textView(host.topCard(), "fancy a chat?", false) != null, 10000));

            host.topCard().findViewById(host.idOf("swipe_left_action_fab")).performClick();
            String[] invitation = bob.await("CCS");
            assertEquals(List.of("violet", "violet", "fancy a chat?"), List.of(invitation).subList(3, 6));
            assertEquals(1, layout(host).getTopPosition());
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.cardreport")
    public void aMembersAlbumPictureIsReportedFromItsCard() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            openCard(host, "bob");
            assertTrue(host.screen(), host.waitUntil(() -> album(host).getChildCount() == 2, 10000));
            cardAction(host, "action_report");
            assertTrue(host.screen(), host.waitForScreen("RenneFenReportUserActivity", 10000));
            host.click("radio_porn");
            host.click("report_abuse_report");
            assertTrue(host.screen(), host.waitUntil(() -> host.findView("recycler_view") != null
                    && ((ViewGroup) host.findView("recycler_view")).getChildCount() == 3, 10000));
            ((ViewGroup) host.findView("recycler_view")).getChildAt(2).findViewById(host.idOf("image_view")).performClick();
            String report = StandInServer.nextPrinted(printed, "report ");
            assertTrue(report, report.startsWith("report CRPAIR alice ") && report.contains("Lobby-1 bob bob2 "));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomjobs.invitereport")
    public void anInvitingMemberIsReportedFromTheInvitationCard() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            host = inLobbyWith(bob, "alice", "1234");
            bob.send("CCS", "1", LOBBY + "-1", "alice", "be my friend");
            assertTrue(host.screen(), host.waitUntil(() -> host.findView("room_invite_notice").isShown(), 10000));
            host.click("room_invite_notice");
            assertTrue(host.screen(), host.waitForScreen("RoomMemberInvitationsActivity", 10000));
            host.waitForText("be my friend", false);
            host.selectMenuItem("action_report");
            assertTrue(host.screen(), host.waitForScreen("ReceivedRoomInviteReportUserActivity", 10000));
            host.click("radio_annoying");
            host.click("report_abuse_report");
            String report = StandInServer.nextPrinted(printed, "report ");
            assertTrue(report, report.startsWith("report CRPR alice ") && report.contains(" bob "));
        }
    }

    /** Bob is in the Lobby; the app's user logs in and opens it from the rooms tab. */
    private static Host inLobbyWith(ChatPeer bob, String username, String password) throws Exception {
        bob.send("CRJ2", LOBBY, "roomsListing");
        bob.await("CRJ2R");
        return inLobby(username, password);
    }

    /** Bob says something in the Lobby; its message id. */
    private static String says(ChatPeer bob, String text) throws Exception {
        bob.send("CRM2", "7", LOBBY + "-1", text);
        return bob.await("CRM2R")[3];
    }

    /** Long-presses the message: its reactions picker (with its actions) shows. */
    private static void pick(Host host, String message) {
        host.waitForText(message, false);
        host.hold(message);
        assertTrue(host.screen(), host.waitUntil(() -> host.popup() != null, 10000));
    }

    /** Opens the member's profile card from the room's member list. */
    private static void openCard(Host host, String nick) {
        host.selectMenuItem("menu_chat_add_someone");
        // A device ends the drawer's slides (and the drawer loads its list once open); no frames are drawn here, so
        // they are ended at once.
        DrawerLayout drawer = (DrawerLayout) host.findView("drawer_layout");
        drawer.openDrawer(GravityCompat.END, false);
        host.settle();
        assertTrue(host.screen(), host.waitUntil(() -> tapMember(host, nick), 10000));
        assertTrue(host.screen(), host.waitForScreen("RoomMemberProfilesActivity", 10000));
        drawer.closeDrawer(GravityCompat.END, false);
        assertTrue(host.screen(), host.waitUntil(() -> host.topCard() != null && Host.textView(host.topCard(), "About " + nick, false) != null, 10000));
    }

    private static CardStackLayoutManager layout(Host host) {
        return (CardStackLayoutManager) ((CardStackView) host.findView("card_stack_view")).getLayoutManager();
    }

    /** The card on top of the member profiles' stack, or null while none shows. */
    private static ViewGroup album(Host host) {
        return host.topCard().findViewById(host.idOf("album_images_container"));
    }

    private static android.view.Menu cardMenu(Host host) {
        return ((Toolbar) host.topCard().findViewById(host.idOf("profile_tool_bar"))).getMenu();
    }

    /** Picks an item of the top card's toolbar menu. */
    private static void cardAction(Host host, String item) {
        cardMenu(host).performIdentifierAction(host.idOf(item), 0);
        host.settle();
    }
}
