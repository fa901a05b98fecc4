/*
 * Handles a failed purchase started from PurchaseOptionsFragment. It first restores normal back
 * navigation and closes the processing screen, then picks at most one result screen from the
 * error's type and billing response code.
 */
package im.twogo.godroid.store.ui;


import app.billing.ProductDetails;
import app.command.RequestException;
import app.resources.StringResources;

import billing.connection.BillingError;

import purchase.options.AlreadyOwnedOption;

public final class PurchaseErrorHandler implements io.reactivex.rxjava3.functions.Consumer {

    private final PurchaseOptionsFragment fragment;

    private final ProductDetails product;

    public PurchaseErrorHandler(PurchaseOptionsFragment fragment, ProductDetails product) {
        this.fragment = fragment;
        this.product = product;
    }

    /**
     * Cleanup runs before the type checks, so every error, including those that end with no
     * screen, unblocks back and removes the processing screen.
     */
    public final void handleError(Throwable error) {
        Throwable it = error;
        it.getMessage();
        this.fragment.backPressedCallback.remove();
        if (this.fragment.isProcessingShown()) {
            this.fragment.getParentFragmentManager().popBackStack();
        }
        // RequestException is checked first and shows the not-connected screen; any other error
        // that is not a BillingError gets the generic unknown-error message.
        if (error instanceof RequestException) {
            this.fragment.showConnectivity();
            return;
        }
        if (!(error instanceof BillingError)) {
            this.fragment.showError(this.fragment.getString(StringResources.billing_error_unknown), true);
            return;
        }
        int errorCode = ((BillingError) error).getResponseCode();
        // Code 7 shows already-owned for AlreadyOwnedOption and pending for anything else.
        if (errorCode == 7) {
            if (this.product instanceof AlreadyOwnedOption) {
                this.fragment.showAlreadyOwned();
                return;
            } else {
                this.fragment.showPending();
                return;
            }
        }
        // Error code 1 produces no error screen.
        if (errorCode != 1) {
            // Any remaining code shows the error screen built from the throwable itself, with no
            // extra message.
            this.fragment.showErrorWithCause(error, null, true);
        }
    }

    @Override
    public void accept(Object p0) {
        handleError((Throwable) p0);
    }
}
