/*
 * RxJava error callback for the mobile-number verification request that turns any throwable into a
 * queued failure alert built from the activity's strings.
 */
package im.twogo.godroid.vip.verification;

import app.contacts.InfoMessageQueue;

import app.resources.StringResources;

import io.reactivex.rxjava3.functions.Consumer;

import app.db.AlertAction;

public final class VerificationErrorConsumer implements Consumer {
    public final VipMobileNumberVerificationActivity activity;

    public VerificationErrorConsumer(VipMobileNumberVerificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object o) {
        handleError((Throwable) o);
    }

    /**
     * The throwable's type and message are ignored; both alert texts always come from fixed string
     * resources.
     */
    public final void handleError(Throwable error) {
        InfoMessageQueue.getInstance().enqueue(new AlertAction(this.activity.getString(StringResources.general_error), this.activity.getString(StringResources.vip_verify_mobile_number_failed)));
    }
}
