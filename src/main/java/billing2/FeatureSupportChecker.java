package billing2;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import billing.connection.BillingError;

import com.android.billingclient.api.BillingResult;

import com.android.billingclient.api.BillingClient;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

/**
 * Checks if a feature is supported by the Play Billing library.
 */
public final class FeatureSupportChecker {

    public static final FeatureSupportChecker INSTANCE = new FeatureSupportChecker();

    private FeatureSupportChecker() {}

    /**
     * When the connection state is not 2 (connected), this emits a BillingError with code -1. Otherwise the emitter gets true
     * only when the result code is 0. Any other value gives false, not an error.
     */
    private static void emitFeatureSupport(BillingClient billingClient, String feature, SingleEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // Connection state 2 means the client is connected.
        if (billingClient.getConnectionState() != 2) {
            synchronized(emitter) {
                emitter.onError(new BillingError(-1, "Billing Client is not connected!"));
                Unit unit = Unit.INSTANCE;
            }
        } else {
            BillingResult result = billingClient.isFeatureSupported(feature);
            Intrinsics.checkNotNullExpressionValue(result, "isFeatureSupported(...)");
            emitter.onSuccess(result.getResponseCode() == 0);
        }
    }

    /**
     * Checks if the specified feature is supported by the Play Billing library.
     *
     * @param billingClient A billing client instance
     * @param feature The name of the feature
     * @return a source that emits whether the feature is supported
     */
    public final Single checkFeatureSupport(final BillingClient billingClient, final String feature) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        Intrinsics.checkNotNullParameter(feature, "feature");
        Single single = Single.create(emitter -> emitFeatureSupport(billingClient, feature, emitter));
        Intrinsics.checkNotNullExpressionValue(single, "create(...)");
        return single;
    }
}
