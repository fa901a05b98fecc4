package app.billing;

import app.billing.purchase.ProductId;
import app.billing.store.GoStorePurchaseOption;

import com.android.billingclient.api.ProductDetails;

/**
 * A purchase option that also carries its product type and pricing.
 */
public interface ProductDetails extends GoStorePurchaseOption {
    ProductId getProductType();

    ProductDetails getPricing();
}
