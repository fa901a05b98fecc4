package app.billing.purchase;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * A purchase Play reports as owned, with the product type it was queried under (Play's Purchase
 * does not say whether it is a subscription).
 */
public final class PurchaseData {
    private final Purchase googlePurchase;
    private final Product.ProductType type;
    private final Details details;

    public PurchaseData(Purchase googlePurchase, Product.ProductType type) {
        this.googlePurchase = googlePurchase;
        this.type = type;
        this.details = new Details(googlePurchase);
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

    public Details getDetails() {
        return details;
    }

    public String getPurchaseToken() {
        return googlePurchase.getPurchaseToken();
    }

    public List<String> getProductIds() {
        return googlePurchase.getProducts();
    }

    /** The first product of the purchase; a purchase made through this app holds one. */
    public String getProductId() {
        return googlePurchase.getProducts().get(0);
    }

    /** Play's state: 0 unspecified, 1 purchased, 2 pending. */
    public int getPurchaseState() {
        return googlePurchase.getPurchaseState();
    }

    public boolean isInApp() {
        return type == Product.ProductType.IN_APP;
    }

    public boolean isSubscription() {
        return type == Product.ProductType.SUBSCRIPTION;
    }

    public boolean isPending() {
        return googlePurchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
    }

    /** Purchased or pending: either way Play will not sell the product again. */
    public boolean isOwned() {
        int state = googlePurchase.getPurchaseState();
        return state == Purchase.PurchaseState.PURCHASED || state == Purchase.PurchaseState.PENDING;
    }

    @Override
    public String toString() {
        return "PurchaseData(products=" + getProductIds() + ", type=" + type + ", state=" + getPurchaseState() + ")";
    }

    /**
     * The figures of the purchase kept in the local record.
     */
    public static final class Details {
        private final Purchase purchase;

        Details(Purchase purchase) {
            this.purchase = purchase;
        }

        public int getQuantity() {
            return purchase.getQuantity();
        }

        public long getPurchaseTime() {
            return purchase.getPurchaseTime();
        }

        /**
         * The app never acknowledges purchases itself; the server does once it granted the
         * entitlement (PSP), so an acknowledged purchase has been granted.
         */
        public boolean isEntitlementGranted() {
            return purchase.isAcknowledged();
        }
    }
}
