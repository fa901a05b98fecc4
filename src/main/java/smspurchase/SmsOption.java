package smspurchase;

import app.icons.IconSource;

import purchase.options.PurchaseOption;

/**
 * A store option paid by sending an SMS: the text goes to the number given as code. Options arrive
 * in a batch after login (see W8.SmsCodeManager); the id is their place in that batch.
 */
public abstract class SmsOption implements PurchaseOption {
    private final int id;
    private final IconSource icon;

    protected SmsOption(int id, IconSource icon) {
        this.id = id;
        this.icon = icon;
    }

    final int getId() {
        return id;
    }

    /** The number the SMS is sent to. */
    public abstract String getCode();

    /** The number (or cost) shown to the user before sending. */
    public abstract String getPhoneNumber();

    public abstract String getSmsText();

    @Override
    public IconSource getIcon() {
        return icon;
    }
}
