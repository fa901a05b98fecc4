package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Predicate;

/**
 * Accepts only a Nullable holding a value, paired with ProfileUnwrapper in saveRelationshipStatus.
 */
final class GenderValueFilter<T> implements Predicate {
    public static final GenderValueFilter INSTANCE = new GenderValueFilter<>();
    @Override
    public boolean test(Object nullable) {
        Nullable n = (Nullable) nullable;
        Intrinsics.checkNotNullParameter(n, "it");
        return n.isPresent();
    }
}
