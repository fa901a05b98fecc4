/*
 * Builds, but does not send, a CPC request with no arguments and a 20-second timeout, keeping the
 * room path it was made for, and cancel() sends it. Any CPC reply is parsed into a room id, tip
 * limits and a live-chat flag and passed with the stored path to onTipReceived, while a request
 * failure calls onFailed.
 */
package app.room.join;

import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import kotlin.jvm.internal.Intrinsics;

public abstract class RoomTipRequest {
    private final RoomPath roomPath;
    private final Request request;

    public RoomTipRequest(CommandRegistry requestHandler, RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        this.roomPath = roomPath;
        // There is no matcher and no argument, so unlike the CPJ request the reply is not checked
        // against a room, and whatever room id the reply names is taken.
        Request req = requestHandler.createRequestFor((new CommandRegistry.CommandBuilder()).setName("CPC").addResponse("CPC").build())
            .setListener(new Request.DefaultCallback() {
                @Override
                public void onRequestFailed(RequestException error) {
                    Intrinsics.checkNotNullParameter(error, "error");
                    super.onRequestFailed(error);
                    RoomTipRequest.this.onFailed();
                }

                @Override
                public boolean onResponse(String responseCommand, String[] args) {
                    Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                    if (!Intrinsics.areEqual("CPC", responseCommand)) {
                        return false;
                    } else {
                        // Needs four arguments, and fewer arguments, a non-numeric amount or a
                        // default above the maximum throw from onResponse.
                        if (args == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        } else {
                            // Arguments: room id, default tip, maximum tip, live-chat flag.
                            VersionedRoomId roomId = new VersionedRoomId(args[0]);
                            double defaultOrCurrent = Double.parseDouble(args[1]);
                            double maximum = Double.parseDouble(args[2]);
                            TipInformation tipInformation = new TipInformation(defaultOrCurrent, maximum);
                            // Live chat is set only when the fourth argument is exactly "1".
                            boolean liveChat = Intrinsics.areEqual("1", args[3]);
                            RoomTipRequest tip = RoomTipRequest.this;
                            RoomPath rp = RoomTipRequest.getRoomPath(tip);
                            onTipReceived(rp, roomId, tipInformation, liveChat);
                            return true;
                        }
                    }
                }
            })
            .setTimeoutMillis(20000L);
        Intrinsics.checkNotNullExpressionValue(req, "setTimeout(...)");
        this.request = req;
    }

    /**
     * Static accessor so that the listener can read the private path.
     */
    public static final RoomPath getRoomPath(RoomTipRequest thisRequest) {
        return thisRequest.roomPath;
    }

    public final void cancel() {
        // The only place the request is sent.
        this.request.send();
    }

    public abstract void onTipReceived(RoomPath roomPath, VersionedRoomId roomId, TipInformation tipInformation, boolean liveChat);

    public abstract void onFailed();
}
