/*
 * Three join states that RoomJoinBase moves between; NOT_JOINED is the start.
 */
package app.room.join;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum JoinState {
    JOINED, JOINING, NOT_JOINED;

    private final static EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
