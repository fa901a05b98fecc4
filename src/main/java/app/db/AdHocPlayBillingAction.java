/*
 * Carries a product and four dialog strings so that, when performed, a chat action opens the ad
 * hoc Play Billing dialog activity. Equality covers all five fields, so two actions with the same
 * content match as one.
 */
package app.db;

import android.app.Activity;

import app.billing.purchase.Product;
import im.twogo.godroid.activities.dialogs.AdHocPlayBillingDialogActivity;

/**
 * Holds all the info needed to display an ad hoc Play Billing dialog (product, title, message,
 * button labels)
 */
public final class AdHocPlayBillingAction extends ChatAction {
    private final Product product;
    private final String title;
    private final String message;
    private final String positiveLabel;
    private final String negativeLabel;

    /**
     * Stores the arguments as given. equals and hashCode call methods on every field, so all five
     * must be non-null or those calls throw NullPointerException.
     */
    public AdHocPlayBillingAction(
            final Product product,
            final String title,
            final String message,
            final String positiveLabel,
            final String negativeLabel) {
        super();
        this.product = product;
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
    }

    @Override
    public boolean perform(final Activity hostActivity) {
        AdHocPlayBillingDialogActivity.startActivity(
                hostActivity, product, title, message, positiveLabel, negativeLabel);
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match rather than instanceof, so only another
        // AdHocPlayBillingAction can compare equal.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final AdHocPlayBillingAction other = (AdHocPlayBillingAction) obj;
        if (!this.product.equals(other.product)) {
            return false;
        }
        if (!this.title.equals(other.title)) {
            return false;
        }
        if (!this.message.equals(other.message)) {
            return false;
        }
        if (!this.positiveLabel.equals(other.positiveLabel)) {
            return false;
        }
        if (!this.negativeLabel.equals(other.negativeLabel)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the fields in the same order as equals with multiplier 31, so equal actions hash
        // alike. For example, field hashes 1, 2, 0, 0, 0 give ((((1*31+2)*31)*31)*31) = 983103.
        int result = this.product.hashCode();
        result = prime * result + this.title.hashCode();
        result = prime * result + this.message.hashCode();
        result = prime * result + this.positiveLabel.hashCode();
        result = prime * result + this.negativeLabel.hashCode();
        return result;
    }
}
