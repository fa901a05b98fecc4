package login;

import app.db.ThreadUtils;
import app.push.PushManager;

/**
 * Login and logout notices from ConnectionManager; remembers whether an account is logged in. At
 * each login the server is told the device's push choice (and token).
 */
public final class LoginHooks {
    private static volatile boolean loggedIn;

    private LoginHooks() {
    }

    public static void onLoggedIn() {
        loggedIn = true;
        // Off the main thread: the push provider starts up on first use.
        ThreadUtils.runOffMainThread(
            () -> PushManager.getInstance().setPushEnabled(PushManager.getInstance().isEnabled()));
    }

    public static void onLoggedOut() {
        loggedIn = false;
    }
}
