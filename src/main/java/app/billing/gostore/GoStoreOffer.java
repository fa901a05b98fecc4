package app.billing.gostore;

import java.util.Objects;

import app.billing.SmsCodeRequest;
import app.billing.store.GoStorePurchaseOption;
import app.db.ViewUtils;
import app.icons.IconSource;

/**
 * An offer of the server's catalogue (PSBOC2, PSBOST2) that is not paid through Play: its request's
 * action opens a link, copies a wallet address or sends an SMS.
 */
public final class GoStoreOffer implements GoStorePurchaseOption {
    private final String sku;
    private final int sortOrder;
    private final boolean available;
    private final String title;
    private final String subtitle;
    private final String fallbackTitle;
    private final String billingCycle;
    private final SmsCodeRequest request;
    private final IconSource icon;

    public GoStoreOffer(String sku, int sortOrder, boolean available, String title, String subtitle, String fallbackTitle,
                        String billingCycle, SmsCodeRequest request, IconSource icon) {
        this.sku = sku;
        this.sortOrder = sortOrder;
        this.available = available;
        this.title = title;
        this.subtitle = subtitle;
        this.fallbackTitle = fallbackTitle;
        this.billingCycle = billingCycle;
        this.request = request;
        this.icon = icon;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    /** Whether the server offers it to this user now. */
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isRecommended() {
        return ViewUtils.hasText(subtitle);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getFallbackTitle() {
        return fallbackTitle;
    }

    @Override
    public String getBillingCycle() {
        return billingCycle;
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
        if (!(other instanceof GoStoreOffer)) {
            return false;
        }
        GoStoreOffer o = (GoStoreOffer) other;
        return sortOrder == o.sortOrder && available == o.available && Objects.equals(sku, o.sku) && Objects.equals(title, o.title)
                && Objects.equals(subtitle, o.subtitle) && Objects.equals(fallbackTitle, o.fallbackTitle)
                && Objects.equals(billingCycle, o.billingCycle) && Objects.equals(request, o.request) && Objects.equals(icon, o.icon);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sku, sortOrder, available, title, subtitle, fallbackTitle, billingCycle, request, icon);
    }

    @Override
    public String toString() {
        return "GoStoreOffer(sku=" + sku + ", sortOrder=" + sortOrder + ", title=" + title + ")";
    }
}
