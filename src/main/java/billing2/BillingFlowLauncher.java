/*
 * Launches a Play Billing purchase flow for one product option and exposes its single outcome as a
 * Maybe. launchBillingFlow2 builds the flow parameters from the option's pricing details, an
 * optional offer token and an optional account id, then starts the flow; only a failure to start
 * is reported there. The final outcome arrives through emitPurchases, emitCancellation or
 * emitError. Every mutator locks on the instance, so launching and each check-then-emit step run
 * one at a time against the shared subject.
 */
package billing2;

import io.reactivex.rxjava3.subjects.MaybeSubject;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import android.app.Activity;

import app.billing.ProductDetails;
import app.billing.offer.TokenPurchaseOption;

import app.db.ViewUtils;

import kotlin.jvm.internal.Intrinsics;

import billing.connection.BillingError;
import billing.connection.BillingResponses;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;

import java.util.List;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Reports the outcome of one billing flow through resultObservable. Each emit method returns early
 * once the subject has a value, has completed or has failed, so the first outcome wins and later ones are dropped.
 */
public final class BillingFlowLauncher {
    private final Activity activity;
    private final ProductDetails purchaseOption;
    private final String purchaseContext;
    /**
     * Holds the single outcome. Once it has succeeded, completed or failed it cannot change, and
     * that is the state the guards in the emit methods test.
     */
    private final MaybeSubject resultSubject;
    private final Maybe resultObservable;

    public BillingFlowLauncher(Activity activity, ProductDetails purchaseOption, String purchaseContext) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(purchaseOption, "purchaseOption");
        this.activity = activity;
        this.purchaseOption = purchaseOption;
        // Not null-checked. It is copied unchanged into each PurchasesResult and may be null
        // there.
        this.purchaseContext = purchaseContext;
        MaybeSubject subject = MaybeSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        resultSubject = subject;
        // Only the hidden view is exposed, so callers cannot push results. Outcomes enter
        // through emitError, emitPurchases and emitCancellation.
        Maybe observable = resultSubject.hide();
        Intrinsics.checkNotNullExpressionValue(observable, "hide(...)");
        resultObservable = observable;
    }

    public final String getPurchaseContext() {
        return purchaseContext;
    }

    public final Maybe getResultObservable() {
        return resultObservable;
    }

    @androidx.annotation.UiThread
    public final void launchBillingFlow2(BillingClient billingClient) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        // Shares the instance lock with the emit methods, so an error emitted for a failed launch
        // cannot interleave with another emit.
        synchronized (this) {
            BillingFlowParams.ProductDetailsParams.Builder detailsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
            com.android.billingclient.api.ProductDetails productDetails = purchaseOption.getPricing();
            // A missing pricing object throws to the caller before any flow starts, and the
            // subject is left untouched.
            if(productDetails == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = detailsBuilder.setProductDetails(productDetails);
            Intrinsics.checkNotNullExpressionValue(paramsBuilder, "setProductDetails(...)");
            ProductDetails option = purchaseOption;
            // Only a TokenPurchaseOption supplies an offer token. For any other option the product
            // parameters are built without one.
            String offerToken = (option instanceof TokenPurchaseOption)
                    ? ((TokenPurchaseOption) option).getOfferDetails().getOfferToken()
                    : null;
            if (offerToken != null)
                paramsBuilder.setOfferToken(offerToken);
            // Exactly one product goes into each flow.
            List list = CollectionsKt.listOf(paramsBuilder.build());
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(list);
            // The getter is read twice, and the null check below guards only the second read after
            // hasText accepted the first.
            if (ViewUtils.hasText(this.purchaseOption.getAccountId())) {
                String accountId = purchaseOption.getAccountId();
                if (accountId == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                builder.setObfuscatedAccountId(accountId);
            }
            BillingFlowParams params = builder.build();
            Intrinsics.checkNotNullExpressionValue(params, "build(...)");
            // The returned result only says whether the purchase screen could be started. The
            // purchase itself is not reported here.
            BillingResult launchResult = billingClient.launchBillingFlow(this.activity, params);
            Intrinsics.checkNotNullExpressionValue(launchResult, "launchBillingFlow(...)");
            if (launchResult.getResponseCode() != 0) {
                //If the response code is OK then we proceed normally, otherwise,
                // stop the flow and emit an error.
                emitError(new BillingError(launchResult.getResponseCode(), BillingResponses.getResponseName(launchResult.getResponseCode())));
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void emitError(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        synchronized (this) {
            // Example: a launch failure emitted here, followed later by emitCancellation, leaves
            // subscribers with the launch failure only, because the second call sees hasThrowable
            // and returns.
            if (resultSubject.hasValue())
                return;
            else if(resultSubject.hasComplete())
                return;
            else if (resultSubject.hasThrowable())
                return;
            resultSubject.onError(error);
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void emitPurchases(List<? extends Purchase> purchases) {
        synchronized (this) {
            if (resultSubject.hasValue())
                return;
            else if(resultSubject.hasComplete())
                return;
            else if (resultSubject.hasThrowable())
                return;
            // A null list completes the Maybe with no value, so subscribers get onComplete instead
            // of onSuccess. An empty but non-null list still succeeds with an empty
            // PurchasesResult.
            if(purchases == null) {
                resultSubject.onComplete();
                return;
            }
            resultSubject.onSuccess(new PurchasesResult(purchases, this.purchaseContext));
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void emitCancellation() {
        synchronized (this) {
            // Code 1 is the Play Billing user-canceled response code. emitError takes the same
            // lock again, which Java allows because monitors are reentrant.
            emitError(new BillingError(1, "User canceled the billing flow!"));
            Unit unit = Unit.INSTANCE;
        }
    }
}
