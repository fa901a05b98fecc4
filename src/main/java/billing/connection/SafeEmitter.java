package billing.connection;

import io.reactivex.rxjava3.core.CompletableEmitter;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps a {@link CompletableEmitter} that billing callbacks may reach from several threads: every
 * call holds the wrapper's lock, and once the emitter has finished further calls are dropped.
 */
public final class SafeEmitter {
    private final CompletableEmitter emitter;

    public SafeEmitter(CompletableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        this.emitter = emitter;
    }

    public synchronized boolean isDisposed() {
        return emitter.isDisposed();
    }

    public synchronized void onComplete() {
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    public synchronized void onError(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        emitter.tryOnError(error);
    }
}
