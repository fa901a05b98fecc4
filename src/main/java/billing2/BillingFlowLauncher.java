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
import com.android.billingclient.api.ProductDetails;

import java.util.List;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Reports the outcome of one billing flow through resultObservable. Each emit method returns early
 * once E(), C() or D() holds on the subject, so the first outcome wins and later ones are dropped.
 */
public final class BillingFlowLauncher {
    private final Activity activity;
    private final ProductDetails purchaseOption;
    private final String purchaseContext;
    private final MaybeSubject resultSubject;
    private final Maybe resultObservable;

    public BillingFlowLauncher(Activity activity, ProductDetails purchaseOption, String purchaseContext) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(purchaseOption, "purchaseOption");
        this.activity = activity;
        this.purchaseOption = purchaseOption;
        this.purchaseContext = purchaseContext;
        MaybeSubject subject = MaybeSubject.B();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        resultSubject = subject;
        // Only the value from o() is exposed, so callers cannot push results. Outcomes enter
        // through emitError, emitPurchases and emitCancellation.
        Maybe observable = resultSubject.o();
        Intrinsics.checkNotNullExpressionValue(observable, "hide(...)");
        resultObservable = observable;
    }

    public final String getPurchaseContext() {
        return purchaseContext;
    }

    public final Maybe getResultObservable() {
        return resultObservable;
    }

    @e5.d_2
    public final void launchBillingFlow2(BillingClient billingClient) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        synchronized (this) {
            BillingFlowParams.b_2.a_2 detailsBuilder = BillingFlowParams.b_2.a();
            ProductDetails productDetails = purchaseOption.getPricing();
            // The launch params cannot be built without pricing. A null value throws before the
            // client is called.
            if(productDetails == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            BillingFlowParams.b_2.a_2 paramsBuilder = detailsBuilder.c(productDetails);
            Intrinsics.checkNotNullExpressionValue(paramsBuilder, "setProductDetails(...)");
            ProductDetails option = purchaseOption;
            // Only a TokenPurchaseOption carries an offer token. Other options are launched
            // without one.
            String offerToken = (option instanceof TokenPurchaseOption)
                    ? ((TokenPurchaseOption) option).getOfferDetails().getOfferToken()
                    : null;
            if (offerToken != null)
                paramsBuilder.b(offerToken);
            List list = CollectionsKt.listOf(paramsBuilder.a());
            BillingFlowParams.a_2 builder = BillingFlowParams.a().c(list);
            // The account id is set only when hasText accepts it. The getter is called again, so
            // that second result is still checked for null.
            if (ViewUtils.hasText(this.purchaseOption.getAccountId())) {
                String accountId = purchaseOption.getAccountId();
                if (accountId == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                builder.b(accountId);
            }
            BillingFlowParams params = builder.a();
            Intrinsics.checkNotNullExpressionValue(params, "build(...)");
            // A successful launch emits nothing here. The outcome arrives later through
            // emitPurchases, emitError or emitCancellation.
            BillingResult launchResult = billingClient.c(this.activity, params);
            Intrinsics.checkNotNullExpressionValue(launchResult, "launchBillingFlow(...)");
            if (launchResult.b() != 0) {
                //If the response code is OK then we proceed normally, otherwise,
                // stop the flow and emit an error.
                emitError(new BillingError(launchResult.b(), BillingResponses.getResponseName(launchResult.b())));
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void emitError(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        synchronized (this) {
            if (resultSubject.E())
                return;
            else if(resultSubject.C())
                return;
            else if (resultSubject.D())
                return;
            resultSubject.onError(error);
            Unit unit = Unit.INSTANCE;
        }
    }

    public final void emitPurchases(List<? extends Purchase> purchases) {
        synchronized (this) {
            if (resultSubject.E())
                return;
            else if(resultSubject.C())
                return;
            else if (resultSubject.D())
                return;
            // A null list completes the subject with no value, instead of emitting an empty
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
            // This reuses emitError, so a cancellation is also dropped once an outcome was sent.
            // Taking the lock again inside it is allowed because Java monitors are reentrant.
            emitError(new BillingError(1, "User canceled the billing flow!"));
            Unit unit = Unit.INSTANCE;
        }
    }
}
