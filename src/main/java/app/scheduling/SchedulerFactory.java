/*
 * Dependency-injection factory for DefaultScheduler. It holds one javax.inject Provider per
 * constructor argument. On each get() it asks every provider for a value and passes them in
 * constructor order to newInstance, which calls new DefaultScheduler. The scheduler is new on
 * every get(); whether its dependencies are shared depends on the providers. create() is a static
 * shorthand for the constructor, and newInstance builds a scheduler from ready values without
 * providers.
 */
package app.scheduling;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import java.util.concurrent.Executor;

public final class SchedulerFactory implements Factory<DefaultScheduler> {
    /**
     * Field names mirror those of DefaultScheduler: storeProvider supplies the WorkScheduler and
     * senderProvider the EventStore, matching that class's store and sender fields.
     */
    public final Provider<Executor> executorProvider;
    public final Provider<com.google.android.datatransport.runtime.backends.BackendRegistry> registryProvider;
    public final Provider<WorkScheduler> storeProvider;
    public final Provider<com.google.android.datatransport.runtime.scheduling.persistence.EventStore> senderProvider;
    public final Provider<com.google.android.datatransport.runtime.synchronization.SynchronizationGuard> runnerProvider;

    public SchedulerFactory(
            Provider<Executor> executorProvider,
            Provider<com.google.android.datatransport.runtime.backends.BackendRegistry> registryProvider,
            Provider<WorkScheduler> storeProvider,
            Provider<com.google.android.datatransport.runtime.scheduling.persistence.EventStore> senderProvider,
            Provider<com.google.android.datatransport.runtime.synchronization.SynchronizationGuard> runnerProvider) {
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.storeProvider = storeProvider;
        this.senderProvider = senderProvider;
        this.runnerProvider = runnerProvider;
    }

    @Override
    public DefaultScheduler get() {
        // The providers are queried in argument order on each call. All five types differ, so the
        // compiler rejects a misordered argument list.
        return newInstance(
                this.executorProvider.get(),
                this.registryProvider.get(),
                this.storeProvider.get(),
                this.senderProvider.get(),
                this.runnerProvider.get());
    }

    public static SchedulerFactory create(
            Provider<Executor> executorProvider,
            Provider<com.google.android.datatransport.runtime.backends.BackendRegistry> registryProvider,
            Provider<WorkScheduler> storeProvider,
            Provider<com.google.android.datatransport.runtime.scheduling.persistence.EventStore> senderProvider,
            Provider<com.google.android.datatransport.runtime.synchronization.SynchronizationGuard> runnerProvider) {
        return new SchedulerFactory(executorProvider, registryProvider, storeProvider, senderProvider, runnerProvider);
    }

    public static DefaultScheduler newInstance(
            Executor executor,
            com.google.android.datatransport.runtime.backends.BackendRegistry registry,
            WorkScheduler store,
            com.google.android.datatransport.runtime.scheduling.persistence.EventStore sender,
            com.google.android.datatransport.runtime.synchronization.SynchronizationGuard runner) {
        return new DefaultScheduler(executor, registry, store, sender, runner);
    }
}
