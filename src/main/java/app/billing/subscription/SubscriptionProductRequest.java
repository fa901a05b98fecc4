package app.billing.subscription;

import java.util.List;

import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import app.billing.Product;
import app.billing.ProductDetails;
import app.billing.SmsCodeRequest;
import app.billing.offer.TokenPurchaseOption;
import app.icons.IconSource;

/**
 * A Play subscription of the server's catalogue (PSBOSU, PSBORUPSU) or of a server-pushed purchase
 * prompt, waiting for Play's pricing to become a purchase option.
 */
public final class SubscriptionProductRequest implements Product {
    private final app.billing.purchase.Product productType;
    private final String promoText;
    private final int sortOrder;
    private final boolean available;
    private final boolean vipOnly;
    private final SmsCodeRequest request;
    private final IconSource icon;
    private final String description;

    public SubscriptionProductRequest(app.billing.purchase.Product productType, String promoText, int sortOrder, boolean available,
                                      boolean vipOnly, SmsCodeRequest request, IconSource icon, String description) {
        this.productType = productType;
        this.promoText = promoText;
        this.sortOrder = sortOrder;
        this.available = available;
        this.vipOnly = vipOnly;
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

    /** Whether the server offers the subscription to this user now. */
    public boolean isAvailable() {
        return available;
    }

    /** The server's text sent with the product (tracking id, already-owned or prompt text). */
    public String getDescription() {
        return description;
    }

    /**
     * Uses the first offer Play lists for the subscription; a subscription without offers cannot
     * be bought, so it fails here.
     */
    @Override
    public ProductDetails toOffer(com.android.billingclient.api.ProductDetails pricing) {
        List<SubscriptionOfferDetails> offers = pricing.getSubscriptionOfferDetails();
        if (offers == null || offers.isEmpty()) {
            throw new IllegalArgumentException("Subscription " + getSku() + " has no offer!");
        }
        return new TokenPurchaseOption(productType, sortOrder, promoText, vipOnly, request, icon, pricing, offers.get(0));
    }

    @Override
    public String toString() {
        return "SubscriptionProductRequest(product=" + productType + ", sortOrder=" + sortOrder + ", available=" + available + ")";
    }
}
