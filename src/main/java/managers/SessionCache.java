package managers;

import app.chat.room.RoomListLoader;

/**
 * Per-session state ConnectionManager resets when a session ends: the joined-room list is
 * fetched again for the next login.
 */
public final class SessionCache {
    private SessionCache() {
    }

    public static void onLoggedIn() {
    }

    public static void onLoggedOut() {
        RoomListLoader.getInstance().reset();
    }
}
