/*
 * Keeps one Play Billing client connected and runs caller tasks against it. Construction builds
 * the client with a purchases listener that forwards updates to the abstract handlePurchases, and
 * a StateHolder publishes every connection change through a BehaviorSubject that
 * getConnectionState exposes. execute schedules each subscription on a single-thread retry
 * executor, where retryWithBackoff repeatedly builds a stream that first awaits connect and then
 * runs the task. connect shares one CompletableSubject among callers and runs connectWithRetries
 * on a separate single-thread executor, which calls ensureConnected to sync the tracked state and
 * start the client connection. Client connection-state reads, task invocation and connection
 * starts all lock on the client object.
 */
package billing.connection;

import android.annotation.SuppressLint;
import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PendingPurchasesParams;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.List;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeEmitter;
import io.reactivex.rxjava3.core.Observable;

import kotlin.collections.SetsKt;


import kotlin.Unit;

/**
 * Encapsulates connecting towards play billing service [BillingClient] and offers a connection observable,
 * that can be used to trigger original observables to retry if BillingClient was disconnected.
 */
public abstract class BillingConnector {

    /**
     * Target of the client's purchases listener set in the constructor; it rejects a null result
     * and hands the list, unchecked, to handlePurchases on whatever thread the client calls back
     * on.
     */
    private static void dispatchPurchases(BillingConnector connector, BillingResult billingResult, List list) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        connector.handlePurchases(billingResult, list);
    }

    /**
     * Single-thread executor that runs connectWithRetries, so connection attempts run one after
     * another; its afterExecute logs any failure a task leaves behind.
     */
    private final LoggingExecutor connectExecutor;
    /**
     * Single-thread executor for runTask, so tasks from execute run one after another and the
     * sleeps of one task's retries hold up the tasks queued behind it.
     */
    private final LoggingExecutor retryExecutor;
    private final BillingClient billingClient;
    private final String TAG;
    /**
     * Shared by ensureConnected, the client's setup callbacks and getConnectionState.
     */
    private final StateHolder stateHolder;

    /**
     * Tracks the billing client connection state.
     */
    @SuppressLint("CheckResult")
    public static final class StateHolder
    implements BillingClientStateListener {

        /**
         * Holds the latest ConnectionState and is empty until the first setState; every access
         * locks on it because RxJava subjects need their onNext calls serialized.
         */
        private final BehaviorSubject stateRelay;

        /**
         * Creates a completable that starts the billing client connection.
         */
        public Completable createConnection(BillingClient billingClient) {
            Intrinsics.checkNotNullParameter(billingClient, "billingClient");
            StateHolder stateHolder = this;
            // Completable.create is lazy, so each subscriber calls startConnection again and
            // nothing connects until someone subscribes.
            Completable completable = Completable.create(emitter -> subscribeClient(billingClient, stateHolder, emitter));
            Intrinsics.checkNotNullExpressionValue(completable, "create(...)");
            return completable;
        }

        private static final void subscribeClient(BillingClient billingClient, StateHolder stateHolder, CompletableEmitter nonSynchronizedEmitter) {
            Intrinsics.checkNotNullParameter(nonSynchronizedEmitter, "nonSynchronizedEmitter");
            // The raw emitter is wrapped before being handed to SetupResultForwarder, which
            // settles it and then forwards the same result to this holder.
            SafeEmitter safeEmitter = new SafeEmitter(nonSynchronizedEmitter);
            billingClient.startConnection(new SetupResultForwarder(safeEmitter, stateHolder));
        }

        public StateHolder() {
            BehaviorSubject relay = BehaviorSubject.create();
            Intrinsics.checkNotNullExpressionValue(relay, "create(...)");
            stateRelay = relay;
        }

        public ConnectionState getState() {
            synchronized (stateRelay) {
                // Null before any state has been set, which ensureConnected checks for.
                return (ConnectionState) stateRelay.getValue();
            }
        }

        /**
         * Returns an immutable stream of connection states.
         */
        public Observable getStateStream() {
            synchronized (stateRelay) {
                // hide() keeps subscribers from casting back to the subject and pushing states; a
                // new subscriber first receives the latest state, if any.
                Observable stream = stateRelay.hide();
                Intrinsics.checkNotNullExpressionValue(stream, "hide(...)");
                return stream;
            }
        }

        public void setState(ConnectionState state) {
            Intrinsics.checkNotNullParameter(state, "state");
            synchronized (stateRelay) {
                stateRelay.onNext(state);
                Unit unit = Unit.INSTANCE;
            }
        }
        @Override
        public void onBillingSetupFinished(BillingResult result) {
            Intrinsics.checkNotNullParameter(result, "result");
            int responseCode = result.getResponseCode();
            // Response code 0 counts as connected; any other code becomes an error state carrying
            // that code, so a setup result of 3 yields error(3, ...).
            if (responseCode == 0) {
                setState(ConnectionState.Companion.connected());
                return;
            }
            setState(ConnectionState.Companion.error(responseCode, "Client not connected!"));
        }

        @Override
        public void onBillingServiceDisconnected() {
            setState(ConnectionState.Companion.disconnected());
        }}

    /**
     * Default-argument bridge for {@link #retryWithBackoff}: each set bit of the mask selects the default value
     * of the matching parameter.
     */
    public static Maybe retryWithBackoffOrDefaults(BillingConnector connector, int maxAttempts, long delayMs, long maxDelayPerAttempt, int backoffFactor, Function0 action, int defaultsMask, Object o) {
        // A non-null last argument marks a super call, which this bridge refuses.
        if (o != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: exponentialRetry");
        }
        // Worked case: runTask passes mask 4, so only bit 4 is set and maxDelayPerAttempt becomes
        // Long.MAX_VALUE with its 0L ignored, while maxAttempts 3, delay 2000 and factor 2 pass
        // through unchanged.
        return connector.retryWithBackoff((defaultsMask & 1) != 0 ? Integer.MAX_VALUE : maxAttempts, (defaultsMask & 2) != 0 ? Long.MAX_VALUE : delayMs, (defaultsMask & 4) != 0 ? Long.MAX_VALUE : maxDelayPerAttempt, (defaultsMask & 8) != 0 ? Integer.MAX_VALUE : backoffFactor, action);
    }

    /**
     * Syncs the tracked state with the billing client and starts a connection if it is neither closed nor connected.
     */
    private Completable ensureConnected() {
        // A closed client cannot reconnect, so the tracked state is moved to closed, unless no
        // state is tracked yet, and a BillingError with code 5 is returned; connectWithRetries
        // then sees the client closed and stops retrying.
        if (isClosed()) {
            ConnectionState state = stateHolder.getState();
            if (state != null && !state.isClosed()) {
                stateHolder.setState(ConnectionState.Companion.closed());
            }
            Completable completable = Completable.error(new BillingError(5, "Billing client was already closed, use a new billing client!"));
            Intrinsics.checkNotNullExpressionValue(completable, "error(...)");
            return completable;
        }
        // Already connected: the tracked state is brought to connected if it says otherwise, and
        // the completable finishes at once.
        if (isConnected()) {
            ConnectionState state = stateHolder.getState();
            if (state != null && !state.isConnected()) {
                stateHolder.setState(ConnectionState.Companion.connected());
            }
            Completable completable = Completable.complete();
            Intrinsics.checkNotNullExpressionValue(completable, "complete(...)");
            return completable;
        }
        // Connecting is published before the connection is created; the returned completable only
        // starts the client when subscribed, which connectWithRetries does through blockingAwait.
        stateHolder.setState(ConnectionState.Companion.connecting());
        synchronized (billingClient) {
            Completable completable = stateHolder.createConnection(billingClient);
            return completable;
        }
    }

    /**
     * Compares the client's connection state with 3, the same code ConnectionState.closed() uses.
     */
    private boolean isClosed() {
        synchronized (billingClient) {
            return billingClient.getConnectionState() == 3;
        }
    }

    /**
     * Compares with 2, the code ConnectionState.connected() uses.
     */
    public boolean isConnected() {
        synchronized (billingClient) {
            return billingClient.getConnectionState() == 2;
        }
    }

    public BillingConnector(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        TAG = BillingConnector.class.getSimpleName();
        stateHolder = new StateHolder();
        connectExecutor = new LoggingExecutor(1);
        retryExecutor = new LoggingExecutor(1);
        // Pending purchases are enabled for one-time products before the client is built.
        BillingClient client = BillingClient.newBuilder(context).enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).setListener((billingResult, list) -> dispatchPurchases(this, billingResult, list)).build();
        Intrinsics.checkNotNullExpressionValue(client, "build(...)");
        billingClient = client;
    }

    public Observable getConnectionState() {
        return stateHolder.getStateStream();
    }

    /**
     * Returns the shared connection attempt, starting it on the connect executor if none exists yet.
     */
    private Completable connect() {
        // Fast path: a connected client needs no shared attempt, so no subject is created or
        // cached.
        if (isConnected()) {
            Completable completable = Completable.complete();
            Intrinsics.checkNotNullExpressionValue(completable, "complete(...)");
            return completable;
        }
        Completable cached;
        // Kotlin's ObjectRef lets the executor lambda read the subject created inside the lock.
        ObjectRef connectionSubject = new ObjectRef();
        // The check and the assignment of pendingConnection happen under one lock, so concurrent
        // callers end up sharing a single subject and only the first one schedules runConnect.
        synchronized (this) {
            cached = pendingConnection;
            if (cached != null) {
                Intrinsics.checkNotNull(cached);
                // Callers receive a hidden view, so they can await the shared result but cannot
                // complete or fail the subject.
                Completable completable = cached.hide();
                Intrinsics.checkNotNullExpressionValue(completable, "hide(...)");
                return completable;
            }
            CompletableSubject subject = CompletableSubject.create();
            Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
            connectionSubject.element = subject;
            pendingConnection = subject;
            Unit unit = Unit.INSTANCE;
        }
        // Scheduled after the lock is released; the subject is returned right away and completes
        // or fails when connectWithRetries finishes on the connect executor.
        connectExecutor.execute(() -> runConnect(this, connectionSubject));
        Completable completable = ((CompletableSubject) connectionSubject.element).hide();
        Intrinsics.checkNotNullExpressionValue(completable, "hide(...)");
        return completable;
    }

    private static final void runConnect(BillingConnector connector, ObjectRef connectionSubject) {
        connector.connectWithRetries((CompletableSubject) connectionSubject.element);
    }

    private CompletableSubject pendingConnection;

    /**
     * Tries up to three times to connect, waiting longer before each further attempt.
     */
    private void connectWithRetries(CompletableSubject connectionSubject) {
        // The client may have connected while this task waited in the queue.
        if (isConnected()) {
            connectionSubject.onComplete();
            return;
        }
        boolean connected = false;
        // Worked timing: attempt 1 starts at once, attempt 2 after sleeping 2000 ms and attempt 3
        // after 3000 ms, about 5 s of waiting before the code-3 error.
        int attempt = 1;
        do {
            if (1 < attempt) {
                try {
                    Thread.sleep(attempt * 1000L);
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends the loop with a BillingError of code 6.
                    connectionSubject.onError(new BillingError(6, "Billing client connection attempt interrupted!"));
                    break;
                }
            }
            try {
                // Blocks this executor thread until the client's setup callback settles the
                // connection completable, or returns at once when ensureConnected already failed
                // or completed.
                ensureConnected().blockingAwait();
                // Success is judged by the client's own state rather than by blockingAwait
                // returning; continue jumps to the loop condition, which exits because connected
                // is now true.
                if (isConnected()) {
                    connected = true;
                    continue;
                }
            } catch (RuntimeException e) {
                // A closed client will never connect, so its error is passed on; any other failure
                // just counts as one used attempt.
                if (isClosed()) {
                    connectionSubject.onError(e);
                    break;
                }
            }
            ++attempt;
        }
        while (attempt <= 3 && !connected);
        if (!connected) {
            // When this error reaches retryWithBackoff as the cause of the caught exception, its
            // code 3 ends the task's retries instead of starting another connection loop.
            connectionSubject.onError(new BillingError(3, "Billing client is not connected, retries exhausted!"));
            return;
        }
        connectionSubject.onComplete();
    }

    /**
     * Runs the action with exponential backoff until it succeeds, fails with a non-retryable error
     * or the attempts are used up.
     */
    private <T> Maybe retryWithBackoff(int maxAttempts, long currentDelayMs, long maxDelayPerAttempt, int backoffFactor, Function0 action) {
        try {
            // delayMs is slept before every try, including the first.
            long delayMs = currentDelayMs;
            int attempt = 1;
            while (true) {
                Thread.sleep(delayMs);
                if (attempt == 1) {
                    // From the second try on, the wait starts from maxDelayPerAttempt instead of
                    // the initial delay.
                    delayMs = maxDelayPerAttempt;
                }
                try {
                    // blockingGet runs the whole stream on this thread, connection included, and
                    // returns null when the Maybe completes empty.
                    Object value = ((Maybe) action.invoke()).blockingGet();
                    Maybe result;
                    // An empty result is rebuilt as an empty Maybe and a value as Maybe.just, so
                    // the caller sees the same outcome without resubscribing to the action's
                    // stream.
                    if (value == null) {
                        result = Maybe.fromCompletable(Completable.complete());
                        Intrinsics.checkNotNull(result);
                    } else {
                        result = Maybe.just(value);
                        Intrinsics.checkNotNull(result);
                    }
                    return result;
                } catch (RuntimeException e) {
                    e.getMessage();
                    Throwable cause = e.getCause();
                    // Only the exception's cause is inspected: a ConnectionStateException, or any
                    // cause other than a BillingError, ends the loop with that error, while a null
                    // cause falls through to another try.
                    if (cause instanceof ConnectionState.ConnectionStateException) {
                        Maybe maybe = Maybe.error(cause);
                        Intrinsics.checkNotNullExpressionValue(maybe, "error(...)");
                        return maybe;
                    }
                    if (cause instanceof BillingError) {
                        BillingError error = (BillingError) cause;
                        int code = error.getResponseCode();
                        // A BillingError is final only when its code lies outside {6, -1, 2, 12}
                        // and inside {3, 5, -2}; for example 5 from a closed client fails at once,
                        // 6 from an interrupted connect is retried, and a code in neither set,
                        // such as 7, is retried too.
                        if (!SetsKt.setOf(new Integer[]{6, -1, 2, 12}).contains(code)
                                && SetsKt.setOf(new Integer[]{3, 5, -2}).contains(code)) {
                            Maybe maybe = Maybe.error(error);
                            Intrinsics.checkNotNullExpressionValue(maybe, "error(...)");
                            return maybe;
                        }
                    } else if (cause != null) {
                        Maybe maybe = Maybe.error(cause);
                        Intrinsics.checkNotNullExpressionValue(maybe, "error(...)");
                        return maybe;
                    }
                    // The next wait is multiplied by backoffFactor.
                    delayMs *= (long) backoffFactor;
                    // Once attempt reaches maxAttempts the action is invoked one last time and its
                    // Maybe is returned without blocking, so its errors reach the caller
                    // unfiltered; with maxAttempts 3 that means two blocking tries and then this
                    // final stream.
                    if (++attempt >= maxAttempts) {
                        return (Maybe) action.invoke();
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow passes any throwable, such as the checked InterruptedException from sleep,
            // to the caller unchanged without declaring it.
            throw rethrow(throwable);
        }
    }

    /**
     * Runs the task against the billing client once it is connected, retrying retryable failures
     * with exponential backoff on the retry executor.
     *
     * @param task operation to run on the billing client.
     * @param <T> the type of the result.
     * @return a maybe with the task's result or error.
     */
    @SuppressLint("CheckResult")
    public <T> Maybe execute(Function1 task) {
        Intrinsics.checkNotNullParameter(task, "task");
        BillingConnector connector = this;
        // Nothing is scheduled until subscription; each subscriber queues its own run of the task
        // on the retry executor.
        Maybe maybe = Maybe.create(emitter -> scheduleTask(connector, task, emitter));
        Intrinsics.checkNotNullExpressionValue(maybe, "create(...)");
        return maybe;
    }

    private static final void scheduleTask(BillingConnector connector, Function1 task, MaybeEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // Fixed policy: at most 3 attempts, a first wait of 2000 ms and a backoff factor of 2.
        connector.retryExecutor.execute(() -> runTask(emitter, connector, 3, 2000L, 2, task));
    }

    private static final void runTask(MaybeEmitter emitter, BillingConnector connector, int maxAttempts, long delayMs, int backoffFactor, Function1 task) {
        Intrinsics.checkNotNull(emitter);
        // A subscriber that disposed while the run was queued gets no work; every check-and-emit
        // on the emitter is done under its lock.
        synchronized (emitter) {
            if (emitter.isDisposed()) {
                return;
            }
            Unit unit = Unit.INSTANCE;
        }
        try {
            // Blocks the retry thread for the whole retry sequence; a null value means the task
            // completed empty.
            Object value = retryWithBackoffOrDefaults(connector, maxAttempts, delayMs, 0L, backoffFactor, () -> buildTaskStream(connector, task), 4, null).blockingGet();
            synchronized (emitter) {
                if (!emitter.isDisposed()) {
                    // Empty results complete the subscriber and values go through onSuccess, both
                    // only while it is still subscribed.
                    if (value == null) {
                        emitter.onComplete();
                    } else {
                        emitter.onSuccess(value);
                    }
                    return;
                }
            }
            return;
        }
        catch (RuntimeException e) {
            synchronized (emitter) {
                if (!emitter.isDisposed()) {
                    // The failure's cause is delivered; a failure without a cause raises
                    // IllegalArgumentException on the executor thread, where LoggingExecutor's
                    // afterExecute logs it.
                    Throwable cause = e.getCause();
                    if (cause == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    emitter.onError(cause);
                    Unit unit = Unit.INSTANCE;
                    return;
                }
            }
            return;
        }
    }

    private static final Maybe buildTaskStream(BillingConnector connector, Function1 task) {
        // connect() is called eagerly here, so building the stream already starts or joins a
        // connection attempt before anything subscribes.
        Completable completable = connector.connect();
        Maybe taskStream;
        synchronized (connector.billingClient) {
            // The task's Maybe is created at once under the client lock, but andThen subscribes to
            // it only after the connection completable finishes, and a failed connection skips the
            // task.
            taskStream = (Maybe) task.invoke(connector.billingClient);
        }
        Maybe maybe = completable.andThen(taskStream);
        Intrinsics.checkNotNullExpressionValue(maybe, "andThen(...)");
        return maybe;
    }

    /**
     * Starts connecting the billing client unless it is already connected.
     */
    public void reconnect() {
        // The returned completable is dropped; connect has already scheduled an attempt or joined
        // the pending one, so no subscription is needed.
        connect();
    }

    /**
     * Subclasses process the result and purchase list forwarded by dispatchPurchases.
     */
    public abstract void handlePurchases(BillingResult billingResult, List<? extends Purchase> purchases);

    /**
     * Casting to an inferred unchecked type lets any Throwable be thrown from methods that declare
     * no checked exceptions; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
