/*
 * Rx consumer that VipManager attaches to the VIP info handler's stream; it hands each message to
 * the shared info-message queue.
 */
package vip;

import app.contacts.InfoMessageQueue;

import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.vip.info.VipInfoMessage;

import io.reactivex.rxjava3.functions.Consumer;

public final class VipInfoConsumer implements Consumer {
    public static final VipInfoConsumer INSTANCE = new VipInfoConsumer();

    @Override
    public void accept(Object p1) {
        showInfo((VipInfoMessage) p1);
    }

    public final void showInfo(VipInfoMessage message) {
        // A null message fails here, before anything is queued.
        Intrinsics.checkNotNullParameter(message, "message");
        InfoMessageQueue.getInstance().enqueue(message);
    }
}
