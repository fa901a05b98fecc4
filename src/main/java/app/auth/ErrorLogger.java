package app.auth;

import app.log.reporting.ErrorReporter;

import support.Checks;

import callbacks.Consumer2;

public final class ErrorLogger implements Consumer2<Throwable> {
    public static final ErrorLogger instance = new ErrorLogger();

    /**
     * This is the stream error handler; a null throwable fails the parameter check before it is
     * reported.
     */
    @Override
    public void accept(Throwable throwable) {
        logError(throwable);
    }

    public final void logError(Throwable throwable) {
        Checks.checkParameter(throwable, "throwable");

        ErrorReporter.logError(throwable);
    }
}
