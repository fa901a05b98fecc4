/*
 * Holds the store screen's state as replayed Rx streams and runs purchase and SMS short-code
 * requests. The constructor connects four replay(1) streams at once: purchase option state, star
 * level from the profile, VIP status, and a details stream. combineLatest builds the details
 * stream from the user's selection plus the latest star level and VIP status. Each connection is
 * kept in disposables and cut in onCleared, so while the model lives, late subscribers get the
 * most recent value. selectOption feeds the selection subject, which drives details.
 */
package purchase.store;

import android.app.Activity;

import androidx.lifecycle.ViewModel;

import app.billing.ProductDetails;

import app.command.ServerRequests;

import billing.BillingManager;

import callbacks.CompletableCallback;

import app.chat.room.DisplayNick;

import app.db.Nullable;
import app.db.StarLevel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import io.reactivex.rxjava3.functions.Function3;

import purchase.options.OptionsState;
import purchase.options.PurchaseOption;
import purchase.options.PurchaseOptionsFlow;

import app.db.Nullable;

import app.contacts.ChatRoomSettings;

import util.ActionFailedException;

import app.model.vip.ProfileRepository;
import app.model.vip.VipStatus;

import vip.VipManager;

public final class StoreViewModel extends ViewModel {
    /**
     * Shared PurchaseOptionsFlow singleton that is the source of purchaseOptions.
     */
    public final PurchaseOptionsFlow billing;

    public final StoreConfiguration configuration;

    public final Observable<Nullable<PurchaseOptionDetails>> details;

    public final CompositeDisposable disposables;

    public final Observable<OptionsState> purchaseOptions;

    public final Observable starLevels;

    /**
     * Holds the latest selection wrapped in Nullable. It starts empty, so details emits nothing
     * until selectOption has been called at least once.
     */
    public final io.reactivex.rxjava3.subjects.BehaviorSubject selectionSubject;

    public final Observable vipStatuses;

    public StoreViewModel(StoreConfiguration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "configuration");
        this.configuration = configuration;
        this.billing = PurchaseOptionsFlow.INSTANCE;
        this.disposables = new CompositeDisposable();
        // distinctUntilChanged suppresses repeated equal states. replay(1) together with the
        // immediate connect makes the stream hot, so it keeps running without subscribers and
        // hands the last state to each new one.
        io.reactivex.rxjava3.observables.ConnectableObservable optionsConnectable = this.billing.observeState().distinctUntilChanged().replay(1);
        this.disposables.add(optionsConnectable.connect());
        // hide() exposes only a plain Observable, so callers cannot cast it back to
        // ConnectableObservable and connect it again.
        Observable hiddenOptions = optionsConnectable.hide();
        Intrinsics.checkNotNullExpressionValue(hiddenOptions, "hide(...)");
        this.purchaseOptions = hiddenOptions;
        // Empty profiles are filtered out before mapping, so StarLevelMapper never receives one.
        // Only changes in star level are passed on.
        io.reactivex.rxjava3.observables.ConnectableObservable starLevelsConnectable = ProfileRepository.INSTANCE.getProfileStream().filter(SuccessPredicate.INSTANCE).map(StarLevelMapper.INSTANCE).distinctUntilChanged().replay(1);
        this.disposables.add(starLevelsConnectable.connect());
        Observable hiddenStarLevels = starLevelsConnectable.hide();
        Intrinsics.checkNotNullExpressionValue(hiddenStarLevels, "hide(...)");
        this.starLevels = hiddenStarLevels;
        io.reactivex.rxjava3.observables.ConnectableObservable vipStatusesConnectable = VipManager.INSTANCE.getVipFlow().filter(ResultSuccessPredicate.INSTANCE).map(VipStatusMapper.INSTANCE).distinctUntilChanged().replay(1);
        this.disposables.add(vipStatusesConnectable.connect());
        Observable hiddenVipStatuses = vipStatusesConnectable.hide();
        Intrinsics.checkNotNullExpressionValue(hiddenVipStatuses, "hide(...)");
        this.vipStatuses = hiddenVipStatuses;
        io.reactivex.rxjava3.subjects.BehaviorSubject subject = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        this.selectionSubject = subject;
        // combineLatest waits until selection, star level and VIP status have each emitted once,
        // then recomputes on any change. For example, a VIP status change re-emits details for the
        // current selection.
        io.reactivex.rxjava3.observables.ConnectableObservable detailsConnectable = Observable.combineLatest(this.selectionSubject.hide(), this.starLevels, this.vipStatuses, new Function3() {
            @Override
            public Object apply(Object option, Object level, Object status) {
                return combine((Nullable) option, (StarLevel) level, (VipStatus) status);
            }

            public final Nullable combine(Nullable purchaseOption, StarLevel starLevel, VipStatus vipStatus) {
                Intrinsics.checkNotNullParameter(starLevel, "starLevel");
                Intrinsics.checkNotNullParameter(vipStatus, "vipStatus");
                // An empty selection still emits, as an empty Nullable, instead of being filtered
                // out.
                if (purchaseOption.isNull()) {
                    return new Nullable<>((PurchaseOptionDetails) null);
                }
                // The nick is read from ChatRoomSettings at combine time, so a change to the nick
                // alone does not trigger a new emission.
                DisplayNick roomsNick = ChatRoomSettings.getNick();
                return new Nullable<>(new PurchaseOptionDetails(StoreViewModel.this.configuration.getContext(), (PurchaseOption) purchaseOption.requireValue(), starLevel, roomsNick, vipStatus));
            }
        }).replay(1);
        this.disposables.add(detailsConnectable.connect());
        Observable hiddenDetails = detailsConnectable.hide();
        Intrinsics.checkNotNullExpressionValue(hiddenDetails, "hide(...)");
        this.details = hiddenDetails;
    }

    @Override // androidx.lifecycle.ViewModel
    public void onCleared() {
        // Disposes all four connections and stops their upstream subscriptions, so the replayed
        // streams stop updating after this.
        this.disposables.clear();
    }

    public final boolean isAllOptionsAvailable() {
        return this.configuration.isPresentAllAvailableOptions();
    }

    public final String getPresentProductId() {
        return this.configuration.getPresentProductId();
    }

    public final boolean isSmsVipPackage() {
        return this.configuration.isPresentSmsVipPackage();
    }

    public final Observable<OptionsState> getPurchaseOptions() {
        return this.purchaseOptions;
    }

    public final Observable<Nullable<PurchaseOptionDetails>> getDetails() {
        return this.details;
    }

    public final io.reactivex.rxjava3.core.Completable purchase(Activity activity, ProductDetails purchaseOption, String context) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(purchaseOption, "purchaseOption");
        // doOnError logs through ErrorConsumer but still passes the error on to the subscriber.
        io.reactivex.rxjava3.core.Completable completable = BillingManager.getInstance().launchPurchaseFlow(activity, purchaseOption, context).doOnError(ErrorConsumer.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(completable, "doOnError(...)");
        return completable;
    }

    public final io.reactivex.rxjava3.core.Completable requestShortCode(String shortCode) {
        Intrinsics.checkNotNullParameter(shortCode, "shortCode");
        // Completable.create delays the server call until subscription, and every subscription
        // sends the request again.
        io.reactivex.rxjava3.core.Completable completable = io.reactivex.rxjava3.core.Completable.create(emitter -> sendShortCode(shortCode, emitter));
        Intrinsics.checkNotNullExpressionValue(completable, "create(...)");
        return completable;
    }

    public static final void sendShortCode(String shortCode, io.reactivex.rxjava3.core.CompletableEmitter emitter) {
        Intrinsics.checkNotNullParameter(emitter, "it");
        CompletableCallback callback = new CompletableCallback(emitter);
        // The first callback completes the Completable. The second fails it with
        // ActionFailedException, a type that ErrorConsumer skips.
        ServerRequests.sendPreLoginSmsCpi(shortCode, () -> completeShortCode(callback), () -> failShortCode(callback));
    }

    public static final void completeShortCode(CompletableCallback callback) {
        callback.onComplete();
    }

    public static final void failShortCode(CompletableCallback callback) {
        callback.onError(new ActionFailedException());
    }

    public final void selectOption(PurchaseOption option) {
        // Wraps the option in Nullable and pushes it to the BehaviorSubject. This replaces any
        // earlier selection and triggers details again.
        this.selectionSubject.onNext(new Nullable<>(option));
    }
}
