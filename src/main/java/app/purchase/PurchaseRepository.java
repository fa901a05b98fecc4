/*
 * Static helpers that read and change stored purchases through ChatDatabase. Lookup by token loads
 * every row for that token and merges them into one purchase. Removal and cancellation first break
 * purchases covering several products into single-product ones with split() before handing them to
 * the database, while consumption deletes rows by owner, product ids and token.
 */
package app.purchase;

import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import android.database.Cursor;

import app.billing.purchase.OwnedPurchase;
import app.db.ChatDatabase;
import app.db.Jid;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PurchaseRepository {

    public static final PurchaseRepository instance = new PurchaseRepository();

    private PurchaseRepository() {

    }

    public static final OwnedPurchase findPurchaseByToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");

        Cursor cursor = ChatDatabase.getPurchasesByToken(token);

        // An empty result returns null here, which also keeps first() below from being called on
        // an empty set, where it would throw NoSuchElementException.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        final List<OwnedPurchase> purchases = new ArrayList<>();
        while (cursor.moveToNext()) {
            purchases.add(OwnedPurchase.Companion.fromCursor(cursor));
        }
        cursor.close();

        // Rows sharing the token are merged; only the first element of the merged set in iteration
        // order is returned.
        Set<OwnedPurchase> merged = OwnedPurchase.Companion.mergeByToken(purchases);
        merged.size();
        return CollectionsKt.first(merged);
    }

    public static final void removePurchase(OwnedPurchase purchase) {
        Intrinsics.checkNotNullParameter(purchase, "purchase");

        removePurchases(CollectionsKt.listOf(purchase));
    }

    public static final void removePurchases(List<OwnedPurchase> purchases) {
        Intrinsics.checkNotNullParameter(purchases, "purchases");

        // An empty list makes no database call.
        if (purchases.isEmpty()) return;

        // LinkedHashSet keeps first-seen order and drops entries equal by OwnedPurchase equality;
        // for example one two-product purchase plus one single-product purchase yields three
        // entries, or fewer if any are equal.
        final Set<OwnedPurchase> oneToOnePurchases = new LinkedHashSet<>();
        for (OwnedPurchase purchase :  purchases) {
            if (purchase.getProductIds().size() == 1) {
                oneToOnePurchases.add(purchase);
            } else {
                oneToOnePurchases.addAll(purchase.split());
            }
        }

        // All single-product entries go to the database in one call.
        ChatDatabase.replacePurchases(oneToOnePurchases);
    }

    public static final void consumeProduct(Jid owner, String productId, String token) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(token, "token");

        // Wraps the one id in a set so both paths share consumeProducts.
        consumeProducts(owner, SetsKt.setOf(productId), token);
    }

    public static final void consumeProducts(Jid owner, Set<String> productIds, String token) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(productIds, "productIds");
        Intrinsics.checkNotNullParameter(token, "token");

        ChatDatabase.deletePurchases(owner, productIds, token);
    }

    public static final void cancelPurchase(OwnedPurchase purchase) {
        Intrinsics.checkNotNullParameter(purchase, "purchase");

        // Saves the split pieces directly, without the single-product check that removePurchases
        // makes first.
        ChatDatabase.savePurchases(purchase.split());
    }
}
