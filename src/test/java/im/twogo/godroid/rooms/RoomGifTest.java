package im.twogo.godroid.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import app.auth.ChatPeer;
import app.db.AppPrefs;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The room's GIF picker: a GIF searched (on the GIF search stand-in) and picked in a room reaches
 * another member, and a member's GIF shows in the room as a GIF row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class RoomGifTest {

    private static final String LOBBY = "\u001FRooms\u001FLobby";

    @Test
    public void aPickedGifReachesAMemberAndAMembersGifShows() throws Exception {
        AppPrefs.setStringPref("gif_search_address", StandInServer.gifSearchAddress());
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            openLobbyWith(host, bob);

            host.click("gif_button");
            host.type("gif_search_input", "dog");
            RecyclerView grid = (RecyclerView) host.findView("gif_recycler_view");
            // The trending GIFs first, then the one the search finds.
            assertTrue(host.screen(), host.waitUntil(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1, 10000));
            host.click("gif_preview_image");
            String[] gif;
            do {
                gif = bob.await("CRGIF");
            } while (!gif[4].equals("alice"));
            assertEquals("3", gif[12]);
            assertTrue(gif[13], gif[13].endsWith("/media/dog-dance.gif"));

            bob.send("CRGIF", "9", "9", LOBBY + "-1", "3", gif[13]);
            assertTrue(host.screen(), host.waitUntil(() -> gifRowOf(host, "bob") != null, 10000));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.rooms.gifsoff")
    public void aMembersGifIsNotFetchedWhileGifAutoDownloadIsOff() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        AppPrefs.setBooleanPref("auto_download_gifs_wifi", false);
        AppPrefs.setBooleanPref("auto_download_gifs_mobile", false);
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            openLobbyWith(host, bob);

            bob.send("CRGIF", "9", "9", LOBBY + "-1", "3", StandInServer.gifSearchAddress() + "/media/dog-dance.gif");
            assertTrue(host.screen(), host.waitUntil(() -> gifRowOf(host, "bob") != null, 10000));
            ImageView gif = gifRowOf(host, "bob").findViewById(host.idOf("gif_image"));
            assertFalse(host.waitUntil(() -> gif.getDrawable() instanceof GifDrawable, 10000));
        }
    }

    /** bob is in the Lobby; alice opens it from the room list and waits until she can send a GIF. */
    private static void openLobbyWith(Host host, ChatPeer bob) throws Exception {
        bob.send("CRJ2", LOBBY, "roomsListing");
        bob.await("CRJ2R");
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("gif_button").isEnabled(), 10000));
    }

    /** The room's GIF row from that nick, or null while the room shows none. */
    private static View gifRowOf(Host host, String nick) {
        RecyclerView list = (RecyclerView) host.findView("chat_list");
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(host.idOf("nickname"));
            if (row.findViewById(host.idOf("gif_image")) != null && name != null && nick.contentEquals(name.getText())) {
                return row;
            }
        }
        return null;
    }
}
