package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Predicate;

/**
 * Accepts only a Nullable holding a value, paired with ProfileUnwrapper in saveStatusMessage.
 */
final class ProfileImageValueFilter<T> implements Predicate {
    public static final ProfileImageValueFilter INSTANCE = new ProfileImageValueFilter<>();
    @Override
    public boolean test(Object nullable) {
        Nullable n = (Nullable) nullable;
        Intrinsics.checkNotNullParameter(n, "it");
        return n.isPresent();
    }
}
