/*
 * Shows a purchase dialog whose message gets the store price of one product filled in, and whose
 * positive button starts that product's purchase. Callers go through startActivity, which packs
 * the texts and the product into the intent. onCreate checks those extras, lays out the view, then
 * listens to the billing manager's purchase stream. Each option whose product type equals the
 * intended product goes to onPurchaseOptionReady, which fills in the message and wires up the
 * positive button. A mismatch is logged and closes the dialog. The stream subscription is disposed
 * when the activity is destroyed.
 */
package im.twogo.godroid.activities.dialogs;

import app.contacts.EmoticonModel;

import logging.ErrorLogger;

import kotlin.Lazy;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import billing.BillingManager;

import billing.connection.BillingError;

import app.billing.ProductDetails;
import app.billing.purchase.Product;

import app.db.CompatUtils;
import app.db.ViewUtils;

import text.ColorParser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import im.twogo.godroid.activities.GoDialogActivity;

import views.EmoticonUpdatingTextView;

public final class AdHocPlayBillingDialogActivity extends GoDialogActivity {

    private static final String DIALOG_POSITIVE_BUTTON_TEXT = "dialog_positive_button_text";
    private static final String DIALOG_NEGATIVE_BUTTON_TEXT = "dialog_negative_button_text";
    private static final String DIALOG_PURCHASE_PRODUCT = "purchase_product";
    private static final String DIALOG_MESSAGE = "dialog_message";

    public static final Companion Companion = new Companion(null);

    /**
     * Kotlin Lazy computes each value on first getValue, so the message and the three views are
     * only resolved once onCreate has checked the extras and set the layout.
     */
    private final Lazy messageTextLazy = lazyRequireStringArgument(DIALOG_MESSAGE);
    private final Lazy messageViewLazy = lazyView(ViewIds.go_alert_message);
    private final Lazy positiveButtonLazy = lazyView(ViewIds.go_alert_positive_button);
    private final Lazy negativeButtonLazy = lazyView(ViewIds.go_alert_negative_button);

    private String getMessageText() {
        return (String) messageTextLazy.getValue();
    }

    private EmoticonUpdatingTextView getMessageView() {
        return (EmoticonUpdatingTextView) messageViewLazy.getValue();
    }

    private Button getNegativeButton() {
        return (Button) negativeButtonLazy.getValue();
    }

    private Button getPositiveButton() {
        return (Button) positiveButtonLazy.getValue();
    }

    /**
     * Called when a PlayBilling purchase option is ready: shows its price in the message and lets the positive
     * button start the purchase.
     */
    private void onPurchaseOptionReady(ProductDetails option) {
        // The message template may hold "{}" as the price placeholder. For example, "Buy now for
        // {}" with a formatted price of "$1.99" becomes "Buy now for $1.99", and colour markup is
        // parsed after that.
        String messageText = getMessageText();
        String price = option.getFormattedPrice();
        if (price == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        CharSequence message = ViewUtils.formatText(
                ColorParser.parseColors(StringsKt.replace(messageText, "{}", price, false)));
        getMessageView().setTextAndFormat(message, EmoticonModel.getInstance());
        AdHocPlayBillingDialogActivity activity = this;
        // Each ready option replaces the previous click listener, so a tap always buys the most
        // recently matched option.
        getPositiveButton().setOnClickListener(v -> {
            // The flow is started and subscribed to without waiting for its result, because the
            // dialog finishes right after.
            BillingManager.getInstance()
                .launchPurchaseFlow(activity, option, null)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .onErrorComplete(new io.reactivex.rxjava3.functions.Predicate() {
                    @Override
                    public boolean test(Object o) {
                        Throwable error = (Throwable) o;
                        Intrinsics.checkNotNullParameter(error, "error");
                        // Every error is swallowed; only those without code 1 are logged
                        if (!(error instanceof BillingError && ((BillingError) error).getResponseCode() == 1)) {
                            ErrorLogger.log(error);
                        }

                        return true;
                    }
                })
                .subscribe();
            // Closes the dialog as soon as the flow is launched, whatever its outcome.
            activity.finish();
        }
        );
    }

    public static final void startActivity(
            Activity activity,
            Product product,
            String titleText,
            String messageText,
            String positiveButtonText,
            String negativeButtonText) {

        Companion.startActivity(activity, product, titleText, messageText, positiveButtonText, negativeButtonText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All four extras must be present. Otherwise the lazyRequire lookups used below would be
        // asked for missing values, so the dialog closes before any layout is set.
        if (getIntent().getStringExtra(DIALOG_MESSAGE) == null ||
            getIntent().getStringExtra(DIALOG_POSITIVE_BUTTON_TEXT) == null ||
            getIntent().getStringExtra(DIALOG_NEGATIVE_BUTTON_TEXT) == null ||
            CompatUtils.getParcelableExtraCompat(getIntent(), DIALOG_PURCHASE_PRODUCT, Product.class) == null) {

            finish();
            return;
        }

        setScreenContent(LayoutIds.adhoc_playbilling_dialog_view);

        Lazy positiveTextLazy = lazyRequireStringArgument(DIALOG_POSITIVE_BUTTON_TEXT);
        Lazy negativeTextLazy = lazyRequireStringArgument(DIALOG_NEGATIVE_BUTTON_TEXT);
        Lazy intendedProductLazy = lazyRequireParcelableArgument(DIALOG_PURCHASE_PRODUCT, Product.class);

        // The button texts come from the intent as given, while the message is only shown once a
        // matching option arrives.
        getPositiveButton().setText((String) positiveTextLazy.getValue());
        getNegativeButton().setText((String) negativeTextLazy.getValue());

        AdHocPlayBillingDialogActivity activity = this;
        getNegativeButton().setOnClickListener(v -> activity.finish());

        // Options are handled on the scheduler passed to observeOn. Each one is checked against the
        // intended product.
        io.reactivex.rxjava3.disposables.Disposable subscription = BillingManager.getInstance().getPurchaseStream().distinctUntilChanged()
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .doOnNext(new io.reactivex.rxjava3.functions.Consumer() {
                @Override
                public void accept(Object o) {
                    ProductDetails option = (ProductDetails) o;
                    Intrinsics.checkNotNullParameter(option, "option");
                    // Equality is checked between the intended Product and the option's product
                    // type. Anything but an exact match counts as missing.
                    ProductDetails match = Intrinsics.areEqual((Product) intendedProductLazy.getValue(), option.getProductType()) ? option : null;
                    if (match == null) {
                        ErrorLogger.log(
                                new Throwable("AdHocPlayBillingDialogActivity expected the intended product " + ((Product) intendedProductLazy.getValue()) + " to be present among the options in the loaded state, but it wasn't!")
                        );
                        AdHocPlayBillingDialogActivity.this.finish();
                    } else {
                        AdHocPlayBillingDialogActivity.this.onPurchaseOptionReady(match);
                    }
                }
            })
            .subscribe();

        Intrinsics.checkNotNullExpressionValue(subscription, "subscribe(...)");
        // Ties the subscription to the activity's lifetime, so callbacks stop after the dialog is
        // destroyed.
        disposeOnDestroy(subscription);
    }
    public static final class Companion {
        /**
         * This overload only delegates to the private no-argument constructor. The marker argument
         * is ignored.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Each argument is null-checked first, and a null throws before any intent is built. The
         * extras use the same keys that onCreate requires. The title goes through the shared
         * dialog helper instead.
         */
        public final void startActivity(Activity activity, Product product, String titleText, String messageText, String positiveButtonText, String negativeButtonText) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(product, "product");
            Intrinsics.checkNotNullParameter(titleText, "titleText");
            Intrinsics.checkNotNullParameter(messageText, "messageText");
            Intrinsics.checkNotNullParameter(positiveButtonText, "positiveButtonText");
            Intrinsics.checkNotNullParameter(negativeButtonText, "negativeButtonText");

            Intent intent = new Intent(activity, AdHocPlayBillingDialogActivity.class);
            intent.addFlags(intent.getFlags() | 0x20000000);
            intent.putExtra(DIALOG_MESSAGE, messageText);
            intent.putExtra(DIALOG_POSITIVE_BUTTON_TEXT, positiveButtonText);
            intent.putExtra(DIALOG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
            intent.putExtra(DIALOG_PURCHASE_PRODUCT, product);

            GoDialogActivity.Companion.setGoDialogIntentExtras(intent, titleText);
            activity.startActivity(intent);
        }
    }
}
