package app.billing.offer;

import java.util.List;

import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;

import app.billing.SmsCodeRequest;
import app.billing.playstore.PlayStorePurchaseOption;
import app.billing.purchase.Product;
import app.icons.IconSource;

import purchase.options.AlreadyOwnedOption;

/**
 * A Play Store subscription: bought through one of its offers, whose token the billing flow
 * needs. Its price and billing cycle are those of the offer's last (recurring) pricing phase.
 */
public final class TokenPurchaseOption extends PlayStorePurchaseOption implements AlreadyOwnedOption {
    private final SubscriptionOfferDetails offerDetails;
    private final boolean vipOnly;

    public TokenPurchaseOption(Product productType, int sortOrder, String promoText, boolean vipOnly, SmsCodeRequest request,
                               IconSource icon, com.android.billingclient.api.ProductDetails pricing,
                               SubscriptionOfferDetails offerDetails) {
        super(productType, sortOrder, promoText, request, icon, pricing);
        this.vipOnly = vipOnly;
        this.offerDetails = offerDetails;
    }

    public SubscriptionOfferDetails getOfferDetails() {
        return offerDetails;
    }

    private PricingPhase recurringPhase() {
        List<PricingPhase> phases = offerDetails.getPricingPhases().getPricingPhaseList();
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    @Override
    public String getFormattedPrice() {
        PricingPhase phase = recurringPhase();
        return phase == null ? null : phase.getFormattedPrice();
    }

    /** The ISO 8601 period of the recurring phase, e.g. "P1M". */
    @Override
    public String getBillingCycle() {
        PricingPhase phase = recurringPhase();
        return phase == null ? null : phase.getBillingPeriod();
    }

    @Override
    public boolean isVipOnly() {
        return vipOnly;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && vipOnly == ((TokenPurchaseOption) other).vipOnly
                && offerDetails.getOfferToken().equals(((TokenPurchaseOption) other).offerDetails.getOfferToken());
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + offerDetails.getOfferToken().hashCode();
    }
}
