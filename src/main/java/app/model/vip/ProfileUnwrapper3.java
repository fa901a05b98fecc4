package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Function;

/**
 * Calls requireValue, so it must receive only Nullables that passed a hasValue filter.
 */
final class ProfileUnwrapper3<T, R> implements Function {
    public static final ProfileUnwrapper3 INSTANCE = new ProfileUnwrapper3<>();
    @Override
    public Object apply(Object nullable) {
        Nullable n = (Nullable) nullable;
        Intrinsics.checkNotNullParameter(n, "it");
        return n.requireValue();
    }
}
