/*
 * Runs tasks on one shared pool of three threads. Each submitted runnable is wrapped so that its
 * exceptions go to ErrorLogger and the worker's thread priority is set before the task runs.
 * One-shot tasks rethrow after logging. The repeating variants swallow that rethrow, so later runs
 * still happen.
 */
package app.db;

import android.os.Process;

import logging.ErrorLogger;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskScheduler implements Executor {
    /**
     * An eagerly built singleton; this class never shuts its pool down.
     */
    private static final TaskScheduler INSTANCE = new TaskScheduler();
    private final ScheduledThreadPoolExecutor executor;

    private TaskScheduler() {
        // Core size 3. The scheduled executor's queue is unbounded, so extra tasks wait instead of
        // being rejected.
        executor = new ScheduledThreadPoolExecutor(3);
    }

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        // 10 is android.os.Process.THREAD_PRIORITY_BACKGROUND.
        executeWithPriority(runnable, 10);
    }

    public void executeWithPriority(Runnable r, final int priority) {
        executor.execute(new ExceptionHandlingRunnable(r) {
            @Override
            public void run() {
                // Set on every run, because pool threads are reused and keep whatever priority was
                // set last.
                Process.setThreadPriority(priority);
                super.run();
            }

            @Override
            public void onError(Throwable error) {
                ErrorLogger.logError(error);
            }
        });
    }

    public ScheduledFuture<?> schedule(Runnable runnable, long delay) {
        // The delay is in milliseconds, and the returned future can cancel the pending run. A
        // failure is logged and then stored in the future as its exception.
        return executor.schedule(new ExceptionHandlingRunnable(runnable) {
            @Override
            public void run() {
                Process.setThreadPriority(10);
                super.run();
            }

            @Override
            public void onError(Throwable error) {
                ErrorLogger.logError(error);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleRepeating(Runnable runnable, final long interval) {
        // Fixed delay: each run starts interval ms after the previous run ends, and the first run
        // starts after one interval.
        return executor.scheduleWithFixedDelay(new ExceptionHandlingRunnable(runnable) {
            @Override
            public void run() {
                Process.setThreadPriority(10);
                try {
                    super.run();
                } catch (UndeclaredThrowableException e) {
                    // Already logged in onError; not rethrown so the periodic schedule keeps running
                }
            }

            @Override
            public void onError(Throwable error) {
                ErrorLogger.logError(error);
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleWithInitialDelay(Runnable runnable, final long initialDelay, final long interval) {
        // Like scheduleRepeating, except the first run waits initialDelay ms instead of one
        // interval.
        return executor.scheduleWithFixedDelay(new ExceptionHandlingRunnable(runnable) {
            @Override
            public void run() {
                Process.setThreadPriority(10);
                try {
                    super.run();
                } catch (UndeclaredThrowableException e) {
                    // Already logged in onError; not rethrown so the periodic schedule keeps running
                }
            }

            @Override
            public void onError(Throwable error) {
                ErrorLogger.logError(error);
                // After a failure the task runs again after the interval.
            }
        }, initialDelay, interval, TimeUnit.MILLISECONDS);
    }

    public static abstract class ExceptionHandlingRunnable implements Runnable {
        private final Runnable delegate;

        /**
         * run calls the delegate directly, so it must not be null.
         */
        public ExceptionHandlingRunnable(Runnable delegate) {
            this.delegate = delegate;
        }

        public void run() {
            try {
                this.delegate.run();
            } catch (Throwable t) {
                // onError receives the original Throwable, including Errors, before it is wrapped
                // in an UndeclaredThrowableException.
                onError(t);
                // Rethrowing marks the run as failed. For periodic schedules this stops further
                // runs, which is why the repeating methods catch it in run.
                throw new UndeclaredThrowableException(t);
            }
        }

        public abstract void onError(Throwable th);
    }
}
