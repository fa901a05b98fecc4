/*
 * Shows a store error screen: a tinted error icon, a fixed headline and a list of detail lines
 * built in code. The companion factories put an optional message, an optional billing response
 * code and a purchase-attempt flag into the arguments Bundle, and onViewCreated reads them back
 * through lazy delegates. With a code, showBillingError adds the code's label and, for known
 * codes, explanatory lines. Without a code, the message is shown if it has text; otherwise the
 * details container is hidden. Each detail line is made by createDetailLine and appended by
 * addMessageView in call order.
 */
package im.twogo.godroid.store.ui

import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import com.android.billingclient.api.BillingClient
import app.db.CompatUtils
import app.db.ThemeUtils
import app.db.ViewUtils
import fragments.GoLayoutFragment
import billing.connection.BillingError
import billing.connection.BillingResponses
import app.resources.AttrIds
import app.resources.Dimens
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringResources
import app.resources.StyleIds
import app.resources.ViewIds
import androidx.appcompat.widget.AppCompatTextView

class StoreErrorFragment : GoLayoutFragment() {

    companion object {
        /**
         * These Bundle keys are shared by the two factories and the lazy argument readers below.
         */
        private const val EXTRA_DURING_PURCHASE_ATTEMPT = "extra_during_purchase_attempt"
        private const val EXTRA_ERROR_MESSAGE = "extra_error_message"
        private const val EXTRA_ERROR_CODE = "extra_error_code"

        /**
         * Never stores an error code, so the screen shows errorMessage if it has text and
         * otherwise hides the details.
         */
        fun newInstance(errorMessage: String?, duringPurchaseAttempt: Boolean): StoreErrorFragment {
            val args = Bundle()
            args.putString(EXTRA_ERROR_MESSAGE, errorMessage)
            args.putBoolean(EXTRA_DURING_PURCHASE_ATTEMPT, duringPurchaseAttempt)
            val fragment = StoreErrorFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Stores a response code only when the error itself or its direct cause is a BillingError.
         * A BillingError nested deeper, or any other error, leaves the code out, and the screen
         * falls back to errorMessage. When a code is stored, the message is still put in the
         * bundle but is not shown.
         */
        fun newInstanceFromError(
            error: Throwable,
            errorMessage: String?,
            duringPurchaseAttempt: Boolean
        ): StoreErrorFragment {
            val args = Bundle()
            args.putString(EXTRA_ERROR_MESSAGE, errorMessage)
            if (error is BillingError) {
                args.putInt(EXTRA_ERROR_CODE, error.responseCode)
            } else if (error.cause is BillingError) {
                args.putInt(EXTRA_ERROR_CODE, (error.cause as BillingError).responseCode)
            }
            args.putBoolean(EXTRA_DURING_PURCHASE_ATTEMPT, duringPurchaseAttempt)
            val fragment = StoreErrorFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private val errorImage by lazyView<AppCompatImageView>(ViewIds.store_error_image)
    val errorMessage by lazyView<TextView>(ViewIds.store_error_message)
    val errorDetailsContainer by lazyView<LinearLayoutCompat>(ViewIds.store_error_details_container)

    /**
     * errorCodeArgument is null when no code was stored, and that null is what picks the branch in
     * onViewCreated.
     */
    val errorMessageArgument by lazyStringArgument(EXTRA_ERROR_MESSAGE)
    val errorCodeArgument by lazyIntArgument(EXTRA_ERROR_CODE)
    val duringPurchaseArgument by lazyBooleanArgument(EXTRA_DURING_PURCHASE_ATTEMPT)

    override fun viewId(): Int = LayoutIds.fragment_store_error

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireNotNull throws if the icon cannot be loaded. The tint is resolved from a theme
        // attribute, so the icon follows the current theme.
        val drawable =
            requireNotNull(androidx.core.content.ContextCompat.getDrawable(requireContext(), DrawableIds.ic_error_24px)).apply {
                androidx.core.graphics.drawable.DrawableCompat.setTint(
                    this,
                    ThemeUtils.resolveAttr(requireContext(), AttrIds.screenIconTint)
                )
            }

        errorImage.setImageDrawable(drawable)
        // The headline is the same for every error; only the lines added to errorDetailsContainer
        // differ.
        errorMessage.text = getString(StringResources.go_credits_error)

        val errorCode = errorCodeArgument
        // A stored code takes priority over the message. For example, a BillingError passed
        // together with a message produces only the code's lines.
        if (errorCode != null) {
            // A missing purchase flag counts as false, which matters only for the
            // BILLING_UNAVAILABLE branch.
            showBillingError(errorCode, duringPurchaseArgument ?: false)
            errorDetailsContainer.visibility = View.VISIBLE
        } else {
            // Handle a generic text error
            val errorMessage = errorMessageArgument
            if (ViewUtils.hasText(errorMessage)) {
                showMessage(errorMessage!!)
                errorDetailsContainer.visibility = View.VISIBLE
            } else {
                // With neither a code nor non-empty text there is nothing to list, so the
                // container is removed from the layout.
                errorDetailsContainer.visibility = View.GONE
            }
        }
    }

    fun showMessage(message: String?) {
        addMessageView(message, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
    }

    fun showBillingError(code: Int, duringPurchaseAttempt: Boolean) {
        // The first line is always the code's label: a fixed string for one code, otherwise the
        // name from BillingResponses. The when below may add a plainer explanation after it.
        val message = if (code == 5) "INTERNAL_ERROR" else BillingResponses.getResponseName(code)
        addMessageView(message, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)

        // Codes without a branch here, such as USER_CANCELED, end up with only the label line.
        when (code) {
            // SERVICE_UNAVAILABLE, SERVICE_TIMEOUT and SERVICE_DISCONNECTED all add the same
            // disconnected text.
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                val disconnectedError = resources.getString(StringResources.billing_error_disconnected)
                addMessageView(disconnectedError, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
                return
            }
            BillingClient.BillingResponseCode.NETWORK_ERROR -> {
                val networkError = resources.getString(StringResources.billing_error_network_error)
                addMessageView(networkError, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
                return
            }
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> {
                val disconnectedError = resources.getString(StringResources.billing_error_disconnected)
                addMessageView(disconnectedError, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
                return
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                val disconnectedError = resources.getString(StringResources.billing_error_disconnected)
                addMessageView(disconnectedError, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
                return
            }
            // These three codes share one generic no-information line.
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                val noInfoError = resources.getString(StringResources.billing_error_no_information)
                addMessageView(noInfoError, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
                return
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                val alreadyOwnedError =
                    resources.getString(StringResources.billing_error_purchase_already_owned)
                addMessageView(alreadyOwnedError, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
                return
            }
            // Uses the same Play Store update text as the first line of BILLING_UNAVAILABLE, but
            // centred and without a bullet.
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                val featureNotSupported =
                    resources.getString(StringResources.billing_error_ensure_play_store_up_to_date)
                addMessageView(featureNotSupported, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
                return
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                val itemUnavailable =
                    resources.getString(StringResources.billing_error_ensure_country_supported)
                addMessageView(itemUnavailable, gravity = Gravity.CENTER_HORIZONTAL, showBullet = false)
                return
            }
            // Unlike the other branches, these lines are bulleted and use the default START
            // gravity. Example: during a purchase attempt the container ends with the centred
            // label, then a bulleted Play Store update line, then a bulleted payment-details line.
            // Outside a purchase, the last line asks the user to check that their country is
            // supported instead.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                val billingUnavailable =
                    resources.getString(StringResources.billing_error_ensure_play_store_up_to_date)
                addMessageView(billingUnavailable, showBullet = true)
                if (duringPurchaseAttempt) {
                    val billingUnavailableDetails =
                        resources.getString(StringResources.billing_error_ensure_payment_details_up_to_date)
                    addMessageView(
                        billingUnavailableDetails,
                        showBullet = true
                    )
                } else {
                    val billingUnavailableDetails =
                        resources.getString(StringResources.billing_error_ensure_country_supported)
                    addMessageView(billingUnavailableDetails, showBullet = true)
                }
                return
            }
        }
    }

    /**
     * Builds one unattached line: full width, with side margins of standard_32, a top margin of
     * standard_8 and no bottom margin, so stacked lines are spaced only from above.
     */
    fun createDetailLine(gravity: Int, showBullet: Boolean): AppCompatTextView {
        val errorLine = AppCompatTextView(requireContext(), null, 0)
        errorLine.layoutParams = LinearLayoutCompat.LayoutParams(
            LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(
                errorLine.resources.getDimensionPixelSize(Dimens.standard_32),
                errorLine.resources.getDimensionPixelSize(Dimens.standard_8),
                errorLine.resources.getDimensionPixelSize(Dimens.standard_32),
                0
            )
        }
        CompatUtils.setTextAppearanceCompat(
            errorLine,
            requireContext(),
            StyleIds.TextAppearance_EmptyScreenText
        )
        // This is set after the text appearance so this pixel size wins over any size the style
        // carries.
        errorLine.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            errorLine.resources.getDimensionPixelSize(Dimens.TextSizeMedium).toFloat()
        )
        errorLine.gravity = gravity

        if (showBullet) {
            val bullet = ShapeDrawable(OvalShape()).apply {
                paint.color = ThemeUtils.resolveAttr(requireContext(), AttrIds.colorPrimaryLight)
                // setCompoundDrawables uses the drawable's bounds as they are, and a new
                // ShapeDrawable starts with empty bounds. The bullet therefore needs explicit
                // standard_8-square bounds to be drawn at all.
                bounds = Rect(
                    0,
                    0,
                    errorLine.resources.getDimensionPixelSize(Dimens.standard_8),
                    errorLine.resources.getDimensionPixelSize(Dimens.standard_8)
                )
            }
            errorLine.setCompoundDrawables(bullet, null, null, null)
            errorLine.compoundDrawablePadding =
                errorLine.resources.getDimensionPixelSize(Dimens.standard_8)
        }
        return errorLine
    }

    fun addMessageView(
        message: CharSequence?,
        gravity: Int = Gravity.START,
        showBullet: Boolean = false
    ) {
        // Lines are appended in call order, which is why showBillingError adds the label before
        // any explanation. A null message yields an empty line.
        errorDetailsContainer.addView(createDetailLine(gravity, showBullet).apply { text = message })
    }
}
