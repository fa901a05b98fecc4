package app.session;

import android.content.Intent;
import android.util.Base64;
import android.util.Pair;

import app.auth.ConnectionManager;
import app.auth.ConnectionManager.LoginState;
import app.chat.room.RoomListingManager;
import app.chat.room.RoomManager;
import app.command.ServerRequests;
import app.db.AppPrefs;
import app.db.Jid;
import app.db.ThreadUtils;
import app.db.ViewUtils;

import account.AccountManager;

import client.ClientController;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.LoginActivity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Logs the saved account in and out over the chat connection: asks the server for a login key
 * (CLG), answers it with the credentials (LI), and moves ConnectionManager through LOGGING_IN to
 * LOGGED_IN when the server confirms (0L).
 */
public final class LoginController {

    private LoginController() {
    }

    /**
     * Starts a login. Empty arguments fall back to the saved credentials; without both, the
     * account is logged out. While not connected, AUTO_LOGIN makes the login run once the
     * connection is up.
     */
    public static void login(String username, String password) {
        ConnectionManager manager = ConnectionManager.getInstance();
        if (!manager.isConnected()) {
            manager.setLoginState(LoginState.AUTO_LOGIN);
            manager.startConnect();
            return;
        }

        AppPrefs.setBooleanPref("fetch_room_rules", true);

        if (!ViewUtils.hasLength(username)) {
            username = AppPrefs.getUsername();
        }

        if (!ViewUtils.hasLength(password)) {
            password = AppPrefs.getPassword();
        }

        AppPrefs.setBooleanPref("is_auto_login_disabled", false);

        if (ViewUtils.hasLength(username) && ViewUtils.hasLength(password)) {
            manager.setLoginState(LoginState.LOGGING_IN);
            ServerRequests.sendCloseLogin(null, null);
        } else {
            logoutAsync(true);
        }
    }

    /**
     * Answers the server's login key: the lowercased password XOR the key (repeated over the
     * password), Base64 encoded, goes out with the username in LI.
     */
    public static void login(String base64Key) {
        String username = AppPrefs.getUsername();
        String password = AppPrefs.getPassword();
        if (!ViewUtils.hasLength(username) || !ViewUtils.hasLength(password)) {
            logoutAsync(true);
            return;
        }

        byte[] key = Base64.decode(base64Key, Base64.NO_WRAP);
        byte[] encoded = xor(password.toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8), key);
        ServerRequests.sendLoginRequest(username, Base64.encodeToString(encoded, Base64.NO_WRAP), false, null, null);
    }

    /**
     * The server accepted the login: the account becomes the current user. Switching to another
     * account drops the rooms of the last one.
     */
    public static void onLoginCompleted() {
        String username = AppPrefs.getUsername();
        if (ViewUtils.hasLength(username)) {
            String previous = AppPrefs.getPreviousSuccessfulUsername();
            if (previous != null && !previous.equalsIgnoreCase(username)) {
                RoomListingManager.getInstance().reset();
                RoomManager.getInstance().clear();
            }
            AppPrefs.setPreviousSuccessfulUsername(username);
            AccountManager.setCurrentUser(Jid.fromUsername(username));
        }

        ConnectionManager.getInstance().setLoginState(LoginState.LOGGED_IN);
    }

    /**
     * The server redirects the client: the address is tried first from now on, and the socket
     * reconnects to it.
     */
    public static void setLoginPair(String host, int port) {
        ConnectionManager.getInstance().cachePair(new Pair<>(host, port));
        ClientController.disconnect();
        ClientController.canReconnect();
    }

    /**
     * Ends the session without dropping the connection, and keeps the next start from logging in.
     */
    public static void clearSession() {
        AppPrefs.setBooleanPref("is_auto_login_disabled", true);
        RoomManager.getInstance().clear();
        RoomListingManager.getInstance().reset();
        ConnectionManager.getInstance().setLoginState(LoginState.LOGGED_OUT);
    }

    /**
     * Logs out on the main thread and closes the connection. disableAutoLogin keeps the next start
     * from logging in again.
     */
    public static void logoutAsync(final boolean disableAutoLogin) {
        ThreadUtils.postToMain(() -> logout(disableAutoLogin));
    }

    private static void logout(boolean disableAutoLogin) {
        if (disableAutoLogin) {
            AppPrefs.setBooleanPref("is_auto_login_disabled", true);
        }
        AppPrefs.setStringPref("displayName", "");
        RoomManager.getInstance().clear();
        ConnectionManager.getInstance().setLoginState(LoginState.LOGGED_OUT);
        ClientController.disconnect();
    }

    /**
     * Leaving the login screen without logging in drops the pre-login connection.
     */
    public static void refreshSession() {
        if (!ConnectionManager.getInstance().isLoggedIn()) {
            ClientController.disconnect();
        }
    }

    /**
     * Opens the login screen for the saved account.
     */
    public static void showLogin() {
        Intent intent = new Intent(GoApp.getInstance(), LoginActivity.class);
        // LoginActivity reads its type from this extra, by name.
        intent.putExtra("extra_login_type", LoginActivity.LoginType.REGULAR_LOGIN.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GoApp.getInstance().startActivity(intent);
    }

    private static byte[] xor(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }
}
