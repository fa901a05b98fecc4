/*
 * Dialog-styled activity that displays PostPurchaseFragment for one ProductUpdate.
 * Companion.startActivityForResult puts the ProductUpdate in the intent and writes its dialog
 * config through GoDialogActivity's helper before starting. onCreate reads the ProductUpdate back
 * and places the fragment in the dialog content container.
 */
package im.twogo.godroid.activities.gocredits;

import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoDialogActivity;

import app.db.CompatUtils;

import purchase.ProductUpdate;

public final class PostPurchaseInformationDialogActivity extends GoDialogActivity {

    public static final Companion Companion = new Companion(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the extra that startActivityForResult wrote under the same literal key.
        final ProductUpdate purchaseInformation = CompatUtils.getParcelableExtraNonNull(getIntent(), "extra_purchase_information", ProductUpdate.class);
        showPostPurchaseFragment(purchaseInformation);
    }

    private int showPostPurchaseFragment(ProductUpdate purchaseInformation) {
        // replace puts the fragment in the container under FRAGMENT_TAG. The returned commit id is
        // negative because nothing is added to the back stack.
        return getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        ViewIds.dialog_content_container,
                        PostPurchaseFragment.Companion.newInstance(purchaseInformation),
                        PostPurchaseFragment.FRAGMENT_TAG
                )
                .commit();
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Launches with startActivity after writing the ProductUpdate and its dialog config into
         * the intent.
         */
        public final void startActivityForResult(Activity activity, ProductUpdate purchaseInformation) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(purchaseInformation, "purchaseInformation");
            Intent intent = new Intent(activity, PostPurchaseInformationDialogActivity.class);
            intent.putExtra("extra_purchase_information", purchaseInformation);
            GoDialogActivity.Companion.setGoDialogIntentExtras(intent, purchaseInformation.getDialogConfig());
            activity.startActivity(intent);
        }
    }
}
