package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.DrawerScreensTest.backTo;
import static im.twogo.godroid.activities.DrawerScreensTest.loggedIn;
import static im.twogo.godroid.activities.DrawerScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.widget.Toolbar;

import app.auth.ChatPeer;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.util.concurrent.BlockingQueue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Links: the app opened from a room's or a robot's link (as Play services hand it over, to the
 * main screen or the launcher) opens that chat and tells the server (CAR); the server's link prompt (LOP) opens the page, and its answer
 * ends the prompt. The stand-in server of this class prints what it records of links, read here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class LinkOpeningTest {

    private static Process server;
    private static BlockingQueue<String> recorded;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.startOwn(
            "account kim 1111 27820000011 Kim King",
            "link kim news https://news.chat.example/today News | Read what is new. | Open",
            "room /Rooms/Hip-Hop Hip hop", "photo /Rooms/Hip-Hop 7003 c62828");
        recorded = StandInServer.printed(server);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static String nextRecorded() throws InterruptedException {
        return StandInServer.nextPrinted(recorded, "link ");
    }

    @Test
    @Config(instrumentedPackages = "fresh.links.chats")
    public void roomAndRobotLinksOpenTheirChats() throws Exception {
        Host host = loggedIn();
        String room = "https://www.chatapp.example/?cid=0&rp=/Rooms/Music&riid=0";
        host.openLink(room, null);
        assertTrue(host.screens().toString(), host.waitForScreen("PublicRoomChatActivity", 20000));
        assertTrue(host.screen(), shows(host, "Music"));
        assertEquals("link CAR alice " + room, nextRecorded());

        backTo(host, "MainActivity");
        String robot = "https://www.chatapp.example/?cid=3&cjid=helpbot%40chat.example&ciid=&ctitle=Help%20Bot";
        // This one opens the launcher, which hands it to the main screen.
        host.openLink(robot, new Intent(RuntimeEnvironment.getApplication(), TwogoMain.class));
        assertTrue(host.screens().toString(), host.waitForScreen("PrivateChatActivity", 20000));
        assertTrue(host.screen(), shows(host, "Help Bot"));
        assertEquals("link CAR alice " + robot, nextRecorded());
        // The robot is online and answers her, though she is not its friend.
        assertTrue(host.screen(), shows(host, "Online"));
        host.type("message_text", "what time is it please");
        host.click("send_button");
        assertTrue(host.screen(), shows(host, "You said \"what time is it please\": 5 words."));
    }

    @Test
    @Config(instrumentedPackages = "fresh.links.dashed")
    public void aDashedRoomsLinkShowsTheRoomsPicture() throws Exception {
        // A link without the picture id: the room (its dash no version number) is looked up for it.
        Host host = loggedIn();
        host.openLink("https://www.chatapp.example/?cid=0&rp=/Rooms/Hip-Hop&riid=", null);
        assertTrue(host.screens().toString(), host.waitForScreen("PublicRoomChatActivity", 20000));
        Toolbar toolbar = (Toolbar) host.findView("tool_bar");
        assertTrue(host.waitUntil(() -> toolbar.getNavigationIcon() instanceof BitmapDrawable, 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.links.prompt")
    public void linkPromptOpensThePageAndIsNotAskedAgain() throws Exception {
        Host host = AppStart.loggingIn("kim", "1111");
        assertTrue(host.screens().toString(), host.waitForScreen("LinkOpenDialogActivity", 30000));
        assertTrue(host.screen(), shows(host, "Read what is new."));
        host.click("linkOpen_button");
        assertTrue(host.screen(), host.waitForScreen("WebViewActivity", 10000));
        assertEquals("link LOP kim news 1", nextRecorded());
        try (ChatPeer kim = new ChatPeer("kim", "1111")) {
            assertFalse(kim.commandsBefore("CONA").contains("LOP"));
        }
    }
}
