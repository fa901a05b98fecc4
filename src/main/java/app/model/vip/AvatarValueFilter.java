package app.model.vip;

import b8.Intrinsics;

import app.db.Nullable;

import o7.Predicate;

/**
 * Accepts only a Nullable holding a value, which ProfileUnwrapper3's requireValue needs.
 */
final class AvatarValueFilter<T> implements Predicate {
    public static final AvatarValueFilter INSTANCE = new AvatarValueFilter<>();
    @Override
    public boolean test(Object nullable) {
        Nullable n = (Nullable) nullable;
        Intrinsics.e(n, "it");
        return n.hasValue();
    }
}
