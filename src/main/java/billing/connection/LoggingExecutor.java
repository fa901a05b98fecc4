package billing.connection;

import logging.ErrorLogger;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Logs scheduled task errors.
 */
public final class LoggingExecutor extends ScheduledThreadPoolExecutor {

    public LoggingExecutor(int corePoolSize) {
        super(corePoolSize);
    }

    /**
     * Any throwable passed to this hook goes to the error logger after the base hook runs.
     */
    @Override
    public void afterExecute(Runnable task, Throwable throwable) {
        Intrinsics.checkNotNullParameter(task, "task");
        super.afterExecute(task, throwable);
        if (throwable != null) {
            ErrorLogger.logException(throwable);
        }
    }
}
