/*
 * Describes a purchasable item by its product type and SKU, and builds an app-side ProductDetails
 * offer from Play Billing pricing.
 */
package app.billing;

import com.android.billingclient.api.ProductDetails;

public interface Product {
    app.billing.purchase.Product getProductType();

    String getSku();

    app.billing.ProductDetails toOffer(ProductDetails pricing);

    @Override
    String toString();
}
