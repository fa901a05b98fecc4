package app.scheduling;

import L7.a_2;

import P2.b_2;

public final class TransformerFactory implements b_2<U2.f_2> {
    public final a_2<X2.a_2> provider;

    public TransformerFactory(a_2<X2.a_2> provider) {
        this.provider = provider;
    }

    public static U2.f_2 provideTransformer(X2.a_2 transformer) {
        return (U2.f_2) P2.d_2.c(TransformerModule.transformer(transformer), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public U2.f_2 get() {
        // Reads the provider on every call and goes through the same static path that direct
        // callers use.
        return provideTransformer((X2.a_2) provider.get());
    }

    public static TransformerFactory create(a_2<X2.a_2> provider) {
        return new TransformerFactory(provider);
    }
}
