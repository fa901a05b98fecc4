/*
 * Sends a purchase query as a high-priority command and exposes its outcome as an RxJava
 * Completable. queryPurchase maps the numeric state to a name and wraps emitRequest in
 * Completable.create, so nothing is sent until subscription and each subscription sends its own
 * request. emitRequest hands the emitter to a RequestCallback, which completes or fails it when a
 * response or an error arrives, and both sides lock on that emitter.
 */
package app.billing3;

import app.auth.ConnectionManager;
import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.PrioritizedTask;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class PurchaseRequests {
    public static final PurchaseRequests INSTANCE = new PurchaseRequests();

    private PurchaseRequests() {
    }

    public static final Completable queryPurchase(CommandRegistry requestHandler, String productId, String purchasedToken, int state, String owningUsername, long timeoutMillis) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");
        Intrinsics.checkNotNullParameter(owningUsername, "owningUsername");
        // Any state other than 1 or 2 keeps the "unspecified" default; for example 2 becomes
        // "pending" and 7 becomes "unspecified".
        String stateName = "unspecified";
        if (state != 0) {
            if (state == 1) {
                stateName = "purchased";
            } else if (state == 2) {
                stateName = "pending";
            }
        }
        // The lambda needs an effectively final copy of the mapped name.
        final String finalStateName = stateName;
        Completable create = Completable.create(completableEmitter -> {
            emitRequest(requestHandler, timeoutMillis, productId, purchasedToken, finalStateName, owningUsername, completableEmitter);
        });
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        return create;
    }

    // Uses a 5000 ms timeout when bit 5 of the mask marks the timeout as omitted.
    public static Completable queryPurchaseWithDefaults(CommandRegistry requestHandler, String productId, String purchasedToken, int state, String owningUsername, long timeoutMillis, int mask, Object unused) {
        if ((mask & 32) != 0) {
            timeoutMillis = 5000;
        }
        return queryPurchase(requestHandler, productId, purchasedToken, state, owningUsername, timeoutMillis);
    }

    private static final void emitRequest(CommandRegistry requestHandler, long timeoutMillis, String productId, String purchasedToken, String stateName, String owningUsername, CompletableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "emitter");
        // Locks on the emitter as RequestCallback does, so a subscriber that has already disposed
        // gets no request sent at all.
        synchronized (emitter) {
            if (emitter.isDisposed()) {
                return;
            }
            Unit unit = Unit.INSTANCE;
        }
        // The string arguments are appended in the fixed order productId, token, state name,
        // username; the timeout is either the caller's value or the 5000 ms default.
        CommandQueue.getInstance().createRequestWithOptions(requestHandler, new CommandRegistry.Command("PSPL", new String[]{"PSPLR"}, ConnectionManager.LoginState.PRE_LOGIN, PrioritizedTask.Priority.HIGH_PRIORITY, true)).setListener(new RequestCallback(emitter)).setTimeoutMillis(timeoutMillis).addStringArg(productId).addStringArg(purchasedToken).addStringArg(stateName).addStringArg(owningUsername).send();
    }
}
