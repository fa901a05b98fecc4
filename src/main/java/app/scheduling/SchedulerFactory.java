package app.scheduling;

import L7.a_2;

import P2.b_2;

import U2.x_2;

import java.util.concurrent.Executor;

/**
 * Calls get() on all five providers each time it builds, and returns a new DefaultScheduler per
 * call.
 */
public final class SchedulerFactory implements b_2<DefaultScheduler> {
    public final a_2<Executor> executorProvider;
    public final a_2<O2.e_2> registryProvider;
    public final a_2<x_2> storeProvider;
    public final a_2<V2.d_2> senderProvider;
    public final a_2<W2.b_2> runnerProvider;

    public SchedulerFactory(
            a_2<Executor> executorProvider,
            a_2<O2.e_2> registryProvider,
            a_2<x_2> storeProvider,
            a_2<V2.d_2> senderProvider,
            a_2<W2.b_2> runnerProvider) {
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.storeProvider = storeProvider;
        this.senderProvider = senderProvider;
        this.runnerProvider = runnerProvider;
    }

    @Override
    public DefaultScheduler get() {
        // Order must match the DefaultScheduler constructor: executor, registry, store, sender,
        // runner. The five types differ, so a swap fails to compile.
        return newInstance(
                this.executorProvider.get(),
                this.registryProvider.get(),
                this.storeProvider.get(),
                this.senderProvider.get(),
                this.runnerProvider.get());
    }

    public static SchedulerFactory create(
            a_2<Executor> executorProvider,
            a_2<O2.e_2> registryProvider,
            a_2<x_2> storeProvider,
            a_2<V2.d_2> senderProvider,
            a_2<W2.b_2> runnerProvider) {
        return new SchedulerFactory(executorProvider, registryProvider, storeProvider, senderProvider, runnerProvider);
    }

    public static DefaultScheduler newInstance(
            Executor executor,
            O2.e_2 registry,
            x_2 store,
            V2.d_2 sender,
            W2.b_2 runner) {
        // get() delegates here, so callers that already hold the dependencies build schedulers the
        // same way without providers.
        return new DefaultScheduler(executor, registry, store, sender, runner);
    }
}
