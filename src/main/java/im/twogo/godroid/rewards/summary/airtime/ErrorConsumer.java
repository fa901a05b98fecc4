/*
 * Shared RxJava error consumer that sends every error it receives to ErrorLogger.
 */
package im.twogo.godroid.rewards.summary.airtime;

import logging.ErrorLogger;

import io.reactivex.rxjava3.functions.Consumer;

public final class ErrorConsumer implements Consumer {
    public static final ErrorConsumer instance = new ErrorConsumer();
    public final void logError(Throwable throwable) {
        ErrorLogger.log(throwable);
    }

    @Override
    public void accept(Object throwable) {
        // RxJava error callbacks pass Throwables, which the cast relies on.
        logError((Throwable) throwable);
    }
}
