package chat;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.contacts.ChatShareItem;

/**
 * The share rows that follow their share's transfer as it happens: a subscribed row is given the
 * share's state and progress each time the chat model reports them. Rows are held weakly, so a
 * row that is no longer shown drops out by itself.
 */
public final class ChatSubscriptions {
    private static final Map<String, WeakReference<ChatShareItem>> ROWS = new HashMap<>();

    private ChatSubscriptions() {
    }

    public static synchronized void subscribe(ChatShareItem row) {
        ROWS.put(row.getShareId(), new WeakReference<>(row));
    }

    /** Hands a share's new state and progress to its subscribed row, if it still has one. */
    public static void publish(String shareId, ChatShareItem.ShareState state, int progress) {
        ChatShareItem row;
        synchronized (ChatSubscriptions.class) {
            WeakReference<ChatShareItem> ref = ROWS.get(shareId);
            row = ref != null ? ref.get() : null;
            if (row == null) {
                ROWS.remove(shareId);
            }
        }
        if (row != null) {
            row.setStateAndProgress(state, progress);
        }
    }
}
