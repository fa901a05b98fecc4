/*
 * Runs on each vipFlow value and empties VipManager's relay when there is no VIP information or
 * when the information reports VIP status.
 */
package vip;

import app.db.Nullable;

import app.model.vip.VipInformation;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import io.reactivex.rxjava3.functions.Consumer;

public final class VipStateResetConsumer implements Consumer {
    public static final VipStateResetConsumer INSTANCE = new VipStateResetConsumer();

    @Override
    public void accept(Object p1) {
        onVipStateChanged((Nullable) p1);
    }

    public final void onVipStateChanged(Nullable<VipInformation> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        // Short-circuits, so requireValue runs only on a non-empty value; information with
        // hasVipStatus false leaves relay unchanged.
        if (it.isNull() || it.requireValue().hasVipStatus()) {
            // Uses the lock shared by all writers to relay.
            synchronized (VipManager.getRelay()) {
                VipManager.getRelay().onNext(new Nullable<>(null));
                Unit unit = Unit.INSTANCE;
            }
        }
    }
}
