/*
 * Passes only a Nullable that holds a value, so saveRelationshipStatus changes the held profile
 * only once one has been published.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Predicate;

final class AvatarValueFilter<T> implements Predicate {
    public static final AvatarValueFilter INSTANCE = new AvatarValueFilter<>();
    @Override
    public boolean test(Object nullable) {
        Nullable n = (Nullable) nullable;
        Intrinsics.checkNotNullParameter(n, "it");
        return n.isPresent();
    }
}
