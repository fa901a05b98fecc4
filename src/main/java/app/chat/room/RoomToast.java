/*
 * Immutable message paired with the room path it came from, buffered by RoomSession until drained.
 */
package app.chat.room;

import java.util.Objects;

public final class RoomToast {

    private final String message;
    private final RoomPath roomPath;

    public RoomToast(String message, RoomPath roomPath) {
        this.message = message;
        this.roomPath = roomPath;
    }

    public final String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RoomToast))
            return false;

        RoomToast other = (RoomToast) obj;

        if (!Objects.equals(message, other.message))
            return false;

        if (!Objects.equals(roomPath, other.roomPath))
            return false;

        return true;
    }

    /**
     * Combines the fields as 31 * message hash + path hash. Unlike equals, which accepts nulls
     * through Objects.equals, it dereferences both fields, so both must be non-null before a toast
     * goes into a hash-based collection.
     */
    @Override
    public int hashCode() {
        int res = message.hashCode();
        res = 31 * res + roomPath.hashCode();
        return res;
    }

    @Override
    public String toString() {
        return "RoomToast(message=" + message + ", roomPath=" + roomPath + ")";
    }
}
