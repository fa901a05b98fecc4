/*
 * Room items extending this class inherit ChatMessage with every constructor argument set to zero,
 * null or false.
 */
package app.chat.room;

public abstract class AbstractRoomItem extends ChatMessage {
    protected AbstractRoomItem() {
        super(0L, null, null, null, 0L, null, null, false, null, null, false, null, null, null, false, null, null, null, 0, null, null, null, null, null);
    }
}
