package app.billing;

import app.billing.store.GoStorePurchaseOption;

/**
 * A purchase option that also carries its product type and pricing.
 */
public interface ProductDetails extends GoStorePurchaseOption {
    app.billing.purchase.Product getProductType();

    com.android.billingclient.api.ProductDetails getPricing();

    String getFormattedPrice();

    /** The account id handed to Play to tie the purchase to the user, or null. */
    String getAccountId();
}
