/*
 * Rx consumer that accepts any Throwable and does nothing with it after a non-null check. A single
 * shared INSTANCE is built in the static initializer.
 */
package im.twogo.godroid.imageprompting;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Consumer;

public final class IgnoreErrorConsumer implements Consumer {
    public static final IgnoreErrorConsumer INSTANCE;

    /**
     * The body is empty, so a stream subscribed with this consumer reports no error.
     */
    public final void ignoreError(Throwable it) {
        Intrinsics.checkNotNullParameter(it, "it");
    }

    @Override
    public void accept(Object value) {
        this.ignoreError((Throwable)value);
    }

    static {
        IgnoreErrorConsumer instance = new IgnoreErrorConsumer();
        INSTANCE = instance;
    }
}
