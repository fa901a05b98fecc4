/*
 * Decides whether a stream failure is worth logging and forwards it to ErrorLogger. StoreViewModel
 * attaches the shared INSTANCE to purchases through doOnError, so it only observes errors and
 * never swallows them.
 */
package purchase.store;

import billing.connection.BillingError;

import kotlin.jvm.internal.Intrinsics;

import logging.ErrorLogger;

import io.reactivex.rxjava3.functions.Consumer;

import util.ActionFailedException;

public final class ErrorConsumer implements Consumer<Throwable> {
    public static final ErrorConsumer INSTANCE = new ErrorConsumer();

    public ErrorConsumer() {
    }

    @Override // io.reactivex.rxjava3.functions.Consumer
    public void accept(Throwable error) {
        handleError(error);
    }

    public final void handleError(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        // Two kinds of error are not logged: a BillingError whose response code is 1, and any
        // ActionFailedException.
        if (!(error instanceof BillingError) || ((BillingError) error).getResponseCode() != 1) {
            if (!(error instanceof ActionFailedException)) {
                ErrorLogger.log(error);
            }
        }
    }
}
