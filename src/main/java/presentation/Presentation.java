package presentation;

/**
 * A VIP presentation the server gives for a context: its title and message, the texts of its two
 * buttons, what the positive one does ("0": buy the product it names; otherwise the store by SMS)
 * and that product.
 */
public final class Presentation {
    private final String title;
    private final String message;
    private final String positiveText;
    private final String negativeText;
    private final String actionType;
    private final String productId;

    public Presentation(String title, String message, String positiveText, String negativeText,
                        String actionType, String productId) {
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.actionType = actionType;
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public String getActionType() {
        return actionType;
    }

    public String getProductId() {
        return productId;
    }
}
