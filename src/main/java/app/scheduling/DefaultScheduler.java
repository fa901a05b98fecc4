/*
 * Schedules events asynchronously: schedule returns at once, and the executor task obtains a
 * TransportBackend from registry.a(context.b()) and passes the event through backend.a. It then
 * hands runner.e one block that calls sender.p0 with the result and store.a with the context and
 * 1. The outcome goes to cb.a: null after that block returns, or the exception. A missing backend
 * is logged and reported as an IllegalArgumentException, and nothing is stored.
 */
package app.scheduling;

import com.google.android.datatransport.runtime.TransportScheduleCallback;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class DefaultScheduler implements Scheduler {
    public static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());

    public final Executor executor;
    public final BackendRegistry registry;
    public final WorkScheduler store;
    public final EventStore sender;
    public final SynchronizationGuard runner;

    public DefaultScheduler(Executor executor,
            BackendRegistry registry,
            WorkScheduler store,
            EventStore sender,
            SynchronizationGuard runner) {
        this.executor = executor;
        this.registry = registry;
        this.store = store;
        this.sender = sender;
        this.runner = runner;
    }

    @Override
    public void schedule(TransportContext context, EventInternal event,  TransportScheduleCallback cb) {
        executor.execute(() -> {
            try {
                TransportBackend backend = this.registry.a(context.b());
                if (backend == null) {
                    String msg = String.format("Transport backend '%s' is not registered", context.b());
                    logger.warning(msg);
                    cb.a(new IllegalArgumentException(msg));
                    return;
                }
                // The guarded block stores copy, the result of backend.a, not the original event.
                EventInternal copy = backend.a(event);
                this.runner.e(
                        () -> {
                            this.sender.p0(context, copy);
                            this.store.a(context, 1);
                            return null;
                        });
                cb.a(null);
            } catch (Exception e) {
                logger.warning("Error scheduling event " + e.getMessage());
                cb.a(e);
            }
        });
    }
}
