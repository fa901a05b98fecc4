/*
 * Empties VipManager's relay when the account moves to the logged-out state; VipManager subscribes
 * it to ConnectionManager's state stream.
 */
package vip;

import app.auth.AccountState;

import app.db.Nullable;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import io.reactivex.rxjava3.functions.Consumer;

public final class VipStateConsumer implements Consumer {
    public static final VipStateConsumer INSTANCE = new VipStateConsumer();

    @Override
    public void accept(Object p1) {
        onAccountStateChanged((AccountState) p1);
    }

    public final void onAccountStateChanged(AccountState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        // Both conditions must hold: a repeated logged-out state whose hasChanged is false leaves
        // relay alone.
        if (state.hasChanged() && state.isLoggedOut()) {
            // Uses the lock shared by all writers to relay.
            synchronized (VipManager.getRelay()) {
                VipManager.getRelay().onNext(new Nullable<>(null));
                Unit unit = Unit.INSTANCE;
            }
        }
    }
}
