/*
 * Completes a Single from one command reply. A failure goes to onError after the base class
 * handling. A response emits a ReactionsResult built from the reply's second field.
 */
package app.reaction;

import kotlin.jvm.internal.Intrinsics;

import app.command.Request;
import app.command.RequestException;

public final class ReactionsLoaderCallback extends Request.DefaultCallback {
    public final io.reactivex.rxjava3.core.SingleEmitter emitter;

    public ReactionsLoaderCallback(io.reactivex.rxjava3.core.SingleEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onRequestFailed(RequestException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        super.onRequestFailed(error);
        this.emitter.onError(error);
    }

    @Override
    public boolean onResponse(String responseCommand, String[] args) {
        Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
        if (args == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        // Only args[1] is used, so a reply must carry at least two fields; with fewer, indexing
        // throws before any emission.
        this.emitter.onSuccess(new ReactionsResult(args[1]));
        return true;
    }
}
