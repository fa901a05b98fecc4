/*
 * Keeps a persistent set of purchases to report, stored as JSON in an app preference, and sends
 * each one through PurchaseRequests when the account is authenticated and connected. Both
 * reportPurchase and each qualifying connection-state change call startReporting. The pending flag
 * keeps startReporting from scheduling a second ReportTask while one is running. A ReportTask
 * requests every stored purchase, removes each one that succeeds, and publishes a success or error
 * PurchaseResult on the subject returned by observeReports. When all of its requests have finished
 * it clears pending and starts again, so entries that failed are sent again until the set is
 * empty. Every storage read and write synchronizes on the reporter instance.
 */
package app.billing3;

import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.command.CommandRegistry;
import app.db.AppPrefs;
import app.db.Jid;
import app.db.TaskScheduler;
import app.db.ViewUtils;

import io.reactivex.rxjava3.subjects.PublishSubject;

import kotlin.Unit;

import android.annotation.SuppressLint;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

@SuppressLint("CheckResult")
public final class PurchaseReporter
{

    /**
     * A PublishSubject, so subscribers receive only the results published after they subscribe.
     */
    private final PublishSubject subject;
    private final TaskScheduler queue;
    private final CommandRegistry requestHandler;
    /**
     * Set by startReporting when it schedules a ReportTask. The task clears it when it finds
     * nothing to report or when all of its requests have ended.
     */
    private boolean pending;
    /**
     * Preference key under which the whole set of purchases is stored as one JSON string.
     */
    private final String storageKey;

    public PurchaseReporter(ConnectionManager connectionMonitor, CommandRegistry requestHandler) {
        Intrinsics.checkNotNullParameter(connectionMonitor, "connectionMonitor");
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        this.requestHandler = requestHandler;
        this.storageKey = "purchases_to_report_as_owned";
        final PublishSubject created = PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(created, "create(...)");
        this.subject = created;
        this.queue = TaskScheduler.getInstance();
        // This subscription lasts as long as the reporter. Each authenticated and connected state
        // calls startReporting, so purchases still in storage are reported again after a
        // reconnect.
        connectionMonitor.getStateStream().subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation()).doOnNext(new io.reactivex.rxjava3.functions.Consumer() {
            public final void onStateChanged(AccountState state) {
                Intrinsics.checkNotNullParameter(state, "state");
                // Both conditions are required; a state that is connected but not authenticated
                // does nothing.
                if (state.isAuthenticated() && state.isConnected()) {
                    synchronized (PurchaseReporter.this) {
                        PurchaseReporter.this.startReporting();
                        Unit unit = Unit.INSTANCE;
                    }
                }

            }

            @Override
            public void accept(Object o) {
                onStateChanged((AccountState) o);
            }

        }).subscribe();
    }

    /**
     *  This method adds a Purchase to the list of purchases which need to be reported when the account is in authorized && connected state.
     */
    private final void addPending(PendingPurchase purchase) {
        synchronized (this) {
            // Loads, modifies and saves under the instance lock, so concurrent adds and removes
            // cannot overwrite each other. Java locks are reentrant, so calling the other
            // synchronized helpers here is allowed.
            final Purchases settings = loadSettings().withPurchase(purchase);
            saveSettings(settings);
            Unit unit = Unit.INSTANCE;
        }
    }


    private final Purchases loadSettings() {
        synchronized (this) {
            final String storedSettings = AppPrefs.getStringPref(storageKey, "");
            Intrinsics.checkNotNullExpressionValue(storedSettings, "getSetting(...)");
            // A blank stored value, including the default returned when the key was never written,
            // is not parsed; a default-constructed Purchases is returned instead.
            if (!ViewUtils.isBlank(storedSettings)) {
                final Purchases settings = Purchases.PurchasesParser.instance.fromJson(storedSettings);
                return settings;
            }
            final Purchases defaultSettings = new Purchases(null, 1, null);
            return defaultSettings;
        }
    }


    private final void removePending(PendingPurchase purchase) {
        synchronized (this) {
            // Same read-modify-write pattern as addPending, using withoutPurchase.
            final Purchases settings =  loadSettings().withoutPurchase(purchase);
            saveSettings(settings);
            Unit unit = Unit.INSTANCE;
        }
    }


    private final void saveSettings(Purchases settings) {
        synchronized (this) {
            // The whole set is serialized and written back on every change.
            AppPrefs.setStringPref(storageKey, settings.toJson());
            Unit unit = Unit.INSTANCE;
        }
    }


    /**
     * Schedules a ReportTask on the queue unless one is already pending.
     */
    private final void startReporting() {
        synchronized (this) {
            // Returns early while a ReportTask is outstanding, so repeated triggers do not stack
            // tasks.
            if (pending)
                return;
            pending = true;
            queue.execute(new ReportTask());
            Unit unit = Unit.INSTANCE;
        }
    }

    public final class ReportTask implements Runnable {


        @Override
        public void run() {
            // Load all purchases that still need to be reported
            final Purchases settings = loadSettings();
            // Works on the set as loaded when the task starts. A purchase added later is picked up
            // by the next run, which starts when this run's requests finish.
            final Set<PendingPurchase> purchases = settings.getPurchases();
            // An empty set is the only point where the reporting loop stops. It clears pending so
            // the next reportPurchase or connection-state change can schedule a new task.
            if (purchases.isEmpty()) {
                pending = false;
                return;
            }
            final ArrayList completionTasks = new ArrayList();
            for (final PendingPurchase purchase: purchases) {
                // Each purchase gets a subject that is only ever completed, never errored, so the
                // merge below waits for every request however it ends.
                final io.reactivex.rxjava3.subjects.CompletableSubject completionSubject = io.reactivex.rxjava3.subjects.CompletableSubject.create();
                Intrinsics.checkNotNullExpressionValue(completionSubject, "create(...)");
                final io.reactivex.rxjava3.core.Completable completable = completionSubject.hide();
                Intrinsics.checkNotNullExpressionValue(completable, "hide(...)");
                completionTasks.add(completable);
                // Issue a request for the purchase
                final ReportTask reportTask = this;
                PurchaseRequests.queryPurchaseWithDefaults(
                    requestHandler,
                    purchase.getProductId(),
                    purchase.getPurchasedToken(),
                    purchase.getPurchaseState(),
                    purchase.getOwner() != null ? purchase.getOwner().getLocalPart() : "",
                    0L,
                    32,
                    null
                ).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).
                        doFinally(() -> completionSubject.onComplete()
                ).subscribe(() -> reportTask.onReportSuccess(purchase), new io.reactivex.rxjava3.functions.Consumer() {

                    public final void onError(Throwable error) {
                        Intrinsics.checkNotNullParameter(error, "error");
                        reportTask.onReportError(purchase, error);
                    }

                    @Override
                    public void accept(Object o) {
                        onError((Throwable) o);
                    }

                });
            }
            final io.reactivex.rxjava3.core.Completable[] tasks = (io.reactivex.rxjava3.core.Completable[]) completionTasks.toArray(new io.reactivex.rxjava3.core.Completable[0]);
            // Runs once all requests have ended. It calls startReporting again at once, so
            // purchases whose requests failed are sent again in a new run with no delay.
            io.reactivex.rxjava3.core.Completable.mergeArray(Arrays.copyOf(tasks, tasks.length))
                .subscribe(() -> {
                    pending = false;
                    startReporting();
                }, new ReportErrorCallback(PurchaseReporter.this));
        }

        /**
         * The purchase is removed from storage before the SUCCESS result is published. Both steps
         * hold the reporter lock, so no other storage change happens between them.
         */
        private final void onReportSuccess(PendingPurchase purchase) {
            synchronized (PurchaseReporter.this) {
                removePending(purchase);
                PurchaseResult result = new PurchaseResult(
                    purchase.getProductId(), purchase.getPurchasedToken(), purchase.getOwner(), ResultCode.SUCCESS, purchase.getPurchaseState(), null, 32, null
                );
                subject.onNext(result);
                Unit unit = Unit.INSTANCE;
            }
        }

        /**
         * On error the purchase stays in storage for the next run. The published result carries
         * the error's cause when one exists, otherwise the error itself.
         */
        private final void onReportError(PendingPurchase purchase, Throwable error) {
            synchronized (PurchaseReporter.this) {
                subject.onNext(new PurchaseResult(
                    purchase.getProductId(),
                    purchase.getPurchasedToken(),
                    purchase.getOwner(), ResultCode.ERROR_INTERNAL,
                    purchase.getPurchaseState(),
                    error.getCause() != null ? error.getCause() : error
                ));
                Unit unit = Unit.INSTANCE;
            }
        }

        /**
         * Error handler for the merged completion. It restarts reporting the same way the success
         * path does.
         */
        final class ReportErrorCallback<T> implements io.reactivex.rxjava3.functions.Consumer {
            final PurchaseReporter reporter;

            public ReportErrorCallback(PurchaseReporter reporter) {
                this.reporter = reporter;
            }

            public final void onError(Throwable it) {
                Intrinsics.checkNotNullParameter(it, "it");
                reporter.pending = false;
                reporter.startReporting();
            }

            @Override
            public void accept(Object o) {
                onError((Throwable) o);
            }

        }
    }

    /**
     * hide() returns a read-only view, so callers can observe results but cannot push values into
     * the subject.
     */
    public final Observable observeReports() {
        Observable hide = subject.hide();
        Intrinsics.checkNotNullExpressionValue(hide, "hide(...)");
        return hide;
    }

    /**
     * Builds the record and adds it only if an equal record is not already stored. Equality covers
     * all four fields, so a new state for the same token is stored as a second entry.
     * startReporting is called in both branches, so a repeated report still triggers delivery of
     * anything left in storage.
     */
    public final void reportPurchase(Jid userToken, String productId, String purchasedToken, int purchaseState) {
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(purchasedToken, "purchasedToken");
        final PendingPurchase purchase = new PendingPurchase(userToken, productId, purchasedToken, purchaseState);
        synchronized (this) {
            if (!loadSettings().contains(purchase)) {
                addPending(purchase);
                startReporting();
                Unit unit = Unit.INSTANCE;
            } else {
                startReporting();
            }
        }
    }


}
