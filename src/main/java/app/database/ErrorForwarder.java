/*
 * Rx error consumer that passes each received Throwable to the emitter's onError, which fails the
 * Completable that owns that emitter. An argument that is not a Throwable throws
 * ClassCastException in accept.
 */
package app.database;

import io.reactivex.rxjava3.core.CompletableEmitter;

import io.reactivex.rxjava3.functions.Consumer;

final class ErrorForwarder<T> implements Consumer {
    final CompletableEmitter emitter;

    public ErrorForwarder(CompletableEmitter emitter) {
        this.emitter = emitter;
    }

    public final void forwardError(Throwable error) {
        this.emitter.onError(error);
    }

    @Override
    public void accept(Object o) {
        forwardError((Throwable) o);
    }
}
