package app.content;

/**
 * Tells listeners that some content changed: what kind of content ({@link Type}) and which item,
 * named by its value (a chat id, a contact's Jid, a room path or an emoticon pack id; "*" for all
 * contacts).
 */
public final class ContentChangeEvent<T> {

    public enum Type {
        CONTACT,
        ROOM,
        ROOM_INVITE,
        EMOTICON,
        MESSAGE_PRIVATE,
        MESSAGE_ROOM,
        NOTIFICATION_PRIVATE,
        NOTIFICATION_ROOM,
        TYPING_START,
        TYPING_STOP
    }

    private final T value;
    private final Type type;

    public ContentChangeEvent(T value, Type type) {
        this.value = value;
        this.type = type;
    }

    public T getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "ContentChangeEvent(" + type + ", " + value + ")";
    }
}
