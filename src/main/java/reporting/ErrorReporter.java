package reporting;

import android.content.Context;

import logging.ErrorLogger;

/**
 * Reports errors and crash context to the error log ({@link ErrorLogger}). {@link #init} makes
 * uncaught exceptions (crashes) go to the log too, before the previous handler ends the process.
 */
public final class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    private static volatile boolean initialised;

    private ErrorReporter() {
    }

    public static ErrorReporter getInstance() {
        return instance;
    }

    /**
     * Installs the crash handler once; later calls do nothing.
     */
    public static synchronized void init(Context context) {
        if (initialised) {
            return;
        }
        initialised = true;
        ErrorLogger.setString("package", context.getPackageName());
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            ErrorLogger.setString("crashed_thread", thread.getName());
            ErrorLogger.logException(throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }

    public void report(Throwable throwable) {
        ErrorLogger.logException(throwable);
    }

    public void reportException(Throwable throwable) {
        ErrorLogger.logException(throwable);
    }

    public void recordException(Throwable throwable) {
        ErrorLogger.logException(throwable);
    }

    public void logException(Throwable throwable) {
        ErrorLogger.logException(throwable);
    }

    /**
     * Logs the exception with a note of where it was caught.
     */
    public void logException(Throwable throwable, String where) {
        ErrorLogger.log(where);
        ErrorLogger.logException(throwable);
    }

    public void logError(Throwable throwable) {
        ErrorLogger.logException(throwable);
    }

    public void log(String message) {
        ErrorLogger.log(message);
    }

    public void logMessage(String message) {
        ErrorLogger.log(message);
    }

    public void reportMessage(String message) {
        ErrorLogger.log(message);
    }
}
