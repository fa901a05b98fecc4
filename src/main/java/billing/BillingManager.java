/*
 * Singleton that joins the Play billing client, two server reporters and the app config into two
 * observable streams: the purchase-options state and the product details chosen for a
 * server-pushed purchase. Owned purchases from the client are matched to local records by token,
 * given to the signed-in user when new, and passed to the entitlement sender; purchases from the
 * billing flow go to the receipt sender. Results from both senders update local record flags, and
 * the entitlement results may also queue alerts and refresh the config. Connection-state and
 * config streams subscribed in the constructor move the options state between Loading, Success and
 * Error. launchPurchaseFlow chains an ownership check, a server request and the billing flow, in
 * that order.
 */
package billing;

import app.contacts.InfoMessageQueue;

import config.AppConfig;

import billing.connection.BillingClientWrapper;
import billing.connection.BillingError;
import billing.connection.BillingResponses;

import billing2.PurchasesResult;

import app.billing.purchase.OwnedPurchase;
import app.billing.purchase.Product;
import app.billing.purchase.PurchaseData;

import app.billing.ProductDetails;

import app.billing2.ConsumedPurchaseReporter;
import app.billing2.GrantEntitlementResult;
import app.billing2.ResultCode;
import app.billing2.PurchaseResult;

import app.billing3.PurchaseReporter;
import app.billing2.PurchaseResult;
import app.billing2.ResultCode;

import app.resources.AppStateMonitor;
import app.resources.AttrIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import logging.ErrorLogger;

import com.android.billingclient.api.Purchase;

import app.command.RequestException;
import app.command.CommandRegistry;
import app.command.CommandQueue;
import app.command.ServerRequests;

import app.auth.AccountState;
import app.auth.ConnectionManager;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import account.AccountManager;

import app.db.GoCreditsRedirectAction;
import app.db.Jid;
import app.db.ThreadUtils;
import app.db.ViewUtils;
import app.db.AlertAction;
import app.db.AdHocPlayBillingAction;
import app.db.Either;

import app.billing.inapp.InAppProductRequest;
import app.billing.subscription.SubscriptionProductRequest;

import app.icons.BillingIcon;

import handlers.PurchaseEventPayload;
import handlers.PurchaseFlowListener;
import handlers.ProductRequestHandler;
import purchase.ProductUpdate;

import purchase.messages.PostPurchaseMessage;

import app.purchase.PurchaseRepository;

import consumption.PurchaseConsumer;

public final class BillingManager {
    /**
     * Created when the class is initialised, so the subscriptions made in the constructor are set
     * up exactly once for the life of the process.
     */
    private static final BillingManager instance = new BillingManager();

    private final AppConfig billingConfig = AppConfig.getInstance();
    private final CommandRegistry scheduler = CommandQueue.getInstance().defaultHandler;

    @SuppressWarnings("FieldCanBeLocal")
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Replays the latest state to each new subscriber and starts as the no-argument Loading, whose
     * flag is true. Every write in this class holds the subject's monitor, because onNext is
     * reached from the main thread, io threads and billing callbacks, and an Rx subject must not
     * receive concurrent onNext calls.
     */
    private final io.reactivex.rxjava3.subjects.BehaviorSubject<PlayOptionsState> optionsState =
            io.reactivex.rxjava3.subjects.BehaviorSubject.createDefault(new PlayOptionsState.Loading());
    /**
     * Has no initial value; it receives the first product details found for a server-pushed Play
     * purchase, and late subscribers get the most recent one.
     */
    private final io.reactivex.rxjava3.subjects.BehaviorSubject<ProductDetails> purchaseEvents = io.reactivex.rxjava3.subjects.BehaviorSubject.create();

    /**
     * Receives each purchase from the client's purchaseUpdates stream through processPurchases;
     * its reports come back to onPsplResult.
     */
    private final PurchaseReporter pspReceiptSender =
            new PurchaseReporter(ConnectionManager.getInstance(), scheduler);
    /**
     * Tracks owned purchases found in onPurchasesUpdated; its results come back to
     * onEntitlementResult.
     */
    private final ConsumedPurchaseReporter entitlementSender =
            new ConsumedPurchaseReporter(ConnectionManager.getInstance(), scheduler);
    private final AppStateMonitor logger = AppStateMonitor.getInstance();

    private final BillingClientWrapper billingClient = new BillingClientWrapper(GoApp.getInstance(), new BillingClientWrapper.Listener() {
        @Override
        public void onPurchasesUpdated(List<PurchaseData> allOwnedPurchases) {
            ErrorLogger.log("PlayBilling", "Owned purchases update! " + allOwnedPurchases.size() + " purchases.");
            Jid currentUser = AccountManager.getLocalUserId();

            if (currentUser != null) {
                ErrorLogger.log("PlayBilling", "There is a current user.");
            } else {
                ErrorLogger.log("PlayBilling", "There is no current user.");
            }

            for (PurchaseData ownPurchase : allOwnedPurchases) {
                OwnedPurchase purchase = PurchaseRepository.findPurchaseByToken(ownPurchase.getPurchaseToken());
                Jid owner;

                if (purchase == null) {
                    ErrorLogger.log("PlayBilling", "This is a new purchase!");
                    owner = currentUser;

                    if (owner != null) {
                        ErrorLogger.log("PlayBilling", "Current user is known, se we can assign ownership of this new purchase.");
                        // A record built for a new token has not had its entitlement granted, so a
                        // subscription reaching the branch further down is always tracked on its
                        // first update.
                        purchase = OwnedPurchase.fromPurchase(owner, ownPurchase, false);
                        PurchaseRepository.removePurchase(purchase);

                    } else {
                        ErrorLogger.log("PlayBilling", "Current user is not known, se we cannot assign ownership of this new purchase.");
                        owner = null;
                    }
                } else {
                    owner = purchase.getOwner();

                    ErrorLogger.log("PlayBilling", "This is an existing purchase that belongs so we know who it belongs to already.");
                    OwnedPurchase.PurchaseState knownState = toOwnershipState(ownPurchase.getPurchaseState());

                    // Writes only on a change, so repeated updates with the same Play state leave
                    // the stored record untouched.
                    if (purchase.getLastKnownPurchaseState() != knownState) {
                        purchase = purchase.withLastKnownPurchaseState(knownState);
                        PurchaseRepository.cancelPurchase(purchase);
                    }
                }

                // Past this check the local record is also non-null: a new token gets a record
                // exactly when an owner was found, and a known token already had one. The
                // purchase.getOwner() calls below rely on this.
                if (owner == null) {
                    ErrorLogger.log("PlayBilling", "Could not determine owner of this purchase!");
                    logDeveloperMessage(ownPurchase.getProductId(), ownPurchase.getPurchaseToken(), null,
                            "Not going to consume this purchase because there is no current user to eventually " +
                                    "award the entitlement to. This purchase will get refunded by Google Play.");
                    continue;
                }

                // A pending in-app purchase is only logged here; it is not held back and is still
                // tracked in the next branch.
                if (ownPurchase.isInApp() && ownPurchase.isPending()) {
                    ErrorLogger.log("PlayBilling", "This in-app purchase is pending.");
                    logDeveloperMessage(ownPurchase.getProductId(), ownPurchase.getPurchaseToken(), owner.getLocalPart(),
                            "This is a PENDING in-app purchase. Will send PSP anyway.");
                }

                // In-app purchases are tracked on every update whatever their entitlement flag.
                // Subscriptions are tracked only while getEntitlementGranted() is false, so once
                // onEntitlementResult marks one as granted, later updates for that token send
                // nothing.
                if (ownPurchase.isInApp()) {
                    ErrorLogger.log("PlayBilling", "Will queue up for PSP sending for this in-app purchase next.");
                    logDeveloperMessage(ownPurchase.getProductId(), ownPurchase.getPurchaseToken(), purchase.getOwner().getLocalPart(),
                            "Watch out for PSP next!");

                    getEntitlementSender().trackPurchase(purchase.getOwner(), ownPurchase.getProductId(),
                            ownPurchase.getType(), ownPurchase.getPurchaseToken());
                } else if (ownPurchase.isSubscription() && !purchase.getEntitlementGranted()) {
                    ErrorLogger.log("PlayBilling", "Will queue up for PSP sending for this subscription purchase next.");
                    logDeveloperMessage(ownPurchase.getProductId(), ownPurchase.getPurchaseToken(), owner.getLocalPart(),
                            "Subscription purchased. Watch out for PSP next!");

                    getEntitlementSender().trackPurchase(purchase.getOwner(), ownPurchase.getProductId(),
                            ownPurchase.getType(), ownPurchase.getPurchaseToken());
                }
            }
        }

        @Override
        public void onSetupFinished() {
            ErrorLogger.log("PlayBilling", "Billing Client setup finished.");
        }

        @Override
        public void onSetupFailed(int responseCode) {
            ErrorLogger.log("PlayBilling", "Billing Client setup failed! " + BillingResponses.getResponseName(responseCode));
            ServerRequests.sendPreLoginBlockUser(responseCode, null, null);

            synchronized (getOptionsState()) {
                getOptionsState().onNext(new PlayOptionsState.Error(new BillingError(responseCode,
                        "Billing Client setup failed! " + BillingResponses.getResponseName(responseCode))));
            }
        }
    });

    /**
     * Subscriptions made here are never disposed, so they live as long as the singleton. The
     * returned Disposables are dropped, which is why the CheckResult lint warning is suppressed.
     */
    @SuppressLint("CheckResult")
    private BillingManager() {
        // Purchase results are handled on an io thread. The two reporter streams below have no
        // observeOn, so their handlers run on whatever thread each reporter emits on.
        billingClient.purchaseUpdates()
                .observeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnNext(this::processPurchases)
                .subscribe();

        pspReceiptSender.observeReports()
                .doOnNext(result -> onPsplResult((PurchaseResult) result))
                .subscribe();

        entitlementSender.observeResults()
                .doOnNext(result -> onEntitlementResult((PurchaseResult) result))
                .subscribe();

        // The anonymous listener is built with the main handler and the command scheduler and is
        // not kept in a field. A GoCredits redirect only queues a message. A Play purchase builds
        // an in-app or subscription request for the event's SKU.
        new PurchaseFlowListener(mainHandler, scheduler) {
            @Override
            public void onPurchaseEvent(PurchaseEventPayload purchaseEvent) {
                if (purchaseEvent.isGoCreditsRedirect()) {
                    InfoMessageQueue.getInstance().enqueue(new GoCreditsRedirectAction(purchaseEvent.getText()));
                } else if (purchaseEvent.isPlayBillingPurchase()) {
                    Product.ProductType productType;

                    if (purchaseEvent.isInApp()) {
                        productType = Product.ProductType.IN_APP;
                    } else {
                        productType = Product.ProductType.SUBSCRIPTION;
                    }

                    // An event with a blank SKU is dropped silently.
                    if (!ViewUtils.isBlank(purchaseEvent.getSku())) {
                        final Product product = new Product(productType, Objects.requireNonNull(purchaseEvent.getSku()));

                        final app.billing.Product request =
                                productType == Product.ProductType.IN_APP ?
                                        new InAppProductRequest(product, null, 0, false,
                                                null, new BillingIcon(AttrIds.playBillingIcon),
                                                purchaseEvent.getDescription())
                                        : new SubscriptionProductRequest(product, null, 0, false,
                                        false, null, new BillingIcon(AttrIds.playBillingIcon),
                                        purchaseEvent.getDescription());

                        // blockingGet waits for the query, so it runs off the main thread.
                        ThreadUtils.runOffMainThread(() -> {
                            try {
                                List<ProductDetails> details = getBillingClient()
                                        .querySkuDetails(request)
                                        .blockingGet();

                                // With no details, nothing is published and no dialog is queued;
                                // only a report is made.
                                if (details.isEmpty()) {
                                    ErrorLogger.report(new Throwable("SBP can't commence. Got empty " +
                                            "results when querying the SKU details for <" + product + ">)."));
                                } else {
                                    // Only the first result is used. It is published before the
                                    // dialog action is queued, so getPurchaseStream already holds
                                    // the product when that action is shown.
                                    getPurchaseEvents().onNext(details.get(0));
                                    InfoMessageQueue.getInstance().enqueue(
                                            new AdHocPlayBillingAction(product, purchaseEvent.getTitle(),
                                                    purchaseEvent.getText(), purchaseEvent.getPositiveLabel(),
                                                    purchaseEvent.getNegativeLabel())
                                    );
                                }
                            } catch (RuntimeException e) {
                                ErrorLogger.report(new Throwable("SBP can't commence. Got an error " +
                                        "when querying the SKU details for <" + product + ">).", e.getCause()));
                            }
                        });
                    }
                }
            }
        };

        new ProductRequestHandler(mainHandler, scheduler) {
            @Override
            public void onProductUpdate(ProductUpdate update) {
                // Every product update received here becomes a post-purchase message.
                InfoMessageQueue.getInstance().enqueue(new PostPurchaseMessage(update));
            }
        };

        // Three filters on the same state stream, all observed on the main thread: connected and
        // logging in publishes Loading(false); connected and logged in runs restoreOptionsState;
        // any connected state reconnects the billing client. A connected, logged-in state
        // therefore triggers both the second and the third.
        ConnectionManager.getInstance().getStateStream()
                .filter(v -> ((AccountState) v).isConnected() && ((AccountState) v).isLoggingIn())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(v -> showLoading((AccountState) v))
                .subscribe();

        ConnectionManager.getInstance().getStateStream()
                .filter(v -> ((AccountState) v).isConnected() && ((AccountState) v).isLoggedIn())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(v -> onOptionsRefresh((AccountState) v))
                .subscribe();

        ConnectionManager.getInstance().getStateStream()
                .filter(v -> ((AccountState) v).isConnected())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(v -> onBillingReconnect((AccountState) v))
                .subscribe();

        // Each config emission is an Either: a product list on the left goes to showProductList,
        // and a Throwable on the right becomes a connection error.
        billingConfig.observePurchaseOptions()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(this::handleOptionsEvent)
                .subscribe();
    }

    /**
     * The current user may be null here and is passed through as it is. Each purchase is reported
     * with only its first product id. The consume call sits inside the loop, so a result with two
     * purchases and a non-blank context calls it twice with the same context.
     */
    private void processPurchases(PurchasesResult purchasesResult) {
        final Jid currentUser = AccountManager.getLocalUserId();

        for (Purchase purchase : purchasesResult.getPurchases()) {
            pspReceiptSender.reportPurchase(currentUser, purchase.getProducts().get(0),
                    purchase.getPurchaseToken(), purchase.getPurchaseState());

            if (ViewUtils.hasText(purchasesResult.getPurchaseContext())) {
                PurchaseConsumer.consume(scheduler, purchasesResult.getPurchaseContext());
            }
        }
    }

    /**
     * ERROR_INTERNAL is logged as retryable and changes nothing locally. Any other code counts as
     * success and marks the stored record as acknowledged. A null owner is tolerated in the log
     * lines here, whereas onEntitlementResult dereferences the owner directly.
     */
    private void onPsplResult(PurchaseResult result) {
        final ResultCode code = result.getCode();
        final String productId = result.getProductId();
        final String token = result.getPurchasedToken();

        if (code == ResultCode.ERROR_INTERNAL) {
            logError(productId, token, result.getOwner() != null ? result.getOwner().getLocalPart() : null, Objects.requireNonNull(result.getInternalError()),
                    "Will retry PSPL.");
        } else {
            logInfo(productId, token, result.getOwner() != null ? result.getOwner().getLocalPart() : null,
                    "PSPL has succeeded. GoServer has acknowledged the owned token.");

            final OwnedPurchase purchase = PurchaseRepository
                    .findPurchaseByToken(result.getPurchasedToken());

            if (purchase != null) {
                PurchaseRepository.cancelPurchase(purchase.withAcknowledgedByGoServer(true));
            } else {
                ErrorLogger.report(new Throwable("On PSPLR success, could not locate purchase locally!"));
            }
        }
    }

    /**
     * Three outcomes. ERROR_INTERNAL only logs. ERROR_SERVER is final: it passes the owner,
     * product and token to consumeProduct, queues the server's feedback alert and refreshes the
     * config. Anything else marks the record as entitlement-granted, queues an alert and refreshes
     * the config. Both non-internal paths require a remote result, and their alerts require a
     * non-null title and message, or requireNonNull throws.
     */
    private void onEntitlementResult(PurchaseResult result) {
        final ResultCode code = result.getCode();
        final String productId = result.getProductId();
        final String token = result.getPurchasedToken();

        if (code == ResultCode.ERROR_INTERNAL) {
            ErrorLogger.log("PlayBilling", "Entitlement step will be retried.");
            logError(productId, token, result.getOwner().getLocalPart(), Objects.requireNonNull(result.getInternalError()),
                    "Will retry PSP.");
        } else if (code == ResultCode.ERROR_SERVER) {
            final GrantEntitlementResult remoteResult = Objects.requireNonNull(result.getRemoteResult());
            ErrorLogger.log("PlayBilling", "Entitlement step has reported failure. Deleting this purchase locally.");
            logFeedback(productId, token, result.getOwner().getLocalPart(), remoteResult.getFeedbackTitle(),
                    remoteResult.getFeedbackMessage(), "This is a permanent failure due to PSPR result code 1. " +
                            "This token won't ever send PSP again.");

            PurchaseRepository.consumeProduct(result.getOwner(), result.getProductId(), result.getPurchasedToken());
            InfoMessageQueue.getInstance().enqueue(new AlertAction(
                    Objects.requireNonNull(remoteResult.getFeedbackTitle()),
                    Objects.requireNonNull(remoteResult.getFeedbackMessage())));

            refreshAppConfig();
        } else {
            ErrorLogger.log("PlayBilling", "Entitlement step has succeeded.");
            logInfo(productId, token, result.getOwner().getLocalPart(),
                    "PSPR has succeeded. GoServer has acknowledged the consumed token and should grant the entitlement.");

            final OwnedPurchase purchase = PurchaseRepository
                    .findPurchaseByToken(result.getPurchasedToken());

            if (purchase != null) {
                PurchaseRepository.cancelPurchase(purchase.withEntitlementGranted(true));
            } else {
                ErrorLogger.report(new Throwable("On PSPR success, could not locate purchase locally!"));
            }

            // The alert is skipped when the server says the item was already owned or flags an
            // error. The config refresh still runs.
            final GrantEntitlementResult remoteResult = Objects.requireNonNull(result.getRemoteResult());

            if (!remoteResult.isAlreadyOwned() && !remoteResult.isError()) {
                InfoMessageQueue.getInstance().enqueue(new AlertAction(
                        Objects.requireNonNull(remoteResult.getFeedbackTitle()),
                        Objects.requireNonNull(remoteResult.getFeedbackMessage())));
            }

            refreshAppConfig();
        }
    }

    /**
     * Publishes Loading with the flag false, which is distinct from the initial Loading() whose
     * flag is true.
     */
    private void showLoading(AccountState value) {
        synchronized (getOptionsState()) {
            getOptionsState().onNext(new PlayOptionsState.Loading(false));
        }
    }

    private void onOptionsRefresh(AccountState accountState) {
        this.restoreOptionsState();
    }

    private void onBillingReconnect(AccountState accountState) {
        this.billingClient.reconnect();
    }

    private void handleOptionsEvent(Either<List<app.billing.Product>, Throwable> event) {
        if (event.isLeft()) {
            this.showProductList(event.requireLeft());
        } else {
            this.showConnectionError();
        }
    }

    /**
     * Maps Play Billing's integer purchase states, where 1 is purchased and 2 is pending. Anything
     * else, such as 0, becomes UNSPECIFIED.
     */
    public static OwnedPurchase.PurchaseState toOwnershipState(int state) {
        if (state == 1) {
            return OwnedPurchase.PurchaseState.PURCHASED;
        } else if (state == 2) {
            return OwnedPurchase.PurchaseState.PENDING;
        } else {
            return OwnedPurchase.PurchaseState.UNSPECIFIED;
        }
    }

    /**
     * Copies the list into a new LinkedList, so the published state does not share the caller's
     * list.
     */
    private void postOptionsSuccess(List<ProductDetails> options) {
        synchronized (getOptionsState()) {
            getOptionsState().onNext(new PlayOptionsState.Success(
                    new LinkedList<>(options)));
        }
    }

    /**
     * Blocks on the client query, so it must run off the main thread; showProductList calls it
     * through runOffMainThread. Details are sorted by ascending sort order. Collections.sort is
     * stable, so for orders 3, 1, 2 the result is 1, 2, 3, and ties keep the query's order.
     * Success is then posted on the main thread.
     */
    private void fetchSortedSkuDetails(List<app.billing.Product> options) {
        try {
            List<ProductDetails> details = getBillingClient()
                    .querySkuDetailsList(options)
                    .blockingGet();

            final List<ProductDetails> sortedDetails = new LinkedList<>();
            sortedDetails.addAll(details);
            Collections.sort(sortedDetails, (l, r) -> {
                if (l.getSortOrder() < r.getSortOrder()) {
                    return -1;
                } else if (l.getSortOrder() > r.getSortOrder()) {
                    return 1;
                } else {
                    return 0;
                }
            });

            ThreadUtils.runOnMainThread(() -> postOptionsSuccess(sortedDetails));
        } catch (RuntimeException e) {
            final Throwable cause = e.getCause();
            ErrorLogger.report(new Throwable("Could not load the purchase options list!.", cause));

            // A BillingError cause is republished as a fresh BillingError whose message is the
            // response name, and the code is also sent to the server. Any other failure publishes
            // an Error wrapping the RuntimeException itself, not its cause.
            if (cause instanceof BillingError) {
                int responseCode = ((BillingError) cause).getResponseCode();

                synchronized (getOptionsState()) {
                    getOptionsState().onNext(new PlayOptionsState.Error(new BillingError(responseCode,
                            BillingResponses.getResponseName(responseCode))));
                }

                ServerRequests.sendPreLoginQueue(responseCode, null, null);
            } else {
                synchronized (getOptionsState()) {
                    getOptionsState().onNext(new PlayOptionsState.Error(e));
                }
            }
        }
    }

    /**
     * Every log line has the same shape of product, token, owner and message, and goes to the
     * state monitor with the flag true.
     */
    private void logInfo(String productId, String token, String owner, String message) {
        this.logger.logMessage("PlayBilling", "Product ID: " + productId + ", token: " + token
                + ", owner <" + owner + ">, developer message: " + message, true);
    }

    private void logFeedback(String productId, String token,
                             String userId, String title, String feedback, String message) {
        this.logger.logMessage("PlayBilling", "Product ID: " + productId + ", token: " + token
                + ", owner <" + userId + ">, feedback title: " + title
                + ", feedback message: " + feedback + ", developer message: " + message, true);
    }

    /**
     * Only the throwable's message is written, not its stack trace.
     */
    private void logError(String productId, String token, String owner, Throwable e, String message) {
        this.logger.logMessage("PlayBilling", "Product ID: " + productId + ", token: " + token
                + ", owner <" + owner + ">, error: " + e.getMessage() + ", developer message: " + message, true);
    }

    private void logDeveloperMessage(String productId, String token, String userId, String message) {
        this.logInfo(productId, token, userId, message);
    }

    /**
     * A Success already on screen stays visible during a refresh; any other state is replaced by
     * Loading(true). The config is then refreshed, and its purchase-options stream feeds
     * handleOptionsEvent.
     */
    private void restoreOptionsState() {
        if (!(this.optionsState.getValue() instanceof PlayOptionsState.Success)) {
            synchronized (getOptionsState()) {
                getOptionsState().onNext(new PlayOptionsState.Loading());
            }
        }

        this.refreshAppConfig();
    }

    private void showConnectionError() {
        synchronized (getOptionsState()) {
            getOptionsState().onNext(new PlayOptionsState.Error(new PlayOptionsState.ConnectionError()));
        }
    }

    /**
     * An empty product list publishes an empty Success straight away without querying the client;
     * PlayOptionsState.DEFAULT.isEmptySuccess recognises that state.
     */
    private void showProductList(List<app.billing.Product> requireLeft) {
        if (requireLeft.isEmpty()) {
            synchronized (getOptionsState()) {
                getOptionsState().onNext(new PlayOptionsState.Success(new LinkedList<>()));
            }
        } else {
            ThreadUtils.runOffMainThread(() -> fetchSortedSkuDetails(requireLeft));
        }
    }

    /**
     * Three stages run in sequence, and each starts only if the one before it completed. First,
     * the first owned purchase whose first product matches the SKU decides: owned fails with
     * response code 7, which Play Billing uses for an item already owned; not owned, or no match,
     * continues. Second, the server request completes or fails with RequestException. Third, the
     * billing flow runs. cache() makes every subscriber share a single run, so the flow is
     * launched once.
     */
    public io.reactivex.rxjava3.core.Completable launchPurchaseFlow(Activity activity, ProductDetails details, String purchaseContext) {
        return getBillingClient().queryPurchases().flatMapCompletable(purchases -> {
            if (purchases.isEmpty()) {
                return io.reactivex.rxjava3.core.Completable.complete();
            }

            for (PurchaseData purchase : purchases) {
                if (!details.getSku().equals(purchase.getGooglePurchase().getProducts().get(0))) {
                    continue;
                }

                if (purchase.isOwned()) {
                    return io.reactivex.rxjava3.core.Completable.error(new BillingError(7,
                            "Item already owned! Pending: " + purchase.isPending()));
                } else {
                    return io.reactivex.rxjava3.core.Completable.complete();
                }
            }

            return io.reactivex.rxjava3.core.Completable.complete();
        }).andThen(io.reactivex.rxjava3.core.Completable.create(emitter -> {
            // Both callbacks and the start check for disposal, so a subscriber that has gone away
            // gets no events and no server request is sent for it.
            if (emitter.isDisposed()) {
                return;
            }

            ServerRequests.sendPreLoginCpi(details.getSku(), () -> {
                if (emitter.isDisposed()) {
                    return;
                }

                emitter.onComplete();
            }, () -> {
                if (emitter.isDisposed()) {
                    return;
                }

                emitter.tryOnError(new RequestException());
            });
        }).andThen(io.reactivex.rxjava3.core.Completable.fromMaybe(getBillingClient().launchBillingFlow(activity, details, purchaseContext)
                .doOnError(v -> {
                    if (v instanceof BillingError && ((BillingError) v).getResponseCode() == 1) {
                        ServerRequests.sendPreLoginPendingCheck(null, null);
                    }
                }))))
                .cache();
    }

    private void refreshAppConfig() {
        this.billingConfig.refresh();
    }

    private io.reactivex.rxjava3.subjects.BehaviorSubject<PlayOptionsState> getOptionsState() {
        return this.optionsState;
    }

    private io.reactivex.rxjava3.subjects.BehaviorSubject<ProductDetails> getPurchaseEvents() {
        return this.purchaseEvents;
    }

    private BillingClientWrapper getBillingClient() {
        return this.billingClient;
    }

    private ConsumedPurchaseReporter getEntitlementSender() {
        return this.entitlementSender;
    }

    public static BillingManager getInstance() {
        return BillingManager.instance;
    }

    /**
     * hide() lets callers observe the state without being able to cast the result back to the
     * subject and push states into it.
     */
    public io.reactivex.rxjava3.core.Observable<PlayOptionsState> getOptionsStream() {
        return this.getOptionsState().hide();
    }

    public io.reactivex.rxjava3.core.Observable<ProductDetails> getPurchaseStream() {
        return this.getPurchaseEvents().hide();
    }
}
