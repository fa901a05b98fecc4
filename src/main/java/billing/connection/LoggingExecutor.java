package billing.connection;

import logging.ErrorLogger;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Logs scheduled task errors.
 */
public final class LoggingExecutor extends ScheduledThreadPoolExecutor {

    public LoggingExecutor(int corePoolSize) {
        super(corePoolSize);
    }

    /**
     * Any throwable passed to this hook, or held by a completed task's future, goes to the error logger after the base hook runs.
     */
    @Override
    public void afterExecute(Runnable task, Throwable throwable) {
        Intrinsics.checkNotNullParameter(task, "task");
        super.afterExecute(task, throwable);
        Throwable error = throwable;
        if (error == null && task instanceof Future<?> && ((Future<?>) task).isDone()) {
            try {
                ((Future<?>) task).get();
            } catch (ExecutionException e) {
                error = e.getCause();
            } catch (CancellationException e) {
                // a cancelled task holds no error
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (error != null) {
            ErrorLogger.logException(error);
        }
    }
}
