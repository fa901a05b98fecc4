/*
 * Forwards an error to a Single emitter unless that emitter has already been disposed.
 */
package app.roster;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.core.SingleEmitter;

import io.reactivex.rxjava3.functions.Consumer;

public final class PagesErrorListener  implements Consumer {
    public final SingleEmitter emitter;

    public PagesErrorListener(SingleEmitter singleEmitter) {
        this.emitter = singleEmitter;
    }

    @Override
    public void accept(Object obj) {
        accept((Throwable) obj);
    }

    public final void accept(Throwable th) {
        Intrinsics.checkNotNullParameter(th, "error");
        // A disposed emitter means the subscriber is gone, so the error is dropped here.
        if (this.emitter.isDisposed()) {
            return;
        }
        this.emitter.onError(th);
    }
}
