/*
 * Joins a room known only by its path. The first join sends CPC, stores the room id from the reply
 * and reports success, and later joins reuse that id and send CPJ through RoomIdTipJoiner. If the
 * CPC request fails the stored id is cleared, so the rejoin started by cancelJoin falls back to
 * CPC.
 */
package app.room.join;

import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import kotlin.jvm.internal.Intrinsics;

public abstract class TipRoomJoiner extends RoomJoinBase {

    private final CommandRegistry requestHandler;
    private final RoomPath roomPath;
    /**
     * Null until a CPC reply arrives, and volatile because replies may arrive on a different
     * thread from join.
     */
    private volatile VersionedRoomId roomId;

    public TipRoomJoiner(CommandRegistry requestHandler, RoomPath roomPath) {
        super();
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        this.requestHandler = requestHandler;
        this.roomPath = roomPath;
    }

    public static final RoomPath getRoomPath(TipRoomJoiner thisJoiner) {
        return thisJoiner.roomPath;
    }

    public static final void setRoomId(TipRoomJoiner joiner, VersionedRoomId id) {
        joiner.roomId = id;
    }

    @Override
    public boolean isJoinOnConnect() {
        return true;
    }

    @Override
    public boolean isRejoinable() {
        return true;
    }

    @Override
    public boolean join() {
        if (!super.join()) {
            return false;
        } else {
            // Read once into a local so that a concurrent clear cannot change the branch partway
            // through.
            VersionedRoomId roomId = this.roomId;
            if (roomId != null) {
                // Room id already known from an earlier join: ask for its tip information directly.
                new RoomIdTipJoiner(roomId, this, this.requestHandler).cancel();
                return true;
            } else {
                new RoomTipRequest(this.requestHandler, this.roomPath) {
                    @Override
                    public void onTipReceived(RoomPath roomPath, VersionedRoomId roomId, TipInformation tipInformation, boolean liveChat) {
                        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
                        Intrinsics.checkNotNullParameter(roomId, "roomId");
                        Intrinsics.checkNotNullParameter(tipInformation, "tipInformation");
                        // Stored before setJoined so that the id is already in place for any later
                        // rejoin.
                        TipRoomJoiner.setRoomId(TipRoomJoiner.this, roomId);
                        TipRoomJoiner.this.setJoined(roomId, new JoinSuccessPayload(roomPath, roomId, true, true, true, true, false, null, tipInformation, liveChat));
                    }

                    @Override
                    public void onFailed() {
                        // Cleared so that the retry started by cancelJoin asks by path again.
                        TipRoomJoiner.setRoomId(TipRoomJoiner.this, null);
                        TipRoomJoiner.this.cancelJoin();
                    }
                }.cancel();
                return true;
            }
        }
    }

}
