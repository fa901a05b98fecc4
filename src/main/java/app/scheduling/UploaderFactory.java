package app.scheduling;

import L7.a_2;

import P2.b_2;

import U2.x_2;

import android.content.Context;

/**
 * Builds the uploader from four providers, reading each one once per get() call.
 */
public final class UploaderFactory implements b_2<x_2> {
    public final a_2<Context> contextProvider;

    public final a_2<V2.d_2> clientProvider;

    public final a_2<U2.f_2> transformerProvider;

    public final a_2<X2.a_2> configProvider;

    public UploaderFactory(
            a_2<Context> contextProvider,
            a_2<V2.d_2> clientProvider,
            a_2<U2.f_2> transformerProvider,
            a_2<X2.a_2> configProvider) {
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
        this.transformerProvider = transformerProvider;
        this.configProvider = configProvider;
    }

    @Override
    public x_2 get() {
        // Argument order follows UploaderModule.uploader: context, client, transformer, config.
        return provideUploader(
                this.contextProvider.get(),
                this.clientProvider.get(),
                this.transformerProvider.get(),
                this.configProvider.get());
    }

    public static UploaderFactory create(
            a_2<Context> contextProvider,
            a_2<V2.d_2> clientProvider,
            a_2<U2.f_2> transformerProvider,
            a_2<X2.a_2> configProvider) {
        return new UploaderFactory(contextProvider, clientProvider, transformerProvider, configProvider);
    }

    /**
     * Static entry for callers that already hold the dependencies; get() delegates here, so both
     * paths share one construction step.
     */
    public static x_2 provideUploader(
            Context context,
            V2.d_2 client,
            U2.f_2 transformer,
            X2.a_2 config) {
        return (x_2) P2.d_2.c(UploaderModule.uploader(context, client, transformer, config), "Cannot return null from a non-@Nullable @Provides method");
    }
}
