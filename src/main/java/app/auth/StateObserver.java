/*
 * Waits on the ConnectionManager state stream for the first AccountState that a StateFilter
 * accepts, then calls the subclass's onStateAchieved once on an io scheduler thread. cancel can
 * stop the wait from another thread by setting the shared canceled flag and disposing the
 * subscription.
 */
package app.auth;

import schedulers.AppSchedulers;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Predicate;

public abstract class StateObserver {
    private final StateFilter forState;
    private volatile Disposable disposable;
    private volatile boolean canceled;

    public abstract void onStateAchieved(AccountState accountState);

    public StateObserver(StateFilter forState) {
        Intrinsics.checkNotNullParameter(forState, "forState");
        this.forState = forState;

        // Reports the first state that matches the filter once, then stops
        disposable = ConnectionManager.getInstance()
                .getStateStream()
                .filter(new Predicate<AccountState>() {
                    @Override
                    public boolean test(AccountState state) {
                        Intrinsics.checkNotNullParameter(state, "state");
                        return forState.matches(state);
                    }
                })
                .takeUntil(new Predicate<AccountState>() {
                    @Override
                    public boolean test(AccountState state) {
                        Intrinsics.checkNotNullParameter(state, "state");
                        // Uses the same test as the filter, so the first matching state both
                        // passes and completes the stream, leaving at most one item for the
                        // subscriber.
                        return forState.matches(state);
                    }
                })
                .subscribeOn(AppSchedulers.io())
                .observeOn(AppSchedulers.io())
                .subscribe(new Consumer<AccountState>() {
                    @Override
                    public void accept(AccountState state) {
                        Intrinsics.checkNotNullParameter(state, "state");
                        // The flag is set before the callback runs, so a cancel() that already ran
                        // suppresses it and a second delivery cannot run it again.
                        if (canceled) {
                            return;
                        }
                        canceled = true;
                        StateObserver.this.onStateAchieved(state);
                    }
                }, ErrorLogger.instance);
    }


    /**
     * Calling it again, or after the stream has ended, only sets the flag, because a disposed
     * subscription is skipped.
     */
    public final void cancel() {
        canceled = true;
        Disposable d = disposable;
        if (d != null && !d.isDisposed()) {
            d.dispose();
        }
    }
}
