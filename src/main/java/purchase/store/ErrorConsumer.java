package purchase.store;

import errors.BillingException;

import kotlin.jvm.internal.Intrinsics;

import logging.ErrorLogger;

import o7.e_2;

import util.ActionFailedException;

public final class ErrorConsumer implements e_2<Throwable> {
    public static final ErrorConsumer INSTANCE = new ErrorConsumer();

    public ErrorConsumer() {
    }

    @Override // o7.e_2
    public void accept(Throwable error) {
        handleError(error);
    }

    /**
     * Logs every error except a BillingException whose response code is 1 and any
     * ActionFailedException. Those two cases are dropped silently.
     */
    public final void handleError(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        if (!(error instanceof BillingException) || ((BillingException) error).getResponseCode() != 1) {
            if (!(error instanceof ActionFailedException)) {
                ErrorLogger.log(error);
            }
        }
    }
}
