package app.billing;

import app.billing.purchase.ProductId;

import h2.g_2;

/**
 * Offer source with a product type and SKU; toOffer turns it into ProductDetails using a pricing
 * value.
 */
public interface Product {
    ProductId getProductType();

    String getSku();

    ProductDetails toOffer(g_2 pricing);

    @Override
    String toString();
}
