package app.billing.inapp;

import app.billing.Product;
import app.billing.ProductDetails;
import app.billing.SmsCodeRequest;
import app.billing.playstore.PlayStorePurchaseOption;
import app.icons.IconSource;

/**
 * A one-time Play product of the server's catalogue (PSBOC, PSBOST, PSBOC2, PSBOST2, PSBORUP) or of
 * a server-pushed purchase prompt, waiting for Play's pricing to become a purchase option.
 */
public final class InAppProductRequest implements Product {
    private final app.billing.purchase.Product productType;
    private final String promoText;
    private final int sortOrder;
    private final boolean available;
    private final SmsCodeRequest request;
    private final IconSource icon;
    private final String description;

    public InAppProductRequest(app.billing.purchase.Product productType, String promoText, int sortOrder, boolean available,
                               SmsCodeRequest request, IconSource icon, String description) {
        this.productType = productType;
        this.promoText = promoText;
        this.sortOrder = sortOrder;
        this.available = available;
        this.request = request;
        this.icon = icon;
        this.description = description;
    }

    @Override
    public app.billing.purchase.Product getProductType() {
        return productType;
    }

    @Override
    public String getSku() {
        return productType.getProductId();
    }

    /** Whether the server offers the product to this user now. */
    public boolean isAvailable() {
        return available;
    }

    /** The server's text sent with the product (tracking id, already-owned or prompt text). */
    public String getDescription() {
        return description;
    }

    @Override
    public ProductDetails toOffer(com.android.billingclient.api.ProductDetails pricing) {
        return new PlayStorePurchaseOption(productType, sortOrder, promoText, request, icon, pricing);
    }

    @Override
    public String toString() {
        return "InAppProductRequest(product=" + productType + ", sortOrder=" + sortOrder + ", available=" + available + ")";
    }
}
