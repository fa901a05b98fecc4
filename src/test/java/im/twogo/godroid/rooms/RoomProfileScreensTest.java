package im.twogo.godroid.rooms;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.command.CommandQueue;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.rooms.profiles.ProfilePreviewActivity;

import io.reactivex.rxjava3.core.Single;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import room.profile.ProfileResult;
import room.profile.RenneFenRequests;

/**
 * The room profile screens (member profiles, profile preview, rooms profile
 * settings), each reached from the app's start as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class RoomProfileScreensTest {
    private static final String LOBBY = "\u001FRooms\u001FLobby";

    @Test
    @Config(instrumentedPackages = "fresh.roomprofiles.preview")
    public void theProfilePreviewShowsARoomMembersProfileFromTheServer() throws Exception {
        Host host = inLobby("bob", "5678");
        host.current().startActivity(ProfilePreviewActivity.Companion.createIntent(host.current(),
                new RoomPath(LOBBY + "-1"), new ControlNick("carol"), new DisplayNick("carol")));
        assertTrue(host.screen(), host.waitForScreen("ProfilePreviewActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> ((TextView) host.findView("overlay_name")).getText().toString().startsWith("carol"), 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomprofiles.members")
    public void aMemberTappedInTheRoomsMemberListOpensTheirProfileCard() throws Exception {
        Host host = inLobby("carol", "secret7");
        host.selectMenuItem("menu_chat_add_someone");
        assertTrue(host.screen(), host.waitUntil(() -> tapMember(host, "carol"), 10000));
        assertTrue(host.screen(), host.waitForScreen("RoomMemberProfilesActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("About carol"), 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.roomprofiles.again")
    public void aProfileRequestSubscribedAgainIsAnsweredAgain() throws Exception {
        Host host = inLobby("bob", "5678");
        Single<?> profile = RenneFenRequests.fetchRenneFen(CommandQueue.getInstance().defaultHandler,
                new VersionedRoomId(LOBBY + "-1"), new ControlNick("carol"));
        List<Object> results = new CopyOnWriteArrayList<>();
        profile.subscribe(results::add, results::add);
        assertTrue(host.screen(), host.waitUntil(() -> results.size() == 1, 15000));
        profile.subscribe(results::add, results::add);
        assertTrue(results.toString(), host.waitUntil(() -> results.size() == 2, 15000));
        assertTrue(results.toString(), results.get(1) instanceof ProfileResult);
    }

    /** Taps the member list's row showing that nick; false while the list does not show it. */
    public static boolean tapMember(Host host, String nick) {
        RecyclerView list = (RecyclerView) host.findView("vertical_recycler_view");
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, nick)) {
                row.performClick();
                host.settle();
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static Host inLobby(String username, String password) throws Exception {
        Host host = AppStart.loggingIn(username, password);
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        assertTrue(host.screen(), host.waitUntil(() -> host.tapRow("rooms_browser_node_list", "title_view", "Lobby"), 20000));
        assertTrue(host.screen(), host.waitForScreen("PublicRoomChatActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("joined"), 10000));
        return host;
    }

}
