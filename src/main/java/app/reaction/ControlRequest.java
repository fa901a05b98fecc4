/*
 * Sends one reaction for a chat message and turns the server's reply into one of three outcomes
 * that a subclass defines. The constructor takes a new request for the registry's reaction command
 * and fills in its string arguments. It also attaches a callback that maps a transport failure to
 * onFailure, a first field of "1" to onSuccess, and any other first field to onRejected. A
 * subclass supplies only the three outcome methods; the request object is built once and kept for
 * the instance's lifetime.
 */
package app.reaction;

import kotlin.jvm.internal.Intrinsics;

import app.chat.room.ControlNick;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import kotlin.text.StringsKt;

/**
 * Builds one reaction command at construction. Outcomes arrive through onFailure, onRejected or
 * onSuccess.
 */
public abstract class ControlRequest {
    /**
     * Created and filled in the constructor, so every argument and the listener are in place
     * before any other method can touch it.
     */
    private final Request request;

    public abstract void onFailure();

    public abstract void onSuccess();

    public abstract void onRejected(String notice);

    /**
     * The five arguments are added as strings in a fixed order: room id, message id, nick,
     * reaction, tip. That order is what the receiving side reads, so reordering the chain changes
     * the meaning. The numbers go through String.valueOf, so reaction 3 becomes "3" and tipAmount
     * 5 becomes "5.0".
     */
    public ControlRequest(CommandRegistry requestHandler, VersionedRoomId roomId, String messageId, ControlNick controlNick, int reaction, double tipAmount) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        Intrinsics.checkNotNullParameter(controlNick, "controlNick");
        Request newRequest = requestHandler.createRequestFor(CommandRegistry.crReaCommand);
        Intrinsics.checkNotNullExpressionValue(newRequest, "getNewRequest(...)");
        this.request = newRequest;
        this.request.addStringArg(roomId.toString()).addStringArg(messageId).addStringArg(controlNick.toString()).addStringArg(String.valueOf(reaction)).addStringArg(String.valueOf(tipAmount)).setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(RequestException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                // The default failure handling runs before the subclass hook, so onFailure sees
                // the request already processed by the base callback.
                super.onRequestFailed(error);
                ControlRequest.this.onFailure();
            }

            @Override
            public boolean onResponse(String responseCommand, String[] args) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                // A null argument array throws here, and no outcome method is called. The code
                // also reads args[0] without a length check, so a reply needs at least one field.
                if (args == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // "1" means accepted, as for CRREAD; a rejection passes on an optional non-blank
                // second field as the notice
                if (!Intrinsics.areEqual("1", args[0])) {
                    // The notice is passed only when there are exactly two fields. Three or more
                    // fields give null.
                    if (args.length == 2) {
                        // A blank second field such as "  " counts as no notice, so the subclass
                        // gets null rather than whitespace.
                        if (!StringsKt.isBlank(args[1])) {
                            ControlRequest.this.onRejected(args[1]);
                        } else {
                            ControlRequest.this.onRejected(null);
                        }
                    } else {
                        ControlRequest.this.onRejected(null);
                    }
                } else {
                    ControlRequest.this.onSuccess();
                }
                // Returns true for every reply that reaches this point, whichever outcome was
                // chosen.
                return true;
            }
        });
    }

    public final void cancel() {
        this.request.send();
    }
}
