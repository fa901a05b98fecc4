/*
 * Holds the airtime summary screen state in a MutableStateFlow, exposes it as a read-only
 * StateFlow, and starts it in loading. loadSummary either publishes rewards supplied at
 * construction or sends a summary request whose callbacks write success or error states. A
 * subscription to the connection manager's state stream keeps the success state's login flag
 * current. onCleared disposes that subscription and resets the request handler.
 */
package im.twogo.godroid.rewards.summary.airtime;

import androidx.lifecycle.ViewModel;

import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.auth.StateFilter;

import app.command.CommandQueue;
import app.command.CommandRegistry;

import io.reactivex.rxjava3.functions.Consumer;

import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;

import rewards.RewardsSummaryRequest;
import rewards.WithdrawalInfo;

public final class AirtimeSummaryViewModel extends ViewModel {
    public final ConnectionManager userSession = ConnectionManager.getInstance();
    public final CommandRegistry requestHandler;
    public final MutableStateFlow<AirtimeSummaryState> mutableState;

    public final StateFlow<AirtimeSummaryState> state;
    public final io.reactivex.rxjava3.disposables.Disposable subscription;

    /**
     * Consumed by the first loadSummary call and then cleared, so every later call fetches from
     * the server.
     */
    public WithdrawalInfo pendingRewards;

    public AirtimeSummaryViewModel(WithdrawalInfo rewards) {
        pendingRewards = rewards;

        // Every summary request is sent through this handler, and onCleared resets it.
        requestHandler = CommandQueue.getInstance().createDefaultHandler();
        // Default-argument constructor: loading defaults to true
        mutableState = StateFlowKt.MutableStateFlow((AirtimeSummaryState) new AirtimeSummaryState.LoadingState(false, 1, null));
        // The same flow object is exposed under the read-only StateFlow type.
        state = mutableState;

        // The stream is subscribed on the io scheduler and observed on the main thread, so
        // setValue runs there. Stream errors go to ErrorConsumer, which logs them.
        subscription = userSession.getStateStream()
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) {
                        applyState((AccountState) o);
                    }

                    public void applyState(AccountState state) {
                        AirtimeSummaryState viewState = mutableState.getValue();

                        // Only refresh the login flag once the summary has been shown
                        if (viewState instanceof AirtimeSummaryState.SuccessState) {
                            // Keeps the rewards and sets the login flag to whether the account
                            // state matches CONNECTED plus LOGGED_IN. If the flag has not changed,
                            // the new state equals the old one and the flow emits nothing.
                            mutableState.setValue(new AirtimeSummaryState.SuccessState(
                                    ((AirtimeSummaryState.SuccessState) viewState).getRewards(),
                                    StateFilter.FACTORY.create(
                                        ConnectionManager.ConnectionState.CONNECTED,
                                        ConnectionManager.LoginState.LOGGED_IN
                                    ).matches(state)));
                        }
                    }
        }, ErrorConsumer.instance);
    }

    @Override
    public void onCleared() {
        // Disposing first stops account updates from writing state after the handler is reset.
        subscription.dispose();
        requestHandler.reset();
        super.onCleared();
    }

    public StateFlow<AirtimeSummaryState> getState() {
        return state;
    }

    public void loadSummary() {
        // Rewards supplied at construction are shown without a network request.
        if (pendingRewards != null) {
            mutableState.setValue(
                    new AirtimeSummaryState.SuccessState(
                            pendingRewards,
                            userSession.isLoggedIn()
                    )
            );
            pendingRewards = null;
            return;
        }

        // Switches back to loading before each fetch, for example on a retry from an error state.
        mutableState.setValue(new AirtimeSummaryState.LoadingState(false, 1, null));

        new RewardsSummaryRequest(requestHandler) {
            @Override
            public void onConnectionError() {
                // Each failure wraps a new Throwable, so a repeated failure still emits a new
                // ErrorState rather than being dropped as equal.
                mutableState.setValue(new AirtimeSummaryState.ErrorState(new AirtimeSummaryState.ConnectionError()));
            }

            @Override
            public void onNoRewards() {
                mutableState.setValue(new AirtimeSummaryState.ErrorState(new AirtimeSummaryState.NoRewardsError()));
            }

            @Override
            public void onSummaryLoaded(WithdrawalInfo summary) {
                mutableState.setValue(new AirtimeSummaryState.SuccessState(summary, userSession.isLoggedIn()));
            }
        }.send();
    }
}
