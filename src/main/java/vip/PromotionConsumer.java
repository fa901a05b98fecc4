package vip;

import internal.Intrinsics;

import functions.Consumer;

/**
 * Turns each promotion request's context string into a queued promotion dialog.
 */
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
