package handlers;

/**
 * Receives ConnectionManager's notice that a session's connection was lost, and counts them.
 */
public final class DisconnectHandler {
    private static final DisconnectHandler INSTANCE = new DisconnectHandler();

    private volatile int disconnects;

    private DisconnectHandler() {
    }

    public static DisconnectHandler getInstance() {
        return INSTANCE;
    }

    public void onDisconnected() {
        disconnects++;
    }
}
