/*
 * Holds a room title with its control nick and display nick. Equality and hashing use only the
 * control nick, so two entries with the same entryId match in sets and maps even when their title
 * or roomId differ.
 */
package app.chat.room;

public class RoomEntry {

    private final ControlNick entryId;
    private final DisplayNick roomId;
    private final String title;

    public RoomEntry(String title, ControlNick entryId, DisplayNick roomId) {
        this.entryId = entryId;
        this.roomId = roomId;
        this.title = title;
    }

    public ControlNick getEntryId() {
        return entryId;
    }

    public DisplayNick getRoomId() {
        return roomId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RoomEntry roomEntry = (RoomEntry) o;

        return entryId.equals(roomEntry.entryId);

    }

    @Override
    public int hashCode() {
        return entryId.hashCode();
    }

}
