package purchase.store;

import data.OptionalValue;

import kotlin.jvm.internal.Intrinsics;

import o7.i_2;

import app.model.vip.UserProfile;

/**
 * Keeps only present profiles so that StarLevelMapper can unwrap them without failing.
 */
public final class SuccessPredicate implements i_2<OptionalValue<UserProfile>> {
    public static final SuccessPredicate INSTANCE = new SuccessPredicate();

    public SuccessPredicate() {
    }

    @Override // o7.i_2
    public boolean test(OptionalValue<UserProfile> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.isPresent();
    }
}
