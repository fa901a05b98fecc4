package client;

import android.util.Pair;

import app.auth.ChatSocket;
import app.auth.ConnectionManager;
import app.session.LoginController;

/**
 * Owns the app's one chat socket, whose events go to ConnectionManager, and opens and closes it
 * at ConnectionManager's request.
 */
public final class ClientController {
    private static final ChatSocket socket = new ChatSocket(ConnectionManager.getInstance());

    private ClientController() {
    }

    public static ChatSocket getSocket() {
        return socket;
    }

    /**
     * Connects to the current server address when ConnectionManager says a new connection should
     * be opened. Returns whether a connection was started.
     */
    public static boolean canReconnect() {
        ConnectionManager manager = ConnectionManager.getInstance();
        if (!manager.handleSocketState(socket)) {
            return false;
        }

        Pair address = manager.getLastPair();
        socket.connect3((String) address.first, (Integer) address.second);
        return true;
    }

    public static void disconnect() {
        socket.disconnect();
    }

    /**
     * Null arguments log in with the saved credentials.
     */
    public static void login(String username, String password) {
        LoginController.login(username, password);
    }

    /**
     * A lost session closes a socket that is still open, so the next connection starts clean. A
     * connection already under way is left alone.
     */
    public static void onConnectionLost() {
        if (socket.isConnected()) {
            socket.disconnect();
        }
    }
}
