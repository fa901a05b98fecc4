package app.billing.playstore;

import java.util.Objects;

import account.AccountManager;

import app.billing.ProductDetails;
import app.billing.SmsCodeRequest;
import app.billing.purchase.Product;
import app.db.ViewUtils;
import app.icons.IconSource;

/**
 * A one-time Play Store product of the server's catalogue, joined with the pricing Play returned
 * for it. Its title is the price Play formats for the user's country.
 */
public class PlayStorePurchaseOption implements ProductDetails {
    private final Product productType;
    private final int sortOrder;
    private final String promoText;
    private final SmsCodeRequest request;
    private final IconSource icon;
    private final com.android.billingclient.api.ProductDetails pricing;

    public PlayStorePurchaseOption(Product productType, int sortOrder, String promoText, SmsCodeRequest request,
                                   IconSource icon, com.android.billingclient.api.ProductDetails pricing) {
        this.productType = productType;
        this.sortOrder = sortOrder;
        this.promoText = promoText;
        this.request = request;
        this.icon = icon;
        this.pricing = pricing;
    }

    @Override
    public Product getProductType() {
        return productType;
    }

    @Override
    public com.android.billingclient.api.ProductDetails getPricing() {
        return pricing;
    }

    /**
     * The one-time offer's price, or null when Play gave no one-time offer for the product.
     */
    @Override
    public String getFormattedPrice() {
        com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails offer = pricing.getOneTimePurchaseOfferDetails();
        return offer == null ? null : offer.getFormattedPrice();
    }

    /**
     * The signed-in account, read when the purchase is launched.
     */
    @Override
    public String getAccountId() {
        return AccountManager.getAccountId();
    }

    @Override
    public String getSku() {
        return productType.getProductId();
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public boolean isRecommended() {
        return ViewUtils.hasText(promoText);
    }

    @Override
    public String getTitle() {
        return getFormattedPrice();
    }

    @Override
    public String getSubtitle() {
        return promoText;
    }

    @Override
    public IconSource getIcon() {
        return icon;
    }

    @Override
    public SmsCodeRequest getRequest() {
        return request;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        PlayStorePurchaseOption o = (PlayStorePurchaseOption) other;
        return sortOrder == o.sortOrder && productType.equals(o.productType) && Objects.equals(promoText, o.promoText)
                && Objects.equals(request, o.request) && Objects.equals(icon, o.icon) && Objects.equals(pricing, o.pricing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productType, sortOrder, promoText, request, icon, pricing);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(product=" + productType + ", sortOrder=" + sortOrder + ", price=" + getFormattedPrice() + ")";
    }
}
