/*
 * Value object pairing the purchases from one billing flow with the context string of the launcher
 * that produced them. Equality, hash and text form cover both fields, and the context may be null.
 */
package billing2;

import kotlin.jvm.internal.Intrinsics;

import com.android.billingclient.api.Purchase;

import java.util.List;

public final class PurchasesResult {
    private final List<Purchase> purchases;
    private final String purchaseContext;

    public PurchasesResult(List<? extends Purchase> purchases, String purchaseContext) {
        Intrinsics.checkNotNullParameter(purchases, "purchases");
        // The cast only narrows the generic type. The caller's list is stored as given, not
        // copied.
        this.purchases = (List<Purchase>) purchases;
        this.purchaseContext = purchaseContext;
    }

    public final String getPurchaseContext() {
        return purchaseContext;
    }

    public final List<Purchase> getPurchases() {
        return purchases;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PurchasesResult))
            return false;
        PurchasesResult other = (PurchasesResult) o;
        if (!Intrinsics.areEqual(purchases, other.purchases))
            return false;
        if (!Intrinsics.areEqual(purchaseContext, other.purchaseContext))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the list's hash plus the context's hash, or plus 0 when the context
        // is null.
        int result = purchases.hashCode() * 31;
        String purchaseContext = this.purchaseContext;
        return result + (purchaseContext == null ? 0 : purchaseContext.hashCode());
    }

    @Override
    public String toString() {
        List purchases = this.purchases;
        String purchaseContext = this.purchaseContext;
        // The text form is labelled Purchases, not PurchasesResult.
        return "Purchases(purchases=" + purchases + ", purchaseContext=" + purchaseContext + ")";
    }
}
