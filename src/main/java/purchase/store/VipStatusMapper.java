package purchase.store;

import data.OptionalValue;

import kotlin.jvm.internal.Intrinsics;

import o7.g_2;

import app.model.vip.VipInformation;
import app.model.vip.VipStatus;

public final class VipStatusMapper implements g_2<OptionalValue<VipInformation>, VipStatus> {
    public static final VipStatusMapper INSTANCE = new VipStatusMapper();

    public VipStatusMapper() {
    }

    @Override // o7.g_2
    public VipStatus apply(OptionalValue<VipInformation> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.requireValue().getVip();
    }
}
