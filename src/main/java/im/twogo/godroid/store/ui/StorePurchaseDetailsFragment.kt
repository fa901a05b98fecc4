/*
 * Shows the detail screen for one store purchase option and starts that option's purchase action.
 * onViewCreated subscribes to the details held by the activity-scoped StoreViewModel, drops empty
 * values, and hands each result to bindDetails. bindDetails fills the header, adds one DetailRow
 * per benefit (with badge spans built by applyVipBadge), and sets the price, the billing cycle,
 * the footer and the action button's state. A button click goes to handlePurchaseAction, which
 * branches on the action type: an in-app billing purchase with back presses blocked, opening a
 * link, copying text to the clipboard, or SMS dialogs. After a billing purchase, success leaves
 * the button disabled, while PurchaseErrorConsumer re-enables it and stacks an error, pending,
 * already-owned or connectivity screen over the store container.
 */
package im.twogo.godroid.store.ui

import app.playservices.PlayServicesChecker
import purchase.options.AlreadyOwnedOption
import W8.SmsCodeManager
import smspurchase.SmsOption
import app.billing.ActionType
import app.billing.ProductDetails
import app.billing.SmsCodeRequest
import app.command.RequestException
import app.command.ServerRequests
import app.contacts.EmoticonModel
import app.db.Nullable
import app.db.StarLevel
import app.db.ThemeUtils
import app.db.ViewUtils
import app.resources.AttrIds
import app.resources.Colors
import app.resources.Dimens
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringResources
import app.resources.ViewIds
import billing.connection.BillingError
import purchase.store.PurchaseOptionDetails
import purchase.store.StoreViewModel
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import fragments.GoLayoutFragment
import views.EmoticonUpdatingTextView

class StorePurchaseDetailsFragment : GoLayoutFragment() {

    /**
     * Scoped to the hosting activity, so this fragment reads the same details and purchase state
     * as the other store screens in that activity.
     */
    private val viewModel: StoreViewModel by activityViewModels()

    private val introductionView: TextView by lazyView(ViewIds.purchase_details_introduction)
    private val iconView: AppCompatImageView by lazyView(ViewIds.store_purchase_details_icon)
    private val priceView: TextView by lazyView(ViewIds.store_purchase_details_price)
    private val billingCycleView: TextView by lazyView(ViewIds.store_purchase_billing_cycle)
    private val bodyView: EmoticonUpdatingTextView by lazyView(ViewIds.store_purchase_details_body)
    private val listContainer: LinearLayout by lazyView(ViewIds.store_purchase_details_list)
    private val smallPrintView: TextView by lazyView(ViewIds.store_purchase_details_small_print)
    private val actionButton: Button by lazyView(ViewIds.store_purchase_details_action)
    private val progressView: ProgressBar by lazyView(ViewIds.store_purchase_details_progress_view)

    /**
     * Constructed enabled, so once it is added to the dispatcher it takes every back press until
     * remove() is called from the success or error path of a billing purchase.
     */
    class PurchaseBackCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // cannot go back from buy
        }
    }

    /**
     * Error handler for the billing purchase subscription. It holds the fragment and the details
     * that were bound when the purchase started, so it can undo the in-progress UI and pick a
     * follow-up screen.
     */
    private class PurchaseErrorConsumer(
        private val callback: PurchaseBackCallback,
        private val fragment: StorePurchaseDetailsFragment,
        private val purchaseDetails: PurchaseOptionDetails
    ) : io.reactivex.rxjava3.functions.Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(error: Throwable) {
            // Unblocks back first. The button is then shown and enabled again so the user can
            // retry, unlike the success path, which leaves it disabled.
            callback.remove()
            fragment.actionButton.isEnabled = true
            fragment.actionButton.visibility = View.VISIBLE
            fragment.progressView.visibility = View.GONE

            // RequestException leads to the connectivity screen. A BillingError is routed by its
            // response code. Any other throwable gets a generic unknown-error message marked as
            // occurring during a purchase.
            if (error is RequestException) {
                fragment.showConnectivity()
            } else if (error is BillingError) {
                // Code 7 leads to the already-owned screen when the option is an
                // AlreadyOwnedOption, and to the pending screen otherwise. Code 1 shows nothing
                // beyond the restored button. Every other code is passed whole to the error
                // screen.
                if (error.responseCode == 7) {
                    if (purchaseDetails.purchaseOption is AlreadyOwnedOption) {
                        fragment.showAlreadyOwned()
                    } else {
                        fragment.showPending()
                    }
                } else if (error.responseCode == 1) {
                    // ignore
                } else {
                    fragment.showErrorFromThrowable(error, null, true)
                }
                error.message
            } else {
                fragment.showErrorMessage(
                    message = fragment.getString(StringResources.billing_error_unknown),
                    duringPurchase = true
                )
            }
        }
    }

    private fun showAlreadyOwned() {
        // Each show* method uses add rather than replace, so this fragment stays underneath.
        // addToBackStack(null) lets a back press pop the overlay and reveal these details again.
        // All five share the same container, transition and reordering settings.
        parentFragmentManager.beginTransaction()
            .add(
                ViewIds.store_root_fragment_container,
                AlreadyOwnedFragment.factory.create(),
                TAG_ALREADY_OWNED
            )
            .setTransition(4099)
            .setReorderingAllowed(true)
            .addToBackStack(null)
            .commit()
    }

    private fun showConnectivity() {
        parentFragmentManager.beginTransaction()
            .add(
                ViewIds.store_root_fragment_container,
                NotConnectedFragment.factory.create(),
                TAG_CONNECTIVITY
            )
            .setTransition(4099)
            .setReorderingAllowed(true)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Used when only a message string is available, for example the unknown-error text from
     * PurchaseErrorConsumer.
     */
    private fun showErrorMessage(message: String, duringPurchase: Boolean) {
        parentFragmentManager.beginTransaction()
            .add(
                ViewIds.store_root_fragment_container,
                StoreErrorFragment.newInstance(message, duringPurchase),
                TAG_ERROR
            )
            .setTransition(4099)
            .setReorderingAllowed(true)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Passes the throwable itself to StoreErrorFragment, with an optional message that is null
     * from the billing error path.
     */
    private fun showErrorFromThrowable(error: Throwable, message: String?, duringPurchase: Boolean) {
        parentFragmentManager.beginTransaction()
            .add(
                ViewIds.store_root_fragment_container,
                StoreErrorFragment.newInstanceFromError(error, message, duringPurchase),
                TAG_ERROR
            )
            .setTransition(4099)
            .setReorderingAllowed(true)
            .addToBackStack(null)
            .commit()
    }

    private fun showPending() {
        parentFragmentManager.beginTransaction()
            .add(
                ViewIds.store_root_fragment_container,
                PendingFragment.factory.create(),
                TAG_PENDING
            )
            .setTransition(4099)
            .setReorderingAllowed(true)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Replaces the first case-insensitive match of the badge token with a VIP icon span. When a
     * nickname is given, it adds a star-level icon and the nickname after the icon. When isCurrent
     * is true, the whole result is wrapped in asterisks. Example, not current, for "A
     * {vip_badge_nick}" with a nickname: the token spans [2,18), " x" is inserted at 18 so the
     * star covers index 19, a space is appended (length 21), and the nickname is inserted at 21.
     */
    private fun applyVipBadge(
        context: Context,
        isCurrent: Boolean,
        description: CharSequence,
        sizeInPixels: Int,
        optionalNickname: String?,
        starLevel: StarLevel
    ): CharSequence {

        val token = "{vip_badge_nick}"
        val index = description.indexOf(token, 0, true)
        // Without a token, the text gets no spans. A current benefit still gets the same asterisks
        // that the span path adds.
        if (index == -1) {
            // no token
            return if (isCurrent) {
                "*$description*"
            } else {
                description
            }
        }

        // The leading "*" appended below moves every token index one to the right, so the span
        // start has to move with it.
        var startIndex = index
        if (isCurrent) {
            startIndex++
        }

        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DynamicDrawableSpan.ALIGN_CENTER
        } else // ALIGN_CENTER is only available from API 29
        {
            DynamicDrawableSpan.ALIGN_BOTTOM
        }

        // Vip icon span
        val vipDrawable = requireNotNull(
            androidx.core.content.ContextCompat.getDrawable(
                context,
                DrawableIds.ic_vip_opaque_circular_1dp_insets
            )
        )
        // Both icons are sized to the body text size in pixels passed in by bindDetails, so they
        // line up with the surrounding glyphs.
        vipDrawable.bounds = Rect(0, 0, sizeInPixels, sizeInPixels)
        val vipImageSpan = ImageSpan(vipDrawable, flags)

        // Build text with spans
        val spannableStringBuilder = SpannableStringBuilder()
        if (isCurrent) {
            spannableStringBuilder.append("*")
        }
        spannableStringBuilder.append(description)
        // The span covers the token's own characters, so the raw token text is drawn as the icon
        // instead.
        spannableStringBuilder.setSpan(
            vipImageSpan,
            startIndex,
            startIndex + token.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // If nickname is present add an image span for the star level and the nickname
        if (ViewUtils.hasText(optionalNickname)) {
            // Nick star span
            val starStringResource = starLevel.getIconResId()
            val starDrawable = requireNotNull(androidx.core.content.ContextCompat.getDrawable(context, starStringResource))
            starDrawable.bounds = Rect(0, 0, sizeInPixels, sizeInPixels)
            val starImageSpan = ImageSpan(starDrawable, flags)

            // The "x" is only a placeholder character for the star image span set on the next
            // call, at token end + 1.
            spannableStringBuilder.insert(startIndex + token.length, " x")
            spannableStringBuilder.setSpan(
                starImageSpan,
                startIndex + token.length + 1,
                startIndex + token.length + 2,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The appended space means that, when the token ends the description, the nickname
            // inserted at token end + 3 lands after the star and a separating space. When text
            // follows the token, the nickname goes just after the first character that follows "
            // x".
            spannableStringBuilder.append(" ")
            spannableStringBuilder.insert(
                startIndex + token.length + 3,
                ViewUtils.formatText(optionalNickname)
            )
        }
        // Appended last, so the closing asterisk follows the nickname and any trailing text.
        if (isCurrent) {
            spannableStringBuilder.append("*")
        }

        return spannableStringBuilder
    }

    /**
     * First tries SmsCodeManager.sendSmsFromActivity. On success it reports code 10 to the server
     * with the code and text. Otherwise it reports code 4 and shows a dialog with the phone
     * number, SMS text and code, so the user can send the message by hand.
     */
    private fun showManualBuyDialog(
        activity: Activity,
        code: String,
        smsText: String,
        phoneNumber: String
    ) {
        if (SmsCodeManager.sendSmsFromActivity(activity, code, smsText)) {
            ServerRequests.sendSmsRetryError(10, code, smsText)
        } else {
            ServerRequests.sendSmsRetryError(4, code, smsText)
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(StringResources.sms_codes_title)
            builder.setMessage(ViewUtils.formatText(getString(StringResources.sms_vip_manual_buy, phoneNumber, smsText, code)))
            // A null listener means OK only dismisses the dialog.
            builder.setPositiveButton(getString(StringResources.general_ok), null as DialogInterface.OnClickListener?)
            builder.show()
        }
    }

    /**
     * Confirmation step before any SMS is attempted. Only the OK button continues to
     * showManualBuyDialog, and Cancel just closes the dialog.
     */
    private fun showSmsDialog(
        activity: Activity,
        code: String,
        phoneNumber: String,
        smsText: String
    ) {
        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setTitle(StringResources.sms_codes_title)
        dialogBuilder.setMessage(getString(StringResources.sms_codes_message, phoneNumber))
        dialogBuilder.setPositiveButton(getString(android.R.string.ok)) { _: DialogInterface, _: Int ->
            showManualBuyDialog(activity, code, smsText, phoneNumber)
        }
        dialogBuilder.setNegativeButton(getString(StringResources.general_cancel), null)
        dialogBuilder.show()
    }

    /**
     * Can run again each time the view model emits new details, so it clears the benefit rows and
     * resets the button and footer on every call. The !! throws when the option has no request.
     */
    private fun bindDetails(purchaseDetails: PurchaseOptionDetails) {
        val request = purchaseDetails.purchaseOption.request!!

        introductionView.text = request.title

        val context = requireContext()
        iconView.setImageResource(purchaseDetails.purchaseOption.icon.getIconResourceId(context))

        bodyView.setTextAndFormat(
            request.details.headingText, true, false,
            true, false, EmoticonModel.getInstance()
        )

        // Without this, a second emission would add a duplicate set of benefit rows.
        listContainer.removeAllViews()

        // Taken from the body text so the badge and star icons match the benefit text size.
        val textSizeInPixels = bodyView.textSize.toInt()
        request.details.items.forEach { benefit ->
            val isCurrent = benefit.context == purchaseDetails.context
            val row = DetailRow(requireContext(), isCurrent = isCurrent)
            val drawable = requireNotNull(
                androidx.core.content.ContextCompat.getDrawable(
                    requireContext(),
                    DrawableIds.ic_check_24px
                )
            )
            // A fresh drawable is loaded for each row before tinting, so the tint is set on that
            // row's own instance.
            val contentColor = androidx.core.content.ContextCompat.getColor(requireContext(), Colors.presence_online)
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, contentColor)
            row.iconView.setImageDrawable(drawable)

            val nick = purchaseDetails.roomsNick?.let { "/*$it*/" }
            row.textView.setTextAndFormat(
                applyVipBadge(
                    requireContext(),
                    isCurrent,
                    benefit.description,
                    textSizeInPixels,
                    nick,
                    purchaseDetails.starLevel
                ),
                true,
                false,
                true,
                false,
                EmoticonModel.getInstance()
            )

            listContainer.addView(row)
        }
        // Falls back to fallbackTitle when the option has no title.
        priceView.text = purchaseDetails.purchaseOption.title
            ?: purchaseDetails.purchaseOption.fallbackTitle

        // A blank or missing cycle hides the view so it takes no space.
        val hasCycleText = ViewUtils.hasText(purchaseDetails.purchaseOption.billingCycle)
        if (hasCycleText) {
            billingCycleView.text = purchaseDetails.purchaseOption.billingCycle
            billingCycleView.visibility = View.VISIBLE
        } else {
            billingCycleView.visibility = View.GONE
        }

        smallPrintView.text = request.footer
        smallPrintView.movementMethod = LinkMovementMethod()
        actionButton.text = request.action.actionText
        // The listener is set before the availability check, but in the unavailable branch the
        // button is disabled, so it cannot fire there.
        actionButton.setOnClickListener { clickedView ->
            handlePurchaseAction(request, purchaseDetails, clickedView)
        }

        // The action is unavailable: show the reason and keep the button disabled
        if (!request.action.actionEnabled ||
            (purchaseDetails.purchaseOption.isVipOnly && purchaseDetails.isVip)
        ) {
            // Only an unavailable action with already-owned text takes this branch and returns
            // early. Without that text, control falls through to the lines below, which show the
            // footer and enable the button.
            if (ViewUtils.hasText(request.action.alreadyOwnedText)) {
                // The whole message becomes a link to the store's subscription page only when Play
                // Services are available and billing is supported. Otherwise it is shown as plain
                // text.
                if (PlayServicesChecker.instance.isAvailable && PlayServicesChecker.hasBillingSupport(
                        requireContext()
                    )
                ) {
                    val message = request.action.alreadyOwnedText!!
                    val spannableString = SpannableStringBuilder(message)

                    // link to the Google Play subscription management page
                    var clickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data =
                                Uri.parse("https://play.google.com/store/account/subscriptions")
                            // Restricting the intent to the store app package means another
                            // browser or app cannot handle the link.
                            intent.setPackage("com.android.vending")
                            startActivity(intent)
                        }
                    }

                    spannableString.setSpan(
                        clickableSpan, 0, message.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    smallPrintView.text = spannableString
                    smallPrintView.movementMethod = LinkMovementMethod()
                } else {
                    smallPrintView.text = request.action.alreadyOwnedText
                    smallPrintView.movementMethod = LinkMovementMethod()
                }
                actionButton.visibility = View.VISIBLE
                actionButton.isEnabled = false
                return
            }
        }

        // Normal state: the footer, which may hold links (hence LinkMovementMethod), and an
        // enabled button.
        smallPrintView.text = request.footer
        smallPrintView.movementMethod = LinkMovementMethod()
        actionButton.visibility = View.VISIBLE
        actionButton.isEnabled = true
    }

    /**
     * The actionType selects one of four paths. Only PLAY_STORE_BILLING changes the button and
     * progress state or blocks back presses.
     */
    private fun handlePurchaseAction(
        request: SmsCodeRequest,
        purchaseDetails: PurchaseOptionDetails,
        view: View
    ) {
        when (request.action.actionType) {
            ActionType.PLAY_STORE_BILLING -> {
                // INVISIBLE, not GONE, keeps the button's space in the layout while the progress
                // bar is shown.
                actionButton.visibility = View.INVISIBLE
                progressView.visibility = View.VISIBLE

                // Disable back button while the purchase is in progress
                val callback = PurchaseBackCallback()
                // Registered with viewLifecycleOwner, so the dispatcher also drops the callback
                // when the view is destroyed, even if neither result path runs.
                requireActivity().onBackPressedDispatcher.addCallback(
                    viewLifecycleOwner,
                    callback
                )

                // This cast throws unless an option with a Play Store action is always a
                // ProductDetails (Play) option.
                val purchaseOption = purchaseDetails.purchaseOption as ProductDetails
                // The result is observed on the main thread because both result paths change
                // views. The subscription is handed to disposeOnDestroy.
                val purchaseDisposable = viewModel.purchase(
                    requireActivity(),
                    purchaseOption,
                    purchaseDetails.context
                )
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            restoreActionState(callback)
                        },
                        PurchaseErrorConsumer(
                            callback,
                            this@StorePurchaseDetailsFragment,
                            purchaseDetails
                        )
                    )

                disposeOnDestroy(purchaseDisposable)
            }

            ActionType.LINK_OPEN -> {
                // Uri.parse is given the action content as the link. startActivity throws
                // ActivityNotFoundException when no app can view it.
                val url = request.action.actionContent
                requireActivity().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            ActionType.COPY_TO_CLIPBOARD -> {
                val clipboard =
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(
                    getString(StringResources.billing_wallet_clipboard_label),
                    request.action.actionContent
                )
                clipboard.setPrimaryClip(clip)
                Toast.makeText(
                    requireContext(), getString(StringResources.billing_wallet_address_copied),
                    Toast.LENGTH_SHORT
                ).show()
            }

            ActionType.SMS -> {
                // The cast throws unless an SMS action always comes with an SmsOption.
                // requireNotNull throws IllegalArgumentException when the option has no phone
                // number.
                val purchaseOption = purchaseDetails.purchaseOption as SmsOption
                showSmsDialog(
                    requireActivity(),
                    purchaseOption.code,
                    requireNotNull(purchaseOption.phoneNumber),
                    purchaseOption.smsText
                )
            }
        }
    }

    /**
     * Success path: back presses work again and the progress bar is hidden. The button is shown
     * but stays disabled, so the same option cannot be bought twice from this screen.
     */
    private fun restoreActionState(callback: PurchaseBackCallback) {
        callback.remove()
        actionButton.isEnabled = false
        actionButton.visibility = View.VISIBLE
        progressView.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button stays disabled until bindDetails decides whether the action is available.
        actionButton.isEnabled = false
        actionButton.visibility = View.VISIBLE
        progressView.visibility = View.GONE
        // PresentFilter drops empty values and DetailsMapper casts what remains. Upstream work
        // runs on the io scheduler, and binding runs on the main thread.
        val selectionDisposable = viewModel.getDetails()
            .filter(PresentFilter)
            .map(DetailsMapper)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                { details ->
                    bindDetails(details)
                },
                { error ->
                    actionButton.isEnabled = false
                    // A failure, including a failed DetailsMapper cast, ends this subscription.
                    // The button stays disabled and the exception is only recorded to Crashlytics.
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(error)
                }
            )
        disposeOnDestroy(selectionDisposable)
    }

    override fun viewId(): Int {
        return LayoutIds.fragment_store_purchase_details
    }

    /**
     * One benefit line: a check icon and text side by side, both aligned to the top so multi-line
     * text starts level with the icon.
     */
    private class DetailLine(context: Context, attrs: AttributeSet?) :
        LinearLayout(context, attrs) {

        val iconView = ImageView(context)
        val textView = EmoticonUpdatingTextView(context)

        private val horizontalMargin: Int = context.resources.getDimensionPixelSize(Dimens.standard_8)
        private val verticalMargin: Int = context.resources.getDimensionPixelSize(Dimens.standard_8)

        init {
            orientation = HORIZONTAL
            iconView.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP
                marginStart = horizontalMargin
                topMargin = verticalMargin
            }
            addView(iconView)

            textView.layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP
                marginStart = horizontalMargin
                marginEnd = horizontalMargin
                topMargin = verticalMargin
                bottomMargin = verticalMargin
            }
            // The colour comes from the theme attribute, so the text follows the active theme.
            textView.setTextColor(
                ThemeUtils.resolveAttr(
                    context,
                    AttrIds.windowBackgroundPrimaryText
                )
            )
            // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.resources.getDimension(Dimens.TextSizeMedium)
            )
            addView(textView)
        }
    }

    /**
     * Wraps a DetailLine in a frame so the current benefit's background can be inset by the side
     * margins. The icon and text accessors point straight at the inner line's views.
     */
    private class DetailRow(context: Context, attrs: AttributeSet? = null, isCurrent: Boolean = false) :
        FrameLayout(context, attrs) {

        private val content: DetailLine = DetailLine(context, attrs)

        val iconView: ImageView
            get() = content.iconView

        val textView: EmoticonUpdatingTextView
            get() = content.textView

        private val margin = context.resources.getDimensionPixelSize(Dimens.standard_8)

        /**
         * Read only once in init, while it is still 0, so setting it later does not change the
         * margins already applied.
         */
        var verticalPadding = 0

        init {
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = margin
                marginEnd = margin
                bottomMargin = verticalPadding
                topMargin = verticalPadding
            }
            content.layoutParams = lp
            if (isCurrent) {
                content.background = ThemeUtils.resolveDrawable(context, AttrIds.chatUpdateBackground)
            }
            addView(content)
        }
    }

    private object PresentFilter : io.reactivex.rxjava3.functions.Predicate<Nullable<*>> {
        override fun test(t: Nullable<*>): Boolean {
            return t.isPresent
        }
    }

    /**
     * Throws ClassCastException when the present value is not a PurchaseOptionDetails. The error
     * then reaches the error handler in onViewCreated.
     */
    private object DetailsMapper : io.reactivex.rxjava3.functions.Function<Nullable<*>, PurchaseOptionDetails> {
        override fun apply(t: Nullable<*>): PurchaseOptionDetails {
            return t.requireValue() as PurchaseOptionDetails
        }
    }

    companion object {

        /**
         * Tags for the overlay fragments added by the show* methods.
         */
        private const val TAG_ALREADY_OWNED: String = "store_already_owned_tag"
        private const val TAG_PENDING: String = "store_pending_tag"
        private const val TAG_CONNECTIVITY: String = "store_connectivity_tag"
        private const val TAG_ERROR: String = "store_error_tag"

        /**
         * Returns true only when a fragment is found under the tag and is visible. When nothing
         * has that tag, it returns false.
         */
        fun isTagShowing(fragmentManager: FragmentManager, tag: String): Boolean {
            val fragment = fragmentManager.findFragmentByTag(tag) as StorePurchaseDetailsFragment?
            if (fragment != null) {
                return fragment.isVisible
            }
            return false
        }

        /**
         * Takes no arguments. All displayed data comes from the activity-scoped StoreViewModel.
         */
        fun newInstance(): StorePurchaseDetailsFragment {
            return StorePurchaseDetailsFragment()
        }
    }
}
