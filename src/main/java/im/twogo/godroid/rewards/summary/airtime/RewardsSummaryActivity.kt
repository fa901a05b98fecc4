/*
 * Shows an airtime rewards summary screen. The activity builds an AirtimeSummaryViewModel from an
 * optional WithdrawalInfo passed in the launch intent, and collects its state flow while the
 * screen is started. It then switches between the loading, error, zero-balance and balance
 * layouts. On every resume it asks the view model to load the summary, renderState picks a layout
 * and bindRewards fills it. The Launcher companion builds the intents; the mobile number extra is
 * required and the summary extra is optional.
 */
package im.twogo.godroid.rewards.summary.airtime

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import im.twogo.godroid.activities.GoActivity
import im.twogo.godroid.rewards.withdraw.airtime.WithdrawAirtimeDialogActivity

import rewards.WithdrawalInfo
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringResources
import app.resources.ViewIds
import ui.AirtimeSummaryViewModelFactory
import ui.RewardLineItem
import ui.RewardLineItemAdapter
import app.db.CompatUtils
import app.db.ViewUtils
import app.db.ThemeUtils

class RewardsSummaryActivity : GoActivity() {
    private lateinit var viewModel: AirtimeSummaryViewModel
    private lateinit var adapter: RewardLineItemAdapter

    private lateinit var loadingLayout: ViewGroup
    private lateinit var balanceLayout: ViewGroup
    private lateinit var zeroBalanceLayout: ViewGroup
    private lateinit var errorLayout: ViewGroup
    private lateinit var errorMessageView: TextView

    private lateinit var balanceExplainerView: TextView
    private lateinit var rewardsBalanceView: TextView
    private lateinit var yourRewardsView: TextView
    private lateinit var rewardsWithdrawView: Button
    private lateinit var rewardsMinimumBalanceView: TextView

    private lateinit var zeroBalanceExplainerView: TextView
    private lateinit var zeroBalanceRewardsBalanceView: TextView
    private lateinit var zeroBalanceYourRewardsView: TextView
    private lateinit var zeroBalanceRewardsWithdrawView: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that it is in force when the content view
        // is inflated.
        ThemeUtils.applyThemeNoActionBar(this)
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_rewards)

        // This is null when the screen was opened through start() rather than startWithSummary(),
        // and the factory then receives null.
        val summary: WithdrawalInfo? =
            CompatUtils.getParcelableExtraCompat(intent, EXTRA_REWARDS_SUMMARY, WithdrawalInfo::class.java)
        viewModel = ViewModelProvider(this, AirtimeSummaryViewModelFactory(summary))[AirtimeSummaryViewModel::class.java]
        // This throws IllegalArgumentException if the extra is missing, so every launcher method
        // must put the mobile number.
        val mobileNumber = requireNotNull(intent.getStringExtra(EXTRA_MOBILE_NUMBER))

        setSupportActionBar(findViewById(ViewIds.tool_bar))
        // The non-null assertions rely on the toolbar having just been set as the support action
        // bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        loadingLayout = findViewById(ViewIds.rewards_loadingLayout)
        balanceLayout = findViewById(ViewIds.rewards_balanceLayout)
        zeroBalanceLayout = findViewById(ViewIds.rewards_zeroBalanceLayout)
        errorLayout = findViewById(ViewIds.rewards_errorLayout)
        errorMessageView = findViewById(ViewIds.rewards_errorLayout_messageView)

        balanceExplainerView = findViewById(ViewIds.rewards_balanceLayout_explainer)
        rewardsBalanceView = findViewById(ViewIds.rewards_balanceLayout_balance)
        // A single drawable instance is loaded once and set as the background of both balance
        // views; if loading fails, both backgrounds are set to null.
        var ringDrawable: Drawable? = null
        try {
            ringDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this, DrawableIds.shape_primary_ring)
        } catch (e: RuntimeException) {
            // The balance views are left without a background if the ring cannot be loaded.
        }
        rewardsBalanceView.background = ringDrawable

        yourRewardsView = findViewById(ViewIds.rewards_balanceLayout_yourAirtimeRewards)
        rewardsWithdrawView = findViewById(ViewIds.rewards_balanceLayout_withdraw)
        rewardsMinimumBalanceView = findViewById(ViewIds.rewards_balanceLayout_minimumBalanceMessage)
        zeroBalanceExplainerView = findViewById(ViewIds.rewards_zeroBalanceLayout_explainer)
        zeroBalanceRewardsBalanceView = findViewById(ViewIds.rewards_zeroBalanceLayout_balance)
        zeroBalanceRewardsBalanceView.background = ringDrawable
        zeroBalanceYourRewardsView = findViewById(ViewIds.rewards_zeroBalanceLayout_yourAirtimeRewards)
        zeroBalanceRewardsWithdrawView = findViewById(ViewIds.rewards_zeroBalanceLayout_withdraw)

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // Inside apply, the bare adapter assignment sets the RecyclerView's adapter, while also()
        // stores the same instance in the activity field for later binding.
        findViewById<RecyclerView>(ViewIds.rewards_balanceLayout_lineItems).apply {
            setLayoutManager(layoutManager)
            adapter = RewardLineItemAdapter().also {
                this@RewardsSummaryActivity.adapter = it
            }
        }

        // repeatOnLifecycle cancels collection when the activity stops and restarts it with a
        // fresh StateCollector on each start, so views are only touched while the activity is at
        // least started.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect(StateCollector(this@RewardsSummaryActivity, mobileNumber))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The load is requested on every resume, including the return from the withdrawal dialog,
        // not just on first creation.
        viewModel.loadSummary()
    }

    /**
     * The four layouts are mutually exclusive; each show or render method sets the visibility of
     * all four.
     */
    fun showLoading() {
        errorLayout.isVisible = false
        loadingLayout.isVisible = true
        balanceLayout.isVisible = false
        zeroBalanceLayout.isVisible = false
    }

    fun showError(message: String?) {
        // The shown collector always passes null, so the screen then falls back to the generic
        // error string resource.
        if (ViewUtils.hasLength(message)) {
            errorMessageView.text = message
        } else {
            errorMessageView.text = getString(StringResources.rewards_airtimeSummary_error)
        }

        errorLayout.isVisible = true
        loadingLayout.isVisible = false
        balanceLayout.isVisible = false
        zeroBalanceLayout.isVisible = false
    }

    /**
     * The loading and error layouts are hidden first; the balance check then decides which of the
     * two view sets is bound and shown.
     */
    fun renderState(mobileNumber: String, state: AirtimeSummaryState.SuccessState) {
        errorLayout.isVisible = false
        loadingLayout.isVisible = false

        // Both branches share the one adapter, whose RecyclerView sits in the balance layout.
        if (state.rewards.isZeroBalance()) {
            bindRewards(
                mobileNumber,
                state,
                zeroBalanceExplainerView,
                zeroBalanceRewardsBalanceView,
                zeroBalanceYourRewardsView,
                zeroBalanceRewardsWithdrawView,
                adapter,
            )
            balanceLayout.isVisible = false
            zeroBalanceLayout.isVisible = true
        } else {
            bindRewards(
                mobileNumber,
                state,
                balanceExplainerView,
                rewardsBalanceView,
                yourRewardsView,
                rewardsWithdrawView,
                adapter,
            )
            balanceLayout.isVisible = true
            zeroBalanceLayout.isVisible = false
        }
    }

    /**
     * The caller supplies the view set for the chosen layout, so the same binding logic serves
     * both the zero-balance and the balance layouts.
     */
    fun bindRewards(
        mobileNumber: String,
        state: AirtimeSummaryState.SuccessState,
        explainerView: TextView,
        balanceView: TextView,
        yourRewardsView: TextView,
        withdrawButton: Button,
        adapter: RewardLineItemAdapter,
    ) {
        explainerView.text = state.rewards.explainer()
        // balance() returns a pair whose second element is used as the display text.
        balanceView.text = state.rewards.balance().second

        if (state.rewards.isZeroBalance()) {
            // The non-null assertion requires zeroBalanceMessage() to return a value whenever
            // isZeroBalance() is true; otherwise this throws.
            yourRewardsView.text = state.rewards.zeroBalanceMessage()!!
            withdrawButton.isEnabled = false
            // The line items are cleared so that stale entries do not reappear if the balance
            // layout is shown again.
            adapter.clear()
        } else {
            yourRewardsView.text = getString(StringResources.rewards_airtimeSummary_yourSummary)
            // The button is clickable only for a logged-in state, even when a balance exists.
            withdrawButton.isEnabled = state.loggedIn
            // The listener captures this state, and it is replaced on each successful render so
            // that a click always sees the latest summary.
            withdrawButton.setOnClickListener { onWithdrawClick(state, mobileNumber, it) }
            adapter.setData(
                state.rewards.lineItems().map { item ->
                    RewardLineItem(item.description(), item.amount())
                },
            )
        }
    }

    private fun onWithdrawClick(
        state: AirtimeSummaryState.SuccessState,
        mobileNumber: String,
        view: View,
    ) {
        // A balance under the minimum keeps the user on this screen and shows a message formatted
        // with the display text of the minimum balance.
        if (state.rewards.balance().isBelow(state.rewards.minimumBalance())) {
            rewardsMinimumBalanceView.text = getString(
                StringResources.rewards_airtimeSummary_minimumBalance,
                state.rewards.minimumBalance().second,
            )
            rewardsMinimumBalanceView.isVisible = true
        } else {
            rewardsMinimumBalanceView.isVisible = false
            // The balance pair and the withdrawal options from the current state are handed to the
            // dialog activity along with the mobile number.
            WithdrawAirtimeDialogActivity.launcher.start(
                this,
                mobileNumber,
                state.rewards.balance(),
                state.rewards.withdrawalOptions(),
            )
        }
    }

    /**
     * The extra keys are private, so these two methods are the only shown way to build a valid
     * launch intent.
     */
    companion object Launcher {
        private const val EXTRA_MOBILE_NUMBER = "extra_mobile_number"
        private const val EXTRA_REWARDS_SUMMARY = "extra_rewards_summary"

        /**
         * No summary is attached, so the view model is created with a null summary.
         */
        fun start(activity: Activity, mobileNumber: String) {
            activity.startActivity(Intent(activity, RewardsSummaryActivity::class.java).apply {
                putExtra(EXTRA_MOBILE_NUMBER, mobileNumber)
            })
        }

        /**
         * The summary is stored as a Parcelable extra and read back in onCreate through
         * getParcelableExtraCompat.
         */
        fun startWithSummary(
            activity: Activity,
            mobileNumber: String,
            rewardSummary: WithdrawalInfo,
        ) {
            activity.startActivity(Intent(activity, RewardsSummaryActivity::class.java).apply {
                putExtra(EXTRA_MOBILE_NUMBER, mobileNumber)
                putExtra(EXTRA_REWARDS_SUMMARY, rewardSummary)
            })
        }
    }
}
