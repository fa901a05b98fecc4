package app.billing;

import app.billing.purchase.ProductId;
import app.billing.store.GoStorePurchaseOption;

import h2.g_2;

/**
 * A purchase option that also carries its product type and pricing.
 */
public interface ProductDetails extends GoStorePurchaseOption {
    ProductId getProductType();

    g_2 getPricing();
}
