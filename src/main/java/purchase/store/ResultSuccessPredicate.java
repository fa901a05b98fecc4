/*
 * Filter that StoreViewModel applies to the VIP stream to drop empty Nullable values, so
 * VipStatusMapper, which calls requireValue, only ever sees present VipInformation.
 */
package purchase.store;

import app.db.Nullable;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Predicate;

import app.model.vip.VipInformation;

public final class ResultSuccessPredicate implements Predicate<Nullable<VipInformation>> {
    public static final ResultSuccessPredicate INSTANCE = new ResultSuccessPredicate();

    public ResultSuccessPredicate() {
    }

    @Override // io.reactivex.rxjava3.functions.Predicate
    public boolean test(Nullable<VipInformation> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.isPresent();
    }
}
