/*
 * Injection factory that yields a SchedulerConfig from a Clock. get() takes a Clock from the
 * provider and passes it to provideTransformer. That method calls TransformerModule.transformer,
 * runs the result through Preconditions.c with a message stating that a non-@Nullable method may
 * not return null, and casts it.
 */
package app.scheduling;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

public final class TransformerFactory implements Factory<com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig> {
    public final Provider<com.google.android.datatransport.runtime.time.Clock> provider;

    public TransformerFactory(Provider<com.google.android.datatransport.runtime.time.Clock> provider) {
        this.provider = provider;
    }

    public static com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig provideTransformer(com.google.android.datatransport.runtime.time.Clock transformer) {
        return (com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig) com.google.android.datatransport.runtime.dagger.internal.Preconditions.c(TransformerModule.transformer(transformer), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig get() {
        return provideTransformer((com.google.android.datatransport.runtime.time.Clock) provider.get());
    }

    /**
     * Static shorthand for the constructor, like the create methods of the other factories here.
     */
    public static TransformerFactory create(Provider<com.google.android.datatransport.runtime.time.Clock> provider) {
        return new TransformerFactory(provider);
    }
}
