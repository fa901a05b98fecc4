/*
 * Declares a private constant that repeats the purchase-information extra key.
 */
package im.twogo.godroid.activities.gocredits;

@SuppressWarnings("SpellCheckingInspection")
public final class PostPurchaseInformationDialogActivityKt {
  private static final String EXTRA_PURCHASE_INFORMATION = "extra_purchase_information";
}
