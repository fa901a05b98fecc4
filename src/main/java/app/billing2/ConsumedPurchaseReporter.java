/*
 * Keeps a stored queue of purchases that still need an entitlement grant from the server and works
 * it off in the background. trackPurchase saves a purchase as JSON in app preferences and
 * schedules a DrainTask, as does any account state that is logged in and ready. Each DrainTask
 * pass sends one grant request per stored purchase, drops a purchase once any server reply arrives
 * and publishes a PurchaseResult on the relay behind observeResults. Stored-set reads and writes
 * run under the instance lock, and the scheduled flag stops scheduleDrain from queuing a second
 * pass while one is pending.
 */
package app.billing2;

import android.annotation.SuppressLint;

import kotlin.jvm.internal.Intrinsics;

import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.billing.purchase.Product.ProductType;
import app.command.CommandRegistry;
import app.db.AppPrefs;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.TaskScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.core.Observable;

public final class ConsumedPurchaseReporter {
	/**
	 * Preference key holding the pending purchases as one JSON string.
	 */
	private final String storageKey;
	/**
	 * A PublishSubject, so an observer sees only results emitted after it subscribes.
	 */
	private final io.reactivex.rxjava3.subjects.PublishSubject resultRelay;
	private final TaskScheduler scheduler;
	private final CommandRegistry requestHandler;
	/**
	 * Set when scheduleDrain queues a DrainTask; cleared when a pass finds nothing pending or when
	 * all its requests have finished.
	 */
	private boolean scheduled;

	public ConsumedPurchaseReporter(ConnectionManager connectionMonitor, CommandRegistry requestHandler) {
		Intrinsics.checkNotNullParameter(connectionMonitor, "connectionMonitor");
		Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
		this.requestHandler = requestHandler;
		this.storageKey = "purchases_to_report_as_consumed";
		io.reactivex.rxjava3.subjects.PublishSubject relay = io.reactivex.rxjava3.subjects.PublishSubject.create();
		Intrinsics.checkNotNullExpressionValue(relay, "create(...)");
		this.resultRelay = relay;
		this.scheduler = TaskScheduler.getInstance();
		// The returned Disposable is not kept, so this subscription follows the state stream for
		// as long as it emits.
		connectionMonitor.getStateStream().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation()).doOnNext(new io.reactivex.rxjava3.functions.Consumer() {
			public final void onAccountState(AccountState state) {
				Intrinsics.checkNotNullParameter(state, "state");
				if (state.isLoggedIn() && state.isReady()) {
					synchronized (ConsumedPurchaseReporter.this) {
						ConsumedPurchaseReporter.this.scheduleDrain();
					}
				}

			}

			@Override
			public void accept(Object o) {
				this.onAccountState((AccountState) o);
			}
		}).subscribe();
	}

	public final Observable observeResults() {
		Observable results = this.resultRelay.hide();
		Intrinsics.checkNotNullExpressionValue(results, "hide(...)");
		return results;
	}

	public final void trackPurchase(Jid owner, String productId, ProductType productType, String purchasedToken) {
		Intrinsics.checkNotNullParameter(owner, "owner");
		Intrinsics.checkNotNullParameter(productId, "productId");
		Intrinsics.checkNotNullParameter(productType, "productType");
		Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");
		Purchase2 purchase = new Purchase2(owner, productId, productType, purchasedToken);
		synchronized (this) {
			// A purchase already stored, by Purchase2 equality, is not added twice, but both
			// branches request a drain, so tracking a known purchase again prompts a retry.
			if (!this.loadState().contains(purchase)) {
				this.addPurchase(purchase);
				this.scheduleDrain();
			} else {
				this.scheduleDrain();
			}

		}
	}

	private final void addPurchase(Purchase2 purchase) {
		synchronized (this) {
			// Nested synchronized blocks reenter the same lock, so this read, change and write is
			// atomic against other adds and removes.
			this.saveState(this.loadState().withPurchase(purchase));
		}
	}

	private final void removePurchase(Purchase2 purchase) {
		synchronized (this) {
			this.saveState(this.loadState().withoutPurchase(purchase));
		}
	}

	private final void reportResult(
			Purchase2 purchase, GrantEntitlementResult remoteResult
	) {
		synchronized (this) {
			// Any server reply removes the purchase, even a code that isHandled rejects; codes 0,
			// 2 and 3 report SUCCESS and any other code reports ERROR_SERVER, with the reply
			// attached.
			this.removePurchase(purchase);
			PurchaseResult result;
			if (remoteResult.isHandled()) {
				result = new PurchaseResult(
						purchase.getOwner(),
						purchase.getProductId(),
						purchase.getPurchasedToken(),
						ResultCode.SUCCESS,
						remoteResult,
						null,
						32,
						null
				);
			} else {
				result = new PurchaseResult(
						purchase.getOwner(),
						purchase.getProductId(),
						purchase.getPurchasedToken(),
						ResultCode.ERROR_SERVER,
						remoteResult,
						null,
						32,
						null
				);
			}

			this.resultRelay.onNext(result);
		}
	}

	private final void reportError(Purchase2 purchase, Throwable error) {
		synchronized (this) {
			// The purchase stays stored here, so a request that failed without a reply is sent
			// again by the next pass.
			this.resultRelay.onNext(new PurchaseResult(
					purchase.getOwner(),
					purchase.getProductId(),
					purchase.getPurchasedToken(),
					ResultCode.ERROR_INTERNAL,
					null,
					error,
					16,
					null
			));
		}
	}

	private final void scheduleDrain() {
		synchronized (this) {
			// The check and the set happen under one lock, so several triggers arriving at once
			// queue a single DrainTask on the TaskScheduler.
			if (!this.scheduled) {
				this.scheduled = true;
				this.scheduler.execute(new DrainTask());
			}

		}
	}

	private final Purchases loadState() {
		Purchases state;
		synchronized (this) {
			String json = AppPrefs.getStringPref(this.storageKey, "");
			Intrinsics.checkNotNullExpressionValue(json, "getSetting(...)");
			// A missing or blank stored value yields an empty Purchases instead of a parse.
			state = ViewUtils.isBlank(json) ?
					new Purchases(null, 1, null) :
					Purchases.PurchasesJsonParser.instance.fromJson(json);
		}

		return state;
	}

	private final void saveState(Purchases state) {
		synchronized (this) {
			AppPrefs.setStringPref(this.storageKey, state.toJson());
		}
	}

	public final class DrainTask implements Runnable {
		@Override
		@SuppressLint({"CheckResult"})
		public void run() {
			// A snapshot of the stored set; purchases tracked during this pass are picked up by
			// the pass scheduled when it ends.
			final Set<Purchase2> pending = ConsumedPurchaseReporter.this.loadState().getPurchases();
			if (pending.isEmpty()) {
				// Nothing pending ends the cycle until the next trackPurchase or ready account
				// state.
				ConsumedPurchaseReporter.this.scheduled = false;
			} else {
				List completions = new ArrayList();
				Iterator<Purchase2> iterator = pending.iterator();

				while (iterator.hasNext()) {
					final Purchase2 purchase = iterator.next();
					// Each request gets its own CompletableSubject, completed in doFinally, so the
					// pass can wait for every request whether it succeeded or failed.
					final io.reactivex.rxjava3.subjects.CompletableSubject completion = io.reactivex.rxjava3.subjects.CompletableSubject.create();
					Intrinsics.checkNotNullExpressionValue(completion, "create(...)");
					io.reactivex.rxjava3.core.Completable completionSignal = completion.hide();
					Intrinsics.checkNotNullExpressionValue(completionSignal, "hide(...)");
					completions.add(completionSignal);
					// Passing 0 with mask 32 selects the 5000 ms default timeout; the owner goes
					// out as the Jid local part.
					GrantRequests.grantEntitlementWithDefaultTimeout(
							ConsumedPurchaseReporter.this.requestHandler,
							purchase.getProductId(),
							purchase.getPurchasedToken(),
							purchase.getOwner().getLocalPart(),
							purchase.getProductType(),
							0L,
							32,
							null
					).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
							.doFinally(() -> completion.onComplete())
							.subscribe(new io.reactivex.rxjava3.functions.Consumer() {
								public final void handleResult(GrantEntitlementResult remoteResult) {
									Intrinsics.checkNotNullParameter(remoteResult, "remoteResult");
									ConsumedPurchaseReporter.this.reportResult(purchase, remoteResult);
								}

								@Override
								public void accept(Object o) {
									this.handleResult((GrantEntitlementResult) o);
								}
							}, new io.reactivex.rxjava3.functions.Consumer() {
								public final void handleError(Throwable error) {
									Intrinsics.checkNotNullParameter(error, "error");
									ConsumedPurchaseReporter.this.reportError(purchase, error);
								}

								@Override
								public void accept(Object o) {
									this.handleError((Throwable) o);
								}
							});
				}

				// Once every request has finished, allow another drain pass.
				io.reactivex.rxjava3.core.Completable[] signals = (io.reactivex.rxjava3.core.Completable[]) completions.toArray(new io.reactivex.rxjava3.core.Completable[0]);
				// Both branches reset the flag and reschedule, so a pass that leaves failed
				// purchases stored is followed by another, repeating until every purchase has had
				// a server reply.
				io.reactivex.rxjava3.core.Completable merged = io.reactivex.rxjava3.core.Completable.mergeArray(Arrays.copyOf(signals, signals.length));
				merged.subscribe(() -> {
					ConsumedPurchaseReporter.this.scheduled = false;
					ConsumedPurchaseReporter.this.scheduleDrain();
				}, new io.reactivex.rxjava3.functions.Consumer() {
					public final void handleError(Throwable it) {
						Intrinsics.checkNotNullParameter(it, "it");
						ConsumedPurchaseReporter.this.scheduled = false;
						ConsumedPurchaseReporter.this.scheduleDrain();
					}

					@Override
					public void accept(Object o) {
						this.handleError((Throwable) o);
					}
				});

			}
		}

		public DrainTask() {
			super();
		}
	}
}
