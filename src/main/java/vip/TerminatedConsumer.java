/*
 * Pushes each VIP-terminated event into VipManager's shared relay, wrapped in a Nullable, so that
 * infoFlow subscribers receive it.
 */
package vip;

import app.db.Nullable;

import app.vip.VipTerminated;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import io.reactivex.rxjava3.functions.Consumer;

public final class TerminatedConsumer implements Consumer {
    public static final TerminatedConsumer INSTANCE = new TerminatedConsumer();

    @Override
    public void accept(Object p1) {
        onTerminated((VipTerminated) p1);
    }

    public final void onTerminated(VipTerminated terminated) {
        Intrinsics.checkNotNullParameter(terminated, "terminated");
        // A Subject's onNext must not be called concurrently. Every writer to the relay (this
        // class, clearVipState, VipStateConsumer and VipStateResetConsumer) locks the relay
        // itself.
        synchronized (VipManager.getRelay()) {
            VipManager.getRelay().onNext(new Nullable<>(terminated));
            Unit unit = Unit.INSTANCE;
        }
    }
}
