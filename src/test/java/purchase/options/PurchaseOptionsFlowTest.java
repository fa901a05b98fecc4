package purchase.options;

import static org.junit.Assert.assertTrue;

import java.util.Collections;

import W8.SmsCodeState;

import app.db.Either;

import billing.PlayOptionsState;
import billing.connection.BillingError;

import org.junit.Test;

/**
 * The store's state from its three sources (the catalogue, Play billing, SMS codes): loading wins,
 * a device with neither billing nor SMS shows "not supported", and a lost billing connection
 * shows the connectivity error rather than a failure.
 */
public class PurchaseOptionsFlowTest {

    private static OptionsState combine(PlayOptionsState play, SmsCodeState sms) {
        return PurchaseOptionsFlow.StateCombiner.INSTANCE.combine(
                new Either<>(Collections.emptyList(), null), play, sms);
    }

    @Test
    public void storeStateFollowsItsSources() {
        SmsCodeState smsNotSupported = new SmsCodeState.ErrorState(new SmsCodeState.NotSupportedError());

        assertTrue(combine(new PlayOptionsState.Loading(), smsNotSupported) instanceof OptionsState.LoadingState);
        assertTrue(combine(new PlayOptionsState.Error(new BillingError(3, "unavailable")), smsNotSupported)
                instanceof OptionsState.NotSupportedState);
        assertTrue(combine(new PlayOptionsState.Error(new BillingError(2, "service unavailable")), smsNotSupported)
                instanceof OptionsState.ConnectivityError);
        assertTrue(combine(new PlayOptionsState.Error(new BillingError(5, "developer error")), smsNotSupported)
                instanceof OptionsState.ErrorState);
    }
}
