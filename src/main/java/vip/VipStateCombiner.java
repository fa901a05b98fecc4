/*
 * Combiner for VipManager's vipFlow: it passes the VIP value through while the account is logged
 * in and replaces it with an empty Nullable otherwise.
 */
package vip;

import app.auth.AccountState;

import app.db.Nullable;

import app.model.vip.VipInformation;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.BiFunction;

public final class VipStateCombiner implements BiFunction {
    public static final VipStateCombiner INSTANCE = new VipStateCombiner();

    public final Nullable<VipInformation> combine(Nullable<VipInformation> nullable, AccountState state) {
        Intrinsics.checkNotNullParameter(nullable, "vip");
        Intrinsics.checkNotNullParameter(state, "state");
        // For example, VIP information paired with a logged-out state becomes empty, and the same
        // information with a logged-in state passes through unchanged.
        return state.isLoggedIn() ? nullable : new Nullable<>(null);
    }

    @Override
    public Object apply(Object o, Object o1) {
        return combine((Nullable) o, (AccountState) o1);
    }
}
