/*
 * Dialog-style screen shown when VIP status ends. It reads a VipTerminated parcel from the
 * launching intent and fills a status badge, title, message and two buttons from its fields.
 * Launcher.start, or the static launch wrapper, stores the parcel under "extra_terminated", and
 * the lazy terminatedArgument reads it back on first access. The positive button opens the store,
 * either for one product or for SMS purchase depending on the billing method. The negative button
 * and the back key clear VIP state through VipManager before the screen closes.
 */
package im.twogo.godroid.vip.terminated;

import kotlin.Lazy;

import app.contacts.EmoticonModel;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import app.vip.VipTerminated;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatImageView;

import app.badge.VipStatusDrawable;

import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoDialogActivity;
import im.twogo.godroid.store.ui.StoreActivity;

import views.EmoticonUpdatingTextView;

import vip.VipManager;

import purchase.store.StoreConfiguration;

public final class VipTerminatedDialog extends GoDialogActivity {
    public static final Launcher launcher = new Launcher();
    public final Lazy iconView;
    public final Lazy messageView;
    public final Lazy negativeButton;
    public final Lazy positiveButton;
    public final Lazy terminatedArgument;

    public static final class Launcher {
        public Launcher() {
        }

        public final void start(Activity activity, VipTerminated terminated) {
            Intent intent = new Intent(activity, VipTerminatedDialog.class);
            // Single-top reuses an instance already at the top of the stack instead of stacking a
            // second copy of the dialog.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("extra_terminated", terminated);
            activity.startActivity(intent);
        }
    }

    /**
     * Each view lookup waits until its Lazy is first read, so the view getters are used only after
     * onCreate has set the screen content.
     */
    public VipTerminatedDialog() {
        int i = ViewIds.vip_terminated_icon;
        this.iconView = lazyView(i);
        this.messageView = lazyView(ViewIds.vip_terminated_message);
        this.positiveButton = lazyView(ViewIds.vip_terminated_positive_button);
        this.negativeButton = lazyView(ViewIds.vip_terminated_negative_button);
        // The key must match the one Launcher.start writes; changing only one side breaks the
        // lookup.
        this.terminatedArgument = lazyRequireParcelableArgument("extra_terminated", VipTerminated.class);
    }

    private final AppCompatImageView getIconView() {
        return (AppCompatImageView) this.iconView.getValue();
    }

    private final EmoticonUpdatingTextView getMessageView() {
        return (EmoticonUpdatingTextView) this.messageView.getValue();
    }

    private final Button getNegativeButton() {
        return (Button) this.negativeButton.getValue();
    }

    private final Button getPositiveButton() {
        return (Button) this.positiveButton.getValue();
    }

    public final VipTerminated getTerminated() {
        return (VipTerminated) this.terminatedArgument.getValue();
    }

    public static final void launch(Activity activity, VipTerminated vipTerminated) {
        launcher.start(activity, vipTerminated);
    }

    /**
     * Opens the store for the single product named by the parcel. A null product id throws instead
     * of opening a store with no product. The dialog then finishes without clearing VIP state,
     * unlike the negative path.
     */
    public static final void onPlanClicked(VipTerminatedDialog dialog, View view) {
        StoreActivity.Launcher launcher2 = StoreActivity.launcher;
        StoreConfiguration.Companion factory = StoreConfiguration.Companion;
        String productIdentifier = dialog.getTerminated().getProductIdToPurchase();
        if (productIdentifier == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        launcher2.launch(dialog, factory.createForProduct(null, productIdentifier));
        dialog.finish();
    }

    /**
     * Opens the store set up for SMS purchase with no specific product, then closes the dialog.
     */
    public static final void onStoreClicked(VipTerminatedDialog dialog, View view) {
        StoreActivity.launcher.launch(dialog, StoreConfiguration.Companion.createForSms(null));
        dialog.finish();
    }

    /**
     * An explicit decline clears the stored VIP state before closing, so the dialog is not shown
     * again for the same state.
     */
    public static final void onNegativeClicked(VipTerminatedDialog dialog, View view) {
        VipManager.INSTANCE.clearVipState();
        dialog.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has closed the dialog, so dismissing with back has the
        // same effect on VIP state as the negative button.
        VipManager.INSTANCE.clearVipState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenContent(LayoutIds.vip_terminated_view);
        AppCompatImageView iconView = getIconView();
        // The badge is built from the parcel's star level and previous-VIP value. A null drawable
        // throws rather than leaving the icon empty.
        Drawable drawable = new VipStatusDrawable(this, getTerminated().getStarLevel(), getTerminated().getPreviousVip(), false, true, 90.0f, 0.0f, 64, null).getDrawable();
        if (drawable == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        iconView.setImageDrawable(drawable);
        setTitle(getTerminated().getExplainerTitle());
        EmoticonUpdatingTextView messageView = getMessageView();
        String message = getTerminated().getExplainerBody();
        EmoticonModel emoticonCtrl = EmoticonModel.getInstance();
        // The body text is formatted against the shared EmoticonModel instance, so emoticon codes
        // in the message are handled by that model.
        messageView.setTextAndFormat(message, false, false, false, true, emoticonCtrl);
        getPositiveButton().setText(getTerminated().getExplainerAffirmativeButtonText());
        // Only a billing method equal to "0" takes the product-plan path. Intrinsics.areEqual is
        // null-safe, so "1", any other value or null all wire the button to the SMS store.
        if (Intrinsics.areEqual(getTerminated().getBillingMethod(), "0")) {
            getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    VipTerminatedDialog.onPlanClicked(VipTerminatedDialog.this, view);
                }
            });
        } else {
            getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    VipTerminatedDialog.onStoreClicked(VipTerminatedDialog.this, view);
                }
            });
        }
        getNegativeButton().setText(getTerminated().getExplainerNegativeButtonText());
        getNegativeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                VipTerminatedDialog.onNegativeClicked(VipTerminatedDialog.this, view);
            }
        });
    }
}
