package app.billing3;

import app.command.Request;
import app.command.RequestException;

import io.reactivex.rxjava3.core.CompletableEmitter;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

/**
 * Bridges a command request's callbacks to a Completable emitter: a failure becomes onError and
 * any response becomes onComplete. Each callback locks on the emitter, the same lock emitRequest
 * in PurchaseRequests uses, and skips signalling once the subscriber has disposed.
 */
public final class RequestCallback extends Request.DefaultCallback {
    final CompletableEmitter emitter;

    public RequestCallback(CompletableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onRequestFailed(RequestException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // The parent handling runs first, even when the emitter is already disposed.
        super.onRequestFailed(error);
        CompletableEmitter lock = this.emitter;
        Intrinsics.checkNotNull(lock);
        CompletableEmitter target = this.emitter;
        synchronized (lock) {
            if (target.isDisposed()) {
                return;
            }
            target.onError(error);
            Unit unit = Unit.INSTANCE;
        }
    }

    @Override
    public boolean onResponse(String responseCommand, String[] args) {
        Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
        CompletableEmitter lock = this.emitter;
        Intrinsics.checkNotNull(lock);
        CompletableEmitter target = this.emitter;
        synchronized (lock) {
            if (target.isDisposed()) {
                return true;
            }
            // Any response completes, whatever responseCommand or args hold; true is returned on
            // both paths.
            target.onComplete();
            Unit unit = Unit.INSTANCE;
            return true;
        }
    }
}
