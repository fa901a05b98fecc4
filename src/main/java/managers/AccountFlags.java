package managers;

/**
 * Flags of the logged-in account that last for one login. Nothing marks an account restricted
 * yet, so a login is unrestricted.
 */
public final class AccountFlags {
    private static volatile boolean restricted = false;

    private AccountFlags() {
    }

    public static boolean isRestricted() {
        return restricted;
    }

    public static void onLoggedIn() {
    }

    /**
     * The flags belong to the account that logged out.
     */
    public static void onLoggedOut() {
        restricted = false;
    }
}
