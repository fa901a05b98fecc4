/*
 * Shows the first of two rewards opt-in dialogs. The launcher packs five strings into extras, and
 * onCreate shows the first title with a tinted icon and the first body. Its next button opens
 * RewardsOptInTermsDialogActivity with the second title, the second body and the terms text, then
 * finishes this dialog. All five extras and the icon are required, and a missing one throws
 * IllegalArgumentException during creation. Back presses do nothing, so the next button is the
 * only way onward.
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

public final class RewardsOptInIntroductionDialogActivity extends GoDialogActivity {

    /**
     * Shared launcher instance that callers use to open this dialog with its five texts.
     */
    public static final RewardsOptInIntroductionLauncher launcher = new RewardsOptInIntroductionLauncher(null);

    /**
     * Empty and without a call to super, so back cannot dismiss the introduction.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = setScreenContent(LayoutIds.activity_rewards_opt_in_introduction);
        Intent intent = getIntent();
        // The second-page strings are checked here even though only the first title and body are
        // shown, so a bad intent fails at creation rather than when the button is pressed.
        final String titleOne = intent.getStringExtra("title_one");
        if (titleOne == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        final String bodyOne = intent.getStringExtra("body_one");
        if (bodyOne == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        final String titleTwo = intent.getStringExtra("title_two");
        if (titleTwo == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        final String bodyTwo = intent.getStringExtra("body_two");
        if (bodyTwo == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        final String termsAndConditions = intent.getStringExtra("terms_and_conditions");
        if (termsAndConditions == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        Context baseContext = getBaseContext();
        Intrinsics.checkNotNullExpressionValue(baseContext, "getBaseContext(...)");
        // Same icon setup as the enrolment dialog: a square of size 24 tinted with the
        // windowBackgroundPrimaryText value, placed left of the title with a 4 dp gap, and relying
        // on bounds already set by loadSquareDrawable.
        Drawable loadSquareDrawable = DrawableUtils.loadSquareDrawable(baseContext, DrawableIds.ic_paid_48px, 24.0f);
        if (loadSquareDrawable == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        DrawableUtils.setTint(loadSquareDrawable, ThemeUtils.resolveAttrData(this, AttrIds.windowBackgroundPrimaryText, true));
        getTitleTextView().setText(titleOne);
        getTitleTextView().setCompoundDrawablePadding((int) ViewUtils.dipToPixels(getResources(), 4.0f));
        getTitleTextView().setCompoundDrawables(loadSquareDrawable, null, null, null);
        View findViewById = view.findViewById(ViewIds.rewards_opt_in_introduction_body);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        final EmoticonUpdatingTextView emoticonUpdatingTextView = (EmoticonUpdatingTextView) findViewById;
        View findViewById2 = view.findViewById(ViewIds.rewards_opt_in_introduction_next);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        final Button button = (Button) findViewById2;
        // The button's text is never set in code, so it keeps whatever the layout defines.
        emoticonUpdatingTextView.setTextAndFormat(bodyOne, EmoticonModel.getInstance());
        // The listener captures the three second-page strings as final locals, so they reach
        // showTermsAndFinish without the intent being read again.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                RewardsOptInIntroductionDialogActivity.showTermsAndFinish(RewardsOptInIntroductionDialogActivity.this, titleTwo, bodyTwo, termsAndConditions, view2);
            }
        });
    }

    /**
     * Starts the terms dialog before finishing this one, so the introduction is not left on the
     * back stack beneath it.
     */
    public static final void showTermsAndFinish(RewardsOptInIntroductionDialogActivity activity, String titleTwo, String bodyTwo, String termsAndConditions, View view) {
        RewardsOptInTermsDialogActivity.Companion.start(activity, titleTwo, bodyTwo, termsAndConditions);
        activity.finish();
    }

    public static final class RewardsOptInIntroductionLauncher {
        public RewardsOptInIntroductionLauncher() {
        }

        public RewardsOptInIntroductionLauncher(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Requires all five strings to be non-null, stores them under the keys onCreate reads, and
         * hands the first title to GoDialogActivity's extras.
         */
        public final void start(Activity activity, String titleTextOne, String bodyTextOne, String titleTextTwo, String bodyTextTwo, String termsAndConditionsText) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(titleTextOne, "titleTextOne");
            Intrinsics.checkNotNullParameter(bodyTextOne, "bodyTextOne");
            Intrinsics.checkNotNullParameter(titleTextTwo, "titleTextTwo");
            Intrinsics.checkNotNullParameter(bodyTextTwo, "bodyTextTwo");
            Intrinsics.checkNotNullParameter(termsAndConditionsText, "termsAndConditionsText");
            titleTextOne.length();
            bodyTextOne.length();
            titleTextTwo.length();
            bodyTextTwo.length();
            termsAndConditionsText.length();
            Intent intent = new Intent(activity, RewardsOptInIntroductionDialogActivity.class);
            intent.putExtra("title_one", titleTextOne);
            intent.putExtra("body_one", bodyTextOne);
            intent.putExtra("title_two", titleTextTwo);
            intent.putExtra("body_two", bodyTextTwo);
            intent.putExtra("terms_and_conditions", termsAndConditionsText);
            // As in the enrolment dialog, these flags bring an existing instance forward rather
            // than adding another, and onCreate does not rerun for it, so the new texts are not
            // applied through onCreate.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            GoDialogActivity.Companion.setGoDialogIntentExtras(intent, titleTextOne);
            activity.startActivity(intent);
        }
    }
}
