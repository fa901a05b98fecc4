/*
 * Shows the terms step of the rewards opt-in as a dialog activity. start packs the title, body and
 * terms text into intent extras, and onCreate reads them back. onCreate then tints a title icon
 * and gives the terms a bordered scroll box of fixed height. The next button sends the consent
 * checkbox state to the server and closes the dialog. Back does nothing, so next is the only exit
 * shown, and it sends the flag whether the box is checked or not.
 */
package im.twogo.godroid.rewards.optin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import app.command.ServerRequests
import app.contacts.EmoticonModel
import app.db.BorderedRoundRectDrawable
import app.db.ViewUtils
import app.db.DrawableUtils
import app.db.ThemeUtils
import im.twogo.godroid.activities.GoDialogActivity
import app.resources.AttrIds
import app.resources.Colors
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.ViewIds
import views.EmoticonUpdatingTextView

class RewardsOptInTermsDialogActivity : GoDialogActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val contentView = setScreenContent(LayoutIds.activity_rewards_opt_in_terms)

        val intent = intent
        // requireNotNull throws if any extra is missing, so this activity must be opened through
        // start, which sets all three.
        val title = requireNotNull(intent.getStringExtra(EXTRA_TITLE))
        val body = requireNotNull(intent.getStringExtra(EXTRA_BODY))
        val termsAndConditions = requireNotNull(intent.getStringExtra(EXTRA_TERMS_AND_CONDITIONS))

        // The primary text colour resolved below tints this icon and is also passed to the terms
        // box background.
        val titleDrawable = requireNotNull(DrawableUtils.loadSquareDrawable(baseContext, DrawableIds.ic_paid_48px, 24.0f))
        val primaryTextColor = ThemeUtils.resolveAttrData(this, AttrIds.windowBackgroundPrimaryText, true)
        DrawableUtils.setTint(titleDrawable, primaryTextColor)

        titleTextView.text = title
        // dipToPixels gives a float and toInt truncates it: 4 dp at density 2.625 is 10.5, which
        // becomes 10 px.
        titleTextView.compoundDrawablePadding = ViewUtils.dipToPixels(resources, 4.0f).toInt()
        titleTextView.setCompoundDrawables(titleDrawable, null, null, null)

        val bodyTextView = contentView.findViewById<EmoticonUpdatingTextView>(ViewIds.rewards_opt_in_terms_body)
        val termsAndConditionsTextView = contentView.findViewById<EmoticonUpdatingTextView>(ViewIds.rewards_opt_in_terms_and_conditions)
        val termsAndConditionsScrollView = contentView.findViewById<ScrollView>(ViewIds.rewards_opt_in_terms_scroller)
        val nextButton = contentView.findViewById<Button>(ViewIds.rewards_opt_in_terms_next)
        val optInConsentCheckBox = contentView.findViewById<CheckBox>(ViewIds.rewards_opt_in_consent)

        bodyTextView.setTextAndFormat(body, EmoticonModel.getInstance())

        // Set the terms & conditions box to be 10% of the screen height.
        val screenHeight = ViewUtils.getActivityScreenHeight(this).toFloat()
        // Fractions are dropped: a 1925 px screen gives 192.5, which becomes a box 192 px high.
        val termsAndConditionsBoxHeight = (0.10f * screenHeight).toInt()
        // The cast needs the scroll view's parent to be a LinearLayout, or it throws
        // ClassCastException. Setting layoutParams again afterwards makes the view lay itself out
        // with the new height.
        val layoutParams = termsAndConditionsScrollView.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = termsAndConditionsBoxHeight
        termsAndConditionsScrollView.layoutParams = layoutParams
        termsAndConditionsScrollView.background =
                BorderedRoundRectDrawable(primaryTextColor,
                                          ContextCompat.getColor(this, Colors.dialog_background_dark),
                                          ViewUtils.dipToPixels(resources, 0.5f),
                                          ViewUtils.dipToPixels(resources, 4.0f))

        termsAndConditionsTextView.setTextAndFormat(termsAndConditions, EmoticonModel.getInstance())

        // The listener holds the checkbox itself, so its checked state is read when the button is
        // clicked, not when this line runs.
        nextButton.setOnClickListener { onNextClicked(optInConsentCheckBox) }
    }

    private fun onNextClicked(optInConsentCheckBox: CheckBox) {
        // Sends the checkbox state as the reward flag whether it is checked or not, with both
        // other arguments null, then closes the dialog.
        ServerRequests.sendRewardFlag(optInConsentCheckBox.isChecked, null, null)
        finish()
    }

    // Back is ignored; the dialog closes only through the next button.
    override fun onBackPressed() {}

    companion object {

        /**
         * start writes and onCreate reads each value under the same key, so a key must stay
         * identical on both sides.
         */
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"
        private const val EXTRA_TERMS_AND_CONDITIONS = "terms_and_conditions"

        fun start(activity: Activity, titleText: String, bodyText: String, termsAndConditionsText: String) {
            titleText.length
            bodyText.length
            termsAndConditionsText.length
            val i = Intent(activity, RewardsOptInTermsDialogActivity::class.java)
            i.putExtra(EXTRA_TITLE, titleText)
            i.putExtra(EXTRA_BODY, bodyText)
            i.putExtra(EXTRA_TERMS_AND_CONDITIONS, termsAndConditionsText)

            // These flags are OR-ed into the existing ones, so if an instance is already in the
            // task it is brought forward instead of stacking a second one.
            i.flags = i.flags or (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

            // Refer @GoDialogActivity#setGoDialogIntentExtras for what this is for.
            setGoDialogIntentExtras(i, titleText)

            activity.startActivity(i)
        }

    }
}
