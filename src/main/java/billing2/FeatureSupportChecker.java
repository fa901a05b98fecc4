package billing2;

import M7.x_2;

import b8.m_2;

import billing.connection.BillingError;

import com.android.billingclient.api.BillingResult;

import h2.a_2;

import l7.t_2;
import l7.u_2;

/**
 * Checks if a feature is supported by the Play Billing library.
 */
public final class FeatureSupportChecker {

    public static final FeatureSupportChecker INSTANCE = new FeatureSupportChecker();

    private FeatureSupportChecker() {}

    /**
     * When a() is not 2, this emits a BillingError with code -1. Otherwise the emitter gets true
     * only when b() of the result is 0. Any other value gives false, not an error.
     */
    private static void emitFeatureSupport(a_2 billingClient, String feature, u_2 emitter) {
        m_2.e(emitter, "emitter");
        // Connection state 2 means the client is connected.
        if (billingClient.a() != 2) {
            synchronized(emitter) {
                emitter.onError(new BillingError(-1, "Billing Client is not connected!"));
                x_2 unit = x_2.a;
            }
        } else {
            BillingResult result = billingClient.b(feature);
            m_2.d(result, "isFeatureSupported(...)");
            emitter.onSuccess(result.b() == 0);
        }
    }

    /**
     * Checks if the specified feature is supported by the Play Billing library.
     *
     * @param billingClient A billing client instance
     * @param feature The name of the feature
     * @return a source that emits whether the feature is supported
     */
    public final t_2 checkFeatureSupport(final a_2 billingClient, final String feature) {
        m_2.e(billingClient, "billingClient");
        m_2.e(feature, "feature");
        t_2 single = t_2.f(emitter -> emitFeatureSupport(billingClient, feature, emitter));
        m_2.d(single, "create(...)");
        return single;
    }
}
