package app.contacts;

import app.chat.room.ChatItem;
import app.chat.room.MessageItem;

/**
 * What the chat list shows for a chat: a title, the last message as subtitle, its time and the
 * state of that message (sent, delivered, read ...). Instances are not changed once built; update
 * returns a copy with another state.
 */
public final class ChatPreview {
    private final String title;
    private final String subtitle;
    private final long time;
    private final Object state;

    public ChatPreview(String title, String subtitle, long time, Object state) {
        this.title = title;
        this.subtitle = subtitle;
        this.time = time;
        this.state = state;
    }

    /** A private chat's preview: the last message's text, its time and its state. */
    public static ChatPreview create(String text, long time, Object state) {
        return new ChatPreview(null, text, time, state);
    }

    /** A room's preview, from the room's latest chat item. */
    public static ChatPreview of(ChatItem item) {
        if (item == null) {
            return null;
        }
        CharSequence title = item.getTitle();
        if (item instanceof MessageItem) {
            MessageItem message = (MessageItem) item;
            return new ChatPreview(title != null ? title.toString() : null,
                    ChatItem.formatMessageSummary(message.getMessage()).toString(),
                    message.getTimestamp(), null);
        }
        return new ChatPreview(title != null ? title.toString() : null, null, System.currentTimeMillis(), null);
    }

    public ChatPreview copy() {
        return new ChatPreview(title, subtitle, time, state);
    }

    /** The same preview with the last message in another state. */
    public ChatPreview update(Object newState) {
        return new ChatPreview(title, subtitle, time, newState);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getTime() {
        return time;
    }

    public Object getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatPreview)) {
            return false;
        }
        ChatPreview that = (ChatPreview) o;
        return time == that.time && java.util.Objects.equals(title, that.title)
                && java.util.Objects.equals(subtitle, that.subtitle) && java.util.Objects.equals(state, that.state);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(title, subtitle, time, state);
    }
}
