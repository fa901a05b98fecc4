/*
 * Named tip request that TipRoomJoiner uses once a room id is known: it sends CPJ for that id and
 * turns the reply into a join, or the failure into a cancelled join, on the owning joiner.
 */
package app.room.join;

import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import kotlin.jvm.internal.Intrinsics;

public final class RoomIdTipJoiner extends RoomIdTipRequest {
    final VersionedRoomId roomId;
    final TipRoomJoiner joiner;

    public RoomIdTipJoiner(VersionedRoomId roomId, TipRoomJoiner joiner, CommandRegistry requestHandler) {
        super(requestHandler, roomId);
        this.roomId = roomId;
        this.joiner = joiner;
    }

    @Override
    public void onFailed() {
        // The joiner's stored room id stays in place, so the rejoin started by cancelJoin asks by
        // id again.
        this.joiner.cancelJoin();
    }

    @Override
    public void onTipReceived(TipInformation tipInformation, boolean liveChat) {
        Intrinsics.checkNotNullParameter(tipInformation, "tipInformation");
        this.joiner.setJoined(this.roomId, new JoinSuccessPayload(TipRoomJoiner.getRoomPath(this.joiner), this.roomId, true, true, true, true, false, null, tipInformation, liveChat));
    }
}
