package app.billing.purchase;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * A purchase as Google Play reports it, with the product type it was queried under.
 */
public final class PurchaseData {
    private final Purchase googlePurchase;
    private final Product.ProductType type;

    public PurchaseData(Purchase googlePurchase, Product.ProductType type) {
        this.googlePurchase = googlePurchase;
        this.type = type;
    }

    public Purchase getGooglePurchase() {
        return googlePurchase;
    }

    public Product.ProductType getType() {
        return type;
    }

    public String getToken() {
        return googlePurchase.getPurchaseToken();
    }

    public String getPurchaseToken() {
        return googlePurchase.getPurchaseToken();
    }

    public List<String> getProductIds() {
        return googlePurchase.getProducts();
    }

    /** The first of the purchase's product ids. */
    public String getProductId() {
        return googlePurchase.getProducts().get(0);
    }

    public int getPurchaseState() {
        return googlePurchase.getPurchaseState();
    }

    public boolean isPending() {
        return googlePurchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
    }

    /** Bought or awaiting payment: either way the product may not be bought again. */
    public boolean isOwned() {
        int state = googlePurchase.getPurchaseState();
        return state == Purchase.PurchaseState.PURCHASED || state == Purchase.PurchaseState.PENDING;
    }

    public boolean isInApp() {
        return type == Product.ProductType.IN_APP;
    }

    public boolean isSubscription() {
        return type == Product.ProductType.SUBSCRIPTION;
    }
}
