/*
 * Passes only a Nullable that holds a value, so saveImageId skips an empty value replayed by the
 * profile stream before ProfileUnwrapper runs.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Predicate;

final class DisplayNameValueFilter<T> implements Predicate {
    public static final DisplayNameValueFilter INSTANCE = new DisplayNameValueFilter<>();
    @Override
    public boolean test(Object nullable) {
        Nullable n = (Nullable) nullable;
        Intrinsics.checkNotNullParameter(n, "it");
        return n.isPresent();
    }
}
