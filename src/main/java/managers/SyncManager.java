package managers;

/**
 * Tracks whether the current login has been synced since the connection came up. ConnectionManager
 * marks a login and a lost connection.
 */
public final class SyncManager {
    private static final SyncManager INSTANCE = new SyncManager();

    private volatile boolean loggedIn;

    private SyncManager() {
    }

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    public void onLoggedIn() {
        loggedIn = true;
    }

    public void onDisconnected() {
        loggedIn = false;
    }
}
