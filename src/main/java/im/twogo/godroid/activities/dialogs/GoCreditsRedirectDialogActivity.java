/*
 * Confirms with the user before opening the store. The positive button launches StoreActivity with
 * the default store configuration and then closes the dialog. The negative button only closes it.
 * The Companion builds the title and both button labels from string resources, combines them with
 * the caller's message, and starts the activity.
 */
package im.twogo.godroid.activities.dialogs;

import purchase.store.StoreConfiguration;

import app.resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoAlertDialogActivity;
import im.twogo.godroid.store.ui.StoreActivity;

public final class GoCreditsRedirectDialogActivity extends GoAlertDialogActivity {

    public static final Companion Companion = new Companion(null);

    @Override
    public void onPositiveButtonClicked(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Launches the store before finish, so the store opens from this dialog's context and the
        // dialog then leaves the back stack.
        StoreActivity.launcher.launch(this, StoreConfiguration.createDefault());
        finish();
    }

    @Override
    public void onNegativeButtonClicked(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        finish();
    }

    /**
     * A static entry point that forwards to the Companion, so callers do not need the Companion
     * instance.
     */
    public static final void startActivity(Activity activity, String messageText) {
        Companion.startActivity(activity, messageText);
    }
    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Only the activity is null-checked here. messageText is passed to the alert extras
         * unchecked, along with a null and a true flag.
         */
        public final void startActivity(Activity activity, String messageText) {
            Intrinsics.checkNotNullParameter(activity, "activity");

            String title = activity.getString(StringResources.purchaseCredits_goCreditsScreenRedirectDialog_title);
            Intrinsics.checkNotNullExpressionValue(title, "getString(...)");

            String positiveButton =
                activity.getString(StringResources.purchaseCredits_goCreditsScreenRedirectDialog_positiveButton);
            Intrinsics.checkNotNullExpressionValue(positiveButton, "getString(...)");

            String negativeButton =
                activity.getString(StringResources.purchaseCredits_goCreditsScreenRedirectDialog_negativeButton);
            Intrinsics.checkNotNullExpressionValue(negativeButton, "getString(...)");

            Intent intent = new Intent(activity, GoCreditsRedirectDialogActivity.class);
            setGoAlertDialogIntentExtras(intent, title, messageText, positiveButton, negativeButton, null, true);
            activity.startActivity(intent);
        }
    }
}
