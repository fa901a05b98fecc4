/*
 * Process-wide hub for VIP state, built entirely in a static initializer the first time the class
 * is used. Server notifications arrive through handlers on the default command registry and are
 * routed by small consumer classes: info messages go to the info queue, promotion requests become
 * dialogs, and terminated notices go into relay. relay is a BehaviorSubject exposed read-only as
 * infoFlow. vipFlow combines the VIP status stream with login state and replays its latest value;
 * writers to relay synchronize on it.
 */
package vip;

import android.app.Activity;

import app.auth.ConnectionManager;

import app.command.CommandQueue;
import app.command.CommandRegistry;

import app.contacts.InfoMessageQueue;

import app.db.Nullable;

import app.vip.VipInfoHandler;
import app.vip.VipRemoveHandler;
import app.vip.VipStatusHandler;
import app.vip.VipTerminatedHandler;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.observables.ConnectableObservable;

import im.twogo.godroid.vip.promotion.VipContextualPresentationMessage;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import kotlin.Unit;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.Subject;

import vipcode.VipCodeRequest;

public final class VipManager {

    public static final VipManager INSTANCE;
    public static final VipInfoHandler infoObservable;
    public static final Observable infoFlow;
    public static final ConnectionManager profile;
    public static final VipRemoveHandler promotionObservable;
    public static final CommandRegistry requestHandler;
    public static final Subject relay;
    public static final VipTerminatedHandler terminatedObservable;
    public static final Observable vipFlow;

    static {
        VipManager vipManager = new VipManager();
        INSTANCE = vipManager;
        profile = ConnectionManager.getInstance();
        CommandRegistry commandRegistry = CommandQueue.getInstance().defaultHandler;
        requestHandler = commandRegistry;
        // Created before the subscriptions below, because the consumers attached there write into
        // it.
        BehaviorSubject behaviorSubject = BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(behaviorSubject, "create(...)");
        relay = behaviorSubject;
        Intrinsics.checkNotNullExpressionValue(commandRegistry, "requestHandler");
        VipInfoHandler vipInfoHandler = new VipInfoHandler(commandRegistry);
        infoObservable = vipInfoHandler;
        Intrinsics.checkNotNullExpressionValue(commandRegistry, "requestHandler");
        VipTerminatedHandler vipTerminatedHandler = new VipTerminatedHandler(commandRegistry);
        terminatedObservable = vipTerminatedHandler;
        Intrinsics.checkNotNullExpressionValue(commandRegistry, "requestHandler");
        VipRemoveHandler vipRemoveHandler = new VipRemoveHandler(commandRegistry);
        promotionObservable = vipRemoveHandler;
        // These subscriptions discard their Disposable, so they stay attached for the life of the
        // process.
        vipInfoHandler.observe().doOnNext(VipInfoConsumer.INSTANCE).subscribe();
        vipTerminatedHandler.observe().doOnNext(TerminatedConsumer.INSTANCE).subscribe();
        vipRemoveHandler.observe().doOnNext(PromotionConsumer.INSTANCE).subscribe();
        // hide stops callers from casting infoFlow back to a Subject and pushing values into it.
        Observable hiddenRelay = relay.hide();
        Intrinsics.checkNotNullExpressionValue(hiddenRelay, "hide(...)");
        infoFlow = hiddenRelay;
        Intrinsics.checkNotNullExpressionValue(commandRegistry, "requestHandler");
        // combineLatest waits until both streams have emitted. Until then, startWithItem supplies
        // an empty value. Each pair then passes through VipStateCombiner, which yields empty while
        // logged out, and distinctUntilChanged drops consecutive values that Nullable's equals
        // treats as equal.
        ConnectableObservable replayed = Observable.combineLatest(new VipStatusHandler(commandRegistry).observe().map(VipStateMapper.INSTANCE), ConnectionManager.getInstance().getStateStream(), VipStateCombiner.INSTANCE).startWithItem(new Nullable<>(null)).distinctUntilChanged().replay(1);
        // Connecting here starts the chain immediately, and replay(1) gives late subscribers the
        // latest value.
        replayed.connect();
        Observable hiddenVip = replayed.hide();
        Intrinsics.checkNotNullExpressionValue(hiddenVip, "hide(...)");
        vipFlow = hiddenVip;
        // Every value that is empty, or that has VIP status, clears relay; the initial empty item
        // clears it at once.
        vipFlow.doOnNext(VipStateResetConsumer.INSTANCE).subscribe();
        // Logging out also clears relay, through VipStateConsumer.
        profile.getStateStream().doOnNext(VipStateConsumer.INSTANCE).subscribe();
    }

    /**
     * Gives the package's consumer classes the raw subject for writing, and the object they lock.
     */
    public static final Subject getRelay() {
        return relay;
    }

    /**
     * Performs the promotion at once on the given activity, whereas showPromotionDialog only
     * queues it.
     */
    public static final void showPromotion(Activity activity, String context) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(context, "context");
        new VipContextualPresentationMessage(context).perform(activity);
    }

    public static final void showPromotionDialog(String context) {
        Intrinsics.checkNotNullParameter(context, "context");
        InfoMessageQueue.getInstance().enqueue(new VipContextualPresentationMessage(context));
    }

    public final Observable getInfoFlow() {
        return infoFlow;
    }

    public final Observable getVipFlow() {
        return vipFlow;
    }

    public final void clearVipState() {
        // Uses the same lock as the consumer classes so that onNext calls never overlap.
        synchronized (relay) {
            relay.onNext(new Nullable<>(null));
            Unit unit = Unit.INSTANCE;
        }
        // Then tells the server the terminated notice was seen (VIPTC).
        requestHandler.createRequest().setCommandName("VIPTC").send();
    }

    public final Single requestVipCode(String mobileNumber) {
        Intrinsics.checkNotNullParameter(mobileNumber, "mobileNumber");
        CommandRegistry commandRegistry = requestHandler;
        Intrinsics.checkNotNullExpressionValue(commandRegistry, "requestHandler");
        // The code request and its result are handled entirely by VipCodeRequest on the shared
        // registry.
        return VipCodeRequest.send(commandRegistry, mobileNumber);
    }
}
