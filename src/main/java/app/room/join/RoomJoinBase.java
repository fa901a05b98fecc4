/*
 * Tracks one room's join state and drives the RoomJoinListener callbacks that subclasses
 * implement. join claims JOINING under a lock and calls onJoinRequested, and subclasses then send
 * a request and finish through setJoined, cancelJoin, notifyError or notifyFailure. A subscription
 * to the connection state stream resets the state on logout and starts a join after login. After
 * dispose no new join starts, but the completion methods still run and pass disposed=true to the
 * listener.
 */
package app.room.join;

import io.reactivex.rxjava3.schedulers.Schedulers;
import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.chat.room.VersionedRoomId;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

public abstract class RoomJoinBase implements RoomJoinListener {
    private final Disposable stateSubscription;
    /**
     * Volatile because the stream consumer runs on an io thread while callers may run on other
     * threads.
     */
    private volatile JoinState state = JoinState.NOT_JOINED;
    private volatile boolean disposed;

    public RoomJoinBase() {
        Disposable subscription = ConnectionManager.getInstance().getStateStream()
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.io())
            .subscribe(new Consumer() {
                // Resets the join state on logout and joins again once logged back in.
                public final void onAccountState(AccountState state) {
                    Intrinsics.checkNotNullParameter(state, "state");
                    if (!RoomJoinBase.this.isDisposed()) {
                        // Connected but logged out, so any join state is dropped and the login
                        // check below can start a new join.
                        if (state.isConnected() && !state.isLoggedIn()) {
                            RoomJoinBase.setState(RoomJoinBase.this, JoinState.NOT_JOINED);
                        }
                        if (!RoomJoinBase.this.isJoining() && !RoomJoinBase.this.isJoined() && RoomJoinBase.this.isJoinOnConnect() && state.isConnected() && state.isLoggedIn()) {
                            RoomJoinBase.setState(RoomJoinBase.this, JoinState.NOT_JOINED);
                            RoomJoinBase.this.join();
                        }
                    }
                }

                @Override
                public void accept(Object value) {
                    onAccountState((AccountState) value);
                }
            });
        Intrinsics.checkNotNullExpressionValue(subscription, "subscribe(...)");
        this.stateSubscription = subscription;
    }

    public static final void setState(RoomJoinBase joinBase, JoinState newState) {
        joinBase.state = newState;
    }

    /**
     * A repeated call skips disposing the subscription, but it still resets the state and the
     * flag.
     */
    public final void dispose() {
        if (!this.stateSubscription.isDisposed()) {
            this.stateSubscription.dispose();
        }
        this.state = JoinState.NOT_JOINED;
        this.disposed = true;
    }

    public final boolean isDisposed() {
        return this.disposed;
    }

    public boolean isJoinOnConnect() {
        return true;
    }

    public boolean isRejoinable() {
        return true;
    }

    public final boolean isJoined() {
        return this.state == JoinState.JOINED;
    }

    public final boolean isJoining() {
        return this.state == JoinState.JOINING;
    }

    public final boolean isNotJoined() {
        return this.state == JoinState.NOT_JOINED;
    }

    public boolean join() {
        // The check and the switch to JOINING happen under one lock, so of two concurrent callers
        // only one gets true, and onJoinRequested runs after the lock is released.
        synchronized (this) {
            if (isJoining() || isJoined() || this.disposed) {
                return false;
            }
            this.state = JoinState.JOINING;
        }
        onJoinRequested();
        return true;
    }

    public final void notifyError(FailurePayload error) {
        this.state = JoinState.NOT_JOINED;
        onError(this.disposed, error);
    }

    public final void setJoined(VersionedRoomId roomId, JoinSuccessPayload successPayload) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(successPayload, "successPayload");
        // Sets JOINED even after dispose, and the disposed flag passed on lets the listener ignore
        // the result.
        this.state = JoinState.JOINED;
        onJoined(this.disposed, roomId, successPayload);
    }

    public final void cancelJoin() {
        if (!this.disposed) {
            this.state = JoinState.NOT_JOINED;
            onJoinCancelled();
            // join is virtual, so a subclass override sends a fresh request here, and because
            // every subclass in this package returns true, a request that keeps failing keeps
            // being retried until one succeeds or the object is disposed.
            if (isRejoinable()) {
                join();
            }
        }
    }

    public final void notifyFailure(String context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.state = JoinState.NOT_JOINED;
        onFailure(this.disposed, context);
    }
}
