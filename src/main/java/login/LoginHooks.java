package login;

/**
 * Login and logout notices from ConnectionManager; remembers whether an account is logged in.
 */
public final class LoginHooks {
    private static volatile boolean loggedIn;

    private LoginHooks() {
    }

    public static void onLoggedIn() {
        loggedIn = true;
    }

    public static void onLoggedOut() {
        loggedIn = false;
    }
}
