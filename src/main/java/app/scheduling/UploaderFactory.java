/*
 * Injection factory for a WorkScheduler. get() takes one value from each of four providers and
 * passes them to provideUploader. That method builds the scheduler with UploaderModule.uploader,
 * runs the result through Preconditions.c with the non-null message, and casts it. The inputs are
 * a Context, an EventStore, a SchedulerConfig (the type TransformerFactory yields) and a Clock.
 * WorkScheduler is the type that the storeProvider of SchedulerFactory asks for.
 */
package app.scheduling;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import android.content.Context;

public final class UploaderFactory implements Factory<WorkScheduler> {
    public final Provider<Context> contextProvider;

    /**
     * clientProvider supplies the EventStore, transformerProvider the SchedulerConfig and
     * configProvider the Clock; get() passes them to provideUploader in that order, after the
     * Context.
     */
    public final Provider<com.google.android.datatransport.runtime.scheduling.persistence.EventStore> clientProvider;

    public final Provider<com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig> transformerProvider;

    public final Provider<com.google.android.datatransport.runtime.time.Clock> configProvider;

    public UploaderFactory(
            Provider<Context> contextProvider,
            Provider<com.google.android.datatransport.runtime.scheduling.persistence.EventStore> clientProvider,
            Provider<com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig> transformerProvider,
            Provider<com.google.android.datatransport.runtime.time.Clock> configProvider) {
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
        this.transformerProvider = transformerProvider;
        this.configProvider = configProvider;
    }

    @Override
    public WorkScheduler get() {
        return provideUploader(
                this.contextProvider.get(),
                this.clientProvider.get(),
                this.transformerProvider.get(),
                this.configProvider.get());
    }

    public static UploaderFactory create(
            Provider<Context> contextProvider,
            Provider<com.google.android.datatransport.runtime.scheduling.persistence.EventStore> clientProvider,
            Provider<com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig> transformerProvider,
            Provider<com.google.android.datatransport.runtime.time.Clock> configProvider) {
        return new UploaderFactory(contextProvider, clientProvider, transformerProvider, configProvider);
    }

    /**
     * Static, so callers holding ready values can skip the providers; the argument order matches
     * the parameters of uploader.
     */
    public static WorkScheduler provideUploader(
            Context context,
            com.google.android.datatransport.runtime.scheduling.persistence.EventStore client,
            com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig transformer,
            com.google.android.datatransport.runtime.time.Clock config) {
        return (WorkScheduler) com.google.android.datatransport.runtime.dagger.internal.Preconditions.c(UploaderModule.uploader(context, client, transformer, config), "Cannot return null from a non-@Nullable @Provides method");
    }
}
