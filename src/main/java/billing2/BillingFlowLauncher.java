package billing2;

import I7.c_2;

import M7.x_2;

import N7.p_2;

import android.app.Activity;

import app.billing.ProductDetails;
import app.billing.offer.TokenPurchaseOption;

import app.db.ViewUtils;

import b8.m_2;

import billing.connection.BillingError;
import billing.connection.BillingResponses;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import h2.a_2;
import h2.d_2;
import h2.g_2;

import java.util.List;

import l7.i_2;

/**
 * Reports the outcome of one billing flow through resultObservable. Each emit method returns early
 * once E(), C() or D() holds on the subject, so the first outcome wins and later ones are dropped.
 */
public final class BillingFlowLauncher {
    private final Activity activity;
    private final ProductDetails purchaseOption;
    private final String purchaseContext;
    private final c_2 resultSubject;
    private final i_2 resultObservable;

    public BillingFlowLauncher(Activity activity, ProductDetails purchaseOption, String purchaseContext) {
        m_2.e(activity, "activity");
        m_2.e(purchaseOption, "purchaseOption");
        this.activity = activity;
        this.purchaseOption = purchaseOption;
        this.purchaseContext = purchaseContext;
        c_2 subject = c_2.B();
        m_2.d(subject, "create(...)");
        resultSubject = subject;
        // Only the value from o() is exposed, so callers cannot push results. Outcomes enter
        // through emitError, emitPurchases and emitCancellation.
        i_2 observable = resultSubject.o();
        m_2.d(observable, "hide(...)");
        resultObservable = observable;
    }

    public final String getPurchaseContext() {
        return purchaseContext;
    }

    public final i_2 getResultObservable() {
        return resultObservable;
    }

    @e5.d_2
    public final void launchBillingFlow2(a_2 billingClient) {
        m_2.e(billingClient, "billingClient");
        synchronized (this) {
            d_2.b_2.a_2 detailsBuilder = d_2.b_2.a();
            g_2 productDetails = purchaseOption.getPricing();
            // The launch params cannot be built without pricing. A null value throws before the
            // client is called.
            if(productDetails == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            d_2.b_2.a_2 paramsBuilder = detailsBuilder.c(productDetails);
            m_2.d(paramsBuilder, "setProductDetails(...)");
            ProductDetails option = purchaseOption;
            // Only a TokenPurchaseOption carries an offer token. Other options are launched
            // without one.
            String offerToken = (option instanceof TokenPurchaseOption)
                    ? ((TokenPurchaseOption) option).getOfferDetails().getOfferToken()
                    : null;
            if (offerToken != null)
                paramsBuilder.b(offerToken);
            List list = p_2.d(paramsBuilder.a());
            d_2.a_2 builder = d_2.a().c(list);
            // The account id is set only when hasText accepts it. The getter is called again, so
            // that second result is still checked for null.
            if (ViewUtils.hasText(this.purchaseOption.getAccountId())) {
                String accountId = purchaseOption.getAccountId();
                if (accountId == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                builder.b(accountId);
            }
            d_2 params = builder.a();
            m_2.d(params, "build(...)");
            // A successful launch emits nothing here. The outcome arrives later through
            // emitPurchases, emitError or emitCancellation.
            BillingResult launchResult = billingClient.c(this.activity, params);
            m_2.d(launchResult, "launchBillingFlow(...)");
            if (launchResult.b() != 0) {
                //If the response code is OK then we proceed normally, otherwise,
                // stop the flow and emit an error.
                emitError(new BillingError(launchResult.b(), BillingResponses.getResponseName(launchResult.b())));
            }
            x_2 unit = x_2.a;
        }
    }

    public final void emitError(Throwable error) {
        m_2.e(error, "error");
        synchronized (this) {
            if (resultSubject.E())
                return;
            else if(resultSubject.C())
                return;
            else if (resultSubject.D())
                return;
            resultSubject.onError(error);
            x_2 unit = x_2.a;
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
            x_2 unit = x_2.a;
        }
    }

    public final void emitCancellation() {
        synchronized (this) {
            // This reuses emitError, so a cancellation is also dropped once an outcome was sent.
            // Taking the lock again inside it is allowed because Java monitors are reentrant.
            emitError(new BillingError(1, "User canceled the billing flow!"));
            x_2 unit = x_2.a;
        }
    }
}
