package app.billing.store;

import purchase.options.PurchaseOption;

/**
 * A store option backed by a product of the server's catalogue (PSBOG): a Play Store product
 * ({@link app.billing.ProductDetails}) or an offer paid another way
 * ({@link app.billing.gostore.GoStoreOffer}).
 */
public interface GoStorePurchaseOption extends PurchaseOption {

    /** The product id the server and Play know the product by. */
    String getSku();

    /** The position in the catalogue; options are listed by ascending order. */
    int getSortOrder();

    /** True when the server highlights the option with a promotion text. */
    boolean isRecommended();
}
