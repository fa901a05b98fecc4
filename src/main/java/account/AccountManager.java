package account;

import app.db.AppPrefs;
import app.db.Jid;
import app.db.ViewUtils;

/**
 * The account on this device: the saved login (username and password), the account id and
 * mobile number from sign-up, and the Jid of the local user, which keys the user's data in the
 * database. All of it is kept in {@link AppPrefs}.
 */
public final class AccountManager {

    private static final String KEY_LOCAL_USER = "local_user_jid";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_PENDING_NUMBER = "pending_mobile_number";
    private static final String KEY_PENDING_TOKEN = "pending_token";

    private static volatile Jid localUser;
    private static volatile boolean localUserLoaded;

    private AccountManager() {
    }

    public static String getUsername() {
        return AppPrefs.getUsername();
    }

    public static void setUsername(String username) {
        AppPrefs.setUsername(username);
    }

    public static String getPassword() {
        return AppPrefs.getPassword();
    }

    public static void setPassword(String password) {
        AppPrefs.setPassword(password);
    }

    /**
     * True when both a username and a password are saved, so the app can log in by itself.
     */
    public static boolean hasSavedLogin() {
        return ViewUtils.hasText(getUsername()) && ViewUtils.hasText(getPassword());
    }

    /**
     * The Jid of the logged-in user, or null when there is none.
     */
    public static Jid getLocalUserId() {
        if (!localUserLoaded) {
            synchronized (AccountManager.class) {
                if (!localUserLoaded) {
                    String saved = AppPrefs.getStringPref(KEY_LOCAL_USER, null);
                    localUser = Jid.parseOrNull(saved);
                    localUserLoaded = true;
                }
            }
        }
        return localUser;
    }

    /**
     * Saves the logged-in user's Jid; null clears it (after an auth error or logout).
     */
    public static synchronized void setCurrentUser(Jid jid) {
        localUser = jid;
        localUserLoaded = true;
        if (jid == null) {
            AppPrefs.removePref(KEY_LOCAL_USER);
        } else {
            AppPrefs.setStringPref(KEY_LOCAL_USER, jid.toString());
        }
    }

    public static boolean isCurrentUser(Jid jid) {
        return jid != null && jid.equals(getLocalUserId());
    }

    /**
     * The account id the server gave at sign-up, sent with each login; null if there is none.
     */
    public static String getAccountId() {
        return ViewUtils.nullIfBlank(AppPrefs.getStringPref(KEY_ACCOUNT_ID, ""));
    }

    public static void storeToken(String accountId) {
        AppPrefs.setStringPref(KEY_ACCOUNT_ID, accountId);
    }

    public static String getMobileNumber() {
        return ViewUtils.nullIfBlank(AppPrefs.getStringPref("mobile_number", ""));
    }

    public static String getMobileNumberPrefix() {
        return ViewUtils.nullIfBlank(AppPrefs.getStringPref("country_code", ""));
    }

    /**
     * The mobile number the server holds for a sign-up not yet confirmed.
     */
    public static void setPendingNumber(String number) {
        AppPrefs.setStringPref(KEY_PENDING_NUMBER, number);
    }

    public static void setPendingToken(String token) {
        if (token == null) {
            AppPrefs.removePref(KEY_PENDING_TOKEN);
        } else {
            AppPrefs.setStringPref(KEY_PENDING_TOKEN, token);
        }
    }
}
