/*
 * Carries two title/body pairs plus terms-and-conditions text for the rewards opt-in flow as a
 * chat action. Performing it starts the introduction dialog with all five strings in declaration
 * order. Equality and hashing compare the same five fields by position.
 */
package im.twogo.godroid.rewards.optin

import android.app.Activity
import app.db.ChatAction

class RewardsOptInMessage(
        val titleTextOne: String,
        val bodyTextOne: String,
        val titleTextTwo: String,
        val bodyTextTwo: String,
        val termsAndConditionsText: String) : ChatAction() {

    override fun perform(hostActivity: Activity): Boolean {
        RewardsOptInIntroductionDialogActivity.launcher.start(hostActivity, titleTextOne, bodyTextOne, titleTextTwo, bodyTextTwo, termsAndConditionsText)
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RewardsOptInMessage

        if (titleTextOne != other.titleTextOne) return false
        if (bodyTextOne != other.bodyTextOne) return false
        if (titleTextTwo != other.titleTextTwo) return false
        if (bodyTextTwo != other.bodyTextTwo) return false
        if (termsAndConditionsText != other.termsAndConditionsText) return false

        return true
    }

    /**
     * Each field's hash is folded in with the 31 multiplier in a fixed order, so swapping
     * titleTextOne and titleTextTwo usually changes the result, matching equals, which compares
     * fields by position.
     */
    override fun hashCode(): Int {
        var result = titleTextOne.hashCode()
        result = 31 * result + bodyTextOne.hashCode()
        result = 31 * result + titleTextTwo.hashCode()
        result = 31 * result + bodyTextTwo.hashCode()
        result = 31 * result + termsAndConditionsText.hashCode()
        return result
    }

}
