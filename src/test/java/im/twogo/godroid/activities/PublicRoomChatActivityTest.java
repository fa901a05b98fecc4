package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import app.auth.ChatPeer;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A public room from the rooms tab: the user taps a room of the listing, joins it, and talks
 * with a member who is in it (a second account on a plain socket).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class PublicRoomChatActivityTest {

    private static final String LOBBY = "\u001FRooms\u001FLobby";

    @Test
    public void joinsARoomFromTheRoomsTabAndTalksWithAMember() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            bob.send("CRJ2", LOBBY, "roomsListing");
            bob.await("CRJ2R");
            bob.await("CRJ2");

            assertTrue(host.screen(), host.waitUntil(() -> tapRoom(host, "Lobby"), 20000));
            assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
            String[] joined = bob.await("CRJ2");
            assertTrue(joined[2], joined[2].contains("alice"));

            host.type("message_text", "hello room");
            host.click("send_button");
            String[] received = bob.await("CRM2");
            assertEquals("alice", received[2]);
            assertTrue(received[4], received[4].endsWith("hello room"));

            bob.send("CRM2", "7", LOBBY + "-1", "hi alice");
            host.waitUntil(() -> host.screen().contains("hi alice"), 10000);
            assertTrue(host.screen(), host.screen().contains("hi alice"));
        }
    }

    /** Taps the rooms tab's row with that title; false while the listing does not show it. */
    private static boolean tapRoom(Host host, String title) {
        ListView list = (ListView) host.findView("rooms_browser_node_list");
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(host.idOf("title_view"));
            if (titleView != null && titleView.getText().toString().equals(title)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                host.settle();
                return true;
            }
        }
        return false;
    }
}
