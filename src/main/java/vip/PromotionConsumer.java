/*
 * Rx consumer that VipManager attaches to the VIP remove handler's stream; each emitted string is
 * passed on as the context of a queued promotion dialog.
 */
package vip;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Consumer;

public final class PromotionConsumer implements Consumer {
    public static final PromotionConsumer INSTANCE = new PromotionConsumer();

    @Override
    public void accept(Object p1) {
        onPromotionRequested((String) p1);
    }

    public final void onPromotionRequested(String context) {
        Intrinsics.checkNotNullParameter(context, "context");
        VipManager.showPromotionDialog(context);
    }
}
