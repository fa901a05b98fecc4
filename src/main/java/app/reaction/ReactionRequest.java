/*
 * Abstract wrapper that builds a command request carrying a room id, message id, control nick and
 * count, and routes its outcome to three callbacks that subclasses must supply. The constructor
 * creates the request and attaches its listener. A transport failure reaches onFailure, and a
 * response reaches onSuccess or onDenied.
 */
package app.reaction;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import app.chat.room.ControlNick;
import app.chat.room.VersionedRoomId;

public abstract class ReactionRequest {
    private final Request request;

    public ReactionRequest(CommandRegistry requestHandler, VersionedRoomId roomId, String messageId, ControlNick controlNick, int count) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        Intrinsics.checkNotNullParameter(controlNick, "controlNick");
        Request request = requestHandler.createRequestFor(CommandRegistry.crReadCommand);
        Intrinsics.checkNotNullExpressionValue(request, "getNewRequest(...)");
        this.request = request;

        // Arguments are added in a fixed order (room id, message id, control nick, then count as a
        // decimal string), so the receiving command reads them by position.
        request.addStringArg(roomId.toString()).addStringArg(messageId).addStringArg(controlNick.toString()).addStringArg(String.valueOf(count)).setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(RequestException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                super.onRequestFailed(error);
                onFailure();
            }

            @Override
            public boolean onResponse(String command, String[] result) {
                Intrinsics.checkNotNullParameter(command, "command");
                if (result == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // Only a first element equal to "1" counts as success, and any other first value
                // calls onDenied. A null result throws before either callback runs.
                if (Intrinsics.areEqual("1", result[0])) {
                    onSuccess();
                } else {
                    onDenied();
                }

                return true;
            }
        });
    }

    public abstract void onSuccess();

    public abstract void onFailure();

    public abstract void onDenied();

    public final void cancel() {
        request.send();
    }
}
