/*
 * Gives RxJava streams a shared error Consumer: accept passes each throwable to logError, which
 * rejects a null argument through Intrinsics and forwards the rest to the ErrorReporter singleton.
 */
package app.auth;

import reporting.ErrorReporter;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Consumer;

public final class ErrorLogger implements Consumer<Throwable> {
    public static final ErrorLogger instance = new ErrorLogger();

    @Override
    public void accept(Throwable throwable) {
        logError(throwable);
    }

    public final void logError(Throwable throwable) {
        Intrinsics.checkNotNullParameter(throwable, "throwable");

        ErrorReporter.getInstance().logError(throwable);
    }
}
