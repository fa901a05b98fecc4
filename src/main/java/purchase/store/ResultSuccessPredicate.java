package purchase.store;

import data.OptionalValue;

import kotlin.jvm.internal.Intrinsics;

import o7.i_2;

import app.model.vip.VipInformation;

/**
 * Drops empty VIP information so that VipStatusMapper never unwraps an absent value.
 */
public final class ResultSuccessPredicate implements i_2<OptionalValue<VipInformation>> {
    public static final ResultSuccessPredicate INSTANCE = new ResultSuccessPredicate();

    public ResultSuccessPredicate() {
    }

    @Override // o7.i_2
    public boolean test(OptionalValue<VipInformation> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.isPresent();
    }
}
