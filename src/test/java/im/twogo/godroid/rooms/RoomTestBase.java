package im.twogo.godroid.rooms;

import static org.junit.Assert.assertTrue;

import app.auth.ConnectionManager;
import app.session.LoginController;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.StandInServer;

import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.AfterClass;

/**
 * What the room tests share: a stand-in server of their own (started by each class with its
 * seeds), whose printed lines are what it records, and the app of the test that runs, whose user
 * logs out after it so that its session ends with the test.
 */
abstract class RoomTestBase {
    static final String LOBBY = "\u001FRooms\u001FLobby";

    static Process server;
    /** What the server prints (what it records), as StandInServer.printed reads it. */
    static BlockingQueue<String> printed;

    Host host;

    @AfterClass
    public static void stopServer() {
        StandInServer.stopOwn(server);
    }

    /** Logs out as the logout item does. */
    @After
    public void logOut() {
        if (host != null) {
            LoginController.logoutAsync(true);
            assertTrue(host.waitUntil(() -> ConnectionManager.getInstance().isNotLoggedIn(), 10000));
        }
    }
}
