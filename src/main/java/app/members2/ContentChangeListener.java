package app.members2;

import app.chat.room.VersionedRoomId;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;
import java.util.List;

/**
 * One page of a room's offline members, as an ORPGL request answers it (ORPGLS header, ORPGE
 * members, ORPGLT end): the room id, the members, the cursor of the next page, whether there is
 * one, how long the page stays fresh (maxAge, milliseconds) and when it was received.
 */
public final class ContentChangeListener {
    public final VersionedRoomId roomId;
    public final List members;
    public final String cursor;
    public final boolean hasNextPage;
    public final long maxAge;
    public final String header;
    public final Date timestamp;

    public ContentChangeListener(VersionedRoomId roomId, List members, String cursor, boolean hasNextPage, long maxAge, String header, Date timestamp) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(members, "members");
        Intrinsics.checkNotNullParameter(header, "header");
        Intrinsics.checkNotNullParameter(timestamp, "timestamp");
        this.roomId = roomId;
        this.members = members;
        this.cursor = cursor;
        this.hasNextPage = hasNextPage;
        this.maxAge = maxAge;
        this.header = header;
        this.timestamp = timestamp;
    }

    // Bit 64 of the mask stamps the page with the current time.
    public ContentChangeListener(VersionedRoomId roomId, List members, String cursor, boolean hasNextPage, long maxAge, String header, Date timestamp, int mask, DefaultConstructorMarker marker) {
        this(roomId, members, cursor, hasNextPage, maxAge, header, (mask & 64) != 0 ? new Date() : timestamp);
    }

    /**
     * Each bit of mask keeps the page's own value for that parameter (bit 1 roomId, 2 members, 4
     * cursor, 8 hasNextPage, 16 maxAge, 32 header, 64 timestamp).
     */
    public static ContentChangeListener copy$default(ContentChangeListener page, VersionedRoomId roomId, List members, String cursor, boolean hasNextPage, long maxAge, String header, Date timestamp, int mask, Object marker) {
        return new ContentChangeListener(
                (mask & 1) != 0 ? page.roomId : roomId,
                (mask & 2) != 0 ? page.members : members,
                (mask & 4) != 0 ? page.cursor : cursor,
                (mask & 8) != 0 ? page.hasNextPage : hasNextPage,
                (mask & 16) != 0 ? page.maxAge : maxAge,
                (mask & 32) != 0 ? page.header : header,
                (mask & 64) != 0 ? page.timestamp : timestamp);
    }

    public final VersionedRoomId getRoomId() {
        return this.roomId;
    }

    public final List getMembers() {
        return this.members;
    }

    public final String getCursor() {
        return this.cursor;
    }

    public final boolean getHasNextPage() {
        return this.hasNextPage;
    }

    public final long getMaxAge() {
        return this.maxAge;
    }

    public final String getHeader() {
        return this.header;
    }

    public final Date getTimestamp() {
        return this.timestamp;
    }

    @Override
    public String toString() {
        return "ContentChangeListener(roomId=" + roomId + ", members=" + members + ", cursor=" + cursor + ", hasNextPage=" + hasNextPage + ", maxAge=" + maxAge + ", header=" + header + ", timestamp=" + timestamp + ")";
    }
}
