package purchase.options;

import app.billing.SmsCodeRequest;
import app.icons.IconSource;

/**
 * One way to buy something in the store (credits, VIP or a star level): a Play Store product, a
 * store offer from the server or an SMS code. The options list shows its title, subtitle and icon;
 * an option with a request opens the details screen first.
 */
public interface PurchaseOption {

    /** The label of the option (for Play products, the price); may be null. */
    String getTitle();

    /** Extra text shown after the title; may be null. */
    String getSubtitle();

    IconSource getIcon();

    /** The offer details shown before buying, or null when the option is bought from the list. */
    SmsCodeRequest getRequest();

    /** Shown in place of a missing title on the details screen. */
    default String getFallbackTitle() {
        return null;
    }

    /** How often a subscription renews, or null for one-time purchases. */
    default String getBillingCycle() {
        return null;
    }

    /** True for an offer a VIP member cannot buy again (the VIP subscription). */
    default boolean isVipOnly() {
        return false;
    }
}
