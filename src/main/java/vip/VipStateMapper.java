/*
 * Wraps each VipInformation from the status handler in a Nullable so it can be combined with the
 * empty values that vipFlow also carries.
 */
package vip;

import app.db.Nullable;

import app.model.vip.VipInformation;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Function;

public final class VipStateMapper implements Function {
    public static final VipStateMapper INSTANCE = new VipStateMapper();

    public final Nullable wrap(VipInformation vipInfo) {
        // A null from the status stream fails here instead of becoming an empty Nullable.
        Intrinsics.checkNotNullParameter(vipInfo, "it");
        return new Nullable<>(vipInfo);
    }

    @Override
    public Object apply(Object o) {
        return wrap((VipInformation) o);
    }
}
