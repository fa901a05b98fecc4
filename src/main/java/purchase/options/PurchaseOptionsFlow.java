/*
 * Builds the stream of OptionsState for the purchase options screen from three singleton sources:
 * product options from AppConfig, Play billing state and SMS code state. Once all three have
 * emitted, StateCombiner maps each latest triple to one state. Combined states are observed on the
 * Android main thread, and the stream opens with a loading state.
 */
package purchase.options;

import config.AppConfig;

import billing.BillingManager;
import billing.PlayOptionsState;

import billing.connection.BillingError;

import W8.SmsCodeManager;
import W8.SmsCodeState;

import app.db.Either;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Observable;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import io.reactivex.rxjava3.functions.Function3;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseOptionsFlow {
    public static final PurchaseOptionsFlow INSTANCE = new PurchaseOptionsFlow();
    /**
     * The sources are fetched once, when the class initialises, and every subscription shares
     * them.
     */
    public static final AppConfig productSource;
    public static final BillingManager playOptionsSource;
    public static final SmsCodeManager smsOptionsSource;

    static {
        productSource = AppConfig.getInstance();
        playOptionsSource = BillingManager.getInstance();
        smsOptionsSource = SmsCodeManager.getInstance();
    }

    public static final class StateCombiner implements Function3 {
        public static final StateCombiner INSTANCE = new StateCombiner();

        @Override
        public Object apply(Object productOptions, Object playState, Object smsState) {
            return combine((Either) productOptions, (PlayOptionsState) playState, (SmsCodeState) smsState);
        }

        /**
         * Checks in order. Loading wins if either Play or SMS is still loading. NotSupported
         * follows if both are unsupported and there are no product options. An error state follows
         * if nothing at all is available, and otherwise the options are merged into a loaded list.
         */
        public final OptionsState combine(Either either, PlayOptionsState payOptionsState, SmsCodeState smsCodeState) {
            boolean playNotSupported;
            boolean smsNotSupported;
            // A null left value counts as no product options.
            List list = (List) either.getLeft();
            if (list == null) {
                list = CollectionsKt.emptyList();
            }
            if (payOptionsState instanceof PlayOptionsState.Loading) {
                return new OptionsState.LoadingState(false, 1, null);
            }
            if (smsCodeState instanceof SmsCodeState.LoadingState) {
                return new OptionsState.LoadingState(false, 1, null);
            }
            if (PlayOptionsState.DEFAULT.isNotSupported(payOptionsState)) {
                playNotSupported = true;
            } else {
                playNotSupported = false;
            }
            if (SmsCodeState.Companion.isNotSupported(smsCodeState)) {
                smsNotSupported = true;
            } else {
                smsNotSupported = false;
            }
            // Product options alone are enough to skip NotSupported, even when both payment
            // sources are unsupported.
            if (playNotSupported && smsNotSupported && list.isEmpty()) {
                return new OptionsState.NotSupportedState(null, 1, null);
            }
            ArrayList playOptions = new ArrayList();
            ArrayList smsOptions = new ArrayList();
            if (payOptionsState instanceof PlayOptionsState.Success) {
                playOptions.addAll(((PlayOptionsState.Success) payOptionsState).getOptions());
            }
            if (smsCodeState instanceof SmsCodeState.SuccessState) {
                smsOptions.addAll(((SmsCodeState.SuccessState) smsCodeState).getOptions());
            }
            if (playOptions.isEmpty() && smsOptions.isEmpty() && list.isEmpty()) {
                // Reached only when nothing is available to show. An SMS error whose cause is not
                // NotSupportedError takes precedence: a ConnectionError cause becomes
                // ConnectivityError, and any other cause becomes ErrorState. Otherwise a Play
                // error is mapped first, then the remaining SMS error, and then the
                // developer-error fallback.
                boolean smsError = smsCodeState instanceof SmsCodeState.ErrorState;
                if (!smsError || ((SmsCodeState.ErrorState) smsCodeState).getCause() instanceof SmsCodeState.NotSupportedError) {
                    if (payOptionsState instanceof PlayOptionsState.Error) {
                        // A Play ConnectionError, or a BillingError whose response code is in the
                        // set below, becomes ConnectivityError. Any other Play throwable becomes
                        // ErrorState.
                        if (((PlayOptionsState.Error) payOptionsState).getThrowable() instanceof PlayOptionsState.ConnectionError) {
                            return new OptionsState.ConnectivityError(null, 1, null);
                        }
                        PlayOptionsState.Error error = (PlayOptionsState.Error) payOptionsState;
                        // These billing response codes count as connectivity problems.
                        return (!(error.getThrowable() instanceof BillingError) || !SetsKt.setOf(new Integer[]{6, -1, 2, 12}).contains(((BillingError) error.getThrowable()).getResponseCode())) ? new OptionsState.ErrorState(((PlayOptionsState.Error) payOptionsState).getThrowable()) : new OptionsState.ConnectivityError(null, 1, null);
                    } else if (smsError) {
                        // Only an SMS error caused by NotSupportedError reaches this branch,
                        // because other SMS errors took the outer else.
                        return new OptionsState.ErrorState(((SmsCodeState.ErrorState) smsCodeState).getCause());
                    } else {
                        // Fallback when no source supplies an error to show. It is reported
                        // through ErrorLogger and still returned as ErrorState.
                        Throwable th = new Throwable("Developer error! " + PurchaseOptionsFlow.class.getSimpleName() + " was not able to map state exhaustively!");
                        ErrorLogger.report(th);
                        return new OptionsState.ErrorState(th);
                    }
                } else if (((SmsCodeState.ErrorState) smsCodeState).getCause() instanceof SmsCodeState.ConnectionError) {
                    return new OptionsState.ConnectivityError(null, 1, null);
                } else {
                    return new OptionsState.ErrorState(((SmsCodeState.ErrorState) smsCodeState).getCause());
                }
            }
            // The order is SMS options, then product options, then Play options. For example, 2
            // SMS, 1 product and 3 Play options give a 6-item list with the SMS options at 0 and
            // 1.
            List options = CollectionsKt.plus(CollectionsKt.plus(CollectionsKt.toList(smsOptions), list), CollectionsKt.toList(playOptions));
            if (smsOptions.isEmpty()) {
                return new OptionsState.LoadedState(options, false, 0);
            }
            return new OptionsState.LoadedState(options, true, smsOptions.size());
        }
    }

    public final Observable observeState() {
        // combineLatest emits nothing until all three sources have emitted. The leading
        // LoadingState is added after observeOn, so it is delivered on the subscribing thread at
        // subscribe time.
        Observable state = Observable.combineLatest(productSource.observeProductOptions(), playOptionsSource.getOptionsStream(), smsOptionsSource.getStateObservable(), StateCombiner.INSTANCE).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).startWithItem(new OptionsState.LoadingState(false, 1, null));
        return state;
    }
}
