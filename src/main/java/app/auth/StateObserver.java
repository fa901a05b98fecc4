package app.auth;

import threading.ThreadPools;

import support.Checks;

import streams.StreamHandle;

import callbacks.Consumer2;
import callbacks.Predicate2;

public abstract class StateObserver {
    private final StateFilter forState;
    private volatile StreamHandle disposable;
    private volatile boolean canceled;

    public abstract void onStateAchieved(AccountState accountState);

    public StateObserver(StateFilter forState) {
        Checks.checkParameter(forState, "forState");
        this.forState = forState;

        // Reports the first state that matches the filter once, then stops
        disposable = ConnectionManager.getInstance()
                .getStateStream()
                .filter(new Predicate2<AccountState>() {
                    @Override
                    public boolean test(AccountState state) {
                        Checks.checkParameter(state, "state");
                        return forState.matches(state);
                    }
                })
                .takeUntil(new Predicate2<AccountState>() {
                    @Override
                    public boolean test(AccountState state) {
                        Checks.checkParameter(state, "state");
                        return forState.matches(state);
                    }
                })
                .subscribeOn(ThreadPools.background())
                .observeOn(ThreadPools.background())
                .subscribe(new Consumer2<AccountState>() {
                    @Override
                    public void accept(AccountState state) {
                        Checks.checkParameter(state, "state");
                        // cancel() also sets this flag, so a state that arrives after cancellation
                        // is dropped.
                        if (canceled) {
                            return;
                        }
                        canceled = true;
                        // This runs on a background thread, and the subscription starts as soon as
                        // this constructor runs.
                        StateObserver.this.onStateAchieved(state);
                    }
                }, ErrorLogger.instance);
    }


    public final void cancel() {
        canceled = true;
        StreamHandle d = disposable;
        // A repeated cancel only sets the flag again, because the handle is already disposed.
        if (d != null && !d.isDisposed()) {
            d.dispose();
        }
    }
}
