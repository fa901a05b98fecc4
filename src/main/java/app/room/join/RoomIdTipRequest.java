/*
 * Builds, but does not send, a CPJ request that carries a room id and has a 20-second timeout, and
 * cancel() sends it. A CPJR reply for the same id is parsed into tip limits and a live-chat flag
 * and handed to onTipReceived, while a request failure goes to onFailed. Subclasses supply those
 * two callbacks.
 */
package app.room.join;

import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import kotlin.jvm.internal.Intrinsics;

public abstract class RoomIdTipRequest {
    private final Request request;

    public RoomIdTipRequest(CommandRegistry requestHandler, VersionedRoomId roomId) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        // The matcher lets only CPJR replies that name this room's id reach the listener, and the
        // id goes out in its toString form, which is the same form the matcher compares.
        Request req = requestHandler.createRequestFor((new CommandRegistry.CommandBuilder()).setName("CPJ").addResponse("CPJR").setMatcher((command, args) -> matchesResponse(roomId, command, args)).build())
            .addStringArg(roomId.toString())
            .setListener(new Request.DefaultCallback() {
                @Override
                public void onRequestFailed(RequestException error) {
                    Intrinsics.checkNotNullParameter(error, "error");
                    super.onRequestFailed(error);
                    RoomIdTipRequest.this.onFailed();
                }

                @Override
                public boolean onResponse(String responseCommand, String[] args) {
                    Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                    if (Intrinsics.areEqual("CPJR", responseCommand)) {
                        // A matched reply needs at least four arguments, and fewer arguments, a
                        // non-numeric amount or a default above the maximum throw from onResponse.
                        if (args == null) {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                        // A second check on the parsed id, where returning false leaves the reply
                        // unhandled.
                        if (Intrinsics.areEqual(new VersionedRoomId(args[0]), roomId)) {
                            double defaultOrCurrent = Double.parseDouble(args[1]);
                            double maximum = Double.parseDouble(args[2]);
                            TipInformation tipInformation = new TipInformation(defaultOrCurrent, maximum);
                            // Only the exact string "1" counts as live chat, so "0" or "true" both
                            // give false.
                            boolean liveChat = Intrinsics.areEqual("1", args[3]);
                            onTipReceived(tipInformation, liveChat);
                            return true;
                        }
                    }
                    return false;
                }
            })
            .setTimeoutMillis(20000L);
        Intrinsics.checkNotNullExpressionValue(req, "setTimeout(...)");
        this.request = req;
    }

    // Only accept join responses whose first argument is this room's id.
    private static boolean matchesResponse(VersionedRoomId roomId, String command, String[] args) {
        Intrinsics.checkNotNullParameter(command, "command");
        if (Intrinsics.areEqual(command, "CPJR") && args != null && args.length != 0 && Intrinsics.areEqual(args[0], roomId.toString())) {
            return true;
        }
        return false;
    }

    public final void cancel() {
        // Sends the request built in the constructor, and this is the only place it is sent.
        this.request.send();
    }

    public abstract void onTipReceived(TipInformation tipInformation, boolean liveChat);

    public abstract void onFailed();
}
