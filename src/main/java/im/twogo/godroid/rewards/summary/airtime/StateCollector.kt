/*
 * Maps each AirtimeSummaryState from the view model's flow onto the activity. A ConnectionError
 * finishes the screen, any other error shows the default error text, and the loading and success
 * states are rendered.
 */
package im.twogo.godroid.rewards.summary.airtime

import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(
    private val activity: RewardsSummaryActivity,
    private val mobileNumber: String,
) : FlowCollector<AirtimeSummaryState> {
    override suspend fun emit(state: AirtimeSummaryState) {
        when (state) {
            is AirtimeSummaryState.LoadingState -> activity.showLoading()
            is AirtimeSummaryState.ErrorState -> {
                when (state.error) {
                    is AirtimeSummaryState.ConnectionError -> activity.finish()
                    else -> activity.showError(null)
                }
            }

            is AirtimeSummaryState.SuccessState -> activity.renderState(mobileNumber, state)
        }
    }
}
