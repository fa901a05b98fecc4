/*
 * Shows a one-button dialog whose title, body and button label come from intent extras set by
 * EnrolledInRewardsLauncher.start, which the static show forwards to. onCreate throws
 * IllegalArgumentException if any extra or the title icon is missing. It then places a tinted icon
 * left of the title, fills the body and the button, and finishes when the button is pressed. Back
 * presses are ignored, so the button is the only way the dialog closes itself.
 */
package im.twogo.godroid.rewards.optin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.contacts.EmoticonModel;
import app.db.DrawableUtils;
import app.db.ThemeUtils;
import app.db.ViewUtils;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.GoDialogActivity;

import views.EmoticonUpdatingTextView;

public final class EnrolledInRewardsProgrammeDialogActivity extends GoDialogActivity {

    /**
     * Shared launcher instance; show delegates to its start method.
     */
    public static final EnrolledInRewardsLauncher launcher = new EnrolledInRewardsLauncher(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = setScreenContent(LayoutIds.activity_rewards_enrolled_in_programme);
        final Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        String body = intent.getStringExtra("body");
        if (body == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        String buttonText = intent.getStringExtra("button");
        if (buttonText == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        Context baseContext = getBaseContext();
        Intrinsics.checkNotNullExpressionValue(baseContext, "getBaseContext(...)");
        // The icon is loaded as a square of size 24 and tinted with the value resolved for
        // windowBackgroundPrimaryText, so a failed load stops creation here.
        Drawable loadSquareDrawable = DrawableUtils.loadSquareDrawable(baseContext, DrawableIds.ic_paid_48px, 24.0f);
        if (loadSquareDrawable == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        DrawableUtils.setTint(loadSquareDrawable, ThemeUtils.resolveAttrData(this, AttrIds.windowBackgroundPrimaryText, true));
        getTitleTextView().setText(title);
        // The 4 dp gap between icon and title is converted by ViewUtils.dipToPixels, and the int
        // cast truncates the result toward zero.
        getTitleTextView().setCompoundDrawablePadding((int) ViewUtils.dipToPixels(getResources(), 4.0f));
        // setCompoundDrawables, unlike the WithIntrinsicBounds variant, uses the bounds already on
        // the drawable, so the icon appears only if loadSquareDrawable has set them.
        getTitleTextView().setCompoundDrawables(loadSquareDrawable, null, null, null);
        View findViewById = view.findViewById(ViewIds.rewards_enrolled_body);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        final EmoticonUpdatingTextView emoticonUpdatingTextView = (EmoticonUpdatingTextView) findViewById;
        View findViewById2 = view.findViewById(ViewIds.rewards_enrolled_neutral);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        final Button button = (Button) findViewById2;
        emoticonUpdatingTextView.setTextAndFormat(body, EmoticonModel.getInstance());
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                EnrolledInRewardsProgrammeDialogActivity.finishOnClick(EnrolledInRewardsProgrammeDialogActivity.this, view2);
            }
        });
    }

    /**
     * Left empty and without a call to super, so back neither closes the dialog nor reaches the
     * default handling.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Finishes the given activity; the button's click listener calls it with the activity itself.
     */
    public static final void finishOnClick(EnrolledInRewardsProgrammeDialogActivity enrolledInRewardsProgrammeDialogActivity, View view) {
        enrolledInRewardsProgrammeDialogActivity.finish();
    }

    /**
     * Static entry point that forwards unchanged to launcher.start.
     */
    public static final void show(Activity activity, String titleText, String bodyText, String buttonText) {
        launcher.start(activity, titleText, bodyText, buttonText);
    }

    public static final class EnrolledInRewardsLauncher {
        public EnrolledInRewardsLauncher() {
        }

        public EnrolledInRewardsLauncher(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void start(Activity activity, String titleText, String bodyText, String buttonText) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(titleText, "titleText");
            Intrinsics.checkNotNullParameter(bodyText, "bodyText");
            Intrinsics.checkNotNullParameter(buttonText, "buttonText");
            titleText.length();
            bodyText.length();
            buttonText.length();
            Intent intent = new Intent(activity, EnrolledInRewardsProgrammeDialogActivity.class);
            intent.putExtra("title", titleText);
            intent.putExtra("body", bodyText);
            intent.putExtra("button", buttonText);
            // SINGLE_TOP together with REORDER_TO_FRONT brings an existing instance of this dialog
            // forward instead of stacking a second one; onCreate does not run again for that
            // instance, so it does not apply the new extras.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The title also goes to GoDialogActivity's own extras, while onCreate sets the title
            // view from the title key itself.
            GoDialogActivity.Companion.setGoDialogIntentExtras(intent, titleText);
            activity.startActivity(intent);
        }
    }
}
