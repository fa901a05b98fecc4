/*
 * Passes only profile emissions whose Nullable holds a value, which guards StarLevelMapper's
 * requireValue call in StoreViewModel's star level stream. Empty emissions are dropped rather than
 * forwarded.
 */
package purchase.store;

import app.db.Nullable;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Predicate;

import app.model.vip.UserProfile;

public final class SuccessPredicate implements Predicate<Nullable<UserProfile>> {
    public static final SuccessPredicate INSTANCE = new SuccessPredicate();

    public SuccessPredicate() {
    }

    @Override // io.reactivex.rxjava3.functions.Predicate
    public boolean test(Nullable<UserProfile> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.isPresent();
    }
}
