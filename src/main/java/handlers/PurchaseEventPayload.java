package handlers;

/**
 * A purchase the server asks the client to offer ("SBP"): either a Play product to buy from a
 * prompt, or a redirect to the GoCredits store whose text is the prompt's message.
 */
public final class PurchaseEventPayload {
    private final boolean goCreditsRedirect;
    private final boolean inApp;
    private final String sku;
    private final String title;
    private final String text;
    private final String positiveLabel;
    private final String negativeLabel;
    private final String description;

    public PurchaseEventPayload(boolean goCreditsRedirect, boolean inApp, String sku, String title, String text,
                                String positiveLabel, String negativeLabel, String description) {
        this.goCreditsRedirect = goCreditsRedirect;
        this.inApp = inApp;
        this.sku = sku;
        this.title = title;
        this.text = text;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.description = description;
    }

    /**
     * Reads "SBP kind type sku title text positive negative description": kind 1 is a GoCredits
     * redirect, 0 a Play purchase; type 0 is an in-app product, 1 a subscription (as in PSP).
     */
    public static PurchaseEventPayload fromArguments(String[] args) {
        return new PurchaseEventPayload("1".equals(args[0]), "0".equals(args[1]), args[2], args[3], args[4],
                args[5], args[6], args[7]);
    }

    public boolean isGoCreditsRedirect() {
        return goCreditsRedirect;
    }

    public boolean isPlayBillingPurchase() {
        return !goCreditsRedirect;
    }

    public boolean isInApp() {
        return inApp;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getPositiveLabel() {
        return positiveLabel;
    }

    public String getNegativeLabel() {
        return negativeLabel;
    }

    public String getDescription() {
        return description;
    }
}
