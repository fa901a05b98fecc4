/*
 * Callback that receives a billing result, the updated purchases and a string named failed.
 */
package billing.connection;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdateListener {
    void onPurchasesUpdated(BillingResult result, List<? extends Purchase> purchases, String failed);
}
