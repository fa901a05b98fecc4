package app.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of each chat that comes with its history (the "RS" part of a GCHR reply), kept in
 * memory by chat and replaced by each newer reply.
 */
public final class GroupStateStore {
    private static final GroupStateStore INSTANCE = new GroupStateStore();

    private final Map<String, String> states = new HashMap<>();

    private GroupStateStore() {
    }

    public static GroupStateStore getInstance() {
        return INSTANCE;
    }

    public synchronized void update(String chatId, String state) {
        states.put(chatId, state);
    }
}
