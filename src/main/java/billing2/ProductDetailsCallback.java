/*
 * Bridges the Play Billing product-details listener to an RxJava ObservableEmitter used by
 * ProductDetailsFetcher. A response code of 0 pushes the whole details list as one onNext item.
 * Any other code ends the stream with a BillingError carrying the code, its name and the library's
 * debug message.
 */
package billing2;

import kotlin.jvm.internal.Intrinsics;

import billing.connection.BillingError;
import billing.connection.BillingResponses;

import com.android.billingclient.api.BillingResult;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

import io.reactivex.rxjava3.core.ObservableEmitter;

public final class ProductDetailsCallback implements ProductDetailsResponseListener {
    final ObservableEmitter emitter;

    public ProductDetailsCallback(final ObservableEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onProductDetailsResponse(final BillingResult result, final List<ProductDetails> productDetails) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(productDetails, "productDetails");
        int responseCode = result.getResponseCode();
        String responseName = BillingResponses.getResponseName(responseCode);
        if(responseCode != 0) {
            ObservableEmitter singleEmitter = emitter;
            Intrinsics.checkNotNull(singleEmitter);
            synchronized(singleEmitter) {
                // tryOnError drops the error quietly if the stream is already disposed or
                // terminated, rather than routing it to RxJava's global error handler.
                emitter.tryOnError((Throwable) (new BillingError(responseCode, responseName
                        + ". Debug Message: " + result.getDebugMessage())));
            }
        } else {
            // No onComplete follows. The fetcher takes just this first item.
            emitter.onNext(productDetails);
        }
    }
}
