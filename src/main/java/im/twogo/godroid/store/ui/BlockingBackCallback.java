/*
 * Back-press handler that, while registered, swallows each back press and shows a wait message
 * instead of navigating.
 */
package im.twogo.godroid.store.ui;

import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

public final class BlockingBackCallback extends OnBackPressedCallback {

    private final PurchaseOptionsFragment fragment;

    public BlockingBackCallback(PurchaseOptionsFragment fragment) {
        // Created enabled, so registering or removing it alone decides when it applies.
        super(true);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        Toast.makeText(this.fragment.requireContext(), "Checking purchases, please wait", 1).show();
    }
}
