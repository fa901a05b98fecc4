/*
 * Chat action that carries purchase information; performing it opens the post-purchase information
 * dialog for a result from the given host activity. Two messages are equal, and hash alike,
 * exactly when their purchase information is equal.
 */
package purchase.messages;

import android.app.Activity;

import app.db.ChatAction;

import im.twogo.godroid.activities.gocredits.PostPurchaseInformationDialogActivity;

import purchase.ProductUpdate;

import kotlin.jvm.internal.Intrinsics;

public final class PostPurchaseMessage extends ChatAction {
    private final ProductUpdate purchaseInformation;

    public PostPurchaseMessage(ProductUpdate productUpdate) {
        Intrinsics.checkNotNullParameter(productUpdate, "purchaseInformation");
        this.purchaseInformation = productUpdate;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof PostPurchaseMessage) && Intrinsics.areEqual(this.purchaseInformation, ((PostPurchaseMessage) other).purchaseInformation);
    }

    @Override
    public int hashCode() {
        return this.purchaseInformation.hashCode();
    }

    @Override
    public boolean perform(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "hostActivity");
        PostPurchaseInformationDialogActivity.Companion.startActivityForResult(activity, this.purchaseInformation);
        // Reports true on every call once the dialog start returns.
        return true;
    }

    @Override
    public String toString() {
        return "PostPurchaseMessage(purchaseInformation=" + this.purchaseInformation + ")";
    }
}
