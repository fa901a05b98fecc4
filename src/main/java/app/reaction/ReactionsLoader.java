/*
 * Wraps a prefixed CRREATS request for a room path and tip amount in an RxJava Single.
 * Single.create runs sendRequest on each subscription, so every subscriber triggers its own
 * request. ReactionsLoaderCallback then completes that subscriber's emitter with a result or an
 * error.
 */
package app.reaction;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandQueue;
import app.chat.room.RoomPath;

public abstract class ReactionsLoader {
    public static final io.reactivex.rxjava3.core.Single fetch(final RoomPath roomPath, final double tipAmount) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        return io.reactivex.rxjava3.core.Single.create(emitter -> ReactionsLoader.sendRequest(roomPath, tipAmount, emitter));
    }

    public static final void sendRequest(RoomPath roomPath, double tipAmount, io.reactivex.rxjava3.core.SingleEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        CommandQueue.getInstance().createDefaultRequest().setCommandName("CRREATS").addArg("CRREATSR").setPrefixed(true).setListener(new ReactionsLoaderCallback(emitter)).addStringArg(roomPath.toString()).addDoubleArg(tipAmount).send();
    }
}
