package purchase.store;

import account.VipRepository;

import android.app.Activity;

import androidx.lifecycle.ViewModel;

import billing.BillingService;

import callbacks.CompletableCallback;

import app.chat.room.DisplayNick;

import data.OptionalValue;
import app.db.StarLevel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import l7.n_2;

import m7.a_2;

import o7.f_2;

import options.PurchaseOption;

import payments.PurchaseManager;

import products.StoreProduct;

import app.contacts.ChatRoomSettings;

import util.ActionFailedException;
import util.AppUtils;

import app.model.vip.ProfileRepository;
import app.model.vip.VipStatus;

/**
 * Exposes the purchase options and the details of the selected option as streams. Each source
 * stream is connected once here and registered with disposables.
 */
public final class StoreViewModel extends ViewModel {
    public final BillingService billing;

    public final StoreConfiguration configuration;

    public final n_2 details;

    public final a_2 disposables;

    public final n_2 purchaseOptions;

    public final n_2 starLevels;

    public final I7.a_2 selectionSubject;

    public final n_2 vipStatuses;

    public StoreViewModel(StoreConfiguration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "configuration");
        this.configuration = configuration;
        this.billing = BillingService.INSTANCE;
        this.disposables = new a_2();
        D7.a_2 optionsConnectable = this.billing.observeState().j().I(1);
        this.disposables.d(optionsConnectable.Y());
        n_2 hiddenOptions = optionsConnectable.y();
        Intrinsics.checkNotNullExpressionValue(hiddenOptions, "hide(...)");
        this.purchaseOptions = hiddenOptions;
        // SuccessPredicate must run before StarLevelMapper, because the mapper calls requireValue
        // and would fail on an empty profile.
        D7.a_2 starLevelsConnectable = ProfileRepository.INSTANCE.observeProfile().r(SuccessPredicate.INSTANCE).A(StarLevelMapper.INSTANCE).j().I(1);
        this.disposables.d(starLevelsConnectable.Y());
        n_2 hiddenStarLevels = starLevelsConnectable.y();
        Intrinsics.checkNotNullExpressionValue(hiddenStarLevels, "hide(...)");
        this.starLevels = hiddenStarLevels;
        // The same ordering applies here: ResultSuccessPredicate drops empty VIP information
        // before VipStatusMapper unwraps it.
        D7.a_2 vipStatusesConnectable = VipRepository.INSTANCE.observeVipInformation().r(ResultSuccessPredicate.INSTANCE).A(VipStatusMapper.INSTANCE).j().I(1);
        this.disposables.d(vipStatusesConnectable.Y());
        n_2 hiddenVipStatuses = vipStatusesConnectable.y();
        Intrinsics.checkNotNullExpressionValue(hiddenVipStatuses, "hide(...)");
        this.vipStatuses = hiddenVipStatuses;
        I7.a_2 subject = I7.a_2.Y();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        this.selectionSubject = subject;
        D7.a_2 detailsConnectable = n_2.e(this.selectionSubject.y(), this.starLevels, this.vipStatuses, new f_2() {
            @Override
            public Object a(Object option, Object level, Object status) {
                return combine((OptionalValue) option, (StarLevel) level, (VipStatus) status);
            }

            public final OptionalValue combine(OptionalValue purchaseOption, StarLevel starLevel, VipStatus vipStatus) {
                Intrinsics.checkNotNullParameter(starLevel, "starLevel");
                Intrinsics.checkNotNullParameter(vipStatus, "vipStatus");
                // An empty selection produces an empty details value instead of building
                // PurchaseOptionDetails.
                if (purchaseOption.isNull()) {
                    return new OptionalValue<>((PurchaseOptionDetails) null, 1, (DefaultConstructorMarker) null);
                }
                // The nick is read fresh on each combination, so it reflects the room settings at
                // that moment rather than those at construction.
                DisplayNick roomsNick = ChatRoomSettings.getNick();
                return new OptionalValue<>(new PurchaseOptionDetails(StoreViewModel.this.configuration.getContext(), (PurchaseOption) purchaseOption.requireValue(), starLevel, roomsNick, vipStatus));
            }
        }).I(1);
        this.disposables.d(detailsConnectable.Y());
        n_2 hiddenDetails = detailsConnectable.y();
        Intrinsics.checkNotNullExpressionValue(hiddenDetails, "hide(...)");
        this.details = hiddenDetails;
    }

    @Override // androidx.lifecycle.ViewModel
    public void onCleared() {
        this.disposables.f();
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

    public final n_2 getPurchaseOptions() {
        return this.purchaseOptions;
    }

    public final n_2 getDetails() {
        return this.details;
    }

    public final l7.a_2 purchase(Activity activity, StoreProduct purchaseOption, String context) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(purchaseOption, "purchaseOption");
        // Failures are handed to ErrorConsumer, which decides whether to log them. The returned
        // completable still carries the error to the caller.
        l7.a_2 completable = PurchaseManager.getInstance().launchPurchaseFlow(activity, purchaseOption, context).l(ErrorConsumer.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(completable, "doOnError(...)");
        return completable;
    }

    public final l7.a_2 requestShortCode(String shortCode) {
        Intrinsics.checkNotNullParameter(shortCode, "shortCode");
        l7.a_2 completable = l7.a_2.i(emitter -> sendShortCode(shortCode, emitter));
        Intrinsics.checkNotNullExpressionValue(completable, "create(...)");
        return completable;
    }

    /**
     * A success callback completes the emitter. A failure errors it with ActionFailedException,
     * which ErrorConsumer deliberately leaves unlogged.
     */
    public static final void sendShortCode(String shortCode, l7.b_2 emitter) {
        Intrinsics.checkNotNullParameter(emitter, "it");
        CompletableCallback callback = new CompletableCallback(emitter);
        AppUtils.sendShortCode(shortCode, () -> completeShortCode(callback), () -> failShortCode(callback));
    }

    public static final void completeShortCode(CompletableCallback callback) {
        callback.onComplete();
    }

    public static final void failShortCode(CompletableCallback callback) {
        callback.onError(new ActionFailedException());
    }

    public final void selectOption(PurchaseOption option) {
        // This is the only input to the selection side of details. Each call produces a new
        // details value.
        this.selectionSubject.d(new OptionalValue<>(option));
    }
}
