/*
 * Extracts the VipStatus from a present VipInformation for StoreViewModel's VIP stream. It relies
 * on ResultSuccessPredicate running first, because requireValue is called on the input without a
 * check.
 */
package purchase.store;

import app.db.Nullable;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Function;

import app.model.vip.VipInformation;
import app.model.vip.VipStatus;

public final class VipStatusMapper implements Function<Nullable<VipInformation>, VipStatus> {
    public static final VipStatusMapper INSTANCE = new VipStatusMapper();

    public VipStatusMapper() {
    }

    @Override // io.reactivex.rxjava3.functions.Function
    public VipStatus apply(Nullable<VipInformation> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.requireValue().getVip();
    }
}
