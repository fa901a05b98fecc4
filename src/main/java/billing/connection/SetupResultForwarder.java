/*
 * Bridges one startConnection call to both its connection completable and the shared StateHolder:
 * each client callback first settles the emitter, unless it is disposed, then forwards the same
 * event to the holder.
 */
package billing.connection;

import kotlin.jvm.internal.Intrinsics;

import com.android.billingclient.api.BillingResult;

import com.android.billingclient.api.BillingClientStateListener;


public final class SetupResultForwarder implements BillingClientStateListener {
    final BillingConnector.StateHolder stateHolder;
    final SafeEmitter emitter;

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        if (billingResult.getResponseCode() == 0) {
            if (!emitter.isDisposed()) {
                emitter.onComplete();
            }
        } else if (!emitter.isDisposed()) {
            // The setup response code travels in the BillingError, so retryWithBackoff can judge
            // whether to retry.
            emitter.onError(new BillingError(billingResult.getResponseCode(), "Connection attempt failed!"));
        }
        stateHolder.onBillingSetupFinished(billingResult);
    }

    public SetupResultForwarder(SafeEmitter emitter, BillingConnector.StateHolder stateHolder) {
        this.emitter = emitter;
        this.stateHolder = stateHolder;
    }

    @Override
    public void onBillingServiceDisconnected() {
        if (!emitter.isDisposed()) {
            // A disconnect during setup fails the attempt with code -1, which retryWithBackoff
            // retries.
            emitter.onError(new BillingError(-1, "Connection attempt failed!"));
        }
        stateHolder.onBillingServiceDisconnected();
    }
}
