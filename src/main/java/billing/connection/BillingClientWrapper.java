package billing.connection;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.billing.Product;
import app.billing.ProductDetails;
import app.billing.purchase.PurchaseData;

import billing2.BillingFlowLauncher;
import billing2.ProductDetailsFetcher;
import billing2.PurchasesResult;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.PublishSubject;

import logging.ErrorLogger;

/**
 * The app's Play billing client: product details, owned purchases and the purchase flow, each run
 * through {@link BillingConnector} once the client is connected. The listener hears setup results
 * and, after setup and after every purchase, the full list of owned purchases.
 */
public final class BillingClientWrapper extends BillingConnector {

    /**
     * Receives what the billing client reports, on the thread that reported it.
     */
    public interface Listener {
        void onPurchasesUpdated(List<PurchaseData> allOwnedPurchases);

        void onSetupFinished();

        void onSetupFailed(int responseCode);
    }

    private final Listener listener;
    private final PublishSubject<PurchasesResult> purchaseUpdates = PublishSubject.create();
    private volatile BillingFlowLauncher currentLauncher;

    @SuppressLint("CheckResult")
    @SuppressWarnings("unchecked")
    public BillingClientWrapper(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        ((Observable<ConnectionState>) getConnectionState()).subscribe(this::onConnectionState);
    }

    private void onConnectionState(ConnectionState state) {
        if (state.isConnected()) {
            listener.onSetupFinished();
            refreshOwnedPurchases();
        } else if (state.getErrorCode() != null) {
            listener.onSetupFailed(state.getErrorCode());
        }
    }

    @SuppressLint("CheckResult")
    private void refreshOwnedPurchases() {
        queryPurchases().subscribe(listener::onPurchasesUpdated,
                error -> ErrorLogger.report(new Throwable("Could not query the owned purchases!", error)));
    }

    /** The purchases of each completed purchase flow, with the flow's purchase context. */
    public Observable<PurchasesResult> purchaseUpdates() {
        return purchaseUpdates.hide();
    }

    /**
     * Completes the flow launched last: code 0 hands over the purchases, 1 is a cancellation, any
     * other code an error. Purchases also go to purchaseUpdates, and the owned purchases are
     * queried again.
     */
    @Override
    public void handlePurchases(BillingResult billingResult, List<? extends Purchase> purchases) {
        BillingFlowLauncher launcher = currentLauncher;
        int code = billingResult.getResponseCode();
        if (code == 0) {
            List<Purchase> list = purchases == null ? Collections.emptyList() : new ArrayList<>(purchases);
            if (launcher != null) {
                launcher.emitPurchases(list);
            }
            purchaseUpdates.onNext(new PurchasesResult(list, launcher == null ? null : launcher.getPurchaseContext()));
            refreshOwnedPurchases();
        } else if (launcher != null) {
            if (code == 1) {
                launcher.emitCancellation();
            } else {
                launcher.emitError(new BillingError(code, BillingResponses.getResponseName(code)));
            }
        }
    }

    /**
     * Launches the Play purchase screen on the main thread; the result is the flow's purchases, or
     * a BillingError (code 1 when the user cancels).
     */
    @SuppressWarnings("unchecked")
    public Maybe<PurchasesResult> launchBillingFlow(Activity activity, ProductDetails details, String purchaseContext) {
        BillingFlowLauncher launcher = new BillingFlowLauncher(activity, details, purchaseContext);
        Maybe<Object> launch = execute(client -> Completable.fromAction(() -> {
            currentLauncher = launcher;
            launcher.launchBillingFlow2((BillingClient) client);
        }).subscribeOn(AndroidSchedulers.mainThread()).toMaybe());
        return launch.ignoreElement().andThen((Maybe<PurchasesResult>) launcher.getResultObservable());
    }

    /** The Play pricing of the given catalogue products, as purchase options. */
    @SuppressWarnings("unchecked")
    public Single<List<ProductDetails>> querySkuDetailsList(List<? extends Product> requests) {
        Maybe<List<ProductDetails>> details = execute(client ->
                new ProductDetailsFetcher((BillingClient) client, requests).queryProductDetails().toMaybe());
        return details.toSingle();
    }

    public Single<List<ProductDetails>> querySkuDetails(Product request) {
        return querySkuDetailsList(Collections.singletonList(request));
    }

    /** Every purchase Play reports as owned, in-app products first, then subscriptions. */
    @SuppressWarnings("unchecked")
    public Single<List<PurchaseData>> queryPurchases() {
        Maybe<List<PurchaseData>> purchases = execute(client -> Single.zip(
                queryPurchases((BillingClient) client, app.billing.purchase.Product.ProductType.IN_APP),
                queryPurchases((BillingClient) client, app.billing.purchase.Product.ProductType.SUBSCRIPTION),
                (inApp, subscriptions) -> {
                    List<PurchaseData> all = new ArrayList<>(inApp);
                    all.addAll(subscriptions);
                    return all;
                }).toMaybe());
        return purchases.toSingle();
    }

    private static Single<List<PurchaseData>> queryPurchases(BillingClient client, app.billing.purchase.Product.ProductType type) {
        return Single.create(emitter -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(type.getValue()).build(),
                (result, list) -> {
                    if (result.getResponseCode() != 0) {
                        emitter.tryOnError(new BillingError(result.getResponseCode(),
                                BillingResponses.getResponseName(result.getResponseCode())));
                        return;
                    }
                    List<PurchaseData> purchases = new ArrayList<>();
                    for (Purchase purchase : list) {
                        purchases.add(new PurchaseData(purchase, type));
                    }
                    emitter.onSuccess(purchases);
                }));
    }
}
