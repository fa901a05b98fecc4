/*
 * Joins a room whose id and path are already known by sending one CPJ tip request for each join
 * attempt, then reports success or cancellation through RoomJoinBase. Join-on-connect and rejoin
 * are both on, so a failed request leads through cancelJoin straight into another attempt.
 */
package app.room.join;

import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import kotlin.jvm.internal.Intrinsics;

public abstract class KnownRoomJoiner extends RoomJoinBase {

    private final CommandRegistry requestHandler;
    private final RoomPath roomPath;
    private final VersionedRoomId roomId;

    public KnownRoomJoiner(CommandRegistry requestHandler, RoomPath roomPath, VersionedRoomId roomId) {
        super();
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        this.requestHandler = requestHandler;
        this.roomPath = roomPath;
        this.roomId = roomId;
    }

    /**
     * Static accessors let the anonymous request in join read the private fields.
     */
    public static final VersionedRoomId getRoomId(KnownRoomJoiner thisJoiner) {
        return thisJoiner.roomId;
    }

    public static final RoomPath getRoomPath(KnownRoomJoiner thisJoiner) {
        return thisJoiner.roomPath;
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
        // super.join claims the JOINING state, and false means a join is already running or done
        // or the joiner is disposed, so no request goes out.
        if (!super.join()) {
            return false;
        } else {
            // cancel() is what sends this request, because building it alone sends nothing.
            new RoomIdTipRequest(this.requestHandler, this.roomId) {
                @Override
                public void onFailed() {
                    // Returns the state to NOT_JOINED, and because isRejoinable is true this
                    // starts a fresh join with a new request.
                    KnownRoomJoiner.this.cancelJoin();
                }

                @Override
                public void onTipReceived(TipInformation tipInformation, boolean liveChat) {
                    Intrinsics.checkNotNullParameter(tipInformation, "tipInformation");
                    KnownRoomJoiner joiner = KnownRoomJoiner.this;
                    // All display flags are true, the room is not muted and there is no share
                    // data, so only the tip limits and live chat come from the reply.
                    JoinSuccessPayload payload = new JoinSuccessPayload(KnownRoomJoiner.getRoomPath(joiner), KnownRoomJoiner.getRoomId(joiner), true, true, true, true, false, null, tipInformation, liveChat);
                    JoinSuccessPayload payloadForSuccess = payload;
                    joiner.setJoined(KnownRoomJoiner.getRoomId(joiner), payloadForSuccess);
                }
            }.cancel();
            return true;
        }
    }

}
