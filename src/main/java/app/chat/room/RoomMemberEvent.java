/*
 * An immutable record of one member event in a room, with equality over all twelve fields.
 * RoomCommands.pushRoomEvents builds one per parsed record, with every event in a batch sharing
 * the same timestamp. It sets passcode and vipStatus from the record only when kind is 0;
 * otherwise passcode is null and vipStatus is IS_NOT_VIP.
 */
package app.chat.room;

import java.util.Objects;

import app.db.StarLevel;
import app.model.vip.VipStatus;

public class RoomMemberEvent
{
    public final int kind;
    public final RoomPath roomId;
    public final long timestamp;
    public final long userIdHigh;
    public final long userIdLow;
    public final DisplayNick title;
    public final ControlNick passcode;
    public final String text;
    public final StarLevel role;
    public final boolean isPinned;
    public final boolean isHidden;
    public final VipStatus vipStatus;
    
    public RoomMemberEvent(final int kind, final RoomPath userKey, final long timestamp, final long userIdHigh, final long userIdLow, final DisplayNick title, final ControlNick passcode, final String text, final StarLevel role, final boolean isPinned, final boolean isHidden, final VipStatus vipStatus) {
        this.kind = kind;
        this.roomId = userKey;
        this.timestamp = timestamp;
        this.userIdHigh = userIdHigh;
        this.userIdLow = userIdLow;
        this.title = title;
        this.passcode = passcode;
        this.text = text;
        this.role = role;
        this.isPinned = isPinned;
        this.isHidden = isHidden;
        this.vipStatus = vipStatus;
    }
    
    @Override
    public boolean equals(final Object o) {
        // Comparing exact classes means an instance of a subclass is never equal to a
        // RoomMemberEvent.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final RoomMemberEvent roomMemberEvent = (RoomMemberEvent)o;
        // roomId and role are compared with equals, so they must be non-null on this side; title,
        // passcode and text may be null on either side; vipStatus is compared by reference.
        return this.kind == roomMemberEvent.kind && this.timestamp == roomMemberEvent.timestamp && this.userIdHigh == roomMemberEvent.userIdHigh && this.userIdLow == roomMemberEvent.userIdLow && this.isPinned == roomMemberEvent.isPinned && this.isHidden == roomMemberEvent.isHidden && this.roomId.equals(roomMemberEvent.roomId) && Objects.equals(this.title, roomMemberEvent.title) && Objects.equals(this.passcode, roomMemberEvent.passcode) && Objects.equals(this.text, roomMemberEvent.text) && this.role.equals(roomMemberEvent.role) && (this.vipStatus == roomMemberEvent.vipStatus);
    }
    
    /**
     * Folds the fields in the same order as equals with multiplier 31, so events equal under
     * equals produce equal hashes.
     */
    @Override
    public int hashCode() {
        // Requires non-null roomId, role and vipStatus; title, passcode and text may be null.
        return 31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * this.kind + this.roomId.hashCode()) + Long.hashCode(this.timestamp)) + Long.hashCode(this.userIdHigh)) + Long.hashCode(this.userIdLow)) + Objects.hashCode(this.title)) + Objects.hashCode(this.passcode)) + Objects.hashCode(this.text)) + this.role.hashCode()) + Boolean.hashCode(this.isPinned)) + Boolean.hashCode(this.isHidden)) + this.vipStatus.hashCode();
    }
}
