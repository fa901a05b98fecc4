package callbacks;

import io.reactivex.rxjava3.core.CompletableEmitter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Hands the outcome of a callback-style request to a Completable: success completes it, failure
 * errors it. Nothing is delivered once the subscriber has gone.
 */
public final class CompletableCallback {
    private final CompletableEmitter emitter;

    public CompletableCallback(CompletableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        this.emitter = emitter;
    }

    public final void onComplete() {
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    public final void onError(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        emitter.tryOnError(error);
    }
}
