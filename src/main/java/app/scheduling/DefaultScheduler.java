package app.scheduling;

import K2.j_2;

import N2.i_2;
import N2.p_2;
import N2.u_2;

import O2.e_2;
import O2.m_2;

import U2.x_2;

import V2.d_2;

import W2.b_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class DefaultScheduler implements Scheduler {
    public static final Logger logger = Logger.getLogger(u_2.class.getName());

    public final Executor executor;
    public final e_2 registry;
    public final x_2 store;
    public final d_2 sender;
    public final b_2 runner;

    public DefaultScheduler(Executor executor,
            e_2 registry,
            x_2 store,
            d_2 sender,
            b_2 runner) {
        this.executor = executor;
        this.registry = registry;
        this.store = store;
        this.sender = sender;
        this.runner = runner;
    }

    @Override
    public void schedule(p_2 context, i_2 event,  j_2 cb) {
        // All work, including the backend check, runs inside the submitted task, and cb is only
        // called from there.
        executor.execute(() -> {
            try {
                m_2 backend = this.registry.a(context.b());
                // A null backend ends the task with an IllegalArgumentException passed to cb, and
                // nothing reaches the runner.
                if (backend == null) {
                    String msg = String.format("Transport backend '%s' is not registered", context.b());
                    logger.warning(msg);
                    cb.a(new IllegalArgumentException(msg));
                    return;
                }
                i_2 copy = backend.a(event);
                this.runner.e(
                        () -> {
                            this.sender.p0(context, copy);
                            this.store.a(context, 1);
                            return null;
                        });
                // Null reports success once the runner call returns; an exception from any earlier
                // step goes to cb through the catch below.
                cb.a(null);
            } catch (Exception e) {
                logger.warning("Error scheduling event " + e.getMessage());
                cb.a(e);
            }
        });
    }
}
