package managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions waiting for the connection; a lost connection drops them, since they belong to the
 * session that ended.
 */
public final class PendingActions {
    private static final List<Runnable> actions = new ArrayList<>();

    private PendingActions() {
    }

    public static void onDisconnected() {
        synchronized (actions) {
            actions.clear();
        }
    }
}
